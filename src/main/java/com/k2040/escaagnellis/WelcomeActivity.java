package com.k2040.escaagnellis;

import app.actions.FormatterWarmup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher's welcome screen, also shown in about mode from the menu: one text and one button,
 * built in code.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {
    public boolean aboutMode;

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A missing extra means welcome mode.
        aboutMode = getIntent().getBooleanExtra("com.k2040.escaagnellis.extra.ABOUT_MODE", false);
        // 24 dp in pixels: at density 2.0 this gives 48 px.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setText(aboutMode ? R.string.about_text : R.string.welcome_text);
        text.setTextSize(18f);
        content.addView(text);
        Button button = new Button(this);
        button.setText(aboutMode ? R.string.about_close : R.string.welcome_start);
        button.setOnClickListener(this);
        content.addView(button);
        setContentView(content);
        // The launcher warms the shared date formatter off the main thread, so the calendar's
        // first frame does not pay for it.
        if (!aboutMode) new Thread(new FormatterWarmup()).start();
    }

    @Override
    public final void onClick(View button) {
        // Finishing after starting the calendar means back does not return here. In about mode the
        // button only closes.
        if (!aboutMode) startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
