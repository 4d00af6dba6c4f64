/*
 * Fetches chat messages for a user and class room from the contest server on a background thread
 * and passes the trimmed response to MainActivity.ChatMessagesInfo. All three query values come
 * from the constructor. A timeout, an HTTP error or any other exception produces null instead of
 * text.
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
import java.net.URLEncoder;

import org.torrolia.www.adventure.MainActivity;

/**
 * Класс-Поток, получающий чат с сервера
 */
public class GetChatMessages extends AsyncTask<String, Integer, String>{
    private WeakReference<Context> mContext;
    private String mMyID;
    private String mClassRoom;
    /**
     * Sent unchanged as the message_id query parameter.
     */
    private String mMessageID;

    public GetChatMessages(Context context, String myID, String classRoom, String messageID) {
        this.mContext = new WeakReference<Context>(context);
        this.mMyID = myID;
        this.mClassRoom = classRoom;
        this.mMessageID = messageID;
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The varargs are not read, because every input comes from the constructor fields.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            // Only the class room is URL-encoded as UTF-8, so names with spaces or non-ASCII
            // letters reach the server intact. The id and message id are appended raw.
            URL url = new URL("https://contest-server.example/mobile_app/chat_get_messages.php?id=" + mMyID + "&class_room=" + URLEncoder.encode(mClassRoom, "UTF-8") + "&message_id=" + mMessageID);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
                // Returning from inside the try still runs the finally block first, so the reader
                // is closed and the connection dropped before the text is handed back.
                return builder.toString().trim();
            } catch (SocketTimeoutException e) {
                // on timeout null is returned
            } finally {
                if (reader != null) {
                    reader.close();
                }
                conn.disconnect();
            }

        } catch (Exception e) {
            // any other failure also yields null
        }
        // Reached only after an exception was caught, so the caller sees null.
        return null;
    }

    @Override
    protected void onPostExecute(String result_chat_messages) {
        super.onPostExecute(result_chat_messages);
        // A null result is delivered like any other. If the context has been collected, the result
        // is discarded, and a live context must be a MainActivity.
        Context context = mContext.get();
        if (context != null) {
            ((MainActivity)context).ChatMessagesInfo(result_chat_messages);
        }
        mContext = null;
    }
}
