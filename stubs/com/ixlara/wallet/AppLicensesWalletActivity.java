/*
 * STAND-IN for the licence purchase screen paid through Google Wallet, which is not part of this
 * project: LicenseNotifier.openLicensePurchase starts it by class name. No payment service is
 * reached and nothing is sold: the screen says so and closes with RESULT_CANCELED, so the app
 * stays unlicensed.
 */
package com.ixlara.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import unnamed.R;

public class AppLicensesWalletActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_licenses);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.net_purchase_unavailable);
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
