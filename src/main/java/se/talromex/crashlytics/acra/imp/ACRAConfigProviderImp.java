/*
 * Supplies ACRA settings: the HTTP URI comes from the stored service URL, while email sending is
 * off and crash reports are quiet.
 */
package se.talromex.crashlytics.acra.imp;

import android.content.SharedPreferences;

import se.talromex.crashlytics.acra.ACRAConfigProvider;

public class ACRAConfigProviderImp implements ACRAConfigProvider {

    private SharedPreferences prefs;

    public ACRAConfigProviderImp(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String getHttpSenderUri() {
        String serviceURL = prefs.getString("serviceURL", "https://app.service.example");
        // An empty stored URL stays empty, which makes ACRAHelper.configSender pick the mail
        // sender.
        if (!serviceURL.isEmpty())
            serviceURL += "/core/crashreport?os=android";
        return serviceURL;
    }

    @Override
    public String getEmailSender() {
        return "support@service.example";
    }

    @Override
    public boolean isEmailSenderEnable() {
        return false;
    }

    @Override
    public boolean isQuietCrashReports() {
        return true;
    }
}
