/*
 * Runs the feedback screen. Pressing the continue button calls sendFeedback, which either mails at
 * once or first has SystemLogThread dump the system log to a cache file and then mail it as an
 * attachment. sendLogEmail builds an ACTION_SEND intent and shows it through a chooser. The
 * checkbox field is set only in onCreateView, so sendFeedback needs the view to exist first.
 */
package app.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.jallara.news.R;

import java.io.File;

public class ContactFragment extends Fragment {
    private CheckBox includeLogCheckBox;

    public static Fragment newInstance() {
        return new ContactFragment();
    }

    final void sendLogEmail(File file) {
        // Prepare email
        final Intent sendLog = new Intent(Intent.ACTION_SEND);
        sendLog.setType("message/rfc822");
        // The subject is the app name followed by a fixed version string.
        sendLog.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " 1.6.4");
        sendLog.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.CONTACT_EMAIL)});
        // Lets the receiving mail app read the content URI attached below.
        sendLog.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null, missing or unreadable file sends the mail with no attachment. The authority
        // string must match a FileProvider declared for the app, or getUriForFile fails.
        if (file != null && file.exists() && file.canRead())
            sendLog.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                    getContext(),
                    "com.jallara.news.fileprovider",
                    file));

        try {
            final Intent chooser = Intent.createChooser(sendLog, null);
            startActivity(chooser);
        } catch (Exception e) {
            Log.e("ContactFragment", "Cannot launch mail chooser", e);
        }
    }

    final void sendFeedback() {
        if (includeLogCheckBox.isChecked()) {
            (new SystemLogThread(this)).start();
        } else {
            sendLogEmail(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.contact_fragment, container, false);

        root.findViewById(R.id.action_continue).setOnClickListener(new ContinueClickListener(this));
        includeLogCheckBox = (CheckBox) root.findViewById(R.id.include_log_input);

        return root;
    }
}
