/*
 * Submits a quiz score for a user to the quiz server as a GET request. For contest results only,
 * it routes the reply to the screen that started the task. The source string picks the target:
 * "tournament" calls TournamentActivity.ResultsInfo, and "main" calls MainActivity.ResultsInfo
 * with the tournament id and level. Other types are still submitted, but their reply is dropped.
 * Failures arrive as null.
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
import org.torrolia.www.adventure.TournamentActivity;

public class SendResults extends AsyncTask<Void, Void, String> {

    private String mUserID;
    private int mQuizID;
    private int mResult;
    private String mType;
    private String mSource;
    /**
     * Not sent to the server; it is used only in the "main" callback, together with
     * mCurrentTournamentLevel.
     */
    private int mTournamentID;
    private int mCurrentTournamentLevel;
    private WeakReference<Context> mContext;


    public SendResults(Context context,
                       String userID,
                       int quizID,
                       int result,
                       String type,
                       String source,
                       int tournamentID,
                       int currentTournamentLevel) {
        this.mContext = new WeakReference<>(context);
        this.mUserID = userID;
        this.mQuizID = quizID;
        this.mResult = result;
        this.mType = type;
        this.mSource = source;
        this.mTournamentID = tournamentID;
        this.mCurrentTournamentLevel = currentTournamentLevel;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The quiz id and score are ints, appended as decimal text; the user id and type go in
            // as given.
            URL u = new URL("https://quiz-server.example/app/add_result.php?user_id="
                    + this.mUserID + "&test_id=" + this.mQuizID + "&result="
                    + this.mResult + "&type="
                    + this.mType);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();

            con.setConnectTimeout(30000);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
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

        // mType must be non-null because equals is called on it; only "contest" and
        // "custom_contest" produce a callback.
        if (this.mType.equals("contest") || this.mType.equals("custom_contest")) {
            Context context = mContext.get();
            if (context != null) {
                // The context must match the source: "tournament" needs a TournamentActivity and
                // "main" a MainActivity. Any other source gets no callback.
                if (this.mSource.equals("tournament")) {
                    ((TournamentActivity) context).ResultsInfo(result);
                } else if (this.mSource.equals("main")) {
                    ((MainActivity) context).ResultsInfo(mTournamentID, mCurrentTournamentLevel, result);
                }
            }
        }

        // Cleared on every path, including types that produce no callback.
        mContext = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
