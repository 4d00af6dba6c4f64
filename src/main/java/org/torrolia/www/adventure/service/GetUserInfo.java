/*
 * Loads a user's record from the quiz server in the background, keyed by the Firebase uid and the
 * app user id. The raw response goes back to MainActivity.UserInfo together with the caller's
 * continue flag. Any network or read error produces null instead of an exception. The activity is
 * referenced weakly, and that reference is dropped once the callback has run.
 */
package org.torrolia.www.adventure.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.torrolia.www.adventure.MainActivity;
import org.json.JSONException;

public class GetUserInfo extends AsyncTask<String, Integer, String> {

    private String mFirebaseUid;
    private String mUserID;
    private boolean mContinue;
    private WeakReference<Context> mContext;


    public GetUserInfo(Context context, String Uid, String userID, boolean cont) {
        this.mContext = new WeakReference<>(context);
        this.mFirebaseUid = Uid;
        this.mUserID = userID;
        // Not used by the request; it is only carried through to UserInfo unchanged.
        this.mContinue = cont;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL u = new URL("https://quiz-server.example/app/get_user.php?uid="
                    + this.mFirebaseUid + "&user_id=" + this.mUserID);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();

            // Thirty seconds to connect, three times the limit used for school results.
            con.setConnectTimeout(30000);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                // Removes the newline appended after the last line.
                return sb.toString().trim();
            } catch (SocketTimeoutException exception) {
                return null;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Context context = mContext.get();
        if (context != null) {
            // UserInfo declares JSONException; it is only printed here, so a response that fails
            // to parse ends without further handling.
            try {
                ((MainActivity) context).UserInfo(result, mContinue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cleared whether or not the activity was still alive.
        mContext = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
