package com.ixlara.ecat.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ReportField;

import unnamed.AppInitializer;

//Dialog displayed to the user after a crash occurs to gather information about that crash as well as user comments
public final class MyCrashReportDialog extends Activity {
    //Inputs to allow a user to specify information about the bug that resulted in the crash

    private EditText commentInput;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        //The report intent is required; missing extras make this fail
        final Intent intent = getIntent();
        final var extras = intent != null ? intent.getExtras() : null;
        final var reportIntent = extras.<Intent>getParcelable(Intent.class.getSimpleName());

        //Build the UI used for getting additional user input
        //Start with the parent container
        final var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final int p = 10;
        root.setPadding(p, p, p, p);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //Add an area to display information about why the report dialog is being presented to the user
        final ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        final var dialogText = new TextView(this);
        final var resDialogText = ACRA.getConfig().resDialogText();
        dialogText.setText(getText(resDialogText));
        scroll.addView(dialogText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //Add an area to get the user to provide comments about the crash
        //This is only displayed if a comment prompt resource is configured
        int resDialogCommentPrompt = ACRA.getConfig().resDialogCommentPrompt();
        if (resDialogCommentPrompt != 0) {

            TextView label = new TextView(this);
            label.setText(getText(resDialogCommentPrompt));
            label.setPadding(label.getPaddingLeft(), 10, label.getPaddingRight(), label.getPaddingBottom());

            root.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            commentInput = new EditText(this);
            commentInput.setLines(2);

            root.addView(commentInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        // Add buttons for yes/no
        LinearLayout horizontalLayout = new LinearLayout(this);
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        horizontalLayout.setPadding(horizontalLayout.getPaddingLeft(), 10, horizontalLayout.getPaddingRight(), horizontalLayout.getPaddingBottom());

        final Button yesButton = new Button(this);
        yesButton.setText(android.R.string.yes);
        yesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String comment = null;
                if (commentInput != null)
                    comment = commentInput.getText().toString();

                finish();

                if (comment != null) {
                    String reportContent = reportIntent.getStringExtra(Intent.EXTRA_TEXT);
                    reportContent = ReportField.USER_COMMENT + "=" + comment + "\n\n" + reportContent;
                    reportIntent.putExtra(Intent.EXTRA_TEXT, reportContent);
                }

                final var context = AppInitializer.getApplication();
                context.startActivity(reportIntent);
            }
        });

        horizontalLayout.addView(yesButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        final Button noButton = new Button(this);
        noButton.setText(android.R.string.no);
        noButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        horizontalLayout.addView(noButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        root.addView(horizontalLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        //Set the dialog's title if the title is specified
        final var resDialogTitle = ACRA.getConfig().resDialogTitle();
        if (resDialogTitle != 0) {
            setTitle(resDialogTitle);
        }

        //Set the dialog's icon
        int dialogIcon = ACRA.getConfig().resDialogIcon();
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, dialogIcon);

    }


}
