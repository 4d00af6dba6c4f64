/*
 * Downloads the contest results for one user id from the contest server in the background and
 * passes the trimmed body to MainActivity.ContestResultsInfo on the UI thread. Each kind of
 * failure, whether a timeout, an HTTP error status or another exception, yields a null result that
 * is delivered too.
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

/**
 * Класс-Поток, получающий результаты конкурса с сервера
 */
public class GetContestResults extends AsyncTask<String, Integer, String>{
    /**
     * Weak so a slow request cannot keep a closed activity in memory.
     */
    private WeakReference<Context> mContext;
    private String mUserID;

    public GetContestResults(Context context, String UserID) {
        this.mContext = new WeakReference<Context>(context);
        this.mUserID = UserID;
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Parameters passed to execute are ignored, and the id comes from the constructor.
     */
    @Override
    protected String doInBackground(String... params) {
        String result = null;

        try {
            // The user id is placed in the query string without encoding.
            URL url = new URL("https://contest-server.example/mobile_app/get_contest_results.php?user_id=" + mUserID);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Ten seconds to establish the connection.
            conn.setConnectTimeout( 10000 );
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";
                while((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                result = builder.toString();
                // A body of "  done\n" ends up as "done", and an empty body gives "" rather than
                // null.
                result = result.trim();
            } catch (SocketTimeoutException e) {
                // on timeout the result stays null
            } finally {
                if (reader != null) {
                    reader.close();
                }
                conn.disconnect();
            }

        } catch (Exception e) {
            // any other failure also yields null
        }

        return result;
    }

    protected void onPostExecute(String result_contest_results) {
        super.onPostExecute(result_contest_results);
        Context context = mContext.get();
        // The result is delivered only if the context is still alive. That context must be a
        // MainActivity, or the cast throws.
        if (context != null) {
            ((MainActivity)context).ContestResultsInfo(result_contest_results);
        }
        mContext = null;
    }
}
