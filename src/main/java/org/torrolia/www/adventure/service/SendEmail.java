/*
 * Sends a message text for a Firebase uid to a mail endpoint as a GET request and ignores the
 * response, so nothing is reported back to any screen.
 */
package org.torrolia.www.adventure.service;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendEmail extends AsyncTask<String, Integer, String> {

    private String mFirebaseUid;
    private String mMessage;

    public SendEmail(String Uid, String message){
        this.mFirebaseUid = Uid;
        this.mMessage = message;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The message is URL-encoded, with spaces becoming "+", while the uid is appended as
            // given.
            String URLMessage = URLEncoder.encode(mMessage, "utf-8");

            URL u = new URL("https://mail-server.example/wonderland/mail/send_email.php?uid="
                    + this.mFirebaseUid + "&message=" + URLMessage);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();

            try {
                con.connect();
                // Asking for the response code makes the request actually go out and waits for the
                // reply; the body is never read.
                con.getResponseCode();
            } finally {
                con.disconnect();
            }

            // Returns "ready" whatever the status code; only an exception gives null, and
            // onPostExecute uses neither value.
            return "ready";
        }
        catch(Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String message){
        super.onPostExecute(message);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
