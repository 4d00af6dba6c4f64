/*
 * Runs a jigsaw screen: a settings panel picks a puzzle image and game options, and a WebView
 * shows a bundled HTML page whose script can read those options through a JavaScript bridge. The
 * image is one of 30 bundled assets, a remote image numbered 31 to 152 when the asynchronous
 * connectivity check reported a connection, or a photo picked from the gallery or taken with the
 * camera. onCreateView wires the buttons and loads the page. onClick edits the shared fields
 * puzzleUrl, currentPuzzle, amountOfPuzzles, rotate, preview and puzzleType, and the save button
 * reloads the page so its script runs again against them. When the page calls setGamePoints, a
 * preloaded interstitial ad is shown, or a new one is requested and an invite message is shown
 * once.
 */
package org.torrolia.www.adventure;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import org.torrolia.www.adventure.service.InternetCheck;

/**
 * Implementing View.OnClickListener lets one onClick switch on view id serve every button wired in
 * onCreateView.
 */
public class PuzzleFragment extends Fragment implements View.OnClickListener {
    /**
     * Hosts the game page and receives the bridge; it is hidden while the settings panel is
     * visible.
     */
    private WebView PuzzlesContainer;
    private InterstitialAd mInterstitialAd;
    /**
     * Puzzle number: 1 to 30 are bundled assets, and 31 to 152 are remote images reachable only
     * while internetTurnedOn is true.
     */
    private int currentPuzzle = 1;
    /**
     * Holds one of three forms: an asset path relative to the asset root such as
     * puzzleimagesmin/puzzle7.webp, an https URL for a remote puzzle, or the content or file URI
     * of a picked or captured photo. Several methods branch on substrings of it.
     */
    private String puzzleUrl;
    private String CurrentPuzzleText;
    private TextView CurrentPuzzleView, ResultText;
    private GlobalClass globalVariable;
    /**
     * Set only from the InternetCheck callback, so it may change after onCreateView returns; it
     * decides whether navigation wraps at 30 or at 152.
     */
    private boolean internetTurnedOn = false;

    /**
     * Options are kept as the strings true and false because the bridge getters hand them to the
     * page's JavaScript unchanged.
     */
    private String rotate = "false";
    private String preview = "true";
    /**
     * The PuzzleParts button sets false and the BlockParts button sets true, as done in onClick.
     */
    private String puzzleType = "false";
    /**
     * Piece count. Only 12, 24, 40 and 54 have toggle buttons, and the page reads the value
     * through getAmountOfPuzzles.
     */
    private int amountOfPuzzles = 12;
    /**
     * getImageFromResult sets this to camera or album, and onActivityResult reads it to light the
     * matching source icon.
     */
    private String imageSource = "nothing";

    private ImageButton Puzzles12, Puzzles24, Puzzles40, Puzzles54;
    private ImageButton RotateButton, PreviewButton, PuzzleParts, BlockParts, LoadPuzzleFromGallery, LoadPuzzleFromCamera;
    private Random random = new Random();
    private ConstraintLayout PuzzleSettingsContainer;
    private ImageView ImagePreview;

