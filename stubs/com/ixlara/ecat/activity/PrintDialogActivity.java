/*
 * STAND-IN for the Google Cloud Print web dialog, the print path of devices without Android's
 * print framework (the Cloud Print service no longer exists). It shows the ticket it was given
 * (intent data: the image uri, extra "title") and tells that it cannot be sent to a cloud printer;
 * nothing is sent anywhere.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrintDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : "");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText("Cloud printing is not available: the ticket is shown here only.");
        content.addView(message);
        ImageView ticket = new ImageView(this);
        ticket.setAdjustViewBounds(true);
        ticket.setImageURI(getIntent().getData());
        content.addView(ticket, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
