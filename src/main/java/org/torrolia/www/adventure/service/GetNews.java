/*
 * Downloads the program news from the contest server on a background thread and gives the trimmed
 * text to MainActivity.NewsInfo on the UI thread. The request takes no parameters. A timeout, an
 * HTTP error status or any other exception makes the delivered value null.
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
 * Класс-Поток, получающий новости программы с сервера
 */
public class GetNews extends AsyncTask<Void, Void, String> {
    // Объявляем объект this как слабую ссылку. Слабые ссылки сами удаляются, если необходимо, поэтому вызовов finalize не требуется.
    private WeakReference<Context> mContext;

    public GetNews(Context context) {
        this.mContext = new WeakReference<Context>(context);
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on a worker thread, so the blocking network read does not stall the UI.
     */
    @Override
    protected String doInBackground(Void... params) {
        String result = null;

        try {
            // Fixed URL without parameters.
            URL url = new URL("https://contest-server.example/mobile_app/get_news.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The ten-second limit applies to connecting.
            conn.setConnectTimeout( 10000 );
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            try {
                // For an HTTP error status this throws, leaving result null.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";
                while((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                result = builder.toString();
                // Multi-line news keeps its inner line breaks, and only surrounding whitespace is
                // dropped.
                result = result.trim();
            } catch (SocketTimeoutException e) {
                // on timeout the result stays null
            } finally {
                if (reader != null) {
                    reader.close();
                }
                // Disconnects whether the read succeeded, timed out or failed.
                conn.disconnect();
            }

        } catch (Exception e) {
            // any other failure also yields null
        }

        return result;
    }

    protected void onPostExecute(String result_news) {
        super.onPostExecute(result_news);
        Context context = mContext.get();
        // The cast requires a MainActivity, and nothing is delivered once the context has been
        // collected.
        if (context != null) {
            ((MainActivity)context).NewsInfo(result_news);
        }
        // Dropping the reference after delivery leaves nothing pointing at the activity.
        mContext = null;
    }
}
