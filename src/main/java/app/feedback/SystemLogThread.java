package app.feedback;

import android.content.Context;
import android.util.Log;

import app.util.LogcatDumper;

import com.jallara.news.settings.AppSettings;

import java.io.File;

class SystemLogThread extends Thread {

    final ContactFragment owner;

    SystemLogThread(ContactFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        final Context context = owner.getContext();
        // Null once the user has left the contact screen: then no mail is sent.
        if (context == null) {
            return;
        }
        final File root = AppSettings.getCacheRoot(context);
        final File logFile = new File(root, "system.log");

        // The dump waits for a process, so it runs off the UI thread.
        try {
            LogcatDumper.dumpLogcat(logFile);
        } catch (Exception e) {
            Log.e("ContactFragment", "Cannot retrieve system log", e);
        }
        // Sent even if the dump failed, because sendLogEmail skips a missing or unreadable file,
        // but only while the fragment is still attached, as sendLogEmail needs its host.
        if (owner.isAdded()) {
            owner.sendLogEmail(logFile);
        }
    }
}
