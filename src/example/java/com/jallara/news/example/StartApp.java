/*
 * Boots the app in Robolectric the way a device would and reports what the home screen shows.
 * Setup order matters: the local ApiServer and the JVM proxy settings come first so the
 * activities' first HTTP loads reach it, and the billing bind is registered before any activity
 * can bind. Control then passes from the launcher activity to whichever activity it starts. The
 * main looper is pumped until that activity's list has rows, and the window is laid out by hand so
 * the printed views and the drawn bitmap reflect a full screen.
 */
package com.jallara.news.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import com.android.vending.billing.StoreStandIn;
import com.jallara.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: does the host's part for the app under Robolectric (API server stand-in
 * behind the proxy settings, the store stand-in for the billing intent), launches the app as the
 * launcher would, prints what the screen shows and saves a screenshot under target/. It is run on
 * demand, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The proxy port is read back from getPort so it matches whatever port the server actually
        // listens on.
        ApiServer server = ApiServer.start(0);
        // These properties apply to the whole JVM, so every HttpURLConnection to an http URL in
        // this process, DataLoader's requests included, goes to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        // Without this, a bindService call with an intent matching StoreStandIn.bindIntent() would
        // find no service; with it, the shadow connects that call to this StoreStandIn instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                StoreStandIn.bindIntent(), StoreStandIn.COMPONENT, new StoreStandIn(app));

        // The launcher's intent, resolved through the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first match is taken; if the manifest declares no launcher activity for the package,
        // get(0) throws IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The class name is set on the intent so the built activity receives the same explicit
        // intent a launcher would send.
        launch.setClassName(app, launcher.activityInfo.name);
        Activity start = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        // The launcher activity is expected to start another activity during setup; if it starts
        // none, next is null and getComponent throws.
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();

        // Results are posted to the main looper from background threads, so each pass runs what
        // has been posted and then sleeps 50 ms. The loop gives up after 20 s, in which case the
        // list may still be empty and only the toolbar and drawer lines print.
        RecyclerView list = home.findViewById(R.id.recycler_view);
        long end = System.currentTimeMillis() + 20000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = home.getWindow().getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        // Measuring with EXACTLY at the display size (w360dp at xhdpi gives 720 px wide) gives
        // every child a size and position before the views are read and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        System.out.println("Toolbar: " + home.getTitle());
        Menu sections = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < sections.size(); i++) {
            // Hidden menu items are skipped, and the separator goes only between names, so visible
            // items A and B print as "A, B".
            if (sections.getItem(i).isVisible()) {
                names.append(names.length() > 0 ? ", " : "").append(sections.getItem(i).getTitle());
            }
        }
        System.out.println("Drawer: " + names);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            TextView source = list.getChildAt(i).findViewById(R.id.source);
            // A row without an R.id.title view is reported as an ad; a row that has a title is
            // assumed to have a source view too.
            System.out.println(title == null ? "Row: (ad)"
                    : "Row: " + title.getText() + " | " + source.getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode set on the class, this draws real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/start-screenshot.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        server.stop();
    }
}
