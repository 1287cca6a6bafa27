/*
 * Shows a registration form and sends it to a server, reporting the outcome on screen.
 * onCreateView fills login and password from the "SETTINGS" preferences, and the register button
 * stays disabled until the conditions box is ticked. A click checks field lengths and the network,
 * then starts RegTask, which sends a GET built from the url_reg template and turns the reply into
 * a code from 0 to 2. On success, onPostExecute saves login and password back to the same
 * preferences and opens a confirmation dialog that cannot be cancelled. The host activity must
 * implement OnActionListener; it is cast in onAttach and used in onActivityCreated to send the
 * title.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.Util;

import java.util.Locale;

import org.json.JSONObject;

public class FragmentReg extends Fragment implements IConstants {
    public static final String TAG = "FragmentReg";
    /**
     * Only value passed to showAlertDialog; AlertDialogFragment stores it in its arguments under
     * "id".
     */
    private static final int DIALOG_CONFIRM = 0;

    /**
     * Implemented by the host activity; this fragment sends only action 0 with a "title" string.
     */
    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }

    private OnActionListener actionListener;

    private EditText editFirstName;
    private EditText editLastName;
    private EditText editLogin;
    private EditText editPasswd;
    private TextView textRegRes;
    private TextView btnReg;
    private CheckBox checkCondition;
    private CheckBox checkNews;

    private void showAlertDialog(int id) {
        DialogFragment newFragment = AlertDialogFragment.newInstance(id);
        // Not cancelable, so the dialog can only be left through its close button.
        newFragment.setCancelable(false);
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onAttach has already set actionListener, so the title can be sent here.
        setRetainInstance(true);

        Bundle bundle = new Bundle();
        bundle.putInt("action", 0);
        bundle.putString("title", getString(R.string.reg));
        actionListener.OnAction(bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement OnActionListener fails at once with a
            // ClassCastException carrying this message.
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reg, container, false);

        editFirstName = (EditText) v.findViewById(R.id.editFirstName);
        editLastName = (EditText) v.findViewById(R.id.editLastName);
        editLogin = (EditText) v.findViewById(R.id.editLogin);
        editPasswd = (EditText) v.findViewById(R.id.editPasswd);

        SharedPreferences preferences = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        editLogin.setText(preferences.getString("sync_login", ""));
        editPasswd.setText(preferences.getString("sync_passwd", ""));

        btnReg = (TextView) v.findViewById(R.id.btnReg);
        btnReg.setOnClickListener(buttonClick);
        // Starts disabled; only the conditions checkbox listener below turns it on.
        btnReg.setEnabled(false);

        textRegRes = (TextView) v.findViewById(R.id.textRegRes);
        checkCondition = (CheckBox) v.findViewById(R.id.checkCondition);
        checkCondition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking the conditions disables the button again.
                btnReg.setEnabled(isChecked);
            }
        });
        checkNews = (CheckBox) v.findViewById(R.id.checkNews);

        // Link in the condition text
        TextView textCondition = (TextView) v.findViewById(R.id.textCondition);
        // Without LinkMovementMethod, links in the condition text would not respond to taps.
        textCondition.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // First name, login and password each need at least 3 characters, while last name may
            // be empty; a short field makes the click do nothing and show no message.
            if (editFirstName.getText().length() < 3) return;
            if (editLogin.getText().length() < 3) return;
            if (editPasswd.getText().length() < 3) return;

            // Only "de" and "ru" are passed through; any other resource locale, for example
            // "en_US", is sent as "en".
            String language = getString(R.string.locale);
            if (!language.equals("de") && !language.equals("ru")) {
                language = "en";
            }
            // With no network, the error text is shown and no task is started.
            if (!Util.checkNetwork(getActivity())) {
                textRegRes.setVisibility(View.VISIBLE);
                textRegRes.setText(R.string.dialog_conn_fail);
                return;
            }
            // Argument order must match the order of the placeholders in url_reg: first name, last
            // name, login, password, language, then "1" or "0" for the newsletter box.
            new RegTask().execute(
                    editFirstName.getText().toString(),
                    editLastName.getText().toString(),
                    editLogin.getText().toString(),
                    editPasswd.getText().toString(),
                    language,
                    checkNews.isChecked() ? "1" : "0");
        }
    };

    class RegTask extends AsyncTask<String, Void, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the request runs so repeated taps do not send duplicate
            // registrations; onPostExecute re-enables it whatever the result.
            btnReg.setEnabled(false);
        }

        /**
         * Returns 0 when the reply's "error" field is empty, 2 when it is not, and 1 for a non-2xx
         * status or any exception, including malformed JSON or a missing "error" key.
         */
        protected Integer doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();

            // Each value is encoded, so characters such as '&' or '+' in a field stay in it.
            String url = String.format(Locale.getDefault(),
                    getString(R.string.url_reg),
                    Uri.encode(params[0]), Uri.encode(params[1]), Uri.encode(params[2]),
                    Uri.encode(params[3]), params[4], params[5]);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // The body is closed on the failure path so the connection is released.
                    response.body().close();
                    return 1;
                }
                String result = response.body().string();
                JSONObject json = new JSONObject(result);
                String val = json.getString("error");
                // For example, {"error":""} gives 0 and {"error":"exists"} gives 2.
                return (val.length() == 0 ? 0 : 2);
            } catch (Exception e) {
                return 1;
            }
        }

        protected void onPostExecute(Integer result) {
            if (result == 0) {
                // save profile data in prefs
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                // These are the keys onCreateView reads, so the next registration form opens
                // prefilled.
                editor.putString("sync_login", editLogin.getEditableText().toString());
                editor.putString("sync_passwd", editPasswd.getEditableText().toString());
                editor.commit();

                showAlertDialog(DIALOG_CONFIRM);
            } else if (result == 1) {
                textRegRes.setVisibility(View.VISIBLE);
                textRegRes.setText(R.string.reg_error);
            } else if (result == 2) {
                textRegRes.setVisibility(View.VISIBLE);
                textRegRes.setText(String.format(Locale.getDefault(),
                        getString(R.string.reg_error_email), editLogin.getText().toString()));
            }
            btnReg.setEnabled(true);
        }
    }

    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Stores the id in the fragment arguments so it survives recreation of the dialog.
         */
        public static AlertDialogFragment newInstance(int id) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.reg_confirm)
                    .setNeutralButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing hands control to the activity's back handling, which leaves
                            // the registration screen.
                            getActivity().onBackPressed();
                        }
                    })
                    .create();
        }
    }
}
