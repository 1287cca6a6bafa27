/*
 * Builds the theme list in setup each time an activity is created, and passes row taps back to the
 * host. setup reads the top-level phrase codes from the language pack and keeps each code that has
 * images below it in the illustrations file. It wraps those codes as Theme objects, closes both
 * databases and attaches DataAdapter, which reads the same objectList. A row tap sends action 3
 * with the locale and the chosen code; getData gives other screens the locale argument.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Lang;
import info.telsavo.TravelInterpreter.classes.Theme;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.IConstants;

import java.util.ArrayList;

/**
 * Lists the first-level themes of an installed language that have at least one image. Needs the
 * "locale" argument, and a host that implements OnActionListener.
 */
public class FragmentThemes extends Fragment implements IConstants {
    public static final String TAG = "FragmentThemes";

    // Container Activity must implement this interface
    public interface OnActionListener {
        public void OnAction(Bundle params);
    }

    private String appLocale;
    private ArrayList<Theme> objectList;
    private OnActionListener actionListener;
    private ListView objectListView;

    private void setup() {
        // The interface locale; getView reads it to decide which side gets the arrow and which the
        // picture.
        appLocale = getString(R.string.locale);
        int iconSize = TravelInterpreter.getInstance().getPreviewSize();

        // lang.lang becomes the title, and lang.dbName names the pack database opened below.
        Lang lang = new Lang(getActivity(), getArguments().getString("locale"), TravelInterpreter.getInstance().getPath());
        // A fresh list on every setup, so a recreated activity does not show the themes twice.
        objectList = new ArrayList<>();

        // The title is the language's name in the interface language
        Bundle params = new Bundle();
        params.putInt("action", 0);
        params.putString("title", lang.lang);
        actionListener.OnAction(params);

        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(TravelInterpreter.getInstance().getImagesDatabase());
        SQLiteDatabase dbl = DatabaseHelper.getReadableDatabase(lang.dbName);
        // If either database cannot be opened, no rows are read and the list is shown empty.
        if (dbl != null && db != null) {
            Cursor cursor = dbl.rawQuery("SELECT code, source FROM PHRASES WHERE nesting = 1", null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Themes with no images below them are left out of the list.
                Cursor countCursor = db.rawQuery("SELECT COUNT(*) AS N FROM images WHERE code GLOB ? AND image1 IS NOT NULL", new String[]{cursor.getString(0) + ".*"});
                countCursor.moveToFirst();
                // GLOB is case-sensitive and treats "." literally. For code "3" the pattern "3.*"
                // counts "3.1" and "3.1.2", but not "3" itself or "31.2".
                if (countCursor.getInt(0) > 0)
                    objectList.add(new Theme(db, getResources(), cursor.getString(0), cursor.getString(1), iconSize));
                cursor.moveToNext();
                // Closed on every pass, so only one count cursor is open at a time.
                countCursor.close();
            }
            cursor.close();
        }
        if (dbl != null)
            dbl.close();
        if (db != null)
            db.close();

        // Set after the loop, so the adapter sees the finished list.
        objectListView.setAdapter(new DataAdapter());
    }

    /**
     * The arguments that favourites (action 8) and learn (action 9) are opened with.
     */
    public Bundle getData() {
        Bundle bundle = new Bundle();
        bundle.putString("locale", getArguments().getString("locale"));
        return bundle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setup needs objectListView, which onCreateView has set by now. Because the instance is
        // retained, setup runs again for each new activity.
        setup();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity fails at once, as does an Activity without
        // OnActionListener.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                actionListener = (OnActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent must implement On...SelectedListener");
            }
        } else
            throw new RuntimeException("Fragment not implemented in context");

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.themes, container, false);
        objectListView = (ListView) v.findViewById(R.id.objectsListView);
        objectListView.setOnItemClickListener(objectClick);
        return v;
    }

    private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
            Bundle params = new Bundle();
            params.putInt("action", 3);
            params.putString("locale", getArguments().getString("locale"));
            // position indexes objectList directly, since DataAdapter shows that list in the same
            // order.
            params.putString("code", objectList.get(position).code);

            actionListener.OnAction(params);
        }
    };

    /**
     * Holds a row's TextView in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView text;
    }

    class DataAdapter extends ArrayAdapter<Theme> {
        DataAdapter() {
            super(getActivity(), R.layout.item_theme, objectList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder holder;
            // A new row is inflated only when ListView has none to recycle.
            if (rowView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.item_theme, parent, false);

                holder = new ViewHolder();
                holder.text = (TextView) rowView.findViewById(R.id.text);

                rowView.setTag(holder);
            } else
                holder = (ViewHolder) rowView.getTag();

            Theme t = objectList.get(position);
            holder.text.setText(t.theme);
            // For "ar" and "he" the arrow goes on the left and the picture on the right.
            if (appLocale.equals("ar") || appLocale.equals("he"))
                holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.arrow_left), null, t.picture, null);
            else
                holder.text.setCompoundDrawablesWithIntrinsicBounds(t.picture, null, getResources().getDrawable(R.drawable.arrow_right), null);

            return rowView;
        }
    }
}
