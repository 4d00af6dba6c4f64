/*
 * Sends the user ID and token as query parameters of one GET to the update_token script on a
 * background thread and ignores the answer.
 */
package org.torrolia.www.adventure.service;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a new Firebase token for the user on the server. Nothing waits for the reply.
 */
public class UpdateToken extends AsyncTask<Void, Void, String> {

    private String mUserID;
    private String mToken;

    public UpdateToken(String userID, String token) {
        this.mUserID = userID;
        this.mToken = token;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            URL u = new URL("https://quiz-server.example/app/update_token.php?user_id="
                    + this.mUserID + "&token=" + this.mToken);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(30000);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            try {
                con.connect();
                // The response code is read only to complete the exchange; "ready" follows
                // whatever it is, and any exception gives null.
                con.getResponseCode();
            } finally {
                con.disconnect();
            }

            return "ready";
        } catch (Exception e) {
            return null;
        }
    }
}
