package org.torrolia.www.adventure.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.torrolia.www.adventure.GlobalClass;

/**
 * Asks the platform whether a network connection is up and hands the answer to the consumer on
 * the main thread. The check starts itself: callers only construct it.
 */
public class InternetCheck extends AsyncTask<Void, Void, Boolean> {

    public interface Consumer {
        void accept(Boolean internet);
    }

    private Consumer mConsumer;

    public InternetCheck(Consumer consumer) {
        this.mConsumer = consumer;
        // The task starts itself, so calling execute() again on the instance would throw
        // IllegalStateException.
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The callers pass no Context, so the running application is asked.
            ConnectivityManager cm = (ConnectivityManager) GlobalClass.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network counts as no connection.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            // Any failure here is reported as no connection rather than thrown.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean internet) {
        super.onPostExecute(internet);
        // The consumer runs on the main thread and must not be null.
        mConsumer.accept(internet);
    }
}
