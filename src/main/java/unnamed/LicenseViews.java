/*
 * Renders license information and device labels for a license screen. showLicenses gathers
 * licenses from LicenseChecker and inflates one row per license into the holder's
 * licenseContainer. It fills each row's name, scope, expiry and warning from the license and from
 * TrueTimeHelper's current time. getDeviceLabel and formatLicenseTerm turn a device id and a term
 * in months into display text.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;
import com.ixlara.md.core.data.domainentities.License;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

public final class LicenseViews {

    /**
     * Premium, trial and lite licenses are listed in that order, skipping any that are null; only
     * when all three are missing does getActiveLicense(true) supply a single fallback.
     */
    public static void showLicenses(Context context, LicenseViewHolder viewHolder) {
        License pLicense = LicenseChecker.getPremiumLicense();
        License tLicense = LicenseChecker.getTrialLicense();
        License lLicense = LicenseChecker.getLiteLicense();

        List<License> licenses = new ArrayList<>();
        if (pLicense != null) licenses.add(pLicense);
        if (tLicense != null) licenses.add(tLicense);
        if (lLicense != null) licenses.add(lLicense);

        if (licenses.size() == 0) {
            License fLicense = LicenseChecker.getActiveLicense(true);
            if (fLicense != null)
                licenses.add(fLicense);
        }

        // The container is hidden and emptied first and shown again only when a row is added, so
        // an empty list leaves it hidden and repeated calls do not stack rows.
        viewHolder.licenseContainer.setVisibility(View.GONE);
        viewHolder.licenseContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        ImageView separator = null;
        for (License pLic : licenses) {
            View v = inflater.inflate(R.layout.license, null);

            TextView licenseName = (TextView) v.findViewById(R.id.txt_license_name);
            TextView licenseScope = (TextView) v.findViewById(R.id.txt_license_scope);
            TextView validUntil = (TextView) v.findViewById(R.id.lbl_valid_until);
            TextView expiration = (TextView) v.findViewById(R.id.txt_license_expiration);
            TextView expirationWarning = (TextView) v.findViewById(R.id.txt_license_expiration_warning);

            separator = (ImageView) v.findViewById(R.id.img_separator);

            licenseName.setText(LicenseChecker.getLicenseTypeLabel(pLic));
            if (LicenseChecker.isPremiumLicense(pLic))
                licenseName.setTextColor(Color.parseColor("#c800ff00"));
            else if (LicenseChecker.isTrialLicense(pLic))
                licenseName.setTextColor(Color.parseColor("#c8c8ff00"));
            else if (LicenseChecker.isLiteLicense(pLic))
                licenseName.setTextColor(Color.parseColor("#c8ffff00"));
            else
                licenseName.setTextColor(Color.parseColor("#c8eeeeee"));

            licenseScope.setVisibility(View.GONE);
            // Scope null or 0 shows the this-device text; a positive scope such as 5 shows the
            // up-to-devices text with 5; a negative scope leaves the scope line hidden.
            if ((pLic.scope != null) && (pLic.scope != 0)) {
                if (pLic.scope > 0) {
                    licenseScope.setVisibility(View.VISIBLE);
                    licenseScope.setText(String.format(context.getString(R.string.up_to_devices),
                            String.valueOf(pLic.scope)));
                }
            } else {
                licenseScope.setVisibility(View.VISIBLE);
                licenseScope.setText(context.getString(R.string.for_this_device));
            }

            // Negative once the expiration has passed, which the warning branch below reports as
            // expired.
            Duration remainingTime = new Duration(TrueTimeHelper.now(), pLic.getExpiration());
            String expirationDate = null;
            // Integer division of standard days by 365 marks an expiry more than 50 years ahead as
            // lifetime and hides the valid-until label: 18615 days gives 51 and counts, while
            // 18250 days gives exactly 50 and shows a date.
            if ((remainingTime.getStandardDays() / 365) > 50) {
                validUntil.setVisibility(View.GONE);
                expirationDate = context.getString(R.string.lifetime);
                expirationDate = expirationDate.toUpperCase();
            } else {
                validUntil.setVisibility(View.VISIBLE);
                expirationDate = LicenseChecker.formatDate(pLic.getExpiration());
            }
            expiration.setText(expirationDate);

            // Within 180 days a parenthesised, lower-cased warning appears. getStandardDays
            // truncates, so 30 hours left reads as 1 day, while 20 hours gives 0 days and the
            // less-than-a-day text. No whole hour left, including any negative time, gives the
            // expired text.
            if (remainingTime.getStandardDays() <= 180) {
                expirationWarning.setVisibility(View.VISIBLE);
                expirationWarning.setText("(" + ((remainingTime.getStandardDays() > 0) ? String.format(
                        context.getString(R.string.expires_in_days),
                        String.valueOf(remainingTime.getStandardDays())) :
                        (remainingTime.getStandardHours() > 0) ?
                                context.getString(R.string.expires_in_less_than_a_day) :
                                context.getString(R.string.expired_license)).toLowerCase() + ")");
                // Ten days or fewer also switches the warning to the alert colour; rows are
                // freshly inflated on each call, so no earlier colour carries over.
                if (remainingTime.getStandardDays() <= 10)
                    expirationWarning.setTextColor(Color.parseColor("#ffff3333"));
            } else {
                expirationWarning.setVisibility(View.GONE);
            }

            viewHolder.licenseContainer.setVisibility(View.VISIBLE);
            viewHolder.licenseContainer.addView(v);
        }
        // the last entry needs no separator below it
        if (separator != null)
            separator.setVisibility(View.GONE);
    }

    public static final class LicenseViewHolder {

        public TextView licenseName;
        public TextView expirationLabel;
        public TextView validUntilLabel;

        public LinearLayout actionRow;
        public ImageView actionIcon;
        public ImageView separatorIcon;
        public TextView detailsText;
        public ImageView warningIcon;

        public LinearLayout detailsRow;

        public ImageView leftIcon;

        public View bottomDivider;
        public View topDivider;
        public View headerDivider;
        public View footerDivider;

        public LinearLayout licenseContainer;

    }

    /**
     * A DeviceDTO stored as the tag of expirationLabel wins; otherwise the passed label is used.
     * An empty id from either source gives the server-unreachable message, and any other id is
     * shortened with AppSession.abbreviate.
     */
    public static String getDeviceLabel(Activity activity, LicenseViewHolder viewHolder, String deviceLabel) {

        final String deviceId;
        if (viewHolder.expirationLabel.getTag() != null) {
            deviceId = ((DeviceDTO) viewHolder.expirationLabel.getTag()).deviceUUID;
        } else {
            if (TextUtils.isEmpty(deviceLabel))
                deviceId = "";
            else
                deviceId = deviceLabel;
        }

        String result = "";
        if (TextUtils.isEmpty(deviceId))
            result = activity.getString(R.string.server_unreachable);
        else
            result = AppSession.abbreviate(deviceId);

        return result;
    }

    /**
     * Terms are in months. 12, 24, 36 and 60 are shown as whole years with the year plural, so 24
     * gives 2 years; 1200 gives the lifetime text; every other value is shown in months, so 48
     * gives 48 months. The result is upper-cased.
     */
    public static String formatLicenseTerm(Context context, int term) {
        String termString;
        switch (term) {
            case 12:
            case 24:
            case 36:
            case 60:
                termString = String.valueOf(term / 12) + " " +
                        context.getResources().getQuantityString(R.plurals.yearPlural, term / 12);
                break;
            case 1200:
                termString = context.getString(R.string.lifetime);
                break;
            default:
                termString = String.valueOf(term) + " " +
                        context.getResources().getQuantityString(R.plurals.monthPlural, term);
                break;
        }
        return termString.toUpperCase();
    }
}
