/*
 * Gathers error text in a shared static buffer and posts it over HTTP on a background thread.
 * logError appends each message, with a stack trace when one is given, caps the buffer at 10000
 * characters and echoes it to the Android log. sendPendingLog hands the buffer to a new
 * ErrorReporter thread and clears it, at most once per three minutes of uptime. Each instance
 * carries its own copy of the text plus the app's version name and code, and run sends those three
 * values as a form-encoded POST.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collects error logs and posts them to the log server.
 */
public class ErrorReporter extends Thread {

    private String log;
    private String version;
    private int build;


    public static void logError(String message) {
        logError(message, null);
    }

    public static void logError(String message, Throwable exception) {
        if (exception != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            // With an empty message the trace starts the entry directly, with no leading line
            // break.
            if (!message.equals("")) {
                message += "\n";
            }
            message += sw.toString();
        }
        pendingLog += message + "\n";

        // Just discard anything over 10k chars to keep things sane.
        if (pendingLog.length() > 10000) {
            // Truncation keeps the oldest 10000 characters, so once the buffer is full, later
            // errors are dropped until a send clears it.
            pendingLog = pendingLog.substring(0, 10000);
        }

        Log.e("BS", message);
        if (exception != null) {
            exception.printStackTrace();
        }

    }

    private static String pendingLog = "";
    /**
     * -1 means nothing has been sent yet, which lets the first send through without waiting.
     */
    private static long lastSendTime = -1;

    public static void sendPendingLog() {
        // Sends only when text is waiting and more than 180000 ms of uptime have passed since the
        // last send; e.g. a send at 100000 ms blocks the next one until after 280000 ms.
        if (!pendingLog.isEmpty() &&
                (lastSendTime == -1 || SystemClock.uptimeMillis() - lastSendTime > 180000)) {
            lastSendTime = SystemClock.uptimeMillis();
            new ErrorReporter(SDLActivity.getContext(), pendingLog).start();
            // Clearing right after start leaves the text with the new thread; errors logged from
            // here on start a fresh batch.
            pendingLog = "";
        }
    }


    public ErrorReporter(Context context, String errorMessage) {
        super("Error");
        log = errorMessage;
        try {
            if (context == null) {
                version = "?";
                build = 0;
            } else {
                // Version reads as the name followed by the code in brackets, e.g. 1.2 (34), and
                // build holds the code alone.
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                        .versionName + " ("
                        + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ")";
                build = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Joins pairs as key=value with & between them, URL-encoding both sides as UTF-8; e.g. build
     * 34 and version 1.2 (34) become build=34&version=1.2+%2834%29.
     */
    private String encodeParams(List<Pair<String, String>> pairList) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> pair : pairList) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(pair.first, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return sb.toString();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://logs.example/bsAndroidInitLog");
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "BombSquad Android Init "
                    + version + " (" + "Android " + Build.VERSION.RELEASE + "; "
                    + Build.MANUFACTURER + " " + Build.MODEL + "; "
                    + Locale.getDefault().toString() + ")");
            conn.setRequestProperty("charset", "utf-8");

            List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>(2);
            nameValuePairs.add(new Pair("version", version));
            nameValuePairs.add(new Pair("build", "" + build));
            nameValuePairs.add(new Pair("log", log));
            String data = encodeParams(nameValuePairs);
            byte[] postData = data.getBytes("UTF-8");
            try (OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(postData);
                outputStream.flush();
            }
            // Reading the status code completes the request; a status other than 200 is only
            // logged, and the text is not queued again.
            final int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.v("BS", "Got response code " + statusCode + " on bsAndroidInitLog request");
            }
        } catch (IOException e) {
            Log.v("BS", "ERR ON LogThread post");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
