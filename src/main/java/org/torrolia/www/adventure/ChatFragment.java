/*
 * Runs the in-app chat screen: a list of rooms and classmates, and a message view for whichever
 * row is picked. Methods that take server JSON strings refresh the user list, store messages,
 * confirm sends and append incoming messages, and the visible conversation lives in the six-column
 * Messages table that ChatMessagesAdapter reads. The steps run in a fixed order. ScreenLoaded or
 * BackButtonClick fetches users, and UpdateUsersInfo then sets MyID and requests new messages.
 * UpdateMessagesInfo stores messages and installs the row click, and only that click loads a
 * conversation and sets InChat. Sent text and images are appended locally as pending and turn
 * delivered when SendMessageInfo gets their row index.
 */
package org.torrolia.www.adventure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.torrolia.www.adventure.service.GetChatMessages;
import org.torrolia.www.adventure.service.GetChatUsers;
import org.torrolia.www.adventure.service.GetContestRoomMessage;
import org.torrolia.www.adventure.service.MyDialogBuilder;
import org.torrolia.www.adventure.service.SendMessage;
import org.torrolia.www.adventure.service.UploadFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements View.OnClickListener {
    /**
     * Only one of the two is shown at a time: the user list is VISIBLE with messages GONE, or the
     * reverse.
     */
    private ListView UserList, MessageList;
    /**
     * Rebuilt on every UpdateUsersInfo; the row click reads the room or user id from it by
     * position.
     */
    private ChatUserListAdapter chatUserListAdapter;
    /**
     * Replaced each time a conversation opens; it stores the column lists of the Messages table it
     * was built with, so appends to those lists appear after notifyDataSetChanged.
     */
    private ChatMessagesAdapter chatMessagesAdapter;
    /**
     * MyID is the list id of the current user, set in UpdateUsersInfo and parsed as an int on
     * every append, so it must be set before a conversation opens. SelectedClassRoom is a room id
     * or "empty" for a direct chat, and SelectedReceiverID is "0" for rooms or the chosen user's
     * id. ImagePath is the local crop target, and ImageMessage is the remote URL sent after
     * upload.
     */
    private String MyID, SelectedClassRoom, SelectedReceiverID,
            ImageMessage, ImagePath;
    // Row of the image message whose upload is running; ImageUploadedInfo marks this row.
    private int ImageMessageRow;
    /**
     * Columns are sender id, text or image URI, timestamp, delivered flag (0 pending, 1
     * delivered), owner user id and display name. Every append must add to all six, or the adapter
     * reads mismatched rows. Until a conversation is opened the outer list is empty, so Send,
     * the picture button and the crop result act only while InChat.
     */
    private ArrayList<ArrayList> Messages = new ArrayList<>();
    private ImageButton BackToUserList;
    private EmojiEditText EmojiEditUserText;
    /**
     * Application object that supplies the user's id, name and class, and stores and loads
     * messages locally.
     */
    private GlobalClass globalVariable;
    private MainActivity mainActivity;
    private EmojiPopup emojiPopup;

    /**
     * True only while a conversation is showing; the user-row click sets it, and BackButtonClick
     * and ScreenLoaded clear it.
     */
    boolean InChat = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Caches the views and sends all four button clicks to onClick; the emoji popup is built
        // from the root view and bound to the text field.
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        globalVariable = (GlobalClass) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        EmojiEditUserText = view.findViewById(R.id.EmojiEditUserText);
        emojiPopup = EmojiPopup.Builder.fromRootView(view).build(EmojiEditUserText);
        UserList = view.findViewById(R.id.UserList);
        MessageList = view.findViewById(R.id.MessageList);
        BackToUserList = view.findViewById(R.id.BackToUserList);
        ImageButton LoadImageButton = view.findViewById(R.id.LoadImageButton);
        ImageButton ShowEmojiButton = view.findViewById(R.id.ShowEmojiButton);
        ImageButton SendMessageButton = view.findViewById(R.id.SendMessageButton);
        BackToUserList.setOnClickListener(this);
        LoadImageButton.setOnClickListener(this);
        ShowEmojiButton.setOnClickListener(this);
        SendMessageButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BackToUserList:
                BackButtonClick();
                break;
            case R.id.LoadImageButton:
                // The picture button works only inside a conversation, matching the InChat check
                // on the crop result that appends the image.
                if (InChat)
                    mainActivity.ShowMessage("gallery_camera");
                break;
            case R.id.SendMessageButton:
                // Empty text, or no open conversation, is ignored, so no blank message is sent or
                // appended.
                if (InChat && EmojiEditUserText.getText() != null && !EmojiEditUserText.getText().toString().equals("")) {
                    // The text is read before the field is cleared.
                    String MessageText = EmojiEditUserText.getText().toString();
                    EmojiEditUserText.setText("");
                    Calendar cal = Calendar.getInstance();
                    // Local time as year-month-day hours:minutes:seconds, in the same form as the
                    // timestamps stored for received messages.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String TimeStamp = sdf.format(cal.getTime());
                    // The sender is MyID as an int so the adapter's own-id test puts the row on
                    // the right; column 3 starts at 0 (pending).
                    Messages.get(0).add(Integer.parseInt(MyID));
                    Messages.get(1).add(MessageText);
                    Messages.get(2).add(TimeStamp);
                    Messages.get(3).add(0);
                    Messages.get(4).add(globalVariable.getUserID());
                    Messages.get(5).add(globalVariable.getUserName());
                    chatMessagesAdapter.notifyDataSetChanged();
                    // Scrolls to the row just added.
                    MessageList.setSelection(chatMessagesAdapter.getCount() - 1);
                    // The row index passed is the new last index: with 4 rows before the append it
                    // is 4, and SendMessageInfo marks that row delivered.
                    new SendMessage(getContext(), MyID, SelectedReceiverID, SelectedClassRoom,
                            MessageText, Messages.get(3).size() - 1, globalVariable.getUserID(),
                            globalVariable.getUserName()).execute();
                }
                break;
            case R.id.ShowEmojiButton:
                // An open popup is closed; otherwise toggle opens it.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                } else {
                    emojiPopup.toggle();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Handles two steps of the image flow: the request code 2 result starts a crop, and the
        // code 69 result appends and uploads the cropped file. Crop errors are caught below, and
        // anything else goes to the superclass.
        if (requestCode == 2) {
            // Picked image: crop it to a 500x500 PNG in the app's files dir
            if (getContext() != null && isAdded()) {
                Uri resultUri = globalVariable.getImageFromResult(getContext(), resultCode, resultIntent);
                // With no URI or no external files dir, nothing happens.
                if (resultUri != null) {
                    File storageDir = getContext().getExternalFilesDir(null);
                    if (storageDir != null) {
                        // The name is the current time in milliseconds plus .png, so each crop
                        // writes a new file. The path is kept in a field because the crop result
                        // arrives in a later call.
                        ImagePath = storageDir.getAbsolutePath() + "/" +
                                System.currentTimeMillis() + ".png";
                        File myFile = new File(ImagePath);
                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
                        // The crop activity reports back to this fragment with request code 69,
                        // which the next branch matches; output is at most 500 by 500 pixels.
                        UCrop.of(resultUri, Uri.fromFile(myFile)).withMaxResultSize(500, 500).
                                withOptions(options).start(getContext(), this, 69);
                    }
                }
            }
        } else if (InChat && resultCode == Activity.RESULT_OK && requestCode == 69) {
            // Cropped image ready: show it locally and upload it
            final Uri pngImageUri = UCrop.getOutput(resultIntent);
            if (pngImageUri != null) {
                // The remote URL reuses the local file name, the part after the last '/', so a
                // crop saved as <millis>.png is sent as <millis>.png under user_images.
                final String[] ImagePathParts = ImagePath.split("/");
                ImageMessage = "https://media.example/app/user_images/" +
                        ImagePathParts[ImagePathParts.length - 1];
                EmojiEditUserText.setText("");
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String TimeStamp = sdf.format(cal.getTime());
                Messages.get(0).add(Integer.parseInt(MyID));
                // The row shows the local cropped file's URI, which the adapter draws as a
                // picture; the remote URL is only sent later.
                Messages.get(1).add(pngImageUri.toString());
                Messages.get(2).add(TimeStamp);
                Messages.get(3).add(0);
                // Taken after column 3 grows, so it is the new last index; the other columns
                // follow to keep all six the same length.
                ImageMessageRow = Messages.get(3).size() - 1;
                Messages.get(4).add(globalVariable.getUserID());
                Messages.get(5).add(globalVariable.getUserName());
                chatMessagesAdapter.notifyDataSetChanged();
                MessageList.setSelection(chatMessagesAdapter.getCount() - 1);
                // Sending waits for ImageUploadedInfo, which sends ImageMessage with this row.
                new UploadFile(getContext(), ImagePath, "user_images").execute();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            try {
                Throwable cropError = UCrop.getError(resultIntent);
                if (cropError != null) {
                    cropError.getMessage();
                }
            } catch (Throwable te) {
                te.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    void NewMessageInfo(String SenderID, String ReceiverID, String ClassRoom, String Message,
                        String TimeStamp, String MessageOwner, String MessageName) {
        // A message is appended, already delivered, if the selected user sent it to me or it
        // belongs to the selected room. A direct chat has SelectedClassRoom "empty", so room
        // messages never match there. Outside a conversation it is not shown.
        if (InChat) {
            if ((SelectedReceiverID.equals(SenderID) && MyID.equals(ReceiverID)) ||
                    (!SelectedClassRoom.equals("empty") && SelectedClassRoom.equals(ClassRoom))) {
                Messages.get(0).add(Integer.parseInt(SenderID));
                Messages.get(1).add(Message);
                Messages.get(2).add(TimeStamp);
                Messages.get(3).add(1);
                Messages.get(4).add(MessageOwner);
                Messages.get(5).add(MessageName);
                chatMessagesAdapter.notifyDataSetChanged();
                // Scrolling to the newest row is skipped when the user id contains
                // "administrator".
                if (!globalVariable.getUserID().contains("administrator")) {
                    MessageList.setSelection(chatMessagesAdapter.getCount() - 1);
                }
            }
        }
    }

    /**
     * This is called after an image upload. It marks the image row kept in ImageMessageRow, even
     * when other messages were appended in between.
     */
    void ImageUploadedInfo() {
        new SendMessage(getContext(), MyID, SelectedReceiverID, SelectedClassRoom,
                ImageMessage, ImageMessageRow, globalVariable.getUserID(),
                globalVariable.getUserName()).execute();
    }

    void BackButtonClick() {
        // Messages is not cleared, but InChat false stops every append until another row is
        // clicked.
        UserList.setVisibility(View.VISIBLE);
        MessageList.setVisibility(View.GONE);
        BackToUserList.setVisibility(View.GONE);
        InChat = false;
        // Refetches the users so the list and MyID are rebuilt.
        new GetChatUsers(getContext(), globalVariable.getUserID()).execute();
    }

    void ScreenLoaded() {
        try {
            UserList.setVisibility(View.VISIBLE);
            MessageList.setVisibility(View.GONE);
            BackToUserList.setVisibility(View.GONE);
            InChat = false;
            // Runs before the user fetch, so stored messages are pruned before any conversation is
            // read from the database.
            globalVariable.CleanOldMessagesFromDB();
            new GetChatUsers(getContext(), globalVariable.getUserID()).execute();
        } catch(NullPointerException e) {
            // Views not ready yet, retry shortly
            // On a NullPointerException it retries every 500 ms with no limit until the call
            // succeeds.
            new Handler().postDelayed(this::ScreenLoaded, 500);
        }
    }

    void ContestRoomMessageInfo(String ContestRoomMessageJSON) {
        // Does nothing once the fragment is detached; a null or empty string is reported as no
        // internet.
        if (getContext() != null && isAdded()) {
            if (ContestRoomMessageJSON != null && !ContestRoomMessageJSON.equals("")) {
                Dialog m_dialog = new MyDialogBuilder().getMyDialog(getContext(),
                        getLayoutInflater(), "usual", "contest_room_message",
                        ContestRoomMessageJSON, getFragmentManager());
                m_dialog.show();
                // The window is null-checked before its background is set to transparent.
                if (m_dialog.getWindow() != null) {
                    m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            } else { mainActivity.ShowMessage("no_internet"); }
        }
    }

    void UpdateUsersInfo(String ChatJSON) throws JSONException {
        // Builds three parallel lists: three fixed rooms (support, contest, own class), every
        // classmate except the current user, then the invite row. With two classmates plus the
        // user, that gives 3 + 2 + 1 = 6 rows with invite at index 5. The user's own record only
        // sets MyID.
        if (getContext() != null && isAdded()) {
            if (ChatJSON != null && !ChatJSON.equals("")) {
                try {
                    String ClassID, ClassUserName, ClassUserID;
                    ArrayList<String> ClassIDs = new ArrayList<>();
                    ArrayList<String> ClassUserIDs = new ArrayList<>();
                    ArrayList<String> ClassUserNames = new ArrayList<>();
                    ClassIDs.add("support_room");
                    ClassUserIDs.add("support_room");
                    ClassUserNames.add(getResources().getString(R.string.support_class_text));
                    ClassIDs.add("contest_room");
                    ClassUserIDs.add("contest_room");
                    ClassUserNames.add(getResources().getString(R.string.contest_class_text));
                    // The class room id joins the school id and class number with '_'. It serves
                    // as this room's list id and in the group message request.
                    String GroupMessagesID = globalVariable.getSelectedSchoolID() +
                            "_" + globalVariable.getClassNumber();
                    ClassIDs.add(GroupMessagesID);
                    ClassUserIDs.add(GroupMessagesID);
                    ClassUserNames.add(getResources().getString(R.string.class_room_text));
                    JSONArray jsonarray = new JSONArray(ChatJSON);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        // Every record is read for "status", so each must carry that key or
                        // getString throws JSONException to the caller; no_class_results records
                        // are skipped.
                        if (!jsonobject.getString("status").equals("no_class_results")) {
                            ClassUserID = jsonobject.getString("user_id");
                            if (ClassUserID.equals(globalVariable.getUserID())) {
                                MyID = jsonobject.getString("id");
                            } else {
                                ClassID = jsonobject.getString("id");
                                ClassUserName = jsonobject.getString("user_name");
                                ClassIDs.add(ClassID);
                                ClassUserIDs.add(ClassUserID);
                                ClassUserNames.add(ClassUserName);
                            }
                        }
                    }
                    ClassIDs.add("invite_friend");
                    ClassUserIDs.add("invite_friend");
                    ClassUserNames.add(getResources().getString(R.string.invite_in_chat_text));
                    // Asks for messages newer than the last id stored locally.
                    new GetChatMessages(getContext(), MyID, GroupMessagesID,
                            String.valueOf(globalVariable.GetLastMessageID())).execute();
                    chatUserListAdapter = new ChatUserListAdapter(getContext(), ClassIDs,
                            ClassUserNames, ClassUserIDs);
                    UserList.setAdapter(chatUserListAdapter);
                    chatUserListAdapter.notifyDataSetChanged();
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            } else { mainActivity.ShowMessage("no_internet"); }
        }
    }

    void UpdateMessagesInfo(String MessagesJSON) throws JSONException {
        // Stores each new message in the local database, skipping no_new_messages records, then
        // installs the user-row click. UserList is private and this is the only place a click
        // listener is set, so rows do nothing until this has run.
        if (getContext() != null && isAdded()) {
            if (MessagesJSON != null && !MessagesJSON.equals("")) {
                try {
                    JSONArray jsonarray = new JSONArray(MessagesJSON);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        if (!jsonobject.getString("status").equals("no_new_messages")) {
                            globalVariable.InsertMessageInDB(jsonobject.getString("id"),
                                    jsonobject.getString("sender_id"), jsonobject.getString("receiver_id"),
                                    jsonobject.getString("class_room"), jsonobject.getString("message"),
                                    jsonobject.getString("timestamp"), jsonobject.getString("message_owner"),
                                    jsonobject.getString("message_user_name"));
                        }
                    }
                    UserList.setOnItemClickListener((parent, view, position, id) -> {
                        // getItem returns the ClassIDs entry: a room id, a classmate's "id" value
                        // or "invite_friend".
                        String SelectedID = (String) chatUserListAdapter.getItem(position);
                        if (SelectedID.equals("invite_friend")) {
                            globalVariable.setStatus("invite");
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    getResources().getString(R.string.invite_url));
                            // Opens a share chooser with the invite text.
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent,
                                    getResources().getString(R.string.invite_header)));
                        } else {
                            // The first three entries are group rooms, the rest are users
                            if (position < 3) {
                                SelectedClassRoom = SelectedID;
                                SelectedReceiverID = "0";
                                // Position 1 is the contest room; opening it also requests the
                                // contest-room message.
                                if (position == 1) {
                                    new GetContestRoomMessage(getContext()).execute();
                                }
                            } else {
                                SelectedClassRoom = "empty";
                                // For a classmate this is the record's "id" value, not its
                                // user_id.
                                SelectedReceiverID = SelectedID;
                            }
                            // Messages is replaced by the stored conversation. The receiver id is
                            // parsed as an int, so it must be numeric ("0" for rooms). The new
                            // adapter wraps these lists, and later appends go into them.
                            Messages = globalVariable.getMessagesFromDB(SelectedClassRoom,
                                    Integer.parseInt(SelectedReceiverID));
                            chatMessagesAdapter = new ChatMessagesAdapter(getContext(),
                                    Integer.parseInt(MyID), globalVariable.getUserName(),
                                    globalVariable.getUserID(), Messages);
                            MessageList.setAdapter(chatMessagesAdapter);
                            MessageList.setSelection(chatMessagesAdapter.getCount() - 1);
                            UserList.setVisibility(View.GONE);
                            MessageList.setVisibility(View.VISIBLE);
                            BackToUserList.setVisibility(View.VISIBLE);
                            // onResume makes the field unfocusable, so typing is possible only
                            // after a conversation opens.
                            EmojiEditUserText.setFocusable(true);
                            EmojiEditUserText.setFocusableInTouchMode(true);
                            InChat = true;
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else { mainActivity.ShowMessage("no_internet"); }
        }
    }

    /**
     * MessageRow is the row index given to SendMessage when the message was appended.
     */
    void SendMessageInfo(String ResultString, int MessageRow) throws JSONException {
        // Each echoed message is stored locally, then MessageRow is marked delivered. The size
        // check skips an index past the end of the current column, and the adapter is refreshed
        // either way.
        if (getContext() != null && isAdded()) {
            if (ResultString != null && !ResultString.equals("")) {
                try {
                    JSONArray jsonarray = new JSONArray(ResultString);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        String ClassMessageID = jsonobject.getString("id");
                        String SenderID = jsonobject.getString("sender_id");
                        String ReceiverID = jsonobject.getString("receiver_id");
                        String ClassRoom = jsonobject.getString("class_room");
                        String Message = jsonobject.getString("message");
                        String TimeStamp = jsonobject.getString("timestamp");
                        String MessageOwner = jsonobject.getString("message_owner");
                        String MessageSenderName = jsonobject.getString("message_user_name");
                        globalVariable.InsertMessageInDB(ClassMessageID, SenderID, ReceiverID,
                                ClassRoom, Message, TimeStamp, MessageOwner, MessageSenderName);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Mark the sent message as delivered
                if (Messages.get(3) != null) {
                    if (Messages.get(3).size() > MessageRow) { Messages.get(3).set(MessageRow, 1); }
                }
                chatMessagesAdapter.notifyDataSetChanged();
            } else { mainActivity.ShowMessage("no_internet"); }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume makes the text field unfocusable; the user-row click turns focus back on.
        EmojiEditUserText.setFocusable(false);
        EmojiEditUserText.setFocusableInTouchMode(false);
    }
}
