/*
 * Shows the signed-in user's certificate thumbnails, lets the user open one at full size, save the
 * print versions to the device gallery, share an invite link and upload a cropped photo, and shows
 * promo codes while an event window is open. onCreateView binds the views and calls ScreenLoaded,
 * which starts a CheckCertificate task; CertificateInfo then parses a JSON array reply, fills the
 * thumbnails and CertificatesLinks, and shows the buttons. DownloadCert and the invite button both
 * read CertificatesLinks, so they depend on CertificateInfo having run first. Uploading is a chain
 * of results: gallery pick (request 3), then UCrop (request 69), then an UploadFile task, with
 * ResultsInfo storing the outcome in the shared upload flag.
 */
package org.torrolia.www.adventure;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.torrolia.www.adventure.service.CheckCertificate;
import org.torrolia.www.adventure.service.UploadFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificatesFragment extends Fragment implements View.OnClickListener {
    private MainActivity mainActivity;
    /**
     * Set when the gallery result arrives and read again when the crop result arrives, so it must
     * keep its value between those two onActivityResult calls.
     */
    private String UserImagePath;
    private GlobalClass globalVariable;
    private ImageButton InviteButton, DownloadCertButton, UploadCertButton;

    /**
     * Parallel to CertificatesIDs; slot i is bound in onCreateView and filled from JSON element i
     * in CertificateInfo.
     */
    private ImageView Certificates[] = new ImageView[5];
    private int CertificatesIDs[] = {R.id.Certificate1, R.id.Certificate2, R.id.Certificate3, R.id.Certificate4, R.id.Certificate5};
    /**
     * Emptied by each CertificateInfo reply and refilled from it, so DownloadCert fetches every
     * certificate once.
     */
    private ArrayList<String> CertificatesLinks = new ArrayList<>();
    private TextView PromoCodesText;

    /**
     * Writes the bitmap as a quality-100 JPEG named certapp plus Index, so Index 2 gives certapp2.
     * On Q and later it inserts a MediaStore row under DCIM/CertApp and writes through the
     * returned Uri. On older versions it writes the same image twice, to Downloads/CertApp and to
     * DCIM/CertApp. It returns without saving when the fragment is detached.
     */
    private void SaveImage(Bitmap finalBitmap, int Index) throws IOException {
        if (getContext() == null || !isAdded()) {
            return;
        }
        OutputStream OutStream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "certapp" + Index);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/CertApp");
            Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            OutStream = contentResolver.openOutputStream(imageUri);
        } else {
            // Older devices get a copy in Downloads as well as in DCIM
            String PathString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + "CertApp";
            File path = new File(PathString);
            // mkdir creates only the last directory, so this relies on the public Downloads
            // directory already existing.
            if (!path.exists()) path.mkdir();
            File file = new File(PathString, "certapp" + Index + ".jpg");
            OutputStream downloadsStream = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, downloadsStream);
            downloadsStream.flush();
            downloadsStream.close();
            PathString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "CertApp";
            path = new File(PathString);
            if (!path.exists()) path.mkdir();
            file = new File(PathString, "certapp" + Index + ".jpg");
            OutStream = new FileOutputStream(file);
        }
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, OutStream);
        OutStream.flush();
        OutStream.close();
    }

    /**
     * Any NullPointerException while creating or starting the task schedules another attempt 500
     * ms later, and nothing limits the number of retries.
     */
    private void ScreenLoaded() {
        try {
            new CheckCertificate(getContext(), globalVariable.getUserID()).execute();
        } catch (NullPointerException exception) {
            // Not ready yet, try again shortly
            new Handler().postDelayed(this::ScreenLoaded, 500);
        }
    }

    /**
     * Each call starts its own AsyncTask. The stream is decoded on a background thread, and the
     * save and messages run in onPostExecute on the main thread. Index sets the saved file name
     * and decides whether this download reports completion.
     */
    private void downloadImage(String Url, final int Index) {
        class DownloadImage extends AsyncTask<String, Void, Bitmap> {
            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap bitmap = null;
                // A failed open or decode leaves bitmap null, which onPostExecute reports as not
                // ready.
                try (InputStream in = new URL(Url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    try {
                        SaveImage(bitmap, Index);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Only the download with the highest index shows the completion message; the
                    // other successful saves show nothing.
                    if (Index == CertificatesLinks.size() - 1)
                        mainActivity.ShowMessage("download_complete_text");
                } else
                    mainActivity.ShowMessage("certificate_not_ready_text");
            }
        }
        new DownloadImage().execute();
    }

    /**
     * Returns early when the fragment is detached, and shows the no-connection text for a null or
     * empty reply. A reply that is not a JSON array throws JSONException to the caller. Element i
     * of the array drives Certificates[i], so element order sets thumbnail order.
     */
    void CertificateInfo(String ServerResponse) throws JSONException {
        if (getContext() == null || !isAdded()) {
            return;
        }
        if ((ServerResponse == null || ServerResponse.equals(""))) {
            PromoCodesText.setText(R.string.no_internet_notification);
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(ServerResponse);
            CertificatesLinks.clear();
            // The upload flag is read once, before the loop, and decides below whether the upload
            // button gets its listener and is shown.
            boolean CheckNotUploaded = !globalVariable.getCheckUploaded();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("status").equals("no_certificates")) {
                    PromoCodesText.setText(R.string.no_certificate_text);
                } else {
                    PromoCodesText.setText(R.string.empty_text);
                    InviteButton.setVisibility(View.VISIBLE);
                    DownloadCertButton.setVisibility(View.VISIBLE);
                    String URL;
                    // For cert_path "certificates", the thumbnail and the print image share one
                    // base folder. For any other value, say "x", the thumbnail base is
                    // mobile_app/x/small/ and the stored print base is mobile_app/x/print/. User
                    // ID plus "_small.jpg" or "_print.jpg" is appended later.
                    if (jsonObject.getString("cert_path").equals("certificates")) {
                        URL = "https://cert-host.example/mobile_app/certificates/";
                        Glide.with(CertificatesFragment.this).load(Uri.parse(URL + globalVariable.getUserID() + "_small" + ".jpg")).into(Certificates[i]);
                        // The thumbnail base URL is kept as the content description because
                        // onClick reads it back to build the full-size dialog URL.
                        Certificates[i].setContentDescription(URL);
                        CertificatesLinks.add(URL);
                    } else {
                        URL = "https://cert-host.example/mobile_app/" + jsonObject.getString("cert_path") + "/small/";
                        Glide.with(CertificatesFragment.this).load(Uri.parse(URL + globalVariable.getUserID() + "_small" + ".jpg")).into(Certificates[i]);
                        Certificates[i].setContentDescription(URL);
                        CertificatesLinks.add("https://cert-host.example/mobile_app/" + jsonObject.getString("cert_path") + "/print/");
                    }
                    Certificates[i].setVisibility(View.VISIBLE);
                }
            }
            if (CheckNotUploaded) {
                UploadCertButton.setOnClickListener(this);
                UploadCertButton.setVisibility(View.VISIBLE);
            }
            // The four arrays are parallel, so index i picks both the two codes and the start and
            // end of window i.
            String[] PromoCodes1 = {"3VMG3QUP", "J8FVM9CT", "6KQHGBWP", "WRNDTHDS"};
            String[] PromoCodes2 = {"SAS8AD63", "DNM6XN8J", "PK7TV6D7", "F9753W3A"};
            String[] EventsCodeStart = {"2020-10-03 13:00:00", "2020-10-10 13:00:00", "2020-10-17 13:00:00", "2020-10-24 13:00:00"};
            String[] EventsCodeEnd = {"2020-10-09 23:00:00", "2020-10-16 23:00:00", "2020-10-23 23:00:00", "2020-10-30 23:00:00"};
            Date currentTime = new Date();
            // 999 means no event is currently active
            int Index = 999;
            Date EventDateStart, EventDateEnd;
            EventDateStart = EventDateEnd = new Date();
            // The first window that contains the current time and whose tournament i + 1 is
            // finished is picked, and the loop stops there. A failed parse leaves the previous
            // values in place; for i = 0 those are a Date created after currentTime, so that
            // window cannot match.
            for (int i = 0; i < 4; i++) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    EventDateStart = format.parse(EventsCodeStart[i]);
                    EventDateEnd = format.parse(EventsCodeEnd[i]);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (currentTime.after(EventDateStart) && currentTime.before(EventDateEnd)) {
                    if (globalVariable.getTournamentFinished(i + 1)) {
                        Index = i;
                        break;
                    }
                }
            }
            if (Index != 999) {
                PromoCodesText.setMovementMethod(LinkMovementMethod.getInstance());
                // Example: start text + first code + ", " + second code + end text, rendered as
                // HTML; the movement method set above makes any links in it clickable.
                String ResultString = getResources().getString(R.string.promo_code_text_start) + PromoCodes1[Index] + ", " + PromoCodes2[Index] + getResources().getString(R.string.promo_code_text_end);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    PromoCodesText.setText(Html.fromHtml(ResultString, Html.FROM_HTML_MODE_LEGACY));
                else PromoCodesText.setText(Html.fromHtml(ResultString));
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts one download per stored link, with list index i as the file index, so the first link
     * saves as certapp0. The URL is link + user ID + "_print.jpg". With an empty list only the
     * progress message appears.
     */
    void DownloadCert() {
        mainActivity.ShowMessage("download_in_progress_text");
        for (int i = 0; i < CertificatesLinks.size(); i++)
            downloadImage(CertificatesLinks.get(i) + globalVariable.getUserID() + "_print" + ".jpg", i);
    }

    /**
     * Any non-empty reply counts as a successful upload and sets the shared flag, so a later
     * CertificateInfo will not show the upload button again; an empty or null reply clears it.
     */
    public void ResultsInfo(String ServerResponse) {
        if (getContext() == null || !isAdded()) {
            return;
        }
        if (ServerResponse != null && !ServerResponse.equals("")) {
            globalVariable.setCheckUploaded(true);
            PromoCodesText.setText(R.string.certificate_upload_success_text);
            UploadCertButton.setVisibility(View.GONE);
        } else {
            globalVariable.setCheckUploaded(false);
            PromoCodesText.setText(R.string.no_internet_notification);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 is the gallery pick. The chosen image is sent to UCrop, which writes a PNG of
        // at most 1500 by 1500 pixels to the app's external files folder, named after the user ID.
        if (requestCode == 3) {
            if (getContext() == null || !isAdded()) {
                return;
            }
            PromoCodesText.setText(R.string.certificate_upload_text);
            Uri ImageUri = globalVariable.getImageFromResult(getContext(), resultCode, data);
            if (ImageUri != null) {
                // getExternalFilesDir can return null when shared storage is unavailable, in which
                // case no crop starts and the upload text stays on screen.
                File FilePath = getContext().getExternalFilesDir(null);
                if (FilePath != null) {
                    UserImagePath = FilePath.getAbsolutePath() + "/" + globalVariable.getUserID() + ".png";
                    File UserImageFile = new File(UserImagePath);
                    UCrop.Options options = new UCrop.Options();
                    options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                    options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
                    UCrop uCrop = UCrop.of(ImageUri, Uri.fromFile(UserImageFile));
                    uCrop = uCrop.withMaxResultSize(1500, 1500);
                    uCrop.withOptions(options);
                    // 69 is the crop request code
                    uCrop.start(getContext(), CertificatesFragment.this, 69);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            // The upload is given UserImagePath, the file UCrop was told to write, while ResultUri
            // only has to be non-null.
            final Uri ResultUri = UCrop.getOutput(data);
            if (ResultUri != null) {
                new UploadFile(getContext(), UserImagePath, "user_check").execute();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            try {
                final Throwable CropError = UCrop.getError(data);
                if (CropError != null) {
                    String ErrorMessage = CropError.getMessage();
                }
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View InfoView = inflater.inflate(R.layout.certificates_fragment, container, false);
        // Both casts assume the Application is a GlobalClass and the host activity is a
        // MainActivity; otherwise a ClassCastException is thrown here.
        globalVariable = (GlobalClass) getContext().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        PromoCodesText = InfoView.findViewById(R.id.PromoCodesText);
        for (int i = 0; i < CertificatesIDs.length; i++) {
            Certificates[i] = InfoView.findViewById(CertificatesIDs[i]);
            Certificates[i].setOnClickListener(this);
        }
        InviteButton = InfoView.findViewById(R.id.InviteButton);
        InviteButton.setOnClickListener(this);
        DownloadCertButton = InfoView.findViewById(R.id.DownloadCertButton);
        DownloadCertButton.setOnClickListener(this);
        // The upload button gets its click listener only in CertificateInfo, and only when no
        // upload is recorded yet.
        UploadCertButton = InfoView.findViewById(R.id.UploadCertButton);
        // Called after every view is bound, because the certificate reply fills these views.
        ScreenLoaded();
        return InfoView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Certificate1:
            case R.id.Certificate2:
            case R.id.Certificate3:
            case R.id.Certificate4:
            case R.id.Certificate5: {
                // Builds the same thumbnail URL as CertificateInfo from the stored base: base +
                // user ID + "_small.jpg". The dialog loads it without Glide's default target
                // sizing.
                String URL = view.getContentDescription().toString() + globalVariable.getUserID() + "_small.jpg";
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                View DialogView = getLayoutInflater().inflate(R.layout.big_image_dialog, null);
                builder.setView(DialogView);
                ImageView BigImage = DialogView.findViewById(R.id.BigImage);
                // Integer.MIN_VALUE loads the image at its original size
                Glide.with(CertificatesFragment.this).load(Uri.parse(URL)).apply(new RequestOptions().override(Integer.MIN_VALUE)).into(BigImage);
                Dialog dialog = builder.create();
                dialog.show();
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                break;
            }
            case R.id.UploadCertButton: {
                // Request code 3 brings the picked image back to the first branch of
                // onActivityResult.
                Intent Gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (getActivity() != null && Gallery.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivityForResult(Gallery, 3);
                else mainActivity.ShowMessage("no_gallery");
                break;
            }
            case R.id.InviteButton: {
                // Shares the print URL of the last certificate in CertificatesLinks, built the
                // same way as in DownloadCert.
                String CertUrl = CertificatesLinks.get(CertificatesLinks.size() - 1) + globalVariable.getUserID() + "_print" + ".jpg";
                globalVariable.sendInviteWithDynamicLink(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.invite_with_certificate_text), "main", CertUrl);
                break;
            }
            case R.id.DownloadCertButton: {
                // Before Q, when the permission is missing, this only asks for it with request
                // code 33 and does not start the download. On Q and later the save goes through
                // MediaStore and needs no permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
                else DownloadCert();
                break;
            }
        }
    }
}
