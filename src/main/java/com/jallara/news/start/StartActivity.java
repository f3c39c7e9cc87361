/*
 * Shows the start layout, then opens the home screen at once and finishes itself.
 */
package com.jallara.news.start;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jallara.news.R;
import com.jallara.news.home.HomeActivity;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_activity);

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing right after starting home means Back from home does not return here.
        finish();
    }
}
