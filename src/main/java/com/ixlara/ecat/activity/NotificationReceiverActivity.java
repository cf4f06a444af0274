/*
 * Shows a full-screen, title-less, transparent activity that closes when its empty layout is
 * tapped. If the launching intent has extras, it passes their notification type, title, message
 * and data to ErrorHandler.showMessage.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import unnamed.R;
import unnamed.DialogHelper;
import unnamed.ErrorHandler;
import unnamed.NotificationHelper;

public class NotificationReceiverActivity extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature are set before super.onCreate and setContentView,
		// because window features requested after content is added are rejected.
		setTheme(DialogHelper.getAppTheme());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);
		layout.setBackgroundColor(getResources().getColor(R.color.transparent));
		// The layout colour and the window background are both made transparent so that only what
		// showMessage displays is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		setContentView(layout);
		
		// With no intent or no extras, nothing is passed on and only the tappable transparent
		// layout remains.
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if (extras != null) {
			// A missing key gives null for that argument.
			ErrorHandler.showMessage(this, (NotificationHelper.NotificationType)extras.getSerializable("NOTIFICATION_TYPE"), extras.getString("NOTIFICATION_TITLE"), extras.getString("NOTIFICATION_MESSAGE"), extras.getSerializable("NOTIFICATION_DATA"));
		}
	}

}
