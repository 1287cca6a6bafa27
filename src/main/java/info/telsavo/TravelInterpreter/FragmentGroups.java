/*
 * Shows the phrase subgroups found under the group code given in the fragment arguments, keeping
 * only subgroups that have at least one stored image. onAttach binds the host activity as the
 * listener, and onCreateView inflates the list and the search box. onActivityCreated then runs
 * setup, which needs that list view to exist already. setup reads the language database for child
 * codes, checks each one against the images database, fills objectList and reports the title to
 * the host. Taps and searches become Bundles with an "action" number, sent to the same listener.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Group;
import info.telsavo.TravelInterpreter.classes.Lang;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.IConstants;

import java.util.ArrayList;

public class FragmentGroups extends Fragment implements IConstants {
    public static final String TAG = "FragmentGroups";

    // Container Activity must implement this interface
    public interface OnActionListener {
        public void OnAction(Bundle params);
    }

    private String appLocale;
    private ArrayList<Group> objectList;
    private OnActionListener actionListener;
    private ListView objectListView;
    private EditText search;

    /**
     * Both databases are opened on each call and closed before it returns. The adapter is set even
     * when either database fails to open, and the list is then empty.
     */
    private void setup() {
        appLocale = getString(R.string.locale);
        int iconSize = TravelInterpreter.getInstance().getPreviewSize();

        Lang lang = new Lang(getActivity(), getArguments().getString("locale"), TravelInterpreter.getInstance().getPath());
        objectList = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(TravelInterpreter.getInstance().getImagesDatabase());
        SQLiteDatabase dbl = DatabaseHelper.getReadableDatabase(lang.dbName);
        if (dbl != null && db != null) {
            // Takes only rows with nesting 2 whose code starts with the given code and a dot, so
            // code "3" matches "3.1" and "3.12" but not "31.1".
            Cursor cursor = dbl.rawQuery("SELECT code, source FROM PHRASES WHERE nesting = 2 AND code LIKE ?", new String[]{getArguments().getString("code") + ".%"});

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // GLOB uses * as its wildcard and is case-sensitive. For child "3.1" it counts
                // image rows with codes starting "3.1." that have image1 set, and a child with a
                // count of zero is left out.
                Cursor countCursor = db.rawQuery("SELECT COUNT(*) AS N FROM images WHERE code GLOB ? AND image1 IS NOT NULL", new String[]{cursor.getString(0) + ".*"});
                countCursor.moveToFirst();
                if (countCursor.getInt(0) > 0)
                    objectList.add(new Group(db, getResources(), cursor.getString(0), cursor.getString(1), iconSize));
                cursor.moveToNext();
                countCursor.close();
            }
            cursor.close();

            // Dynamic title
            cursor = dbl.rawQuery("SELECT source FROM PHRASES WHERE code = ?", new String[]{getArguments().getString("code")});
            if (cursor.moveToFirst()) {
                Bundle params = new Bundle();
                params.putInt("action", 0);
                params.putString("title", cursor.getString(0));
                actionListener.OnAction(params);
            }
            cursor.close();
        }
        // Each database is closed on its own, as one of them may be open without the other.
        if (dbl != null)
            dbl.close();
        if (db != null)
            db.close();

        // The adapter wraps objectList itself, so list positions equal objectList indexes, which
        // objectClick relies on.
        objectListView.setAdapter(new DataAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setup();
    }

    /**
     * Container Activity must implement this interface
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the context is an Activity that implements OnActionListener. setup and the
        // listeners call actionListener without a null check, so this binding must succeed first.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                actionListener = (OnActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent must implement On...SelectedListener");
            }
        } else
            throw new RuntimeException("Fragment not implemented in context");

        setRetainInstance(true); // True makes the fragment persist across configuration changes. Prevents onDestroy() and onCreate() on rotation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.groups, container, false);
        objectListView = (ListView) v.findViewById(R.id.objectsListView);
        objectListView.setOnItemClickListener(objectClick);
        search = (EditText) v.findViewById(R.id.search);
        search.setOnEditorActionListener(searchActionListener);
        search.addTextChangedListener(searchWatcher);
        return v;
    }

    /**
     * Action 4 carries the current locale and the tapped group's code. The position indexes
     * objectList directly.
     */
    private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
            Bundle params = new Bundle();
            params.putInt("action", 4);
            params.putString("locale", getArguments().getString("locale"));
            params.putString("code", objectList.get(position).code);

            actionListener.OnAction(params);
        }
    };

    // Keyboard Enter / [NEXT] button actions
    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int id, KeyEvent key) {
            // Return true if consumed, and keyboard is about to be dismissed, return false if the input method should remain on-screen
            if ((key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER) || id == EditorInfo.IME_ACTION_NEXT) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                else
                    return false;
            } else
                return false;
            return true;
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence f, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence f, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable f) {
            // Fires once the text has at least two characters; typing "ab" sends action 6 with
            // search "ab". Clearing the field calls this method again with length 0, which does
            // nothing, so it does not loop.
            if (search.getText().length() > 1) {
                Bundle params = new Bundle();
                params.putInt("action", 6);
                params.putString("locale", getArguments().getString("locale"));
                params.putString("code", getArguments().getString("code"));
                params.putString("search", search.getText().toString());

                actionListener.OnAction(params);

                search.setText("");
            }
        }
    };

    /**
     * View holder for the object's list view
     */
    static class ViewHolder {
        int id;
        TextView text;
    }

    /**
     * Data adapter for the object's list view
     */
    class DataAdapter extends ArrayAdapter<Group> {
        DataAdapter() {
            super(getActivity(), R.layout.item_group, objectList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder holder;
            // A new row is inflated only when no recycled view is passed in; otherwise the holder
            // stored in its tag is reused.
            if (rowView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.item_group, parent, false);

                holder = new ViewHolder();
                holder.text = (TextView) rowView.findViewById(R.id.text);

                rowView.setTag(holder);
            } else
                holder = (ViewHolder) rowView.getTag();

            Group g = objectList.get(position);
            holder.id = position;
            holder.text.setText(g.group);
            // For the "ar" and "he" locales the arrow goes on the left and the picture on the
            // right, mirroring the row for right-to-left text.
            if (appLocale.equals("ar") || appLocale.equals("he"))
                holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.arrow_left), null, g.picture, null);
            else
                holder.text.setCompoundDrawablesWithIntrinsicBounds(g.picture, null, getResources().getDrawable(R.drawable.arrow_right), null);

            return rowView;
        }
    }

}
