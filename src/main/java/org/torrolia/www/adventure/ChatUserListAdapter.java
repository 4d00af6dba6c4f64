/*
 * Draws the chat user list from three parallel lists of list ids, display names and user ids.
 * getItem returns the list id, so the click handler can tell rooms, classmates and the invite row
 * apart. The first three positions get fixed room icons and the invite row its own icon. Every
 * other row gets a round icon downloaded by user id, with a default placeholder.
 */
package org.torrolia.www.adventure;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ChatUserListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<String> mClassIDs, mClassUserNames, mClassUserIDs;

    ChatUserListAdapter(Context c, ArrayList<String> ClassIDs, ArrayList<String> ClassUserNames,
                        ArrayList<String> ClassUserIDs) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        mClassIDs = ClassIDs;
        mClassUserNames = ClassUserNames;
        mClassUserIDs = ClassUserIDs;
    }

    @Override
    public int getCount() { return mClassUserNames.size(); }

    @Override
    public Object getItem(int position) { return mClassIDs.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        if (convertView == null) { convertView = mInflater.inflate(R.layout.chat_users_listview_item,
                null); }
        TextView ListviewUserName = convertView.findViewById(R.id.ListviewUserName);
        ListviewUserName.setText(mClassUserNames.get(position));
        ImageView UserIcon = convertView.findViewById(R.id.UserIcon);
        // The icons depend on the order UpdateUsersInfo uses: support, contest, then class room at
        // positions 0 to 2.
        if (position == 0) {
            UserIcon.setImageResource(R.drawable.support);
        } else if (position == 1) {
            UserIcon.setImageResource(R.drawable.creative);
        }  else if (position == 2) {
            UserIcon.setImageResource(R.drawable.school);
        } else {
            if(mClassUserIDs.get(position).equals("invite_friend")) {
                UserIcon.setImageResource(R.drawable.chat_invite);
            } else {
                String url = "https://media.example/app/user_icons/" +
                        mClassUserIDs.get(position) + ".png";
                // Memory and disk caches are both skipped, so each bind downloads the icon again
                // and a changed picture shows at once.
                Glide.with(mContext)
                        .load(Uri.parse(url))
                        .apply(RequestOptions.circleCropTransform().skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .thumbnail(Glide.with(mContext)
                                .load(R.drawable.default_icon))
                        .error(R.drawable.default_icon).into(UserIcon);
            }
        }
        return convertView;
    }
}
