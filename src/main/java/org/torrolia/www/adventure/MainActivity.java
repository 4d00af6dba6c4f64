/*
 * Hosts the app's single-activity navigation. A string key in current_fragment chooses which of a
 * fixed set of reused fragment instances fills the container. The chat fragment comes from the
 * layout and is shown or hidden rather than replaced. SwitchFragment, onBackPressed and state
 * restore set that key and then call addFragment, replaceFragment or showHideFragment. The same
 * key routes activity results, image uploads and new-message broadcasts to the screen in front. On
 * creation it sets up notifications, the Firebase token and user id, ads and the launch prompts,
 * then re-sends the profile and any unsent tournament results when online; network tasks report
 * back through the public ...Info methods, which pass the response strings to the matching
 * fragment.
 */
package org.torrolia.www.adventure;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.torrolia.www.adventure.service.DeleteUser;
import org.torrolia.www.adventure.service.InternetCheck;
import org.torrolia.www.adventure.service.MyDialogBuilder;
import org.torrolia.www.adventure.service.SendResults;
import org.torrolia.www.adventure.service.SendUserInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods taking a single View match the signature Android requires for handlers named in a
 * layout's onClick attribute.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Badge shown by NewMessageReceiver when a chat message arrives while the chat is not on
     * screen; it is hidden again when the chat opens.
     */
    private ImageView NewMessageIcon;

    /**
     * Holds only the most recent dialog from ShowMessage, so CloseDialog can dismiss just that
     * one.
     */
    private AlertDialog dialog;

    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Reassigned by each add, replace, show or hide helper; it is not reused between calls.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Each screen is built once here and the same instance is reused on every switch, so anything
     * a fragment keeps in fields survives moving away and back.
     */
    private NewsFragment newsFragment = new NewsFragment();
    private HomeFragment homeFragment = new HomeFragment();
    private QuizFragment quizFragment = new QuizFragment();
    private BooksFragment booksFragment = new BooksFragment();
    private GamesFragment gamesFragment = new GamesFragment();
    /**
     * Not constructed here: onCreate takes it from the layout, so it exists only after
     * setContentView and must not be used before then.
     */
    private ChatFragment chatFragment;
    private SettingsFragment settingsFragment = new SettingsFragment();
    private RegisterFragment registerFragment = new RegisterFragment();
    private UsualQuizFragment usualQuizFragment = new UsualQuizFragment();
    private AchievementsFragment achievementsFragment = new AchievementsFragment();
    private CertificatesFragment certificatesFragment = new CertificatesFragment();
    private AdventureFragment adventureFragment = new AdventureFragment();
    private AqueductFragment aqueductFragment = new AqueductFragment();
    private MathFragment mathFragment = new MathFragment();
    private PuzzleFragment puzzleFragment = new PuzzleFragment();
    private ShotFragment shotFragment = new ShotFragment();
    private WordsFragment wordsFragment = new WordsFragment();

    /**
     * Navigation key read by onBackPressed, onActivityResult, ImageUploaded, the message receiver
     * and onSaveInstanceState. It must match one of the case strings in SwitchFragment, or the
     * screen will not change.
     */
    public String current_fragment = "home";
    /**
     * False until the first fragment has been put into the container. The first one is added,
     * because an empty container has nothing to replace, and every later switch replaces.
     */
    private boolean CanReplaceFragment = false;

    /**
     * Application object holding the user's persisted settings and counters; set in onCreate
     * before anything that reads it.
     */
    private GlobalClass globalVariable;
    private FirebaseAuth mAuth;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates the notification channel on Android 8.0 and later, where notifications need a
     * channel. It then subscribes to the "main" topic and stores the messaging token
     * asynchronously, so SendUserInfo in onCreate may still send the old stored token on this
     * launch.
     */
    private void CreateFirebaseMessaging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.app_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Low importance posts without sound; creating a channel that already exists with
                // this id does not create a second one.
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
            }
        }

        // The catch covers only exceptions thrown while starting the requests; a failed token task
        // just returns and leaves the stored token unchanged.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("main");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                globalVariable.setFirebaseToken(task.getResult());
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the stored Firebase uid only while it still holds the "empty" marker. It reuses a
     * signed-in user if there is one and otherwise signs in anonymously. The anonymous result
     * arrives later, so the uid can still be "empty" when onCreate reads it for SendUserInfo.
     */
    private void CreateFirebaseUid() {
        if (globalVariable.getFirebaseUid().equals("empty")) {
            mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                globalVariable.setFirebaseUid(currentUser.getUid());
            }
            else {
                // Passing the activity ties the listener to its lifecycle, so the callback is
                // dropped if the activity stops first.
                mAuth.signInAnonymously().addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = mAuth.getCurrentUser();
                        globalVariable.setFirebaseUid(user.getUid());
                    }
                });
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // MyContextWrapper.wrap.
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (current_fragment) {
            case "puzzles":
                puzzleFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case "chat":
                chatFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case "certificates":
                certificatesFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case "settings":
                settingsFragment.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (current_fragment.equals("adventure") || current_fragment.equals("aqueduct") ||
                current_fragment.equals("math") || current_fragment.equals("puzzles") ||
                current_fragment.equals("shot") || current_fragment.equals("words")) {
            // The puzzle settings panel is closed first; only a second Back leaves the puzzle
            // screen.
            if (current_fragment.equals("puzzles") && puzzles_settings_opened) {
                puzzles_settings_opened = false;
                puzzleFragment.CloseSettings();
                return;
            }
            // The key is set before the transaction so receivers and results see the new screen at
            // once.
            current_fragment = "games";
            replaceFragment(gamesFragment);
        }
        else if (current_fragment.equals("usual_quiz") || current_fragment.equals("achievements")) {
            current_fragment = "quiz";
            replaceFragment(quizFragment);
        }
        else if (current_fragment.equals("chat")) {
            // The chat is an overlay: Back in a conversation returns to the list, Back on the
            // list hides the chat and goes home, as from the other screens.
            if (chatFragment.InChat) {
                chatFragment.BackButtonClick();
            }
            else {
                showHideFragment(chatFragment, "hide");
                current_fragment = "home";
                replaceFragment(homeFragment);
            }
        }
        else if (!current_fragment.equals("home")) {
            current_fragment = "home";
            replaceFragment(homeFragment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        globalVariable = (GlobalClass) getApplicationContext();
        NewMessageIcon = findViewById(R.id.NewMessageIcon);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // "empty" is the marker the stored values use for "not set yet"; the same test is applied
        // to the uid, user id and class number.
        if (globalVariable.getCurrentLocale().equals("empty")) {
            globalVariable.findCurrentLocale();
        }
        CreateFirebaseMessaging();

        CreateFirebaseUid();
        ShowAds();
        ShowFirstMessageOrReviewOrInvite();

        chatFragment = (ChatFragment) fragmentManager.findFragmentById(R.id.chatFragment);
        // The chat starts hidden whatever screen comes next; only the "chat" paths show it.
        showHideFragment(chatFragment, "hide");
        // On recreation the flag is set first so that any SwitchFragment call below replaces the
        // restored content instead of stacking a second fragment on top.
        if (savedInstanceState != null) {
            CanReplaceFragment = true;
            // The saved key is restored even when the switch below does nothing. With "books", for
            // example, no case matches and no fragment is put in, but Back and result routing
            // still treat books as current.
            current_fragment = savedInstanceState.getString("current_fragment");
            if (current_fragment != null) {
                if (current_fragment.equals("chat")) {
                    showHideFragment(chatFragment, "show");
                    chatFragment.ScreenLoaded();
                }
                else {
                    switch (current_fragment) {
                        // News, achievements and certificates are not reopened directly; the user
                        // is sent to their parent screen instead, for example a saved
                        // "certificates" comes back as "quiz".
                        case "news":
                            current_fragment = "home";
                            SwitchFragment(current_fragment);
                            break;
                        case "achievements":
                            current_fragment = "quiz";
                            SwitchFragment(current_fragment);
                            break;
                        case "certificates":
                            current_fragment = "quiz";
                            SwitchFragment(current_fragment);
                            break;
                        case "settings":
                            SwitchFragment(current_fragment);
                            break;
                        case "adventure":
                            // Only the map number is restored here; adventure_current_map is
                            // public for reading from outside this class.
                            adventure_current_map = savedInstanceState.getInt("CurrentMap");
                            break;
                    }
                }
            }
        }
        else {
            // First launch: current_fragment is still "home", so the home fragment is added to the
            // empty container, and the flag set next makes later switches replace.
            SwitchFragment(current_fragment);
            CanReplaceFragment = true;
        }
        // Only a registered user has a profile or results to upload, and nothing is sent when
        // InternetCheck reports no connection.
        if (!globalVariable.getUserID().equals("empty")) {
            new InternetCheck(connected -> {
                if (connected) {
                    new SendUserInfo(globalVariable.getFirebaseUid(), globalVariable.getUserID(),
                            globalVariable.getUserName(), globalVariable.getSelectedRegionID(),
                            globalVariable.getSelectedCityID(), globalVariable.getSelectedSchoolID(),
                            globalVariable.getClassNumber(), globalVariable.getClassLetter(),
                            globalVariable.getFirebaseToken()).execute();
                    int correct_quiz_id;
                    // Tournament types 1 to 4 have one result each, in quiz slot 0. Each result
                    // that is non-zero and not yet marked as sent is posted again, and ResultsInfo
                    // later marks it from the server's reply.
                    for (int i = 0; i < 4; i++) {
                        if (globalVariable.getTournamentResultSent(i + 1, 0) == false &&
                                globalVariable.getTournamentResult(i + 1, 0) != 0) {
                            correct_quiz_id = globalVariable.getCorrectQuizID(i + 1, 0);
                            new SendResults(this, globalVariable.getUserID(), correct_quiz_id,
                                    globalVariable.getTournamentResult(i + 1, 0),
                                    "contest", "main", i + 1, 0).execute();
                        }
                    }
                    // Types 5 and 6 are custom contests with ten slots each, 0 to 9. For example,
                    // a score of 7 in type 5, slot 3 that was never confirmed is posted with that
                    // slot index so the reply can mark that slot.
                    for (int i = 0; i < 10; i++) {
                        if (globalVariable.getTournamentResultSent(5, i) == false &&
                                globalVariable.getTournamentResult(5, i) != 0) {
                            correct_quiz_id = globalVariable.getCorrectQuizID(5, i);
                            new SendResults(this, globalVariable.getUserID(), correct_quiz_id,
                                    globalVariable.getTournamentResult(5, i),
                                    "custom_contest", "main", 5, i).execute();
                        }
                    }
                    for (int i = 0; i < 10; i++) {
                        if (globalVariable.getTournamentResultSent(6, i) == false &&
                                globalVariable.getTournamentResult(6, i) != 0) {
                            correct_quiz_id = globalVariable.getCorrectQuizID(6, i);
                            new SendResults(this, globalVariable.getUserID(), correct_quiz_id,
                                    globalVariable.getTournamentResult(6, i),
                                    "custom_contest", "main", 6, i).execute();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(NewMessageReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 32:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adventureFragment.DownloadMaps();
                }
                else {
                    ShowMessage("no_permissions");
                }
                break;
            case 33:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    certificatesFragment.DownloadCert();
                }
                else {
                    ShowMessage("no_permissions");
                }
                break;
            case 30:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    puzzleFragment.LaunchCamera();
                }
                else {
                    ShowMessage("no_camera_permissions");
                }
                break;
            case 31:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LaunchCamera();
                }
                else {
                    ShowMessage("no_camera_permissions");
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // From Android 13 a receiver must say whether other apps may send to it.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and older versions use the
        // plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(NewMessageReceiver, new IntentFilter("Broadcast"),
                    Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(NewMessageReceiver, new IntentFilter("Broadcast"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_fragment", current_fragment);
        if (current_fragment.equals("adventure")) {
            outState.putInt("CurrentMap", adventureFragment.CurrentMap);
        }
    }

    /**
     * Closes the picker dialog first. Without the camera permission it asks for it with code 31,
     * and the camera is then started from onRequestPermissionsResult once the permission is
     * granted.
     */
    public void CameraClick(View view) {
        CloseDialog();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 31);
        }
        else {
            LaunchCamera();
        }
    }

    /**
     * Callback for a network task: passes the raw response to the certificates fragment. Malformed
     * JSON is only logged, so the screen simply is not updated.
     */
    public void CertificateInfo(String readStream) {
        try {
            certificatesFragment.CertificateInfo(readStream);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays the chat message list to the chat fragment; a JSON error is logged and swallowed, as
     * in the other relays.
     */
    public void ChatMessagesInfo(String readStream) {
        try {
            chatFragment.UpdateMessagesInfo(readStream);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * additional_request is passed through unchanged for the chat fragment to interpret.
     */
    public void ChatSendMessageInfo(String readStream, int additional_request) {
        try {
            chatFragment.SendMessageInfo(readStream, additional_request);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ChatUsersInfo(String readStream) {
        try {
            chatFragment.UpdateUsersInfo(readStream);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ClassResultsInfo(String readStream) {
        try {
            achievementsFragment.UpdateClassInfo(readStream);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog has been shown yet; otherwise it dismisses only the dialog
     * stored by the last ShowMessage call.
     */
    public void CloseDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void ContestResultsInfo(String readStream) {
        try {
            achievementsFragment.UpdateContestInfo(readStream);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other relays, this one has no try block, so the chat fragment's method must not
     * throw a checked exception.
     */
    public void ContestRoomMessageInfo(String info) {
        chatFragment.ContestRoomMessageInfo(info);
    }

    public void DeleteNoButtonClick(View view) {
        CloseDialog();
    }

    public void DeleteUserInfo(String readStream) {
        settingsFragment.DeleteUserInfo(readStream);
    }

    /**
     * Starts the account deletion with the stored user id; its reply comes back through
     * DeleteUserInfo to the settings fragment.
     */
    public void DeleteYesButtonClick(View view) {
        new DeleteUser(view.getContext(), globalVariable.getUserID()).execute();
        CloseDialog();
    }

    /**
     * resolveActivity checks that some app can handle the pick, which avoids
     * ActivityNotFoundException. The chosen image comes back with request code 2 through
     * onActivityResult.
     */
    public void GalleryClick(View view) {
        CloseDialog();
        Intent gallery = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (gallery.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(gallery, 2);
        }
        else {
            ShowMessage("no_gallery");
        }
    }

    /**
     * Uses the same add-or-replace rule as SwitchFragment but leaves current_fragment unchanged,
     * so Back behaves as it does for the screen that called this.
     */
    public void GoToRegister() {
        if (CanReplaceFragment) {
            replaceFragment(registerFragment);
        }
        else {
            addFragment(registerFragment);
        }
    }

    /**
     * Sends an upload confirmation only to the chat or certificates screen when one of them is
     * current; otherwise the notice is dropped.
     */
    public void ImageUploaded() {
        switch (current_fragment) {
            case "chat":
                chatFragment.ImageUploadedInfo();
                break;
            case "certificates":
                certificatesFragment.ResultsInfo("success!");
                break;
            default:
                break;
        }
    }

    public void InviteYesButtonClick(View view) {
        // Recording "invite" stops the invite prompt from coming back on the review branch of
        // ShowFirstMessageOrReviewOrInvite.
        globalVariable.setStatus("invite");
        CloseDialog();
        Intent invite = new Intent(Intent.ACTION_SEND);
        invite.setType("text/plain");
        invite.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_url));
        startActivity(Intent.createChooser(invite, getResources().getString(R.string.invite_header)));
    }

    /**
     * The tapped view's content description is used as the navigation key, so it must be one of
     * the case strings in SwitchFragment. A null description throws here.
     */
    public void LaunchButtonClick(View view) {
        SwitchFragment(view.getContentDescription().toString());
    }

    public void NewsInfo(String readStream) {
        newsFragment.NewsInfo(readStream);
    }

    public void RemindLaterButtonClick(View view) {
        // "Remind later" sets the counter back to 1, so the invite and review prompts come round
        // again after further launches.
        globalVariable.zeroLaunchCounter();
        CloseDialog();
    }

    /**
     * A tournament type of 999 marks a certificate reply. For any other type, a non-empty reply
     * marks that type and slot as sent, and an empty or null reply marks it unsent, so onCreate
     * posts it again on the next online launch.
     */
    public void ResultsInfo(int tournament_type, int quiz_type, String readStream) {
        if (tournament_type == 999) {
            certificatesFragment.ResultsInfo(readStream);
        }
        else {
            globalVariable.setTournamentResultSent(tournament_type, quiz_type,
                    ((readStream != null && !readStream.equals(""))));
        }
    }

    public void ReviewYesButtonClick(View view) {
        // The status is recorded before the store opens, so the review prompt is not offered
        // again.
        globalVariable.setStatus("review");
        CloseDialog();
        // First tries the store app's own link scheme; if no app handles it, it falls back to the
        // web page in a browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=org.torrolia.www.adventure")));
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=org.torrolia.www.adventure")));
        }
    }

    public void SchoolResultsInfo(String readStream) {
        try {
            achievementsFragment.UpdateSchoolInfo(readStream);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares any given text through the system chooser, using the invite title.
     */
    public void ShowIntent(String message) {
        Intent invite = new Intent(Intent.ACTION_SEND);
        invite.setType("text/plain");
        invite.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(invite, getResources().getString(R.string.invite_header)));
    }

    /**
     * Showing a dialog on a finishing or destroyed activity throws a window token error, so the
     * message is skipped then. The message string is a key passed to MyDialogBuilder, not text
     * shown as is.
     */
    public void ShowMessage(String message) {
        if (!isDestroyed() && !isFinishing()) {
            dialog = new MyDialogBuilder().getMyDialog(this, getLayoutInflater(),
                    "usual", message, "", getSupportFragmentManager());
            dialog.show();
            if (dialog.getWindow() != null) {
                // Clears the window's default background so only the dialog layout's own
                // background shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * Sets the key before the switch, so it also applies when the user is redirected to
     * registration. For example, "achievements" with no user shows the register screen while
     * current_fragment stays "achievements", and Back then goes to quiz. Each call logs a
     * select_item analytics event with the key as the list name.
     */
    public void SwitchFragment(String switch_to_fragment) {
        current_fragment = switch_to_fragment;
        Bundle bundle = new Bundle();
        bundle.putString("item_list_id", "id");
        bundle.putString("item_list_name", current_fragment);
        bundle.putString("content_type", "activity");
        mFirebaseAnalytics.logEvent("select_item", bundle);
        switch (current_fragment) {
            case "home":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(homeFragment);
                }
                else {
                    addFragment(homeFragment);
                }
                break;
            case "news":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(newsFragment);
                }
                else {
                    addFragment(newsFragment);
                }
                break;
            case "quiz":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(quizFragment);
                }
                else {
                    addFragment(quizFragment);
                }
                break;
            case "games":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(gamesFragment);
                }
                else {
                    addFragment(gamesFragment);
                }
                break;
            case "books":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(booksFragment);
                }
                else {
                    addFragment(booksFragment);
                }
                break;
            case "settings":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(settingsFragment);
                }
                else {
                    addFragment(settingsFragment);
                }
                break;
            case "achievements":
                showHideFragment(chatFragment, "hide");
                // Achievements, certificates and chat need a registered user; a user id of "empty"
                // sends the user to the register screen instead.
                if (globalVariable.getUserID().equals("empty")) {
                    if (CanReplaceFragment) {
                        replaceFragment(registerFragment);
                    }
                    else {
                        addFragment(registerFragment);
                    }
                }
                else {
                    if (CanReplaceFragment) {
                        replaceFragment(achievementsFragment);
                    }
                    else {
                        addFragment(achievementsFragment);
                    }
                }
                break;
            case "certificates":
                showHideFragment(chatFragment, "hide");
                if (globalVariable.getUserID().equals("empty")) {
                    if (CanReplaceFragment) {
                        replaceFragment(registerFragment);
                    }
                    else {
                        addFragment(registerFragment);
                    }
                }
                else {
                    if (CanReplaceFragment) {
                        replaceFragment(certificatesFragment);
                    }
                    else {
                        addFragment(certificatesFragment);
                    }
                }
                break;
            case "adventure":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(adventureFragment);
                }
                else {
                    addFragment(adventureFragment);
                }
                break;
            case "aqueduct":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(aqueductFragment);
                }
                else {
                    addFragment(aqueductFragment);
                }
                break;
            case "words":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(wordsFragment);
                }
                else {
                    addFragment(wordsFragment);
                }
                break;
            case "math":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(mathFragment);
                }
                else {
                    addFragment(mathFragment);
                }
                break;
            case "puzzles":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(puzzleFragment);
                }
                else {
                    addFragment(puzzleFragment);
                }
                break;
            case "shot":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(shotFragment);
                }
                else {
                    addFragment(shotFragment);
                }
                break;
            case "usual_quiz":
            // "teacher" opens the same quiz fragment instance as "usual_quiz"; what differs is
            // left to that fragment.
            case "teacher":
                showHideFragment(chatFragment, "hide");
                if (CanReplaceFragment) {
                    replaceFragment(usualQuizFragment);
                }
                else {
                    addFragment(usualQuizFragment);
                }
                break;
            case "chat":
                // The chat branch never hides the chat. On success it shows the chat over whatever
                // fragment is in the container instead of replacing it.
                if (globalVariable.getUserID().equals("empty")) {
                    if (CanReplaceFragment) {
                        replaceFragment(registerFragment);
                    }
                    else {
                        addFragment(registerFragment);
                    }
                }
                else {
                    int chat_open = 1;
                    String[] chat_open_dates = new String[] {
                            "2020-10-03 13:00:00",
                            "2020-10-10 13:00:00",
                            "2020-10-17 13:00:00",
                            "2020-10-24 13:00:00",
                            "2021-01-15 00:00:00",
                            "2021-02-15 00:00:00"
                    };
                    String[] chat_close_dates = new String[] {
                            "2020-10-03 17:00:00",
                            "2020-10-10 17:00:00",
                            "2020-10-17 17:00:00",
                            "2020-10-24 17:00:00",
                            "2021-01-25 00:00:00",
                            "2021-03-01 00:00:00"
                    };
                    Date chat_open_date = new Date();
                    Date chat_close_date = new Date();
                    Date date = new Date();
                    // The chat is blocked inside any of the first four periods; the last two are ignored
                    for (int i = 0; i < chat_open_dates.length; i++) {
                        try {
                            // If a string fails to parse, the previous pair of dates, or the
                            // values from construction time, stays in use for this pass.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            chat_open_date = format.parse(chat_open_dates[i]);
                            chat_close_date = format.parse(chat_close_dates[i]);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (i != 4 && i != 5) {
                            if (date.after(chat_open_date) && date.before(chat_close_date)) {
                                chat_open = 0;
                                break;
                            }
                        }
                    }
                    // While blocked, the key is already "chat" but the chat stays hidden and only
                    // a message is shown.
                    if (chat_open == 0) {
                        ShowMessage("no_chat");
                    }
                    else {
                        showHideFragment(chatFragment, "show");
                        NewMessageIcon.setVisibility(View.GONE);
                        chatFragment.ScreenLoaded();
                    }
                }
                break;
            case "tournament":
                // The tournament also needs a class number. On success it starts
                // TournamentActivity and finishes this one, so Back from the tournament does not
                // return here.
                if (globalVariable.getUserID().equals("empty") ||
                        globalVariable.getClassNumber().equals("empty")) {
                    if (CanReplaceFragment) {
                        replaceFragment(registerFragment);
                    }
                    else {
                        addFragment(registerFragment);
                    }
                }
                else {
                    Intent intent = new Intent(this, TournamentActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                // An unknown key hides the chat and changes nothing else, though current_fragment
                // has already been set to it.
                showHideFragment(chatFragment, "hide");
                break;
        }
    }

    /**
     * Expects a JSON array of objects. Each object either has status "no_user" or carries the full
     * profile, so with several profiles the last one wins. A null or empty response is treated as
     * having no connection.
     */
    public void UserInfo(String readStream, boolean setting_fragment) throws JSONException {
        if (readStream != null && !readStream.equals("")) {
            JSONArray jsonArray = new JSONArray(readStream);
            boolean no_user = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("status").equals("no_user")) {
                    no_user = true;
                }
                else {
                    globalVariable.setUserID(jsonObject.getString("user_id"));
                    globalVariable.setUserName(jsonObject.getString("user_name"));
                    // The IDs arrive as strings and go through Integer.parseInt, so a non-numeric
                    // value throws NumberFormatException, which is not a JSONException.
                    int SelectedRegionID = Integer.parseInt(jsonObject.getString("SelectedRegionID"));
                    globalVariable.setSelectedRegionID(SelectedRegionID);
                    int SelectedCityID = Integer.parseInt(jsonObject.getString("SelectedCityID"));
                    globalVariable.setSelectedCityID(SelectedCityID);
                    int SelectedSchoolID = Integer.parseInt(jsonObject.getString("SelectedSchoolID"));
                    globalVariable.setSelectedSchoolID(SelectedSchoolID);
                    globalVariable.setClassNumber(jsonObject.getString("ClassNumber"));
                    globalVariable.setClassLetter(jsonObject.getString("ClassLetter"));
                    globalVariable.setUserEmail(jsonObject.getString("email"));
                    globalVariable.setUserPassword(jsonObject.getString("password"));
                }
            }
            // Only the settings screen is told, and only when the caller asks for it; no_user
            // tells it whether the server found the account.
            if (setting_fragment) {
                settingsFragment.UpdateInfo(no_user);
            }
        }
        else {
            ShowMessage("no_internet");
        }
    }

    /**
     * While the chat is on screen, a "NewMessage" broadcast is passed to it with its fields.
     * Elsewhere, the only effect is showing the new-message badge, for messages from rooms other
     * than the support and contest rooms. A broadcast with no class_room changes nothing.
     */
    private final BroadcastReceiver NewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (current_fragment.equals("chat")) {
                String intent_type = intent.getStringExtra("INTENT_TYPE");
                if (intent_type != null && intent_type.equalsIgnoreCase("NewMessage")) {
                    chatFragment.NewMessageInfo(intent.getStringExtra("sender_id"),
                            intent.getStringExtra("receiver_id"),
                            intent.getStringExtra("class_room"),
                            intent.getStringExtra("message"),
                            intent.getStringExtra("timestamp"),
                            intent.getStringExtra("message_owner"),
                            intent.getStringExtra("message_user_name"));
                }
            }
            else {
                if (intent.getStringExtra("class_room") != null) {
                    if (!intent.getStringExtra("class_room").equals("support_room") &&
                            !intent.getStringExtra("class_room").equals("contest_room") ) {
                            NewMessageIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Picks at most one startup dialog. The first launch gets the welcome message. Before a
     * review, launches below 10 call setLaunchCounter, and the invite shows when the counter then
     * reads 6; from 10 on, the review prompt shows each launch. After a review, the counter keeps
     * being advanced below 10, and from 10 on the invite shows until it has been accepted.
     */
    private void ShowFirstMessageOrReviewOrInvite() {
        String message = "";
        if (globalVariable.getLaunchCounter() == 0) {
            globalVariable.setLaunchCounter();
            message = "welcome_message";
        }
        else if (globalVariable.getStatus("review") == true) {
            if (globalVariable.getStatus("invite") == false) {
                if (globalVariable.getLaunchCounter() < 10) {
                    globalVariable.setLaunchCounter();
                }
                else if (globalVariable.getLaunchCounter() >= 10) {
                    message = "invite_text";
                }
            }
        }
        else {
            if (globalVariable.getLaunchCounter() < 10) {
                globalVariable.setLaunchCounter();
                if (globalVariable.getLaunchCounter() == 6) {
                    message = "invite_text";
                }
            }
            else if (globalVariable.getLaunchCounter() >= 10) {
                message = "review_text";
            }
        }
        if (!message.equals("")) {
            ShowMessage(message);
        }
    }

    private void ShowAds() {
        AdView mAdView = findViewById(R.id.adView);
        // The ad request is sent right away without waiting for the initialization callback, which
        // is left empty.
        MobileAds.initialize(this, initializationStatus -> {
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * commitAllowingStateLoss lets a switch after onSaveInstanceState go through without
     * IllegalStateException, but that transaction may be lost if the activity is then recreated.
     * Any other exception is only logged.
     */
    private void addFragment(Fragment fragment) {
        try {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.FragmentContainer, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * When the replace throws, it falls back to adding the fragment, which puts it on top of
     * whatever is in the container.
     */
    private void replaceFragment(Fragment fragment) {
        try {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.FragmentContainer, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (Exception exception) {
            addFragment(fragment);
        }
    }

    /**
     * Any status other than "show" hides. It uses plain commit, unlike the helpers above, so it
     * throws if called after the activity state has been saved.
     */
    private void showHideFragment(Fragment fragment, String status) {
        fragmentTransaction = fragmentManager.beginTransaction();
        if (status.equals("show")) {
            fragmentTransaction.show(fragment);
        }
        else {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * On Android 4.4 and older a plain file URI is passed. Newer versions need a FileProvider
     * content URI, whose authority string must match the provider declared for the app. The camera
     * writes the full-size photo to the temporary file, and the result returns with request code
     * 2.
     */
    private void LaunchCamera() {
        Uri imageUri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            imageUri = Uri.fromFile(globalVariable.getTempFile(this));
        }
        else {
            imageUri = FileProvider.getUriForFile(this,
                    "org.torrolia.www.adventure.provider",
                    globalVariable.getTempFile(this));
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 2);
    }

    /**
     * Starts at map 1; onCreate overwrites it with the saved "CurrentMap" value when the adventure
     * screen is restored.
     */
    public int adventure_current_map = 1;
    /**
     * Read by onBackPressed to close the puzzle settings before leaving the screen; it is set to
     * false there, and any code that opens the settings must set it to true.
     */
    public boolean puzzles_settings_opened = false;

}
