/*
 * Runs two checks, network reachability and device clock accuracy, from a single GET to a health
 * endpoint and shows each as a row with spinner, pass/fail icon and fix button. HealthCheckThread
 * fills the two DiagnosticItem objects off the main thread, then posts UpdateViewsRunnable so
 * updateViews rebinds the rows on the main looper. refreshChecks allows one running check at a
 * time; it runs from onCreate and on each load-button tap.
 */
package com.jallara.news.diagnostics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.web.ThemeUtils;

import com.jallara.news.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;

public class DiagnosticsActivity extends AppCompatActivity {
  private static final DateFormat TIMESTAMP_FORMAT = DateFormat.getDateTimeInstance();

  private final DiagnosticItem connectivityItem = new DiagnosticItem();
  private final DiagnosticItem clockItem = new DiagnosticItem();

  private HealthCheckThread checkThread;
  private View connectivityView;
  private View clockView;

  private View.OnClickListener connectivityFixListener = new SettingsClickListener(this);
  private View.OnClickListener clockFixListener = new DateSettingsClickListener(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView so inflated views use it.
    if (ThemeUtils.isDarkTheme(this)) {
      setTheme(R.style.AppTheme_Dark_NoActionBar);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.diagnostic_activity);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    findViewById(R.id.action_load).setOnClickListener(new RefreshClickListener(this));
    connectivityView = findViewById(R.id.connectivity);
    clockView = findViewById(R.id.clock);

    connectivityItem.title = getString(R.string.title_connectivity);
    connectivityItem.fixListener = connectivityFixListener;
    clockItem.title = getString(R.string.title_clock);
    clockItem.fixListener = clockFixListener;

    updateViews();
    refreshChecks();
  }

  /**
   * Spinner while in progress, icon afterwards, and the fix button only for a finished failed
   * check, wired to that item's fixListener.
   */
  private void bindItem(DiagnosticItem item, View view) {
    ((TextView) view.findViewById(R.id.title)).setText(item.title);
    ((TextView) view.findViewById(R.id.description)).setText(item.description);
    view.findViewById(R.id.progress_bar).setVisibility((item.inProgress ? View.VISIBLE : View.GONE));
    view.findViewById(R.id.icon).setVisibility((item.inProgress ? View.GONE : View.VISIBLE));
    ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.succeeded ?
        R.drawable.ic_check : R.drawable.ic_failure);
    if (item.inProgress || item.succeeded) {
      view.findViewById(R.id.action_fix).setVisibility(View.GONE);
    } else {
      view.findViewById(R.id.action_fix).setVisibility(View.VISIBLE);
      view.findViewById(R.id.action_fix).setOnClickListener(item.fixListener);
    }
  }

  final void updateViews() {
    bindItem(connectivityItem, connectivityView);
    bindItem(clockItem, clockView);
  }

  /**
   * Marks both checks as running and clears old text before the thread starts, so stale results
   * are not shown during a rerun. A tap while a check still runs is ignored.
   */
  final void refreshChecks() {
    if (checkThread != null && checkThread.isAlive()) {
      return;
    }
    connectivityItem.inProgress = clockItem.inProgress = true;
    connectivityItem.description = clockItem.description = null;
    updateViews();
    checkThread = new HealthCheckThread();
    checkThread.start();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Does the network work off the main thread, writing results into the activity's items without
   * touching views.
   */
  class HealthCheckThread extends Thread {
    final DiagnosticsActivity activity = DiagnosticsActivity.this;

    private HealthCheckThread() {}

    @Override
    public void run() {
      HttpURLConnection connection = null;
      try {
        final URL url = new URL("http://service.example/api/health/");
        final long start = System.currentTimeMillis();
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        final int status = connection.getResponseCode();
        // A missing or unparsable Date header yields the default 0.
        final long timestamp = connection.getHeaderFieldDate("Date", 0);

        connectivityItem.succeeded = status == HttpURLConnection.HTTP_OK;
        connectivityItem.description = getString(
            connectivityItem.succeeded ?
                R.string.label_connectivity_success :
                R.string.label_connectivity_test_failed);

        // Passes when the server date is within 300000 ms (five minutes) of the local time taken
        // before connecting; a server six minutes ahead gives 360000 ms and fails. With no Date
        // header timestamp is 0, so it fails.
        clockItem.succeeded = Math.abs(timestamp - start) < 300000;
        // The format string gets the local time first and the server time second.
        clockItem.description = String.format(
            getString(clockItem.succeeded ?
                R.string.label_clock_success :
                R.string.label_clock_failure),
            TIMESTAMP_FORMAT.format(start),
            TIMESTAMP_FORMAT.format(timestamp));
      } catch (UnknownHostException exception) {
        // With no resolvable host no server date arrives, so the clock check is marked not run.
        connectivityItem.succeeded = false;
        connectivityItem.description = getString(R.string.label_connectivity_test_failed);

        clockItem.succeeded = false;
        clockItem.description = getString(R.string.label_test_not_run);
      } catch (Exception exception) {
        connectivityItem.succeeded = false;
        // Any other error shows its own message, which may be null, as the description.
        connectivityItem.description = exception.getMessage();

        clockItem.succeeded = false;
        clockItem.description = getString(R.string.label_test_not_run);
      } finally {
        if (connection != null) {
          try {
            connection.disconnect();
          } catch (Exception logOnly) {
            Log.w("DiagnosticsActivity", "Failed to disconnect diagnostics connection", logOnly);
          }
        }
      }

      // Cleared only after all results are written, so the rebind shows final text and icon
      // together.
      connectivityItem.inProgress = false;
      clockItem.inProgress = false;

      postUpdate();
    }

    private void postUpdate() {
      UpdateViewsRunnable updateViewsRunnable = new UpdateViewsRunnable(this);
      new Handler(Looper.getMainLooper()).post(updateViewsRunnable);
    }
  }
}
