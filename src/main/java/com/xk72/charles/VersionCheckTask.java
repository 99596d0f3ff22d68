/*
 * Reports the app version, Java version and vendor, and OS name and version to an update server,
 * then reads the first line of the reply. A manual check and an automatic check use different
 * endpoints, and the manual flag is also sent and passed on to UpdateChecker. A reply starting
 * with a digit is shown as an available update, other non-empty text is logged as invalid, and an
 * empty or missing reply counts as no update available.
 */
package com.xk72.charles;

import java.net.URLEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

final class VersionCheckTask implements Runnable {

    private final boolean manual;

    public VersionCheckTask(boolean manual) {
        this.manual = manual;
    }

    @Override
    public final void run() {
        try {
            // get the version
            String version = CharlesContext.getInstance().getVersionName();
            // generate encoded values
            String jv = URLEncoder.encode(System.getProperty("java.version"), "UTF-8");
            String jvn = URLEncoder.encode(System.getProperty("java.vendor"), "UTF-8");
            String os = URLEncoder.encode(System.getProperty("os.name"), "UTF-8");
            String osv = URLEncoder.encode(System.getProperty("os.version"), "UTF-8");
            // Example: version 4.6 with Java 17.0.2 gives "v=4.6&jv=17.0.2&jvn=...&int=true"; the
            // last field is the manual flag as "true" or "false".
            String input = MessageFormat.format("v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}", version, jv, jvn, os, osv, manual + "");

            // send the input
            URLConnection uc;

            // Manual checks and automatic checks post to separate endpoints.
            if (manual) {
                uc = new URL("https://www.vendor.example/latest.do").openConnection();
            } else {
                uc = new URL("https://www.vendor.example/latest-auto.do").openConnection();
            }

            uc.setDoInput(true);
            // Output must be enabled before getOutputStream, or the request body cannot be
            // written.
            uc.setDoOutput(true);
            // Closing the writer flushes the whole request before the response is read.
            try (OutputStreamWriter wr = new OutputStreamWriter(uc.getOutputStream())) {
                wr.write(input);
            }

            // Get the response.
            BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String line;
            // Only the first line is read; null or empty means no update, and a leading digit is
            // taken as a version number.
            if ((line = br.readLine()) != null && line.length() > 0) {
                if (Character.isDigit(line.charAt(0))) {
                    UpdateChecker.showUpdateNotice(line, manual);
                } else {
                    UpdateChecker.logger.warning("Invalid response from version checker: " + line);
                }
            } else {
                // UpdateChecker gets the manual flag, so it can react differently to a manual
                // check.
                UpdateChecker.showUpdateUnavailable(manual);
            }
        } catch (IOException ignored) {
        }
    }
}
