/*
 * Draws one chat row for each index of the six parallel columns ChatFragment passes in. It keeps
 * those lists and reads them only when drawing, so rows the fragment appends show after
 * notifyDataSetChanged. Each row is either a picture or emoji text, with its date, sender name and
 * icon, and a delivered or pending mark. Whether the sender id equals the current user's id picks
 * the side, the bubble and the icon.
 */
package org.torrolia.www.adventure;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

public class ChatMessagesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private int mMyID;
    private String mUserName, mUserID;
    private ArrayList<Integer> mSenderIDs;
    private ArrayList<String> mMessages, mTimestamps, mMessageOwner, mMessageUserName;
    private ArrayList<Integer> mDelivered;

    /**
     * Messages must have at least six columns in the order sender, text, timestamp, delivered,
     * owner, name; all must be the same length.
     */
    ChatMessagesAdapter(Context c, int MyID, String UserName, String UserID,
                        ArrayList<ArrayList> Messages) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        mMyID = MyID;
        mUserName = UserName;
        mUserID = UserID;
        // Only references are stored, so the adapter and ChatFragment share the same lists.
        mSenderIDs = Messages.get(0);
        mMessages = Messages.get(1);
        mTimestamps = Messages.get(2);
        mDelivered = Messages.get(3);
        mMessageOwner = Messages.get(4);
        mMessageUserName = Messages.get(5);
    }

    @Override
    public int getCount() { return mSenderIDs.size(); }

    @Override
    public Object getItem(int position) { return position; }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, so every branch below sets both visibility and content, or
        // the row would keep state from its last row.
        if (convertView == null) { convertView = mInflater.inflate(R.layout.chat_messages_listview_item,
                null); }
        LinearLayout MessageContainer = convertView.findViewById(R.id.MessageContainer);
        TextView UserNameText = convertView.findViewById(R.id.UserNameText);
        EmojiTextView MessageText = convertView.findViewById(R.id.EmojiUserTextView);
        ImageView ImageMessage = convertView.findViewById(R.id.ImageMessage);
        // Uploaded image URLs and local image URIs (file:// in the app's folder) are shown as
        // pictures; a text that only mentions them stays text.
        if(mMessages.get(position).startsWith("https://media.example/app/user_images/") ||
                mMessages.get(position).startsWith("file://") &&
                mMessages.get(position).contains("org.torrolia.www.adventure")) {
            ImageMessage.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(Uri.parse(mMessages.get(position))).into(ImageMessage);
            MessageText.setVisibility(View.GONE);
        } else {
            ImageMessage.setVisibility(View.GONE);
            MessageText.setVisibility(View.VISIBLE);
            MessageText.setText(mMessages.get(position));
        }
        TextView MessageDateText = convertView.findViewById(R.id.MessageDateText);
        MessageDateText.setText(mTimestamps.get(position));
        ImageView UserIcon = convertView.findViewById(R.id.UserIcon);
        ImageView MyIcon = convertView.findViewById(R.id.MyIcon);
        // The sender column holds Integer objects; comparing with the int field unboxes, so ids
        // compare by value.
        if (mSenderIDs.get(position) == mMyID){
            UserNameText.setText(mUserName);
            MessageText.setBackgroundResource(R.drawable.bubble2);
            MessageContainer.setGravity(Gravity.END);
            UserIcon.setVisibility(View.GONE);
            MyIcon.setVisibility(View.VISIBLE);
            // The user's own icon is fetched by user id, with the default icon as placeholder and
            // on error.
            String url = "https://media.example/app/user_icons/" + mUserID + ".png";
            Glide.with(mContext).load(Uri.parse(url))
                    .apply(RequestOptions.circleCropTransform())
                    .thumbnail(Glide.with(mContext).load(R.drawable.default_icon))
                    .error(R.drawable.default_icon).into(MyIcon);
        } else {
            MessageText.setBackgroundResource(R.drawable.bubble1);
            MessageContainer.setGravity(Gravity.START);
            UserIcon.setVisibility(View.VISIBLE);
            MyIcon.setVisibility(View.GONE);
            // A load still pending from the row this view showed before must not replace the
            // icon set below.
            Glide.with(mContext).clear(UserIcon);
            // Sender IDs of the support accounts
            if (mSenderIDs.get(position) > 8357 && mSenderIDs.get(position) < 8363) {
                UserNameText.setText(mContext.getResources().
                        getString(R.string.administrator_name_text));
                UserIcon.setImageResource(R.drawable.support_2);
            } else {
                // A null owner, "empty", an empty string or the literal "null" gives the default
                // icon.
                if(mMessageOwner.get(position) == null ||
                        mMessageOwner.get(position).equals("empty") ||
                        mMessageOwner.get(position).equals("") ||
                        mMessageOwner.get(position).equals("null")) {
                    UserIcon.setImageResource(R.drawable.default_icon);
                } else {
                    String url = "https://media.example/app/user_icons/" +
                            mMessageOwner.get(position) + ".png";
                    Glide.with(mContext).load(Uri.parse(url))
                            .apply(RequestOptions.circleCropTransform())
                            .thumbnail(Glide.with(mContext).load(R.drawable.default_icon))
                            .error(R.drawable.default_icon).into(UserIcon);
                }
                // The same four placeholder cases fall back to showing the numeric sender id as
                // the name.
                if(mMessageUserName.get(position) == null ||
                        mMessageUserName.get(position).equals("empty") ||
                        mMessageUserName.get(position).equals("") ||
                        mMessageUserName.get(position).equals("null")){
                    UserNameText.setText(String.valueOf(mSenderIDs.get(position)));
                } else {
                    UserNameText.setText(mMessageUserName.get(position));
                }
            }
        }
        ImageView DeliveredIcon = convertView.findViewById(R.id.DeliveredIcon);
        // Only 1 counts as delivered; any other value shows the pending icon.
        DeliveredIcon.setImageResource(mDelivered.get(position) == 1 ?
                R.drawable.delivered : R.drawable.not_delivered);
        return convertView;
    }
}
