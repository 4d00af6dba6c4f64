/*
 * Posts a chat message to the quiz server as a form body and returns the server's reply to
 * MainActivity.ChatSendMessageInfo. The reply is passed along with the list position the caller
 * supplied. The network work runs in doInBackground, and the callback runs on the UI thread only
 * if the activity still exists. Any failure becomes a null result.
 */
package org.torrolia.www.adventure.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.torrolia.www.adventure.MainActivity;

public class SendMessage extends AsyncTask<Void, Void, String> {

    private String mMyID;
    private String mSelectedReceiverID;
    private String mSelectedClassRoom;
    private String mMessage;
    private String mUserID;
    private String mUserName;
    /**
     * Not sent to the server; it is returned unchanged to ChatSendMessageInfo alongside the reply.
     */
    private int mPosition;
    private WeakReference<Context> mContext;


    public SendMessage(Context context,
                       String myID,
                       String selectedReceiverID,
                       String selectedClassRoom,
                       String message,
                       int position,
                       String userID,
                       String userName) {
        this.mContext = new WeakReference<>(context);
        this.mMyID = myID;
        this.mUserID = userID;
        this.mUserName = userName;
        this.mSelectedReceiverID = selectedReceiverID;
        this.mSelectedClassRoom = selectedClassRoom;
        this.mMessage = message;
        this.mPosition = position;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            URL url = new URL("https://quiz-server.example/app/chat_send_message.php");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            con.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            // Must be set before getOutputStream, or HttpURLConnection refuses to write a request
            // body.
            con.setDoOutput(true);

            // class_room, message and user_name go through URLEncoder, so "hi there" becomes
            // "hi+there"; the three ids are sent as given.
            String params =  "sender_id=" + this.mMyID +
                    "&receiver_id=" + this.mSelectedReceiverID +
                    "&class_room=" + URLEncoder.encode(this.mSelectedClassRoom, "UTF-8") +
                    "&message=" + URLEncoder.encode(this.mMessage, "UTF-8") +
                    "&user_id=" + this.mUserID +
                    "&user_name=" + URLEncoder.encode(this.mUserName, "UTF-8");

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // writeBytes emits only the low byte of each char; URLEncoder output is ASCII, so the
            // encoded fields arrive intact.
            wr.writeBytes(params);
            wr.flush();
            // Closing the stream ends the body before the response is requested below.
            wr.close();

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                // Trims the newline appended after the last line.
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
            ((MainActivity) context).ChatSendMessageInfo(result, mPosition);
        }

        // Cleared whether or not the callback ran.
        mContext = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
