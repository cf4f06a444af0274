/*
 * Reports whether the PayPal licenses activity class can be found in the app at runtime.
 */
package unnamed;

public class PaypalLicenseFlags extends LayoutConstants{

    public static final boolean paypalAvailable =
            PackageChecker.isClassAvailable("com.ixlara.paypal.AppLicensesPaypalActivity");
}
