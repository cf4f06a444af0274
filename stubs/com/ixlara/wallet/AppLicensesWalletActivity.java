/*
 * STAND-IN for the licence purchase screen paid through Google Wallet, which is not part of this
 * project: LicenseNotifier.openLicensePurchase starts it by class name. No payment service is
 * reached and nothing is sold: like the PayPal stand-in, whose screen it shows, it says so and
 * closes with RESULT_CANCELED, so the app stays unlicensed.
 */
package com.ixlara.wallet;

import com.ixlara.paypal.AppLicensesPaypalActivity;

public class AppLicensesWalletActivity extends AppLicensesPaypalActivity {
}
