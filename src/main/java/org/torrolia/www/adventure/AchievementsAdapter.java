/*
 * Adapter that fills a ranking list from three parallel string lists, with one row per index.
 * getView inflates a row view or reuses one, then writes the 1-based position, name,
 * finished-tests count and rating for that index. getCount takes the row count from the names list
 * alone.
 */
package org.torrolia.www.adventure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AchievementsAdapter extends BaseAdapter {

    private ArrayList<String> mUserNames;
    private ArrayList<String> mFinishedTests;
    private ArrayList<String> mGlobalRating;
    private LayoutInflater mInflater;

    AchievementsAdapter(Context context, ArrayList<String> UserNames, ArrayList<String> FinishedTests, ArrayList<String> GlobalRating) {
        mInflater = LayoutInflater.from(context);
        mUserNames = UserNames;
        mFinishedTests = FinishedTests;
        mGlobalRating = GlobalRating;
    }

    @Override
    public int getCount() {
        // The other two lists must be at least as long as the names list, or getView throws
        // IndexOutOfBoundsException for the extra rows.
        return mUserNames.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; all four text fields are overwritten below, so no
        // values from an earlier position remain.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.achievements_listview_item, null);
        }
        ((TextView) convertView.findViewById(R.id.ListviewPosition)).setText(String.valueOf(position + 1));
        ((TextView) convertView.findViewById(R.id.ListviewUserName)).setText(mUserNames.get(position));
        ((TextView) convertView.findViewById(R.id.ListviewFinishedTests)).setText(mFinishedTests.get(position));
        ((TextView) convertView.findViewById(R.id.ListviewGlobalRating)).setText(mGlobalRating.get(position));
        return convertView;
    }
}