    /**
     * Limits the invite message to one showing per fragment instance when no ad is ready.
     */
    private boolean InviteSent = false;



    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.puzzle_fragment, container, false);

        // The application object is cast to GlobalClass, which supplies the temp file used for
        // camera captures.
        globalVariable = (GlobalClass) getActivity().getApplicationContext();

        mainActivity = (MainActivity) getActivity();

        // nextInt(30) yields 0 to 29, so the first puzzle is always a bundled one from 1 to 30,
        // whatever the connection state.
        currentPuzzle = random.nextInt(30)+1;
        puzzleUrl = "puzzleimagesmin/puzzle" + currentPuzzle + ".webp";




        CurrentPuzzleView = rootView.findViewById(R.id.CurrentPuzzleView);
        ResultText = rootView.findViewById(R.id.ResultText);

        // The answer arrives later through onInternetStatus; until then internetTurnedOn stays
        // false and only the bundled range is used.
        // Initiate the check
        new InternetCheck(this::onInternetStatus);

        ImageButton ShowGameSettings = rootView.findViewById(R.id.ShowGameSettings);
        ShowGameSettings.setOnClickListener(this);

        ImageButton ArrayLeft = rootView.findViewById(R.id.ArrayLeft);
        ArrayLeft.setOnClickListener(this);

        ImageButton ArrayRight = rootView.findViewById(R.id.ArrayRight);
        ArrayRight.setOnClickListener(this);


        PuzzlesContainer = rootView.findViewById(R.id.PuzzlesContainer);
        PuzzlesContainer.getSettings().setUseWideViewPort(true);
        PuzzlesContainer.setInitialScale(1);
        // JavaScript is needed for the page and its AndroidFunction bridge. Content and file
        // access let the page load images given as asset paths or as content URIs of photos.
        PuzzlesContainer.getSettings().setJavaScriptEnabled(true);
        PuzzlesContainer.getSettings().setAllowContentAccess(true);
        PuzzlesContainer.getSettings().setAllowFileAccess(true);
        PuzzlesContainer.getSettings().setAllowFileAccessFromFileURLs(true);
        PuzzlesContainer.getSettings().setAllowUniversalAccessFromFileURLs(true);
        PuzzlesContainer.setWebViewClient(new MyWebViewClient());
        // The bridge is registered before UpdatePuzzle loads the page, so the object exists when
        // the page's script first runs.
        PuzzlesContainer.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidFunction");

        PuzzleSettingsContainer = rootView.findViewById(R.id.PuzzleSettingsContainer);
        ImagePreview = rootView.findViewById(R.id.ImagePreview);

        Puzzles12 = rootView.findViewById(R.id.Puzzles12);
        Puzzles12.setOnClickListener(this);

        Puzzles24 = rootView.findViewById(R.id.Puzzles24);
        Puzzles24.setOnClickListener(this);

        Puzzles40 = rootView.findViewById(R.id.Puzzles40);
        Puzzles40.setOnClickListener(this);

        Puzzles54 = rootView.findViewById(R.id.Puzzles54);
        Puzzles54.setOnClickListener(this);

        RotateButton = rootView.findViewById(R.id.RotateButton);
        RotateButton.setOnClickListener(this);

        PreviewButton = rootView.findViewById(R.id.PreviewButton);
        PreviewButton.setOnClickListener(this);

        PuzzleParts = rootView.findViewById(R.id.PuzzleParts);
        PuzzleParts.setOnClickListener(this);

        BlockParts = rootView.findViewById(R.id.BlockParts);
        BlockParts.setOnClickListener(this);

        LoadPuzzleFromGallery = rootView.findViewById(R.id.LoadPuzzleFromGallery);
        LoadPuzzleFromGallery.setOnClickListener(this);

        LoadPuzzleFromCamera = rootView.findViewById(R.id.LoadPuzzleFromCamera);
        LoadPuzzleFromCamera.setOnClickListener(this);

        Button SaveButton = rootView.findViewById(R.id.SaveButton);
        SaveButton.setOnClickListener(this);

        // Ad loading starts here so an interstitial may already be ready when the first puzzle is
        // solved.
        LoadAds();

        UpdatePuzzle();

        return rootView;
    }

    /**
     * Set in onCreateView; used for messages and the puzzles_settings_opened flag.
     */
    private MainActivity mainActivity;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stepping back from 1 wraps to the last available number: 152 online, 30 offline.
            case R.id.ArrayLeft:
                if(currentPuzzle == 1) {
                    if(internetTurnedOn)
                        currentPuzzle = 152;
                    else
                        currentPuzzle = 30;
                }
                else
                    currentPuzzle--;
                // Only the preview and counter change here; the page keeps the old puzzle until
                // SaveButton reloads it.
                LoadImagePreview();
                break;
            case R.id.ArrayRight:
                // Stepping forward wraps to 1 after 152, or after 30 when offline. Online, 30
                // steps on to 31, the first remote puzzle. Example offline at 30: the condition is
                // false, so currentPuzzle becomes 1.
                if(currentPuzzle != 152 && (currentPuzzle != 30 || internetTurnedOn))
                    currentPuzzle++;
                else
                    currentPuzzle = 1;
                LoadImagePreview();
                break;
            case R.id.Puzzles12:
            case R.id.Puzzles24:
            case R.id.Puzzles40:
            case R.id.Puzzles54:
                // The four count buttons share one branch: the old count's icon is switched off,
                // the new count is read from the clicked view, and its icon is switched on.
                if(amountOfPuzzles == 12)
                    Puzzles12.setImageResource(R.drawable.puzzle12_off);
                else if(amountOfPuzzles == 24)
                    Puzzles24.setImageResource(R.drawable.puzzle24_off);
                else if(amountOfPuzzles == 40)
                    Puzzles40.setImageResource(R.drawable.puzzle40_off);
                else if(amountOfPuzzles == 54)
                    Puzzles54.setImageResource(R.drawable.puzzle54_off);

                // The clicked button's content description must hold a number such as 24, or
                // parseInt throws. A number other than the four counts leaves every icon off.
                amountOfPuzzles = Integer.parseInt(v.getContentDescription().toString());

                if(amountOfPuzzles == 12)
                    Puzzles12.setImageResource(R.drawable.puzzle12_on);
                else if(amountOfPuzzles == 24)
                    Puzzles24.setImageResource(R.drawable.puzzle24_on);
                else if(amountOfPuzzles == 40)
                    Puzzles40.setImageResource(R.drawable.puzzle40_on);
                else if(amountOfPuzzles == 54)
                    Puzzles54.setImageResource(R.drawable.puzzle54_on);
                break;
            case R.id.RotateButton:
                // Each toggle flips the stored string and the icon together, so ShowSettings can
                // later redraw the icon from the string alone.
                if(rotate.equals("false")) {
                    RotateButton.setImageResource(R.drawable.rotate_on);
                    rotate = "true";
                }
                else {
                    RotateButton.setImageResource(R.drawable.rotate_off);
                    rotate = "false";
                }
                break;
            case R.id.PreviewButton:
                if(preview.equals("false")) {
                    PreviewButton.setImageResource(R.drawable.preview_on);
                    preview = "true";
                }
                else {
                    PreviewButton.setImageResource(R.drawable.preview_off);
                    preview = "false";
                }
                break;
            case R.id.PuzzleParts:
                PuzzleParts.setImageResource(R.drawable.puzzle_on);
                BlockParts.setImageResource(R.drawable.square_off);
                puzzleType = "false";
                break;
            case R.id.BlockParts:
                PuzzleParts.setImageResource(R.drawable.puzzle_off);
                BlockParts.setImageResource(R.drawable.square_on);
                puzzleType = "true";
                break;
            case R.id.LoadPuzzleFromGallery:
                // Request code 1 is shared with the camera; getImageFromResult tells the two apart
                // from the returned intent.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // resolveActivity returns null when no installed app handles the pick; the user
                // then gets the no_gallery message and no intent is started.
                if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivityForResult(intent, 1);
                }
                else
                    mainActivity.ShowMessage("no_gallery");
                break;
            case R.id.LoadPuzzleFromCamera:
                // Without the camera permission only the request is made, with request code 30;
                // LaunchCamera is not called in this branch.
                if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 30);
                }
                else
                    LaunchCamera();
                break;
            case R.id.ShowGameSettings:
                ShowSettings();
                break;
            case R.id.SaveButton:
                // Saving clears the settings flag on MainActivity, swaps the panels back and
                // reloads the page, so its script starts over with the current field values.
                mainActivity.puzzles_settings_opened = false;
                PuzzleSettingsContainer.setVisibility(View.GONE);
                PuzzlesContainer.setVisibility(View.VISIBLE);
                PuzzlesContainer.loadUrl("file:///android_asset/puzzles/index.php");
                ResultText.setText(R.string.start_puzzle_text);
                break;
        }
    }

    /**
     * Only swaps visibility; unlike SaveButton it neither reloads the page nor clears
     * puzzles_settings_opened.
     */
    void CloseSettings() {
        PuzzleSettingsContainer.setVisibility(View.GONE);
        PuzzlesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the camera app a target URI for the temp file from GlobalClass, so the photo is
     * written there; getImageFromResult later rebuilds the same URI.
     */
    void LaunchCamera() {
        if(getActivity() != null) {
            Uri targetUri;
            // Up to KitKat a plain file URI is used. Later versions get a FileProvider content URI
            // under the authority string also used in getImageFromResult, and the two strings must
            // stay equal.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                targetUri = Uri.fromFile(globalVariable.getTempFile(getActivity()));
            }
            else {
                targetUri = FileProvider.getUriForFile(getActivity(), "org.torrolia.www.adventure.provider", globalVariable.getTempFile(getActivity()));
            }

            //  Create intent to launch camera app.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
            //  Start Intent and expect result
            getActivity().startActivityForResult(intent, 1);
        }
    }


    /**
     * Loads the game page only while the fragment is attached. If loadUrl throws
     * NullPointerException because the WebView is not ready, it retries every 500 ms through a
     * Handler.
     */
    private void UpdatePuzzle() {
        if(getContext() == null || !isAdded())
            return;

        try {
            PuzzlesContainer.loadUrl("file:///android_asset/puzzles/index.php");
        }
        catch (NullPointerException ignored) {
            new Handler().postDelayed(this::UpdatePuzzle, 500);
        }
    }

    /**
     * Handles request code 1 for both gallery and camera results, and passes other codes to the
     * base class. On a cancelled pick getImageFromResult returns null, so the preview is cleared
     * and imageSource keeps its old value, and the icons follow the previous source.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            if(getContext() != null && isAdded()) {
                ImagePreview.setImageBitmap(getImageFromResult(getContext(), resultCode, data));
                if(imageSource.equals("camera")) {
                    LoadPuzzleFromGallery.setImageResource(R.drawable.gallery_off);
                    LoadPuzzleFromCamera.setImageResource(R.drawable.camera_on);
                }
                else if(imageSource.equals("album")) {
                    LoadPuzzleFromGallery.setImageResource(R.drawable.gallery_on);
                    LoadPuzzleFromCamera.setImageResource(R.drawable.camera_off);
                }
            }
        }
    }

    /**
     * Shows the preview and counter for currentPuzzle after the arrow buttons change it, and sets
     * puzzleUrl so a later save plays that puzzle.
     */
    private void LoadImagePreview() {
        String thumbUrl;
        // A bundled puzzle loads its asset directly, so no thumbnail URL is needed. A remote one
        // uses a small thumbnail for the preview and the full image URL for the game.
        if(currentPuzzle <= 30) {
            puzzleUrl = "puzzleimagesmin/puzzle" + currentPuzzle + ".webp";
            thumbUrl = "";
        }
        else {
            thumbUrl = "https://puzzles.example/app/puzzles/thumbs/puzzle" + currentPuzzle + ".webp";
            puzzleUrl = "https://puzzles.example/app/puzzles/images/puzzle" + currentPuzzle + ".webp";
        }

        // The denominator follows the connection state: puzzle 12 shows 12/152 online and 12/30
        // offline.
        if(internetTurnedOn)
            CurrentPuzzleText = currentPuzzle + "/152";
        else
            CurrentPuzzleText = currentPuzzle + "/30";
        CurrentPuzzleView.setText(CurrentPuzzleText);

        if(puzzleUrl.contains("puzzleimagesmin")) {
            String assetUrl = "file:///android_asset/" + puzzleUrl;
            Glide.with(this)
                    .load(Uri.parse(assetUrl))
                    .placeholder(R.drawable.loading)
                    .into(ImagePreview);
        }
        else if(puzzleUrl.contains("puzzles.example")){
            Glide.with(this)
                    .load(thumbUrl)
                    .placeholder(R.drawable.loading)
                    .into(ImagePreview);
        }
    }

    /**
     * Opens the settings panel and redraws every control from the stored fields, so the icons
     * match values chosen before the panel was closed.
     */
    private void ShowSettings() {
        mainActivity.puzzles_settings_opened = true;

        PuzzlesContainer.setVisibility(View.GONE);
        PuzzleSettingsContainer.setVisibility(View.VISIBLE);

        if(internetTurnedOn)
            CurrentPuzzleText = currentPuzzle + "/152";
        else
            CurrentPuzzleText = currentPuzzle + "/30";
        CurrentPuzzleView.setText(CurrentPuzzleText);

        // a camera photo is replaced by a random built-in puzzle
        if(puzzleUrl.contains("tempImage")) {
            currentPuzzle = random.nextInt(30) + 1;
            puzzleUrl = "puzzleimagesmin/puzzle" + currentPuzzle + ".webp";
        }
        // There are three preview cases: a bundled asset through Glide, a photo URI decoded here
        // with getImageResized, and otherwise a remote thumbnail. The gallery icon is lit only for
        // the photo-URI case.
        if(puzzleUrl.contains("puzzleimagesmin")) {
            String assetUrl = "file:///android_asset/" + puzzleUrl;
            Glide.with(this)
                    .load(Uri.parse(assetUrl))
                    .placeholder(R.drawable.loading)
                    .into(ImagePreview);
            LoadPuzzleFromGallery.setImageResource(R.drawable.gallery_off);
        }
        else if(!puzzleUrl.contains("puzzles.example")) {
            ImagePreview.setImageBitmap(getImageResized(getActivity(), Uri.parse(puzzleUrl)));
            LoadPuzzleFromGallery.setImageResource(R.drawable.gallery_on);
        }
        else {
            String thumbUrl = "https://puzzles.example/app/puzzles/thumbs/puzzle" + currentPuzzle + ".webp";
            Glide.with(this)
                    .load(thumbUrl)
                    .placeholder(R.drawable.loading)
                    .into(ImagePreview);
            LoadPuzzleFromGallery.setImageResource(R.drawable.gallery_off);
        }
        // The camera icon is reset to off here in every case.
        LoadPuzzleFromCamera.setImageResource(R.drawable.camera_off);

        if(amountOfPuzzles == 12)
            Puzzles12.setImageResource(R.drawable.puzzle12_on);
        else if(amountOfPuzzles == 24)
            Puzzles24.setImageResource(R.drawable.puzzle24_on);
        else if(amountOfPuzzles == 40)
            Puzzles40.setImageResource(R.drawable.puzzle40_on);
        else if(amountOfPuzzles == 54)
            Puzzles54.setImageResource(R.drawable.puzzle54_on);


        if(rotate.equals("true"))
            RotateButton.setImageResource(R.drawable.rotate_on);
        else
            RotateButton.setImageResource(R.drawable.rotate_off);


        if(preview.equals("true"))
            PreviewButton.setImageResource(R.drawable.preview_on);
        else
            PreviewButton.setImageResource(R.drawable.preview_off);


        if(puzzleType.equals("false")) {
            PuzzleParts.setImageResource(R.drawable.puzzle_on);
            BlockParts.setImageResource(R.drawable.square_off);
        }
        else {
            PuzzleParts.setImageResource(R.drawable.puzzle_off);
            BlockParts.setImageResource(R.drawable.square_on);
        }
    }

    /**
     * Decodes at sample sizes 4, 2 and 1 in turn, stopping at the first bitmap with a side of at
     * least 600 or at full size. Example: a 1600x1200 photo gives 400x300 at size 4, both sides
     * under 600, then 800x600 at size 2, which stops the loop and is returned. A null decode also
     * stops the loop and returns null.
     */
    private static Bitmap getImageResized(Context context, Uri selectedImage) {
        Bitmap bm;
        int[] sampleSizes = new int[]{4, 2, 1};
        int i = 0;
        do {
            bm = decodeBitmap(context, selectedImage, sampleSizes[i]);
            i++;
        } while(bm != null && (bm.getWidth()) < 600 && (bm.getHeight()) < 600 && i < sampleSizes.length);
        return bm;
    }
    /**
     * Opens the URI through the ContentResolver, so content and file URIs both work, and decodes
     * with inSampleSize; a size of 4 yields about a quarter of the width and height. A failure to
     * close the descriptor is only printed, and the bitmap is still returned.
     */
    private static Bitmap decodeBitmap(Context context, Uri selectedImage, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // fileDescriptor stays null when the URI cannot be opened, because the exception is only
        // printed; there is no bitmap then.
        if (fileDescriptor == null)
            return null;
        Bitmap bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * On RESULT_OK it records the image source in imageSource, stores the image URI in puzzleUrl
     * and returns a downsampled preview. Any other result gives null and leaves both fields
     * unchanged.
     */
    private Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        File appTempCameraFile = globalVariable.getTempFile(context);

        Bitmap selectedImage = null;
        if (resultCode == Activity.RESULT_OK) {
            // A camera app writing to EXTRA_OUTPUT may return no intent or no data. Either case,
            // or data naming the temp file, counts as a camera result.
            boolean isCamera = (imageReturnedIntent == null ||
                    imageReturnedIntent.getData() == null  ||
                    imageReturnedIntent.getData().toString().contains(appTempCameraFile.toString()));
            Uri targetUri;
            if (isCamera) {
                /** CAMERA **/

                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    // The URI is rebuilt the same way LaunchCamera built it, so both point at the
                    // temp file.
                    targetUri = Uri.fromFile(appTempCameraFile);
                }
                else {
                    targetUri = FileProvider.getUriForFile(context, "org.torrolia.www.adventure.provider", appTempCameraFile);
                }

                imageSource = "camera";
            } else {
                /** ALBUM **/
                targetUri = imageReturnedIntent.getData();
                imageSource = "album";
            }
            // From here on getPuzzleUrl hands this URI to the page unchanged, because it does not
            // contain the asset folder name.
            puzzleUrl = targetUri.toString();
            selectedImage = getImageResized(context, targetUri);
        }
        return selectedImage;
    }

    /**
     * Methods marked JavascriptInterface can be called from the page's script as AndroidFunction.
     * Each getter returns the fragment's field at the moment of the call.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Runs on the UI thread, posted by setGamePoints. With an ad loaded, the ad is shown;
         * otherwise a new load starts and the invite message appears once per fragment.
         */
        private void showSuccess() {
            ResultText.setText(R.string.success_text);
            if (mInterstitialAd != null) {
                mInterstitialAd.show(getActivity());
            }
            else {
                LoadAds();
                if (!InviteSent) {
                    InviteSent = true;
                    mainActivity.ShowMessage("invite_text");
                }
            }
        }

        @JavascriptInterface
        public int getAmountOfPuzzles() {
            return amountOfPuzzles;
        }

        @JavascriptInterface
        public String getPuzzlePreview() {
            return preview;
        }

        @JavascriptInterface
        public String getPuzzleRotate() {
            return rotate;
        }

        @JavascriptInterface
        public String getPuzzleType() {
            return puzzleType;
        }

        @JavascriptInterface
        public String getPuzzleUrl() {
            // Bundled paths are relative to the asset root while the page sits in the puzzles
            // folder, so puzzleimagesmin/puzzle7.webp becomes ../puzzleimagesmin/puzzle7.webp.
            // Remote URLs and photo URIs are absolute and pass through.
            if(puzzleUrl.contains("puzzleimagesmin"))
                return "../" + puzzleUrl;
            else
                return puzzleUrl;
        }

        @JavascriptInterface
        public void setGamePoints() {
            // Bridge calls arrive on a WebView background thread, so the view updates in
            // showSuccess are posted with runOnUiThread. With the fragment detached the call is
            // dropped.
            if(getActivity() != null)
                getActivity().runOnUiThread(this::showSuccess);
        }
    }

    /**
     * Being static, it holds no reference to the fragment.
     */
    private static class MyWebViewClient extends WebViewClient {

        /**
         * Newer platform levels call this request overload and older ones the string overload;
         * both share handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Always returns true, so the WebView never follows a link by itself. Asset file URLs
         * without .. are loaded in place, http and https links open in an external app through
         * ACTION_VIEW and are ignored if no app exists, and any other scheme is dropped.
         */
        private static boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String path = uri.getPath();
            if ("file".equalsIgnoreCase(scheme) && path != null
                    && path.startsWith("/android_asset/") && !path.contains("..")) {
                view.loadUrl(uri.toString());
            }
            else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        }

    }

    /**
     * Initializes the ads SDK and requests an interstitial. The result arrives later in
     * LoadAdCallback, so mInterstitialAd keeps its old value until then.
     */
    private void LoadAds() {
        if(getActivity() != null) {
            MobileAds.initialize(getActivity(), initializationStatus -> {});

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getActivity(),"ca-app-pub-0000000000000000/0000000000", adRequest, new LoadAdCallback());
        }
    }


    /**
     * Stores a loaded ad for showSuccess and requests the next one once that ad is dismissed. A
     * failed load clears the field, so showSuccess takes the invite path.
     */
    private class LoadAdCallback extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    LoadAds();
                }
            });
        }
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            mInterstitialAd = null;
        }
    }

    /**
     * Callback given to InternetCheck. It only stores the flag, and the counter text and wrap
     * limits pick it up the next time they are computed.
     */
    private void onInternetStatus(Boolean connected) {
        internetTurnedOn = connected;
    }

}
