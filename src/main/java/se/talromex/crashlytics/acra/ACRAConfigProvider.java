/*
 * Settings that ACRAHelper reads to choose the crash-report sender and UI.
 */
package se.talromex.crashlytics.acra;

public interface ACRAConfigProvider {
    String getHttpSenderUri();

    String getEmailSender();

    boolean isEmailSenderEnable();

    boolean isQuietCrashReports();

}
