/*
 * Builds, but does not show, an alert dialog from one shared one-message layout. It picks the text
 * from a group string and a type string, and for some types also sets up two action buttons or two
 * images. Only the "usual" group is handled; any other group, or an unmatched type, returns the
 * dialog with the layout's own contents. Button handlers are method references on MainActivity, so
 * any type with buttons must be requested with a MainActivity context. The caller must call show()
 * on the returned dialog.
 */
package org.torrolia.www.adventure.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import org.torrolia.www.adventure.GlobalClass;
import org.torrolia.www.adventure.MainActivity;
import org.torrolia.www.adventure.R;

public class MyDialogBuilder {

    /**
     * The suppression covers the null root passed to inflate; the builder attaches the inflated
     * view itself through setView, so no parent is needed.
     */
    @SuppressLint("InflateParams")
    public AlertDialog getMyDialog(Context context, LayoutInflater inflater, String dialogGroup, String dialogType, String dialogText, FragmentManager supportFragmentManager){
        // Read only by the delete_request case, to get the current user id; the application object
        // must be a GlobalClass or this cast fails.
        final GlobalClass globalClass = (GlobalClass) context.getApplicationContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        View dialogView = inflater.inflate(R.layout.alert_dialog_one_message, null);
        dialogBuilder.setView(dialogView);

        // The cases below write into these three views of alert_dialog_one_message.
        TextView oneMessageText = dialogView.findViewById(R.id.OneMessageText);
        Button customButton1 = dialogView.findViewById(R.id.CustomButton1);
        Button customButton2 = dialogView.findViewById(R.id.CustomButton2);

        // Strings are matched exactly and case-sensitively; a null dialogGroup, or a null
        // dialogType inside "usual", throws NullPointerException.
        switch (dialogGroup){
            case "usual":
                switch (dialogType) {
                    case "no_internet":
                        oneMessageText.setText(R.string.no_internet_notification);

                        break;
                    case "no_camera_permissions":

                        oneMessageText.setText(R.string.no_camera_permissions);

                        break;
                    case "login_is_empty":
                        oneMessageText.setText(R.string.login_is_empty_text);

                        break;
                    case "email_incorrect":
                        oneMessageText.setText(R.string.email_incorrect_text);

                        break;
                    case "email_is_empty":
                        oneMessageText.setText(R.string.email_is_empty_text);

                        break;
                    case "name_is_empty":
                        oneMessageText.setText(R.string.name_is_empty_text);

                        break;
                    case "certificate_not_ready_text":
                        oneMessageText.setText(R.string.certificate_not_ready_text);

                        break;
                    case "download_in_progress_text":
                        oneMessageText.setText(R.string.download_in_progress_text);

                        break;
                    case "download_complete_text":
                        oneMessageText.setText(R.string.download_complete_text);

                        break;
                    case "create_table_text":
                        oneMessageText.setText(R.string.create_table_text);

                        break;
                    case "create_additional_info_text":
                        oneMessageText.setText(R.string.create_additional_info_text);

                        break;
                    case "class_is_empty":
                        oneMessageText.setText(R.string.class_is_empty_text);

                        break;
                    case "school_is_empty":
                        oneMessageText.setText(R.string.school_is_empty_text);

                        break;
                    case "support_success":
                        oneMessageText.setText(R.string.support_success_text);

                        break;
                    case "success_text":
                        oneMessageText.setText(R.string.success_text);

                        break;
                    case "policy_not_checked":
                        oneMessageText.setText(R.string.policy_not_checked_text);

                        break;
                    case "no_chat" :
                        oneMessageText.setText(R.string.no_chat_text);

                        break;
                    case "contest_room_message" :

                        // This is the only case that reads dialogText, which must be non-null
                        // here; each literal backslash followed by n becomes a real line break, so
                        // "Round 1\nGo" sent with a literal backslash shows as two lines.
                        oneMessageText.setText(dialogText.replace("\\n", "\n"));

                        break;
                    // This is the first of four two-button types; each sets the visibility, text
                    // and MainActivity handler of both buttons. The cast is evaluated when the
                    // method reference is created, so a different context type throws
                    // ClassCastException here.
                    case "review_text":
                        oneMessageText.setText(R.string.review_text);

                        customButton1.setVisibility(View.VISIBLE);
                        customButton1.setText(R.string.review_later_text);
                        customButton1.setOnClickListener(((MainActivity) context)::RemindLaterButtonClick);

                        customButton2.setVisibility(View.VISIBLE);
                        customButton2.setText(R.string.review_yes_text);
                        customButton2.setOnClickListener(((MainActivity) context)::ReviewYesButtonClick);

                        break;
                    // Uses the same first-button handler as review_text; only the message text and
                    // the second button's text and handler differ.
                    case "invite_text" :
                        oneMessageText.setText(R.string.invite_text);

                        customButton1.setVisibility(View.VISIBLE);
                        customButton1.setText(R.string.review_later_text);
                        customButton1.setOnClickListener(((MainActivity) context)::RemindLaterButtonClick);

                        customButton2.setVisibility(View.VISIBLE);
                        customButton2.setText(R.string.invite_yes_text);
                        customButton2.setOnClickListener(((MainActivity) context)::InviteYesButtonClick);

                        break;
                    case "tournament_back_button" :
                        oneMessageText.setText(R.string.tournament_back_button_text);

                        break;
                    // The only case that shows the two image views, each with its own drawable; in
                    // every other case they stay as the layout defines them.
                    case "shot_instructions" :
                        oneMessageText.setText(R.string.shot_instruction_text);

                        ImageView shotInstructionImage1 = dialogView.findViewById(R.id.CustomImage1);
                        shotInstructionImage1.setVisibility(View.VISIBLE);
                        shotInstructionImage1.setImageResource(R.drawable.shot_instructions_cannon);

                        ImageView shotInstructionImage2 = dialogView.findViewById(R.id.CustomImage2);
                        shotInstructionImage2.setVisibility(View.VISIBLE);
                        shotInstructionImage2.setImageResource(R.drawable.shot_fire_button);

                        break;
                    case "no_gallery" :
                        oneMessageText.setText(R.string.no_gallery_text);

                        break;
                    // The two buttons route to GalleryClick and CameraClick on MainActivity.
                    case "gallery_camera" :
                        oneMessageText.setText(R.string.select_image_source_text);

                        customButton1.setVisibility(View.VISIBLE);
                        customButton1.setText(R.string.gallery_text);
                        customButton1.setOnClickListener(((MainActivity) context)::GalleryClick);

                        customButton2.setVisibility(View.VISIBLE);
                        customButton2.setText(R.string.camera_text);
                        customButton2.setOnClickListener(((MainActivity) context)::CameraClick);

                        break;
                    case "welcome_message" :
                        oneMessageText.setText(R.string.welcome_message);

                        break;
                    case "no_permissions" :
                        oneMessageText.setText(R.string.no_permissions);

                        break;
                    case "delete_request" :
                        // The text is the delete_text resource, a space, the current user id and a
                        // question mark, for example "<delete_text> 1234?".
                        oneMessageText.setText(context.getResources().getString(R.string.delete_text) + " " + globalClass.getUserID() + "?");

                        customButton1.setVisibility(View.VISIBLE);
                        customButton1.setText(R.string.delete_no_text);
                        customButton1.setOnClickListener(((MainActivity) context)::DeleteNoButtonClick);

                        customButton2.setVisibility(View.VISIBLE);
                        customButton2.setText(R.string.delete_yes_text);
                        customButton2.setOnClickListener(((MainActivity) context)::DeleteYesButtonClick);

                        break;
                }
                // Leaves the outer switch; other groups fall straight through to create() with the
                // layout's default contents.
                break;
        }

        // create() only builds the dialog; nothing is shown, stored or dismissed here, so the
        // caller owns the dialog.
        return dialogBuilder.create();
    }

}
