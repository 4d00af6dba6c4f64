/*
 * Builds one GET request to the server's add_user script from the profile fields and sends it on a
 * background thread. The nine-argument constructor leaves the e-mail null, so the request carries
 * no e-mail parameter; the ten-argument one adds it.
 */
package org.torrolia.www.adventure.service;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the user's profile and Firebase token to the server. Nothing waits for the reply.
 */
public class SendUserInfo extends AsyncTask<Void, Void, String> {

    private String mFirebaseUid;
    private String mUserID;
    private String mUserName;
    private int mRegionID;
    private int mCityID;
    private int mSchoolID;
    private String mClassNumber;
    private String mClassLetter;
    private String mFirebaseToken;
    /**
     * Null unless the ten-argument constructor set it; while null, the email parameter is left
     * out.
     */
    private String mEmail;

    public SendUserInfo(String firebaseUid, String userID, String userName, int regionID, int cityID,
                        int schoolID, String classNumber, String classLetter, String firebaseToken) {
        this.mFirebaseUid = firebaseUid;
        this.mUserID = userID;
        this.mUserName = userName;
        this.mRegionID = regionID;
        this.mCityID = cityID;
        this.mSchoolID = schoolID;
        this.mClassNumber = classNumber;
        this.mClassLetter = classLetter;
        this.mFirebaseToken = firebaseToken;
    }

    /** The registration form also sends the e-mail; without it the stored e-mail is kept. */
    public SendUserInfo(String firebaseUid, String userID, String userName, int regionID, int cityID,
                        int schoolID, String classNumber, String classLetter, String firebaseToken, String email) {
        this(firebaseUid, userID, userName, regionID, cityID, schoolID, classNumber, classLetter, firebaseToken);
        this.mEmail = email;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Text fields are URL-encoded as UTF-8 so that spaces and non-ASCII letters survive.
            // The IDs are sent as plain decimals; RegisterFragment passes region position 2 as
            // SelectedRegionID=3.
            URL u = new URL("https://quiz-server.example/app/add_user.php?uid=" + this.mFirebaseUid
                    + "&user_id=" + this.mUserID
                    + "&user_name=" + URLEncoder.encode(this.mUserName, "utf-8")
                    + "&SelectedRegionID=" + this.mRegionID
                    + "&SelectedCityID=" + this.mCityID
                    + "&SelectedSchoolID=" + this.mSchoolID
                    + "&ClassNumber=" + URLEncoder.encode(this.mClassNumber, "utf-8")
                    + "&ClassLetter=" + URLEncoder.encode(this.mClassLetter, "utf-8")
                    + "&token=" + this.mFirebaseToken
                    + (this.mEmail != null ? "&email=" + URLEncoder.encode(this.mEmail, "utf-8") : ""));
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(30000);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            try {
                con.connect();
                // Reading the response code makes the request go out and waits for the reply; the
                // code itself is not checked.
                con.getResponseCode();
            } finally {
                con.disconnect();
            }

            // Any completed exchange yields "ready" whatever the status, and any exception yields
            // null.
            return "ready";
        } catch (Exception e) {
            return null;
        }
    }
}
