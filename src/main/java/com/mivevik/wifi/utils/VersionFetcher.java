/*
 * Asks an update server about this app's version with one blocking HTTP GET. fetchVersionInfo
 * reads the installed versionCode, adds the package name and version code as query parameters to
 * the server address, and returns the whole reply body as one string. Any failure, from an unknown
 * package to a timeout, gives null, and the connection is disconnected in finally whenever it was
 * opened.
 */
package com.mivevik.wifi.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server whether a version newer than this one exists. The server's address is
 * the system property update.url, this machine's port 18080 when it is not set.
 */
public class VersionFetcher {

    private final Context context;

    public VersionFetcher(Context context) {
        this.context = context;
    }

    /**
     * The server's reply, which ends like "update":true}; null when the server cannot be reached.
     */
    public String fetchVersionInfo() {
        HttpURLConnection connection = null;
        try {
            // Runs the network call on the caller's thread, so it must be called off the main
            // thread.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            URL url = new URL(System.getProperty("update.url", "http://127.0.0.1:18080/version")
                    + "?package=" + context.getPackageName() + "&versionCode=" + versionCode);
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each wait up to 5000 ms before an exception ends the call
            // with null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a reply on several lines comes back joined into
                // one.
                reply.append(line);
            }
            reader.close();
            return reply.toString();
        } catch (Exception e) {
            Logger.error("VersionFetcher", "no answer from the update server: " + e);
            return null;
        } finally {
            // Runs on success and failure alike, but only once a connection object exists.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
