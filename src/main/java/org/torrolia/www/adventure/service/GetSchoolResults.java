/*
 * Fetches one user's school results from the quiz server on a background thread and hands the
 * response text to MainActivity. doInBackground performs the GET request and reads the body.
 * onPostExecute then runs on the UI thread and passes that text, or null on any failure, to
 * SchoolResultsInfo. The activity is held only weakly, so a screen that has already gone away is
 * skipped.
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

public class GetSchoolResults extends AsyncTask<String, Integer, String> {

    private String mUserID;
    /**
     * Weak so the task does not keep the activity alive; it is cleared once the result has been
     * delivered.
     */
    private WeakReference<Context> mContext;


    public GetSchoolResults(Context context, String userID) {
        this.mContext = new WeakReference<>(context);
        this.mUserID = userID;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL u = new URL("https://quiz-server.example/app/get_school_results.php?user_id="
                    + this.mUserID);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();

            con.setConnectTimeout(10000);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            StringBuilder sb = new StringBuilder();
            // Exceptions thrown by getInputStream in the resource header are also caught by the
            // clauses below, so a connect timeout returns null.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                // readLine drops each line terminator and the loop appends "\n"; trim removes the
                // last one, so a two-line body a, b comes back as "a\nb" rather than "a\nb\n".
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
            ((MainActivity) context).SchoolResultsInfo(result);
        }

        // Drops the reference after delivery so the finished task holds nothing of the activity.
        mContext = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
