/*
 * ACRA report sender that turns each crash report into an email draft instead of uploading it. The
 * constructor registers the newest sender as a static instance, so other code can reach it through
 * getInstance and raise skipCount, which makes send drop that many upcoming reports. For the rest,
 * send builds a subject from the app label and a body of field=value lines, then starts an email
 * activity addressed to the mail recipient in ACRA's configuration.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashReportSender implements ReportSender {

    private static final String TAG = CrashReportSender.class.getSimpleName();
    /**
     * Set by the constructor, so it holds the most recently created sender, or null before any
     * exists.
     */
    private static CrashReportSender instance = null;
    /**
     * Number of upcoming reports to drop, lowered by one per dropped report: a value of 2 makes
     * the next two calls to send return without sending anything.
     */
    public int skipCount;
    private ACRAConfiguration config;

    public CrashReportSender(ACRAConfiguration config) {
        this.config = config;
        this.skipCount = 0;
        CrashReportSender.instance = this;
    }

    public synchronized static CrashReportSender getInstance() {
        return CrashReportSender.instance;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        if (this.skipCount > 0) {
            this.skipCount--;
            return;
        }

        // Any failure here, such as no installed app handling the intent, is only logged, so these
        // steps never make send throw.
        try {
            String appName = context.getString(context.getApplicationInfo().labelRes);
            String subject = appName + " crash report";
            String body = buildReportBody(errorContent);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Required because the context passed to send may not be an Activity, and starting an
            // activity from such a context needs a new task.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The rfc822 type lets email clients pick up the intent.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ACRA.getConfig().mailTo()});
            context.startActivity(emailIntent);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }

    }

    /**
     * Uses the configured report fields, or ACRA's default mail fields when there is no config or
     * it lists none; each kept field becomes one line such as STACK_TRACE=<value>.
     */
    private String buildReportBody(CrashReportData errorContent) {
        Object[] reportFields = (this.config == null)
                ? null :
                this.config.getReportFields().toArray();

        if (reportFields == null || reportFields.length == 0)
            reportFields = ACRAConstants.DEFAULT_MAIL_REPORT_FIELDS;

        final StringBuilder builder = new StringBuilder();
        for (Object item : reportFields) {
            ReportField field = (ReportField) item;
            // Skip USER_COMMENT and CUSTOM_DATA.
            if (field.toString().equals(ReportField.USER_COMMENT.toString())
                    || field.toString().equals(ReportField.CUSTOM_DATA.toString())) {
                continue;
            }
            builder.append(field.toString()).append("=");
            builder.append(errorContent.get(field));
            builder.append('\n');
        }

        return builder.toString();
    }
}
