/*
 * Shows an info screen with three tappable rows for the site, email and privacy page. Once the
 * activity is created, it sends action 0 with the info string as the title to the host activity,
 * which onAttach must have bound as the listener. Taps are routed by the tapped view's tag to a
 * browser view intent or an email chooser.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.telsavo.TravelInterpreter.util.IConstants;

public class FragmentInfo extends Fragment implements IConstants {
    public static final String TAG = "FragmentInfo";

    // Container Activity must implement this interface
    public interface OnActionListener {
        public void OnAction(Bundle params);
    }

    private OnActionListener actionListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle params = new Bundle();
        params.putInt("action", 0);
        params.putString("title", getString(R.string.info));
        actionListener.OnAction(params);
    }

    /**
     * Container Activity must implement this interface
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        setRetainInstance(true); // True makes the fragment persist across configuration changes. Prevents onDestroy() and onCreate() on rotation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info, container, false);
        v.findViewById(R.id.layoutSite).setOnClickListener(clickListener);
        v.findViewById(R.id.layoutEmail).setOnClickListener(clickListener);
        v.findViewById(R.id.layoutPrivacy).setOnClickListener(clickListener);
        return v;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The branch is chosen by the view's tag text; a tag other than "site", "email" or
            // "privacy" does nothing.
            String tag = v.getTag().toString();
            if (tag.equals("site")) {
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse(getString(R.string.about_url)));
                startActivity(in);
            } else if (tag.equals("email")) {
                String subject = getString(R.string.app_name);
                try {   // Get application version name
                    // If the version lookup fails, the exception is swallowed and the subject
                    // stays as the app name alone.
                    subject += " " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
                } catch (Exception e) {
                }
                // ACTION_SENDTO with a mailto URI targets email apps only, and the chooser shows
                // about_message as its title.
                Intent in = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.about_email), null));
                in.putExtra(Intent.EXTRA_SUBJECT, subject);
                startActivity(Intent.createChooser(in, getString(R.string.about_message)));
            } else if (tag.equals("privacy")) {
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse(getString(R.string.about_url_privacy)));
                startActivity(in);
            }
        }
    };

}
