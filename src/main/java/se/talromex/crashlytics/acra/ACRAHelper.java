/*
 * Builds an ACRA crash-report configuration in three chained steps. initConfig creates the core
 * builder, and configSender and configUI each take that builder, enable one plugin on it and
 * return the same builder. The sender and UI choices come from the ACRAConfigProvider given at
 * construction.
 */
package se.talromex.crashlytics.acra;

import android.content.Context;
import android.widget.Toast;

import net.talromex.android.core.BuildConfig;
import net.talromex.android.core.R;

import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.config.NotificationConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class ACRAHelper {

    ACRAConfigProvider configProvider;

    public ACRAHelper(ACRAConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    /**
     * BuildConfig supplies values for the BUILD_CONFIG field, and reports contain only the listed
     * fields as a key-value list. Shared-preference keys matching "password" are kept out of
     * reports.
     */
    public CoreConfigurationBuilder initConfig(Context context) {

        ReportField[] fields = {
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.BRAND,
                ReportField.BUILD_CONFIG,
                ReportField.CUSTOM_DATA,
                ReportField.PACKAGE_NAME,
                ReportField.PHONE_MODEL,
                ReportField.REPORT_ID,
                ReportField.STACK_TRACE,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_COMMENT,
                ReportField.USER_EMAIL,
                ReportField.USER_CRASH_DATE
        };

        return new CoreConfigurationBuilder(context)
                .setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.KEY_VALUE_LIST)
                .setReportContent(fields)
                .setExcludeMatchingSharedPreferencesKeys("password");
    }

    public CoreConfigurationBuilder configSender(CoreConfigurationBuilder builder, boolean acraWarnings) {

        String uri = configProvider.getHttpSenderUri();
        boolean sender = configProvider.isEmailSenderEnable();
        // && binds tighter than ||, so mail is chosen when the URI is empty, or when acraWarnings
        // and email sending are both on. For example, a non-empty URI with acraWarnings true and
        // email disabled takes the HTTP branch.
        if (uri.isEmpty() || acraWarnings && sender) {
            builder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder.class)
                    .setMailTo(configProvider.getEmailSender())
                    .setEnabled(true);
        } else {
            // Reports are POSTed to the provider's URI, and only one of the two sender plugins is
            // enabled per call.
            builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                    .setUri(uri)
                    .setHttpMethod(HttpSender.Method.POST)
                    .setEnabled(true);
        }
        return builder;
    }

    public CoreConfigurationBuilder configUI(CoreConfigurationBuilder builder) {
        boolean quietCrashReports = configProvider.isQuietCrashReports();
        // Quiet mode shows a long toast. Otherwise ACRA posts a notification whose channel name
        // and description come from string resources, so only one of the two UI plugins is
        // enabled.
        if (quietCrashReports) {
            builder.getPluginConfigurationBuilder(ToastConfigurationBuilder.class)
                    .setResText(R.string.crash_toast_text)
                    .setEnabled(true)
                    .setLength(Toast.LENGTH_LONG);
        } else {
            builder.getPluginConfigurationBuilder(NotificationConfigurationBuilder.class)
                    // Android framework drawable resource id
                    .setResIcon(17301624)
                    .setResTickerText(R.string.crash_notif_ticker_text)
                    .setResText(R.string.crash_toast_text)
                    .setResTitle(R.string.crash_notif_title)
                    .setResChannelName(R.string.channel_name)
                    .setResChannelDescription(R.string.channel_description)
                    .setEnabled(true);
        }
        return builder;
    }
}
