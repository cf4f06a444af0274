/*
 * ACRA report sender factory that hands crash reports to a CrashReportSender built from the ACRA
 * configuration.
 */
package com.ixlara.ecat.core.util;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

import unnamed.CrashReportSender;

public class MyEmailIntentSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        // Each call makes a new sender, and the context is not used.
        return new CrashReportSender(config);
    }
}
