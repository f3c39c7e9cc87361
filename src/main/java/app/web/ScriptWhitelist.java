package app.web;

import android.content.Context;
import android.util.Log;

import com.jallara.news.R;
import com.jallara.news.settings.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

/*
 This class manages the set of whitelisted script hosts, loaded from a cache, the shipped
 raw resource or a live source.
 */
public class ScriptWhitelist {

    private static ScriptWhitelist instance;
    // Written by the loader thread and read on the UI thread.
    private volatile HashSet<String> adHosts;

    private ScriptWhitelist(Context appContext) {
        new LoadWhitelistThread(appContext.getApplicationContext()).start();
    }

    private boolean isValidHostSet(HashSet<String> hosts) {
        return hosts != null && hosts.size() > 5;
    }

    public static ScriptWhitelist getInstance(Context context) {
        if (instance == null) {
            instance = new ScriptWhitelist(context);
        }
        return instance;
    }

    private static HashSet<String> readRawWhitelist(Context context) throws IOException {
        HashSet<String> hosts = new HashSet<>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.script_whitelist);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            for (String s; (s = bufferedReader.readLine()) != null;) {
                hosts.add(s);
            }
        } finally {
            bufferedReader.close();
        }
        return hosts;
    }

    public boolean isWhitelisted(String url) {
        try {
            String host = UrlUtils.extractHost(url).toLowerCase();
            return adHosts != null && adHosts.contains(host);
        } catch (Exception ex) {
            Log.e("ScriptWhitelist", "Failed to parse url: " + url, ex);
            return false;
        }
    }

    /*
    This thread loads the cached whitelist, falls back to the raw shipped whitelist if that
    fails, and loads a live one when the cache is older than two days.
     */
    private class LoadWhitelistThread extends Thread {

        private final Context context;

        LoadWhitelistThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            File cacheDir = AppSettings.getApiCacheDir(context);
            app.feed2.ScriptWhitelist whitelist = new app.feed2.ScriptWhitelist(cacheDir);

            // Try to load the cached whitelist
            try {
                Log.v("ScriptWhitelist", "Loading cached ad hosts...");
                HashSet<String> hosts = whitelist.readCachedWhitelist();
                if (isValidHostSet(hosts)) {
                    adHosts = hosts;
                    Log.v("ScriptWhitelist", "Cached ad hosts loaded.");
                }
            } catch (IOException e) {
                Log.e("ScriptWhitelist", "Failed to load cached ad hosts", e);
            }

            // Read the raw whitelist resource as a fallback if we don't have *any* ad hosts
            if (adHosts == null) {
                Log.v("ScriptWhitelist", "Loading raw ad hosts resource");
                try {
                    adHosts = readRawWhitelist(context);
                    Log.v("ScriptWhitelist", "Raw ad hosts resource loaded");
                } catch (IOException e) {
                    Log.e("ScriptWhitelist", "Failed to read ad hosts resource", e);
                }
            }

            // Load a live whitelist if it's been over two days since the cache was written
            boolean timeToLoadLive = System.currentTimeMillis() - whitelist.getLastModified() > 172800000L;
            if (timeToLoadLive) {
                Log.v("ScriptWhitelist", "Loading live ad hosts...");
                try {
                    HashSet<String> hosts = whitelist.fetchWhitelist();
                    if (isValidHostSet(hosts)) {
                        adHosts = hosts;
                        Log.v("ScriptWhitelist", "Live ad hosts loaded.");
                    }
                } catch (IOException e) {
                    Log.e("ScriptWhitelist", "Failed to load live ad hosts", e);
                }
            }
         }
    }

}
