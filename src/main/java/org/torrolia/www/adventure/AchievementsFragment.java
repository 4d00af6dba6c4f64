/*
 * Shows three ranked lists (contest, class, school) behind tab-like buttons and fills them from
 * results fetched when the view is created. onCreateView binds the views and the application and
 * activity references, then ScreenLoaded starts three requests. Their response strings arrive in
 * UpdateContestInfo, UpdateClassInfo and UpdateSchoolInfo, which parse a JSON array into parallel
 * lists and set an AchievementsAdapter on the matching ListView. onClick switches which single
 * list is visible. The Update methods rely on the fields set in onCreateView, so they must not run
 * before it.
 */
package org.torrolia.www.adventure;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.torrolia.www.adventure.service.GetClassResults;
import org.torrolia.www.adventure.service.GetContestResults;
import org.torrolia.www.adventure.service.GetSchoolResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsFragment extends Fragment implements View.OnClickListener {

    private TextView ResultText;
    private ListView ContestList;
    private ListView ClassList;
    private ListView SchoolList;
    private Button ShowContestList;
    private Button ShowClassList;
    private Button ShowSchoolList;
    private GlobalClass globalVariable;
    private MainActivity mainActivity;

    /**
     * Starts the three result requests for the current user ID. If any step throws
     * NullPointerException, all three are scheduled again 500 ms later through a Handler on the
     * calling thread's looper. This repeats until one pass finishes without the exception.
     */
    private void ScreenLoaded() {
        try {
            new GetContestResults(getContext(), globalVariable.getUserID()).execute();
            new GetClassResults(getContext(), globalVariable.getUserID()).execute();
            new GetSchoolResults(getContext(), globalVariable.getUserID()).execute();
        } catch (NullPointerException e) {
            //Повторяем попытку через 500 мс
            new Handler().postDelayed(() -> AchievementsFragment.this.ScreenLoaded(), 500L);
        }
    }

    /**
     * Handles the class results. The string must be a JSON array of objects that each have a
     * "status" key; otherwise JSONException propagates to the caller. Null or empty input is
     * treated as no connection and only shows a message.
     */
    @SuppressWarnings("unused")
    void UpdateClassInfo(String result) throws JSONException {
        //Если фрагмент уже закрыт или не подключен тогда ничего не делаем, иначе код вылетит с ошибкой.
        if (getContext() == null || !isAdded())
            return;
        if (result == null || result.equals("")) {
            mainActivity.ShowMessage("no_internet");
            return;
        }
        try {
            ArrayList<String> UserName = new ArrayList<>();
            ArrayList<String> FinishedTests = new ArrayList<>();
            ArrayList<String> GlobalRating = new ArrayList<>();

            JSONArray jArr = new JSONArray(result);
            String text = "";
            // Any object whose status is "no_class_results" clears this flag, and then no adapter
            // is set, so the list keeps whatever it showed before even if other objects were
            // parsed.
            boolean hasResults = true;
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jsonObject = jArr.getJSONObject(i);
                if (jsonObject.getString("status").equals("no_class_results")) {
                    hasResults = false;
                } else {
                    // Only the object for the signed-in user fills the summary text. If none
                    // matches, the text stays empty and the summary is cleared; if several match,
                    // the last one wins. For example, user ID "7" with finished_tests "12" and
                    // global_rating "340" gives the first resource string and 12, then the second
                    // resource string and 340 on the next line.
                    if (jsonObject.getString("user_id").equals(globalVariable.getUserID()))
                        text = getResources().getString(R.string.achievements_part_1_text) + " " + jsonObject.getString("finished_tests") + "\n" + getResources().getString(R.string.achievements_part_2_text) + " " + jsonObject.getString("global_rating");
                    // The three adds happen together for each kept object, so the lists stay the
                    // same length and index i in each refers to the same user, as
                    // AchievementsAdapter requires.
                    UserName.add(jsonObject.getString("user_name"));
                    FinishedTests.add(jsonObject.getString("finished_tests"));
                    GlobalRating.add(jsonObject.getString("global_rating"));
                }
            }
            ResultText.setText(text);
            if (hasResults) {
                ClassList.setAdapter(new AchievementsAdapter(getContext(), UserName, FinishedTests, GlobalRating));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as for class results, but the marker status is "no_contest_results", the third
     * column comes from the "result" key instead of "global_rating", and the summary text is not
     * touched.
     */
    @SuppressWarnings("unused")
    void UpdateContestInfo(String result) throws JSONException {
        //Если фрагмент уже закрыт или не подключен тогда ничего не делаем, иначе код вылетит с ошибкой.
        if (getContext() == null || !isAdded())
            return;
        if (result == null || result.equals("")) {
            mainActivity.ShowMessage("no_internet");
            return;
        }
        try {
            ArrayList<String> UserName = new ArrayList<>();
            ArrayList<String> FinishedTests = new ArrayList<>();
            ArrayList<String> GlobalRating = new ArrayList<>();

            JSONArray jArr = new JSONArray(result);
            boolean hasResults = true;
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jsonObject = jArr.getJSONObject(i);
                if (jsonObject.getString("status").equals("no_contest_results")) {
                    hasResults = false;
                } else {
                    UserName.add(jsonObject.getString("user_name"));
                    FinishedTests.add(jsonObject.getString("finished_tests"));
                    GlobalRating.add(jsonObject.getString("result"));
                }
            }
            if (hasResults) {
                ContestList.setAdapter(new AchievementsAdapter(getContext(), UserName, FinishedTests, GlobalRating));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as for class results, with the marker status "no_school_results"; the summary
     * text is not touched.
     */
    @SuppressWarnings("unused")
    void UpdateSchoolInfo(String result) throws JSONException {
        //Если фрагмент уже закрыт или не подключен тогда ничего не делаем, иначе код вылетит с ошибкой.
        if (getContext() == null || !isAdded())
            return;
        if (result == null || result.equals("")) {
            mainActivity.ShowMessage("no_internet");
            return;
        }
        try {
            ArrayList<String> UserName = new ArrayList<>();
            ArrayList<String> FinishedTests = new ArrayList<>();
            ArrayList<String> GlobalRating = new ArrayList<>();

            JSONArray jArr = new JSONArray(result);
            boolean hasResults = true;
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jsonObject = jArr.getJSONObject(i);
                if (jsonObject.getString("status").equals("no_school_results")) {
                    hasResults = false;
                } else {
                    UserName.add(jsonObject.getString("user_name"));
                    FinishedTests.add(jsonObject.getString("finished_tests"));
                    GlobalRating.add(jsonObject.getString("global_rating"));
                }
            }
            if (hasResults) {
                SchoolList.setAdapter(new AchievementsAdapter(getContext(), UserName, FinishedTests, GlobalRating));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Acts as a tab bar: each button makes its own list visible, hides the other two and gives
        // only itself the selected background. Clicks from other views fall through the switch and
        // change nothing.
        switch (v.getId()) {
            case R.id.ShowContestList:
                ShowContestList.setBackgroundResource(R.drawable.button_bg_selected);
                ShowClassList.setBackgroundResource(R.drawable.button_bg);
                ShowSchoolList.setBackgroundResource(R.drawable.button_bg);
                ContestList.setVisibility(View.VISIBLE);
                ClassList.setVisibility(View.GONE);
                SchoolList.setVisibility(View.GONE);
                break;
            case R.id.ShowClassList:
                ShowContestList.setBackgroundResource(R.drawable.button_bg);
                ShowClassList.setBackgroundResource(R.drawable.button_bg_selected);
                ShowSchoolList.setBackgroundResource(R.drawable.button_bg);
                ContestList.setVisibility(View.GONE);
                ClassList.setVisibility(View.VISIBLE);
                SchoolList.setVisibility(View.GONE);
                break;
            case R.id.ShowSchoolList:
                ShowContestList.setBackgroundResource(R.drawable.button_bg);
                ShowClassList.setBackgroundResource(R.drawable.button_bg);
                ShowSchoolList.setBackgroundResource(R.drawable.button_bg_selected);
                ContestList.setVisibility(View.GONE);
                ClassList.setVisibility(View.GONE);
                SchoolList.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.achievements_fragment, container, false);
        // The application object is cast to GlobalClass and the host activity to MainActivity;
        // either cast throws ClassCastException if the app or the host is of another type.
        globalVariable = (GlobalClass) getContext().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        ResultText = myView.findViewById(R.id.ResultText);
        ContestList = myView.findViewById(R.id.ContestList);
        ClassList = myView.findViewById(R.id.ClassList);
        SchoolList = myView.findViewById(R.id.SchoolList);
        ShowContestList = myView.findViewById(R.id.ShowContestList);
        ShowContestList.setOnClickListener(this);
        ShowClassList = myView.findViewById(R.id.ShowClassList);
        ShowClassList.setOnClickListener(this);
        ShowSchoolList = myView.findViewById(R.id.ShowSchoolList);
        ShowSchoolList.setOnClickListener(this);
        // Runs last, after every field that the Update methods read has been assigned.
        ScreenLoaded();
        return myView;
    }
}
