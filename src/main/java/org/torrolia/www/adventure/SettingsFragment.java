/*
 * Runs the settings screen, which has three collapsible panels (profile, language and contact)
 * plus invite and review shortcuts, all routed through one click handler. The profile panel is a
 * small state machine held in CurrentStep: signed out (1), login field shown (2) and signed in
 * (3). The LoginButton's meaning and the visible widgets change with each step. UpdateInfo and
 * DeleteUserInfo are package-visible entry points that refresh the same widgets from the shared
 * GlobalClass state. Avatar changes run through onActivityResult: a picked image (request code 2)
 * is cropped by UCrop, and the crop result (request code 69) is shown and uploaded.
 */
package org.torrolia.www.adventure;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;

import org.torrolia.www.adventure.service.GetUserInfo;
import org.torrolia.www.adventure.service.SendEmail;
import org.torrolia.www.adventure.service.UploadFile;

/**
 * Every button is wired to this fragment in onCreateView, so onClick tells them apart by view ID.
 */
public class SettingsFragment extends Fragment
        implements View.OnClickListener{
    private GlobalClass     globalVariable;
    private MainActivity mainActivity;

    /**
     * 1 means signed out, and the LoginButton opens the login field; 2 means the field is open,
     * and the LoginButton submits it; 3 means signed in, and the LoginButton signs out.
     */
    private int CurrentStep;

    private LinearLayout    LanguageContainer;
    private ImageButton LanguageButton;
    /**
     * The three Shown flags mirror panel visibility, and each open handler clears the other two,
     * so the click handlers keep at most one panel open.
     */
    private boolean LanguageContainerShown = false;

    private LinearLayout ContactContainer;
    private EditText MessageText;
    private boolean ContactContainerShown = false;

    private LinearLayout    ProfileContainer;
    private boolean         ProfileContainerShown = false;
    private TextView        ResultText;
    private EditText        EnteredLoginText;
    private TextView        UserNameText;
    private TextView        UserIDText2;
    private TextView        EmailText2;
    private TextView        PasswordText2;

    private Button          RegisterButton, LoginButton, DeleteButton;

    private ImageButton     UserImage;
    /**
     * Set when a picked image is sent to UCrop, naming the crop output file after the current user
     * ID.
     */
    private String UserImagePath;

    private GridLayout ProfileData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // Both casts assume the app's Application class is GlobalClass and the host is
        // MainActivity; any other host throws ClassCastException here.
        globalVariable = (GlobalClass) getActivity().getApplicationContext();
        mainActivity = (MainActivity)getActivity();

        LanguageContainer = view.findViewById(R.id.LanguageContainer);
        ContactContainer = view.findViewById(R.id.ContactContainer);
        ProfileContainer = view.findViewById(R.id.ProfileContainer);

        ProfileData = view.findViewById(R.id.ProfileData);
        UserNameText = view.findViewById(R.id.UserNameText);
        UserIDText2 = view.findViewById(R.id.UserIDText2);
        EmailText2 = view.findViewById(R.id.EmailText2);
        PasswordText2 = view.findViewById(R.id.PasswordText2);

        ResultText = view.findViewById(R.id.ResultText);
        EnteredLoginText = view.findViewById(R.id.EnteredLoginText);

        RegisterButton = view.findViewById(R.id.RegisterButton);
        RegisterButton.setOnClickListener(this);

        LoginButton = view.findViewById(R.id.LoginButton);
        LoginButton.setOnClickListener(this);

        DeleteButton = view.findViewById(R.id.DeleteButton);
        DeleteButton.setOnClickListener(this);

        ImageButton ProfileButton = view.findViewById(R.id.ProfileButton);
        ProfileButton.setOnClickListener(this);

        LanguageButton = view.findViewById(R.id.LanguageButton);
        LanguageButton.setOnClickListener(this);

        ImageButton InviteButton = view.findViewById(R.id.InviteButton);
        InviteButton.setOnClickListener(this);

        ImageButton ReviewButton = view.findViewById(R.id.ReviewButton);
        ReviewButton.setOnClickListener(this);

        ImageButton ContactButton = view.findViewById(R.id.ContactButton);
        ContactButton.setOnClickListener(this);

        ImageButton EnglishLanguage = view.findViewById(R.id.EnglishLanguage);
        EnglishLanguage.setOnClickListener(this);

        ImageButton RussianLanguage = view.findViewById(R.id.RussianLanguage);
        RussianLanguage.setOnClickListener(this);

        ImageButton UkrainianLanguage = view.findViewById(R.id.UkrainianLanguage);
        UkrainianLanguage.setOnClickListener(this);

        UserImage = view.findViewById(R.id.UserImage);
        UserImage.setOnClickListener(this);

        MessageText = view.findViewById(R.id.MessageText);
        Button SendMessage = view.findViewById(R.id.SendMessage);
        SendMessage.setOnClickListener(this);

        // Runs after every view lookup above, because ScreenLoaded writes to LanguageButton.
        ScreenLoaded();
        return view;
    }

    /**
     * Sets the language button icon from the stored locale code; a code other than "ru", "uk" or
     * "en" leaves the icon as it is. A switch on a null String throws NullPointerException, and
     * that case reposts this method every 500 ms on the creating thread until it succeeds.
     */
    private void ScreenLoaded(){
        try {
            switch (globalVariable.getCurrentLocale()) {
                case "ru":
                    LanguageButton.setImageResource(R.drawable.menu_russian);
                    break;
                case "uk":
                    LanguageButton.setImageResource(R.drawable.menu_ukrainian);
                    break;
                case "en":
                    LanguageButton.setImageResource(R.drawable.menu_english);
                    break;
            }
        }catch (NullPointerException e){
            // Not ready yet, try again a bit later
            new Handler().postDelayed(() -> {
                ScreenLoaded();
            }, 500);
        }
    }

    /**
     * A non-null, non-empty reply counts as a successful deletion. The stored profile is then
     * reset to the "empty" and 0 sentinels, and the UI returns to step 1. A null or "" reply shows
     * the no_internet message and changes nothing.
     */
    void DeleteUserInfo(String reply){
        if(reply!=null && !reply.equals("")) {
            globalVariable.setUserID("empty");
            globalVariable.setUserName("empty");
            globalVariable.setSelectedRegionID(0);
            globalVariable.setSelectedCityID(0);
            globalVariable.setSelectedSchoolID(0);
            globalVariable.setClassNumber("empty");
            globalVariable.setClassLetter("empty");
            globalVariable.setUserEmail("empty");
            globalVariable.setUserPassword("empty");
            // Tournament flags are addressed from 1, so i + 1 clears tournaments 1 through 4.
            for (int i = 0; i < 4; i++) {
                globalVariable.setTournamentFinished(i + 1, false);
            }
            ProfileData.setVisibility(View.GONE);
            RegisterButton.setText(R.string.register_text);
            RegisterButton.setVisibility(View.VISIBLE);
            CurrentStep = 1;
            LoginButton.setText(R.string.sign_in_text);
            LoginButton.setVisibility(View.VISIBLE);
            DeleteButton.setVisibility(View.GONE);
        }else{
            mainActivity.ShowMessage("no_internet");
        }
    }

    /**
     * noLogin true keeps the user at step 2 with the login field visible, so the next tap
     * resubmits. false fills the profile from GlobalClass and moves to step 3. The getContext and
     * isAdded guard skips updates once the fragment is detached, and a NullPointerException from
     * missing views or values is only printed.
     */
    void UpdateInfo(boolean noLogin){
        String userEmail, userPassword;

        if(getContext()!=null && isAdded()) {

            try {
                if (noLogin) {
                    ResultText.setText(R.string.no_login_text);
                    EnteredLoginText.setVisibility(View.VISIBLE);
                    CurrentStep = 2;
                    LoginButton.setText(R.string.sign_in_text);
                    LoginButton.setVisibility(View.VISIBLE);
                } else {
                    // A fresh sign-in clears tournaments 1 through 4, as sign-out does.
                    for (int i = 0; i < 4; i++) {
                        globalVariable.setTournamentFinished(i + 1, false);
                    }
                    ResultText.setVisibility(View.GONE);
                    // The avatar URL is keyed by user ID. Glide skips both memory and disk cache
                    // so a newly uploaded icon replaces the old one, and it shows add_photo while
                    // loading and when no icon exists.
                    String UserImageFile = "https://icons-host.example/mobile_app/user_icons/" + globalVariable.getUserID() + ".png";
                    Glide.with(this).load(Uri.parse(UserImageFile)).apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE)).thumbnail(Glide.with(this).load(R.drawable.add_photo)).error(R.drawable.add_photo).into(UserImage);
                    UserNameText.setText(globalVariable.getUserName());
                    UserIDText2.setText(globalVariable.getUserID());
                    ProfileData.setVisibility(View.VISIBLE);
                    // The "empty" email sentinel hides both email and password as "-", even if a
                    // password is stored.
                    if(globalVariable.getUserEmail().equals("empty")) {
                        userEmail = "-";
                        userPassword = "-";
                    }else {
                        userEmail = globalVariable.getUserEmail();
                        userPassword = globalVariable.getUserPassword();
                    }
                    EmailText2.setText(userEmail);
                    PasswordText2.setText(userPassword);
                    // The same RegisterButton opens registration whether it reads "register" or
                    // "update registration"; only its label differs.
                    RegisterButton.setText(R.string.update_registration_text);
                    RegisterButton.setVisibility(View.VISIBLE);
                    CurrentStep = 3;
                    LoginButton.setText(R.string.sign_out_text);
                    LoginButton.setVisibility(View.VISIBLE);
                    DeleteButton.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view){

        switch(view.getId()){
            case R.id.LoginButton:
                switch(CurrentStep){
                    // Step 1 to 2 only reveals the prompt and field and hides RegisterButton; no
                    // request is sent yet.
                    case 1:
                        CurrentStep = 2;
                        ResultText.setVisibility(View.VISIBLE);
                        EnteredLoginText.setVisibility(View.VISIBLE);
                        RegisterButton.setVisibility(View.GONE);
                        break;
                    case 2:
                        String LoginToSend = EnteredLoginText.getText().toString();
                        // Fewer than 5 characters is rejected: "abcd" (4) shows login_is_empty,
                        // and "abcde" (5) is sent.
                        if(LoginToSend.length() < 5){
                            mainActivity.ShowMessage("login_is_empty");
                        }else {
                            ResultText.setText(R.string.wait_text);
                            // The field and LoginButton are hidden while GetUserInfo runs so the
                            // same login cannot be submitted twice; UpdateInfo shows them again.
                            EnteredLoginText.setVisibility(View.GONE);
                            LoginButton.setVisibility(View.GONE);
                            new GetUserInfo(view.getContext(), "empty", LoginToSend, true).execute();
                        }
                        break;
                    case 3:
                        // Signing out resets the same GlobalClass fields and widgets as
                        // DeleteUserInfo, but locally and with no server reply.
                        globalVariable.setUserID("empty");
                        globalVariable.setUserName("empty");
                        globalVariable.setSelectedRegionID(0);
                        globalVariable.setSelectedCityID(0);
                        globalVariable.setSelectedSchoolID(0);
                        globalVariable.setClassNumber("empty");
                        globalVariable.setClassLetter("empty");
                        globalVariable.setUserEmail("empty");
                        globalVariable.setUserPassword("empty");
                        for (int i = 0; i < 4; i++) {
                            globalVariable.setTournamentFinished(i + 1, false);
                        }
                        ProfileData.setVisibility(View.GONE);
                        RegisterButton.setText(R.string.register_text);
                        RegisterButton.setVisibility(View.VISIBLE);
                        CurrentStep = 1;
                        LoginButton.setText(R.string.sign_in_text);
                        LoginButton.setVisibility(View.VISIBLE);
                        DeleteButton.setVisibility(View.GONE);
                        break;
                }
                break;
            case R.id.DeleteButton:
                // This only asks MainActivity to show its delete_request message; no deletion
                // happens in this fragment.
                mainActivity.ShowMessage("delete_request");
                break;
            case R.id.ProfileButton:
                if(ProfileContainerShown){
                    ProfileContainerShown = false;
                    ProfileContainer.setVisibility(View.GONE);
                }else{
                    LanguageContainerShown = false;
                    LanguageContainer.setVisibility(View.GONE);
                    ContactContainerShown = false;
                    ContactContainer.setVisibility(View.GONE);
                    ProfileContainerShown = true;
                    // Opening the panel hides any leftover login prompt; step 1 or 3 is then
                    // rebuilt from the stored user ID.
                    ResultText.setVisibility(View.GONE);
                    EnteredLoginText.setVisibility(View.GONE);
                    // "empty" is the signed-out sentinel written by sign-out and DeleteUserInfo.
                    if(globalVariable.getUserID().equals("empty")) {
                        ProfileData.setVisibility(View.GONE);
                        RegisterButton.setText(R.string.register_text);
                        RegisterButton.setVisibility(View.VISIBLE);
                        CurrentStep = 1;
                        LoginButton.setText(R.string.sign_in_text);
                        LoginButton.setVisibility(View.VISIBLE);
                        DeleteButton.setVisibility(View.GONE);
                    }else {
                        // This rebuilds the signed-in view like UpdateInfo's non-login branch, but
                        // it leaves the tournament flags unchanged.
                        String UserImageFile = "https://icons-host.example/mobile_app/user_icons/" + globalVariable.getUserID() + ".png";
                        Glide.with(this).load(Uri.parse(UserImageFile)).apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE)).thumbnail(Glide.with(this).load(R.drawable.add_photo)).error(R.drawable.add_photo).into(UserImage);
                        UserNameText.setText(globalVariable.getUserName());
                        UserIDText2.setText(globalVariable.getUserID());
                        ProfileData.setVisibility(View.VISIBLE);
                        RegisterButton.setText(R.string.update_registration_text);
                        RegisterButton.setVisibility(View.VISIBLE);
                        CurrentStep = 3;
                        LoginButton.setText(R.string.sign_out_text);
                        LoginButton.setVisibility(View.VISIBLE);
                        DeleteButton.setVisibility(View.VISIBLE);
                        String userEmail, userPassword;
                        if(globalVariable.getUserEmail().equals("empty")) {
                            userEmail = "-";
                            userPassword = "-";
                        }else {
                            userEmail = globalVariable.getUserEmail();
                            userPassword = globalVariable.getUserPassword();
                        }
                        EmailText2.setText(userEmail);
                        PasswordText2.setText(userPassword);
                    }
                    ProfileContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.LanguageButton:
                if(LanguageContainerShown){
                    LanguageContainerShown = false;
                    LanguageContainer.setVisibility(View.GONE);
                }else{
                    ProfileContainerShown = false;
                    ProfileContainer.setVisibility(View.GONE);
                    ContactContainerShown = false;
                    ContactContainer.setVisibility(View.GONE);
                    LanguageContainerShown = true;
                    LanguageContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.RussianLanguage:
            case R.id.UkrainianLanguage:
            case R.id.EnglishLanguage:
                LanguageContainerShown = false;
                LanguageContainer.setVisibility(View.GONE);
                // Each flag button's content description holds its locale code. Tapping the
                // language already in use only closes the panel. Any other language is stored
                // first and then the activity is recreated, so the new locale's resources load.
                if (!globalVariable.getCurrentLocale().equals(view.getContentDescription().toString())) {
                    globalVariable.setCurrentLocale(view.getContentDescription().toString());
                    if (getActivity() != null) {
                        getActivity().recreate();
                    }
                }
                break;
            case R.id.InviteButton:
                // The status is recorded before the share chooser takes the user out of the app.
                globalVariable.setStatus("invite");
                Intent ShareIntent = new Intent(Intent.ACTION_SEND);
                ShareIntent.setType("text/plain");
                ShareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_url));
                startActivity(Intent.createChooser(ShareIntent, getResources().getString(R.string.invite_header)));
                break;
            case R.id.ReviewButton:
                globalVariable.setStatus("review");
                // The market: URI needs an installed store app; without one,
                // ActivityNotFoundException falls back to the store's web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.torrolia.www.adventure")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.torrolia.www.adventure")));
                }
                break;
            case R.id.ContactButton:
                if(ContactContainerShown){
                    ContactContainerShown = false;
                    ContactContainer.setVisibility(View.GONE);
                }else{
                    ProfileContainerShown = false;
                    ProfileContainer.setVisibility(View.GONE);
                    LanguageContainerShown = false;
                    LanguageContainer.setVisibility(View.GONE);
                    ContactContainerShown = true;
                    ContactContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.SendMessage:
                // Only an exactly empty message is ignored; whitespace-only text is still sent.
                // The success message appears before SendEmail runs, not after it finishes.
                if(!MessageText.getText().toString().equals("")){
                    mainActivity.ShowMessage("support_success");
                    ContactContainerShown = false;
                    ContactContainer.setVisibility(View.GONE);
                    // The message is sent with the Firebase UID from GlobalClass, so it is tied to
                    // that user.
                    new SendEmail(globalVariable.getFirebaseUid(), MessageText.getText().toString()).execute();
                }
                break;
            case R.id.RegisterButton:
                mainActivity.GoToRegister();
                break;
            case R.id.UserImage:
                // Choosing between gallery and camera is left to MainActivity's gallery_camera
                // message.
                mainActivity.ShowMessage("gallery_camera");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is handled whatever the resultCode is; getImageFromResult turns the
        // result into a URI, and null skips the crop.
        if (requestCode == 2) {
            if(getContext()!=null && isAdded()) {
                Uri selectedImage = globalVariable.getImageFromResult(getContext(), resultCode, data);
                if (selectedImage != null) {
                    File imagesFolder = getContext().getExternalFilesDir(null);
                    if (imagesFolder != null) {
                        // The file is named by user ID in the app's external files folder, so each
                        // crop for the same user overwrites the last one.
                        UserImagePath = imagesFolder.getAbsolutePath() + "/" + globalVariable.getUserID() + ".png";
                        File file = new File(UserImagePath);
                        // UCrop crops to a 1:1 square with a circular overlay, saves it as PNG no
                        // larger than 150×150 and returns under request code 69, which the next
                        // branch handles.
                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                        options.setCircleDimmedLayer(true);
                        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
                        UCrop.of(selectedImage, Uri.fromFile(file))
                                .withAspectRatio(1f, 1f)
                                .withMaxResultSize(150, 150)
                                .withOptions(options)
                                .start(getContext(), this, 69);
                    }
                }
            }
        }else if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            // Shows the cropped file directly with caching off, then uploads it from the output
            // path that UCrop returns (the UserImagePath it was given).
            Uri CroppedImage = UCrop.getOutput(data);
            // A missing crop output is ignored, leaving the current avatar in place.
            if(CroppedImage!=null) {
                Glide.with(this).load(CroppedImage).apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(UserImage);
                // The upload goes to "user_icons", the same folder the avatar URL above loads
                // from, so later screens fetch the new icon.
                new UploadFile(getContext(), CroppedImage.getPath(), "user_icons").execute();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            try {
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    cropError.getMessage();
                }
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        } else {
            // Any other result, including a cancelled crop, goes to the base Fragment handler.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
