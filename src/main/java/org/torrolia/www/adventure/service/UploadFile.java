/*
 * Posts a file's raw bytes in one request, with the folder and file name as query parameters. On
 * the main thread it then passes the outcome to the MainActivity it was given. Success needs
 * status 200 and a reply that is not empty after trimming. Anything else, including an exception,
 * shows the no_internet message.
 */
package org.torrolia.www.adventure.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.torrolia.www.adventure.MainActivity;

/**
 * Uploads a file to the given folder on the media server under its own file name. A non-empty
 * reply counts as success and is reported to MainActivity.ImageUploaded().
 */
public class UploadFile extends AsyncTask<Void, Void, String> {
    /**
     * Held weakly so that a running upload does not keep the activity alive; the context must be a
     * MainActivity, because onPostExecute casts it.
     */
    private WeakReference<Context> mContext;
    private String mFilePath;
    private String mFolder;

    public UploadFile(Context context, String filePath, String folder) {
        this.mContext = new WeakReference<>(context);
        this.mFilePath = filePath;
        this.mFolder = folder;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = null;

        try {
            File file = new File(mFilePath);
            // The folder and the name are URL-encoded, so a space in the file name is sent as a
            // plus sign.
            URL url = new URL("https://media.example/app/upload_file.php?folder="
                    + URLEncoder.encode(mFolder, "utf-8") + "&name=" + URLEncoder.encode(file.getName(), "utf-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            // setDoOutput lets the request carry the body written below.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            // The file's bytes are the whole request body.
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();

            // Only status 200 reads the reply; any other status leaves result null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                // Trimming turns a whitespace-only reply into an empty string, which onPostExecute
                // treats as a failure.
                result = builder.toString().trim();
            }
            conn.disconnect();
        } catch (Exception e) {
            // any failure leaves the result null
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Context context = mContext.get();
        // If the activity has already been collected, the outcome is dropped without a message.
        if (context != null) {
            if (result != null && !result.equals("")) {
                ((MainActivity) context).ImageUploaded();
            } else {
                ((MainActivity) context).ShowMessage("no_internet");
            }
        }
        mContext = null;
    }
}
