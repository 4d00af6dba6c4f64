/*
 * Runs a turn-based board game on a zoomable, draggable map image, with an optional quiz that
 * decides whether each roll is actually moved. Each token steps one cell at a time along
 * coordinates chosen per map. Landing cells can act as ladders that jump to another cell, give an
 * extra roll, or make the player lose a turn. Control passes through animation end-actions and
 * delayed Handler posts: getScale, then SetImages, then ScaleAnimationFunction, then
 * MapMoveAnimationFunction. From there MapState ("first_launch", "scroll_to_next_player",
 * "scroll_to_went_player") decides what runs after each map scroll. CurrentPlayer,
 * PlayersPosition, PlayerMove and the per-map arrays filled by SelectCoordinates are shared by all
 * of these steps, while Map and Cube are enabled only while a human player may roll. Maps 1 to 3
 * come from assets; maps 4 to 19 are loaded remotely or from copies downloaded into the app's
 * external files directory.
 */
package org.torrolia.www.adventure;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.torrolia.www.adventure.service.InternetCheck;
import org.torrolia.www.adventure.service.SendResults;

/**
 * Fragment that is its own click and touch listener, so onClick and onTouch dispatch on view ids
 * for every control. Game state is kept in fields that the animation and Handler callbacks read
 * and change.
 */
public class AdventureFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private ConstraintLayout AdventureContainer, SettingsContainer, QuizContainer, QuizButtonsContainer;
    private ImageButton ShowUsualQuizList, ShowGameSettings;
    private ListView QuizList;
    private CheckBox QuizModeSelection;
    private TextView QuestionText, SelectedQuizText, PlayersAmountText;
    private SeekBar PlayersAmountSeekbar;
    /**
     * Five answer slots, indexed 0 to 4. Each answer button's content description holds its
     * 1-based number, so slot i is button number i + 1.
     */
    private Button[] AnswerButtons = new Button[5];
    private ImageView[] QuestionImages = new ImageView[5], AnswerImages = new ImageView[5];
    private ImageView Map, Cube;
    private Button DownloadButton;
    /**
     * Slot 0 is never filled (PlayersIDs[0] is a placeholder 0), so tokens are Players[1] to
     * Players[4] and every player loop starts at 1.
     */
    private ImageView[] Players = new ImageView[5];
    private MainActivity mainActivity;
    private View rootView;
    /**
     * QuizMode gates rolls behind questions. NextQuiz is set once a quiz's last question is
     * judged, and NextQuizMove keeps whether that last answer earned the move. InviteSent lets the
     * invite message appear at most once per fragment instance.
     */
    private boolean SettingsShown, QuizListShown, QuizMode, NextQuiz, NextQuizMove, internetTurnedOn, InviteSent;
    private GlobalClass globalVariable;
    /**
     * CurrentQuestionAnswerCounter counts the answers currently selected, and
     * CurrentAnswerCorrectCounter counts the correct answers of the shown question. When the two
     * become equal, CheckAnswer runs.
     */
    private int CurrentQuestionCounter, CorrectAnswerCounter, QuizLevel, QuizID, CurrentQuestionAnswerCounter, CurrentAnswerCorrectCounter;
    private String SelectedQuizName = "", MapState, thumbUrl;
    private ArrayList<String> QuizQuestionsTexts = new ArrayList<>();
    private ArrayList<Integer> QuizCorrectAnswers = new ArrayList<>(), UserAnswersArray = new ArrayList<>();
    /**
     * MapWidth and MapHeight give the pixel size of each map image, indexed by CurrentMap - 1 for
     * maps 1 to 19. The four unassigned arrays are filled per map by SelectCoordinates.
     */
    private int[] AnswerButtonIDs = {R.id.Answer1Button, R.id.Answer2Button, R.id.Answer3Button, R.id.Answer4Button, R.id.Answer5Button},
            QuestionImagesIDs = {R.id.QuestionImage1, R.id.QuestionImage2, R.id.QuestionImage3, R.id.QuestionImage4, R.id.QuestionImage5},
            AnswerImagesIDs = {R.id.QuestionImage1Label, R.id.QuestionImage2Label, R.id.QuestionImage3Label, R.id.QuestionImage4Label, R.id.QuestionImage5Label},
            MapWidth = {1520, 1200, 1200, 1650, 1650, 1520, 1520, 1520, 1710, 1720, 1710, 1560, 1560, 1560, 1560, 1560, 1200, 1520, 1200},
            MapHeight = {1200, 850, 830, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 920, 1200, 920},
            PlayersIDs = {0, R.id.Player1, R.id.Player2, R.id.Player3, R.id.Player4}, MapAdditionalMoves, MapLostMoves, MapMoveFrom, MapMoveTo;
    /**
     * Row n is cell n of the current map, holding {x, y} in map-image pixels. Row 0 is the start
     * and the last row is the finish.
     */
    private int[][] CurrentCoordinates;
    /**
     * Indexes 1 to 4 are players. A PlayersIcons value of 999 means no icon is picked yet, and
     * SetImages then chooses one.
     */
    private int[] PlayersPosition = new int[5], PlayersIcons = new int[5];
    private boolean[] PlayerCanMove = new boolean[5], PlayerWins = new boolean[5];
    /**
     * Starts at 1 but is replaced by the activity's stored map in onCreateView and by TempMap when
     * settings are saved.
     */
    int CurrentMap = 1;
    /**
     * TempMap is the map shown in the settings preview and becomes CurrentMap only on Save.
     * ProgramScale is the zoom factor: 2 in landscape, 3 in portrait. CurrentPlayer runs from 1 to
     * NumberOfPlayers, and PlayerMove is the number of cells still to walk.
     */
    private int TempMap, CurrentPlayer, NumberOfPlayers, PlayerMove, ProgramScale, NumberOfWinners, ScreenCenterWidth, ScreenCenterHeight, PlayerWidth, PlayerHeight;
    private Random random;
    private boolean PCPlayer;
    /**
     * Offsets between each token and the touch point at ACTION_DOWN. Index 0 is unused, so its 999
     * is never read.
     */
    private float[] PlayersdX = {999f, 0, 0, 0, 0}, PlayersdY = {999f, 0, 0, 0, 0};
    /**
     * MapdX and MapdY are the map's offset from the touch point. FutureMap* is the map position
     * that GenerateFutureMapXY computes, and BaseScale fits the map image to the screen before
     * zoom.
     */
    private float MapdX, MapdY, FutureMapCoordinateX, FutureMapCoordinateY, BaseScale;
    /**
     * Null until an interstitial has loaded, and set back to null when loading fails.
     */
    private InterstitialAd mInterstitialAd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.adventure_fragment, container, false);
        globalVariable = (GlobalClass) getContext().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        random = new Random();
        // CurrentMap is set to 1 first, so it has a value even if the activity is missing;
        // otherwise the activity's stored map replaces it.
        CurrentMap = 1;
        TempMap = 1;
        thumbUrl = "file:///android_asset/adventure/map1.webp";
        MapState = "first_launch";
        NumberOfWinners = 0;
        NumberOfPlayers = 2;
        PCPlayer = true;
        CurrentPlayer = 1;
        // Index 0 is skipped in every player array. The icon value 999 makes SetImages assign
        // icons on its first pass.
        for (int k = 1; k < 5; k++) {
            PlayersPosition[k] = 0;
            PlayersIcons[k] = 999;
            PlayerCanMove[k] = true;
            PlayerWins[k] = false;
        }
        if (mainActivity != null) {
            CurrentMap = mainActivity.adventure_current_map;
        }

        // internetTurnedOn keeps its default false until this callback delivers the check result.
        // Until then, settings offer only the three asset maps.
        new InternetCheck(aBoolean -> {
            internetTurnedOn = aBoolean;
        });

        AdventureContainer = rootView.findViewById(R.id.AdventureContainer);
        Map = rootView.findViewById(R.id.Map);
        Map.setOnTouchListener(this);
        // Map dragging and the die stay disabled until AlphaAnimationFunction finishes the
        // first-launch fade-in.
        Map.setEnabled(false);

        ShowGameSettings = rootView.findViewById(R.id.ShowGameSettings);
        ShowGameSettings.setOnClickListener(this);

        Cube = rootView.findViewById(R.id.Cube);
        Cube.setOnClickListener(this);
        Cube.setEnabled(false);

        for (int i = 1; i < PlayersIDs.length; i++) {
            Players[i] = rootView.findViewById(PlayersIDs[i]);
        }
        // Needs CurrentMap already taken from the activity, because it loads that map's cells and
        // cell effects.
        SelectCoordinates();

        SettingsContainer = rootView.findViewById(R.id.SettingsContainer);
        QuizButtonsContainer = rootView.findViewById(R.id.QuizButtonsContainer);
        ImageButton ArrayLeft = rootView.findViewById(R.id.ArrayLeft);
        ArrayLeft.setOnClickListener(this);
        ImageButton ArrayRight = rootView.findViewById(R.id.ArrayRight);
        ArrayRight.setOnClickListener(this);
        Button SaveButton = rootView.findViewById(R.id.SaveButton);
        SaveButton.setOnClickListener(this);
        DownloadButton = rootView.findViewById(R.id.DownloadButton);
        DownloadButton.setOnClickListener(this);
        ShowUsualQuizList = rootView.findViewById(R.id.ShowUsualQuizList);
        ShowUsualQuizList.setOnClickListener(this);
        ImageButton ShowKolosok1QuizList = rootView.findViewById(R.id.ShowKolosok1QuizList);
        ShowKolosok1QuizList.setOnClickListener(this);
        ImageButton ShowKolosok2QuizList = rootView.findViewById(R.id.ShowKolosok2QuizList);
        ShowKolosok2QuizList.setOnClickListener(this);
        ImageButton ShowKolosok3QuizList = rootView.findViewById(R.id.ShowKolosok3QuizList);
        ShowKolosok3QuizList.setOnClickListener(this);
        ImageButton ShowKolosok4QuizList = rootView.findViewById(R.id.ShowKolosok4QuizList);
        ShowKolosok4QuizList.setOnClickListener(this);

        SelectedQuizText = rootView.findViewById(R.id.SelectedQuizText);
        PlayersAmountText = rootView.findViewById(R.id.PlayersAmountText);
        PlayersAmountSeekbar = rootView.findViewById(R.id.PlayersAmountSeekbar);
        QuizList = rootView.findViewById(R.id.QuizList);
        QuizModeSelection = rootView.findViewById(R.id.QuizModeSelection);

        QuizContainer = rootView.findViewById(R.id.QuizContainer);
        QuestionText = rootView.findViewById(R.id.QuestionText);
        // Each answer slot has a button, a question/answer image and a small marker image; all
        // three share the same index.
        for (int i = 0; i < AnswerButtonIDs.length; i++) {
            AnswerButtons[i] = rootView.findViewById(AnswerButtonIDs[i]);
            AnswerButtons[i].setOnClickListener(this);
            QuestionImages[i] = rootView.findViewById(QuestionImagesIDs[i]);
            QuestionImages[i].setOnClickListener(this);
            AnswerImages[i] = rootView.findViewById(AnswerImagesIDs[i]);
        }

        CurrentQuestionCounter = 0;
        CurrentQuestionAnswerCounter = 0;
        CurrentAnswerCorrectCounter = 0;
        CorrectAnswerCounter = 0;
        InviteSent = false;
        SettingsShown = false;
        QuizListShown = false;
        NextQuiz = false;
        QuizMode = true;
        // Quiz level 1 is used for the "uk" locale and level 0 for every other locale. The level
        // selects which quiz list the global lookups search.
        if (globalVariable.getCurrentLocale().equals("uk")) {
            QuizLevel = 1;
        } else {
            QuizLevel = 0;
        }
        // A random quiz name is resolved to its id and questions, so the first question can be
        // shown without a visit to the quiz list.
        SelectedQuizName = globalVariable.GetQuizRandomName();
        QuizID = globalVariable.GetQuizID(QuizLevel, SelectedQuizName);
        QuizQuestionsTexts = globalVariable.GetQuizQuestions(QuizID);

        // ScreenLoaded must run before getScale so the list, seekbar and checkbox listeners exist
        // before the game can be used.
        ScreenLoaded();
        getScale();

        LoadAds();

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The offsets between the view positions and the raw touch point are stored.
                // ACTION_MOVE adds the new raw point back, which moves each view by exactly the
                // finger's displacement.
                MapdX = Map.getX() - event.getRawX();
                MapdY = Map.getY() - event.getRawY();
                for (int k = 1; k <= NumberOfPlayers; k++) {
                    PlayersdX[k] = Players[k].getX() - event.getRawX();
                    PlayersdY[k] = Players[k].getY() - event.getRawY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Check to not move the map out of bounds
                if (Map.getX() <= 0 && Map.getY() <= 0 && Map.getX() >= (AdventureContainer.getWidth() - Map.getWidth() * ProgramScale) && Map.getY() >= (AdventureContainer.getHeight() - Map.getHeight() * ProgramScale)) {
                    // A move is applied only while the map lies within bounds. With pivot 0,0 the
                    // scaled width is getWidth() * ProgramScale, so X must stay between
                    // containerWidth - scaledWidth and 0. Example: container 1080 and map layout
                    // width 1080 at zoom 3 give a range of -2160 to 0.
                    Map.animate().x(event.getRawX() + MapdX).y(event.getRawY() + MapdY).setDuration(0).start();
                    for (int k = 1; k <= NumberOfPlayers; k++) {
                        Players[k].animate().x(event.getRawX() + PlayersdX[k]).y(event.getRawY() + PlayersdY[k]).setDuration(0).start();
                    }
                }
                // Past the left edge, the map is snapped to 0. Each token is then set to newMapX -
                // MapdX + PlayersdX, which works out to its down position plus the map's net
                // shift, so tokens stay aligned with their cells.
                if(Map.getX() > 0) {
                    Map.animate().cancel();
                    Map.setX(0);
                    for (int k = 1; k <= NumberOfPlayers; k++) {
                        Players[k].animate().cancel();
                        Players[k].setX(Map.getX() - MapdX + PlayersdX[k]);
                        Players[k].setY(Map.getY() - MapdY + PlayersdY[k]);
                    }
                }
                // Same clamp for the top edge, with the same token realignment.
                if(Map.getY() > 0) {
                    Map.animate().cancel();
                    Map.setY(0);
                    for (int k = 1; k <= NumberOfPlayers; k++) {
                        Players[k].animate().cancel();
                        Players[k].setX(Map.getX() - MapdX + PlayersdX[k]);
                        Players[k].setY(Map.getY() - MapdY + PlayersdY[k]);
                    }
                }
                // Past the right limit, the map is placed one pixel inside the limit, and tokens
                // are realigned the same way.
                if(Map.getX() < (AdventureContainer.getWidth() - Map.getWidth() * ProgramScale)) {
                    Map.animate().cancel();
                    Map.setX(AdventureContainer.getWidth() - Map.getWidth() * ProgramScale + 1);
                    for (int k = 1; k <= NumberOfPlayers; k++) {
                        Players[k].animate().cancel();
                        Players[k].setX(Map.getX() - MapdX + PlayersdX[k]);
                        Players[k].setY(Map.getY() - MapdY + PlayersdY[k]);
                    }
                }
                // Same clamp for the bottom limit.
                if(Map.getY() < (AdventureContainer.getHeight() - Map.getHeight() * ProgramScale)) {
                    Map.animate().cancel();
                    Map.setY(AdventureContainer.getHeight() - Map.getHeight() * ProgramScale + 1);
                    for (int k = 1; k <= NumberOfPlayers; k++) {
                        Players[k].animate().cancel();
                        Players[k].setX(Map.getX() - MapdX + PlayersdX[k]);
                        Players[k].setY(Map.getY() - MapdY + PlayersdY[k]);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger cancels any zero-length animations that may still be pending,
                // so the map and tokens stay where they were released.
                Map.animate().cancel();
                for (int k = 1; k <= NumberOfPlayers; k++) {
                    Players[k].animate().cancel();
                }
                break;
            default:
                // Other touch actions are not consumed.
                return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        LayoutInflater factory = getLayoutInflater();
        String tag;
        ArrayAdapter<String> adapter;
        switch (view.getId()) {
            // All five list buttons work the same way. Each button's content description must
            // parse as an integer quiz level; that level's quiz names fill the list, which then
            // covers the settings until ShowGameSettings or a pick closes it.
            case R.id.ShowKolosok1QuizList:
                QuizLevel = Integer.parseInt(view.getContentDescription().toString());
                adapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                QuizList.setAdapter(adapter);
                QuizListShown = true;
                QuizList.setVisibility(View.VISIBLE);
                break;
            case R.id.ShowKolosok2QuizList:
                QuizLevel = Integer.parseInt(view.getContentDescription().toString());
                adapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                QuizList.setAdapter(adapter);
                QuizListShown = true;
                QuizList.setVisibility(View.VISIBLE);
                break;
            case R.id.ShowKolosok3QuizList:
                QuizLevel = Integer.parseInt(view.getContentDescription().toString());
                adapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                QuizList.setAdapter(adapter);
                QuizListShown = true;
                QuizList.setVisibility(View.VISIBLE);
                break;
            case R.id.ShowKolosok4QuizList:
                QuizLevel = Integer.parseInt(view.getContentDescription().toString());
                adapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                QuizList.setAdapter(adapter);
                QuizListShown = true;
                QuizList.setVisibility(View.VISIBLE);
                break;
            case R.id.ShowUsualQuizList:
                QuizLevel = Integer.parseInt(view.getContentDescription().toString());
                adapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                QuizList.setAdapter(adapter);
                QuizListShown = true;
                QuizList.setVisibility(View.VISIBLE);
                break;
            // Steps the preview backwards with wrap-around. From map 1 it wraps to map 3 when
            // offline with no downloaded maps, since only the asset maps 1 to 3 can load then, and
            // to map 19 otherwise.
            case R.id.ArrayLeft:
                if (TempMap == 1) {
                    if (!internetTurnedOn && !getMapsDownloaded()) {
                        TempMap = 3;
                    } else {
                        TempMap = 19;
                    }
                } else {
                    TempMap--;
                }
                LoadImagePreview();
                break;
            case R.id.ArrayRight:
                // Steps the preview forward. It wraps to 1 after 19, or after 3 when offline with
                // no downloaded maps.
                if (TempMap == 19 || (TempMap == 3 && !internetTurnedOn && !getMapsDownloaded())) {
                    TempMap = 1;
                } else {
                    TempMap++;
                }
                LoadImagePreview();
                break;
            case R.id.ShowGameSettings:
                // The back/settings button closes the innermost open layer first: the quiz list,
                // then the settings panel. When nothing is open, it opens the settings.
                if (QuizListShown) {
                    QuizListShown = false;
                    QuizList.setVisibility(View.GONE);
                } else if (SettingsShown) {
                    SettingsShown = false;
                    ShowGameSettings.setImageResource(R.drawable.game_settings);
                    SettingsContainer.setVisibility(View.GONE);
                } else {
                    GameSettings();
                }
                break;
            case R.id.Answer1Button:
            case R.id.Answer2Button:
            case R.id.Answer3Button:
            case R.id.Answer4Button:
            case R.id.Answer5Button:
                // After a quiz ends, only the first answer button is visible and it acts as "next
                // quiz". It opens the list for the current level and hides ShowGameSettings, so
                // the list cannot be dismissed with that button and picking a quiz is what resumes
                // the game.
                if (NextQuiz) {
                    QuizContainer.setVisibility(View.GONE);
                    ShowGameSettings.setVisibility(View.GONE);
                    adapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                    QuizList.setAdapter(adapter);
                    QuizListShown = true;
                    QuizList.setVisibility(View.VISIBLE);
                } else if (CurrentQuestionAnswerCounter != CurrentAnswerCorrectCounter) {
                    // Equal counts mean the answer is already judged, so taps during the pause
                    // before the board continues are ignored.
                    int i = Integer.parseInt(view.getContentDescription().toString());
                    // Tapping a selected answer deselects it. remove(Integer.valueOf(i)) removes
                    // by value, not by position. Example: with two correct answers, tapping 1 then
                    // 3 brings the count to 2 and triggers judgment; tapping 1 twice returns the
                    // count to 0. Before any question both counters are 0, so taps are ignored.
                    if (UserAnswersArray.contains(i)) {
                        UserAnswersArray.remove(Integer.valueOf(i));
                        view.setBackgroundResource(R.drawable.button_bg);
                        CurrentQuestionAnswerCounter--;
                    } else {
                        UserAnswersArray.add(i);
                        view.setBackgroundResource(R.drawable.button_bg_selected);
                        CurrentQuestionAnswerCounter++;
                    }
                    if (CurrentQuestionAnswerCounter == CurrentAnswerCorrectCounter) {
                        CheckAnswer();
                    }
                }
                break;
            case R.id.SaveButton:
                // Applies the chosen settings and restarts the game on the chosen map, whether or
                // not a game is running.
                QuizMode = QuizModeSelection.isChecked();
                SettingsShown = false;
                ShowGameSettings.setImageResource(R.drawable.game_settings);
                SettingsContainer.setVisibility(View.GONE);
                QuizContainer.setVisibility(View.GONE);

                CurrentMap = TempMap;

                // Seekbar progress 0 means one human against the computer, which plays as player
                // 2. Progress n of 1 or more means n + 1 human players; for example, progress 2
                // gives 3 players.
                if (PlayersAmountSeekbar.getProgress() == 0) {
                    NumberOfPlayers = 2;
                    PCPlayer = true;
                } else {
                    NumberOfPlayers = PlayersAmountSeekbar.getProgress() + 1;
                    PCPlayer = false;
                }
                // Tokens 3 and 4 are shown only when that many players take part. Tokens 1 and 2
                // are always used.
                if (NumberOfPlayers == 4) {
                    Players[3].setVisibility(View.VISIBLE);
                    Players[4].setVisibility(View.VISIBLE);
                    Players[3].animate().alpha(1f).setDuration(0).start();
                    Players[4].animate().alpha(1f).setDuration(0).start();
                } else if (NumberOfPlayers == 3) {
                    Players[3].setVisibility(View.VISIBLE);
                    Players[4].setVisibility(View.GONE);
                    Players[3].animate().alpha(1f).setDuration(0).start();
                } else {
                    Players[3].setVisibility(View.GONE);
                    Players[4].setVisibility(View.GONE);
                }
                // Resets map and token scale and translation, and sets every token's alpha to 0.
                // Tokens stay hidden until the first-launch chain fades them back in.
                ClearAllAnimations();

                // Same reset as in onCreateView, with new icons picked later by SetImages.
                for (int i = 1; i < 5; i++) {
                    PlayersPosition[i] = 0;
                    PlayersIcons[i] = 999;
                    PlayerCanMove[i] = true;
                    PlayerWins[i] = false;
                }
                NumberOfWinners = 0;
                CurrentPlayer = 1;
                MapState = "first_launch";
                // Loads the new map's cells first. getScale is delayed 500 ms, then recomputes
                // scales and reruns the full load and zoom chain with MapState set to
                // "first_launch".
                SelectCoordinates();
                new Handler().postDelayed(this::getScale, 500);
                break;
            case R.id.Cube:
                // A player who has already reached the finish cannot roll.
                if (!PlayerWins[CurrentPlayer]) {
                    CubeAnimation();
                }
                break;
            case R.id.DownloadButton:
                // Maps download directly from Q on, or if storage permission is already granted.
                // Otherwise permission is requested with code 32 and nothing downloads in this call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 32);
                } else {
                    DownloadMaps();
                }
                break;
            case R.id.QuestionImage1:
            case R.id.QuestionImage2:
            case R.id.QuestionImage3:
            case R.id.QuestionImage4:
            case R.id.QuestionImage5:
                // The content description of a question image holds the URI that GenerateQuestions
                // loaded into it. The image opens at original size in a dialog with a transparent
                // window background.
                if (getContext() != null && this.isAdded()) {
                    tag = view.getContentDescription().toString();

                    final View dialogLayout = factory.inflate(R.layout.big_image_dialog, null);
                    builder.setView(dialogLayout);
                    ImageView Bigimage = dialogLayout.findViewById(R.id.BigImage);

                    Glide.with(this).load(Uri.parse(tag)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(Bigimage);

                    final Dialog dialog = builder.create();
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
                break;
        }
    }

    /**
     * Judges the selection: the answer counts as correct when every answer flagged 1 in
     * QuizCorrectAnswers has its 1-based number selected. CheckAnswer is called only when the
     * selection count equals the correct count, so no extra wrong picks remain. Example: flags
     * [0,1,0,1] with selection {2,4} is correct; with {2,3}, answer 4 is missing, so it is wrong.
     */
    private void CheckAnswer() {
        int i = 0, j;
        boolean AllCorrectAnswers = true;
        boolean countPoint;
        while (i < QuizCorrectAnswers.size()) {
            if ((QuizCorrectAnswers.get(i) == 1) && (!UserAnswersArray.contains(i + 1))) {
                AllCorrectAnswers = false;
                break;
            }
            i++;
        }
        if (AllCorrectAnswers) {
            QuestionText.setText(R.string.success_text);
            countPoint = true;
            CorrectAnswerCounter++;
        } else {
            QuestionText.setText(R.string.failure_text);
            countPoint = false;
            // Wrong picks turn red first. Correct answers are then painted green, so the correct
            // buttons appear green in both outcomes.
            for (j = 0; j < UserAnswersArray.size(); j++) {
                AnswerButtons[UserAnswersArray.get(j) - 1].setBackgroundResource(R.drawable.button_bg_red);
            }
        }
        for (i = 0; i < QuizCorrectAnswers.size(); i++) {
            if (QuizCorrectAnswers.get(i) == 1) {
                AnswerButtons[i].setBackgroundResource(R.drawable.button_bg_green);
            }
        }
        // The coloured result stays visible for 1.5 s before the quiz advances or the board
        // continues.
        new Handler().postDelayed(() -> {
            if (getContext() != null && this.isAdded()) {
                CurrentQuestionCounter++;
                // After the last question the move is not granted. Counters reset, NextQuiz turns
                // the first answer button into a "next quiz" button, and the move, if earned,
                // waits until a new quiz is picked from the list.
                if (CurrentQuestionCounter == QuizQuestionsTexts.size()) {
                    // On the last question the summary shows correct and total counts, followed by
                    // any additional info stored for this quiz.
                    String quizFinishText = getResources().getString(R.string.success_text) + "\n" + getResources().getString(R.string.quiz_finish_correct_text) + " " + CorrectAnswerCounter + "\n" + getResources().getString(R.string.quiz_finish_total_text) + " " + (CurrentQuestionCounter);
                    globalVariable.UpdateQuizResult(QuizID, CorrectAnswerCounter);
                    if (!globalVariable.getUserID().equals("empty")) {
                        // Integer percentage, for example 7 correct of 10 gives 70. Results are
                        // sent only when the user id is not "empty".
                        int score = CorrectAnswerCounter * 100 / CurrentQuestionCounter;
                        new SendResults(getContext(), globalVariable.getUserID(), QuizID, score, "usual", "fragment", 0, 0).execute();
                    }
                    NextQuiz = true;
                    // PlayerMove still holds the earlier roll. NextQuizMove records whether that
                    // roll is owed, and the quiz-list item listener uses it later.
                    NextQuizMove = countPoint;
                    CurrentQuestionCounter = 0;
                    CorrectAnswerCounter = 0;
                    String AdditionalInfo = globalVariable.GetAdditionalInfo(QuizID);
                    if (!AdditionalInfo.equals("")) {
                        quizFinishText += "\n\n" + AdditionalInfo;
                    }
                    QuestionText.setText(quizFinishText);
                    // Hides every image and every button except the first, which is relabelled as
                    // the next-quiz control.
                    for (int k = 0; k < AnswerButtonIDs.length; k++) {
                        QuestionImages[k].setVisibility(View.GONE);
                        AnswerImages[k].setVisibility(View.GONE);
                        if (k > 0) {
                            AnswerButtons[k].setVisibility(View.GONE);
                        }
                    }
                    AnswerButtons[0].setText(R.string.next_quiz_text);
                    AnswerButtons[0].setBackgroundResource(R.drawable.button_bg);
                } else {
                    // Mid-quiz: the panel closes. A correct answer walks the rolled PlayerMove
                    // cells; a wrong answer passes the turn.
                    QuizContainer.setVisibility(View.GONE);
                    if (countPoint) {
                        PlayerMoveAnimationFunction();
                    } else {
                        NextPlayerMove();
                    }
                }
            }
        }, 1500);
    }

    /**
     * Returns the map and all four tokens to no translation and scale 1, and sets token alpha to
     * 0. The next zoom chain then starts from the unscaled layout. A missing view is only logged.
     */
    private void ClearAllAnimations() {
        try {
            Map.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(0).start();
            for (int k = 1; k < 5; k++) {
                Players[k].animate().translationX(0).translationY(0).scaleX(1).scaleY(1).alpha(0).setDuration(0).start();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances CurrentPlayer cyclically to the next player who may move and has not won, then
     * scrolls the map to that player. Example with 3 players, where player 2 must skip: from 1 it
     * reaches 2, clears 2's flag, and stops at 3. "scroll_to_next_player" makes the map-end
     * callback roll for the computer or enable controls for a human.
     */
    private void NextPlayerMove() {
        // Find if another player can move. Two rounds are walked, so a player whose skipped turn
        // was served in the first round is reached in the second.
        for (int loop = 0; loop < 2 * NumberOfPlayers; loop++) {
            CurrentPlayer++;
            if (CurrentPlayer > NumberOfPlayers) {
                CurrentPlayer = 1;
            }
            if (PlayerCanMove[CurrentPlayer] && !PlayerWins[CurrentPlayer]) {
                break;
            } else {
                // The skipped turn is served, the player may move next round
                PlayerCanMove[CurrentPlayer] = true;
            }
        }
        MapState = "scroll_to_next_player";
        GenerateFutureMapXY();
        MapMoveAnimationFunction();
        PlayerToMapMoveAnimationFunction();
    }

    /**
     * Shows the dice animation and locks input. After 500 ms it rolls 1 to 6 into PlayerMove,
     * adjusts the roll, shows the matching face, then either asks a question, passes the turn, or
     * starts walking.
     */
    private void CubeAnimation() {
        if (getContext() != null && this.isAdded()) {
            try {
                Glide.with(this).load(R.drawable.dice).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.NONE).into(Cube);
                Map.setEnabled(false);
                Cube.setEnabled(false);
                new Handler().postDelayed(() -> {
                    PlayerMove = random.nextInt(6) + 1;
                    // The roll is clamped so the token stops exactly on the finish. Example: last
                    // index 59, position 57, roll 5 gives 2.
                    if ((PlayersPosition[CurrentPlayer] + PlayerMove) > (CurrentCoordinates.length - 1)) {
                        PlayerMove = CurrentCoordinates.length - 1 - PlayersPosition[CurrentPlayer];
                    } else if ((CurrentMap == 9 && (PlayersPosition[CurrentPlayer] + PlayerMove) == 136) || (CurrentMap == 11 && (PlayersPosition[CurrentPlayer] + PlayerMove) == 158) || ((CurrentMap == 10) && ((PlayersPosition[CurrentPlayer] + PlayerMove) == 71 || (PlayersPosition[CurrentPlayer] + PlayerMove) == 100 || (PlayersPosition[CurrentPlayer] + PlayerMove) == 142))) {
                        if (PlayerMove == 1) {
                            PlayerMove = 2;
                        } else {
                            PlayerMove = PlayerMove - 1;
                        }
                    }
                    // The die face matches the adjusted PlayerMove, not the raw roll.
                    switch (PlayerMove) {
                        case 1:
                            Cube.setImageResource(R.drawable.dice_1);
                            break;
                        case 2:
                            Cube.setImageResource(R.drawable.dice_2);
                            break;
                        case 3:
                            Cube.setImageResource(R.drawable.dice_3);
                            break;
                        case 4:
                            Cube.setImageResource(R.drawable.dice_4);
                            break;
                        case 5:
                            Cube.setImageResource(R.drawable.dice_5);
                            break;
                        case 6:
                            Cube.setImageResource(R.drawable.dice_6);
                            break;
                    }
                    // In quiz mode, a human player gets a question and the move waits for
                    // CheckAnswer. The computer, player 2 when PCPlayer is set, skips the question
                    // and loses the turn with probability 1/4.
                    if (QuizMode) {
                        if (!PCPlayer || CurrentPlayer != 2) {
                            GenerateQuestions();
                            return;
                        }
                        // The computer player fails the quiz in one of four cases
                        if (random.nextInt(4) == 0) {
                            NextPlayerMove();
                            return;
                        }
                    }
                    // Reached without quiz mode, or when the computer's simulated answer succeeds.
                    PlayerMoveAnimationFunction();
                }, 500);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the settings panel from the current state. Quiz selection controls appear only for
     * "ru" and "uk", and the usual-quiz list button appears only for "ru".
     */
    private void GameSettings() {
        if (getContext() != null && this.isAdded()) {
            SettingsShown = true;
            ShowGameSettings.setImageResource(R.drawable.arrow_back);
            if (QuizMode) {
                QuizModeSelection.setChecked(true);
                if (globalVariable.getCurrentLocale().equals("ru") || globalVariable.getCurrentLocale().equals("uk")) {
                    SelectedQuizText.setText(SelectedQuizName);
                    QuizButtonsContainer.setVisibility(View.VISIBLE);
                    if (globalVariable.getCurrentLocale().equals("ru")) {
                        ShowUsualQuizList.setVisibility(View.VISIBLE);
                    } else {
                        ShowUsualQuizList.setVisibility(View.GONE);
                    }
                } else {
                    QuizButtonsContainer.setVisibility(View.GONE);
                }
            } else {
                QuizModeSelection.setChecked(false);
                QuizButtonsContainer.setVisibility(View.GONE);
            }
            if (PCPlayer) {
                // Seekbar and label mirror the Save mapping in reverse: computer mode is progress
                // 0, and n human players is progress n - 1.
                PlayersAmountSeekbar.setProgress(0);
                PlayersAmountText.setText(getResources().getString(R.string.player_1_text));
            } else {
                PlayersAmountSeekbar.setProgress(NumberOfPlayers - 1);
                if (NumberOfPlayers == 2) {
                    PlayersAmountText.setText(getResources().getString(R.string.player_2_text));
                } else if (NumberOfPlayers == 3) {
                    PlayersAmountText.setText(getResources().getString(R.string.player_3_text));
                } else if (NumberOfPlayers == 4) {
                    PlayersAmountText.setText(getResources().getString(R.string.player_4_text));
                }
            }
            // The preview starts from the map in play. Arrow taps change only TempMap until Save.
            TempMap = CurrentMap;
            LoadImagePreview();
            // The download button appears only while maps are not marked downloaded and the
            // internet check reported a connection.
            if (!getMapsDownloaded() && internetTurnedOn) {
                DownloadButton.setVisibility(View.VISIBLE);
            } else {
                DownloadButton.setVisibility(View.GONE);
            }
            SettingsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts sixteen independent background downloads, one for each map from 4 to 19. The
     * completion message depends only on the task for map 19.
     */
    void DownloadMaps() {
        mainActivity.ShowMessage("download_in_progress_text");
        for (int i = 4; i < 20; i++) {
            downloadImage(i);
        }
    }

    /**
     * Waits until rootView has been measured, retrying every 500 ms while its height is 0. It then
     * sets BaseScale so the map image fits the view height in landscape or the view width in
     * portrait, and calls SetImages. Example: portrait width 1080 with map 1 (1520 wide) gives
     * BaseScale of about 0.71.
     */
    private void getScale() {
        if (getContext() != null && this.isAdded()) {
            try {
                if (rootView.getHeight() == 0) {
                    new Handler().postDelayed(this::getScale, 500);
                } else {
                    // A stored map of 0 would index MapWidth[-1], so it falls back to map 1.
                    if (CurrentMap == 0) {
                        CurrentMap = 1;
                    }
                    ScreenCenterHeight = rootView.getHeight() / 2;
                    ScreenCenterWidth = rootView.getWidth() / 2;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ProgramScale = 2;
                        BaseScale = (float) rootView.getHeight() / MapHeight[CurrentMap - 1];
                    } else {
                        ProgramScale = 3;
                        BaseScale = (float) rootView.getWidth() / MapWidth[CurrentMap - 1];
                    }
                    SetImages();
                }
            } catch (NullPointerException e) {
                // Views not yet available cause another attempt after 500 ms.
                new Handler().postDelayed(this::getScale, 500);
            }
        }
    }

    /**
     * Shows question CurrentQuestionCounter, which is 0-based while the global lookups take
     * 1-based numbers. It resets selection state, hides all five slots, then fills text, images
     * and answers and counts the correct answers for CheckAnswer.
     */
    private void GenerateQuestions() {
        if (getContext() != null && this.isAdded()) {
            CurrentQuestionAnswerCounter = 0;
            UserAnswersArray.clear();
            CurrentAnswerCorrectCounter = 0;
            for (int i = 0; i < AnswerButtonIDs.length; i++) {
                QuestionImages[i].setVisibility(View.GONE);
                AnswerImages[i].setVisibility(View.GONE);
                AnswerButtons[i].setVisibility(View.GONE);
            }
            // For Russian level-0 quizzes the quiz name is shown above the question.
            if (globalVariable.getCurrentLocale().equals("ru") && QuizLevel == 0) {
                QuestionText.setText(SelectedQuizName + "\n\n" + QuizQuestionsTexts.get(CurrentQuestionCounter));
            } else {
                QuestionText.setText(QuizQuestionsTexts.get(CurrentQuestionCounter));
            }
            // Scrolls the question text back to its top, in case the previous question was
            // scrolled.
            QuestionText.scrollTo(0, 0);
            // Question images fill slots from 0. An answer image in the same slot later replaces
            // it, along with the stored URI.
            ArrayList<String> QuestionImageArray = globalVariable.GetKolosokQuestionImages(QuizID, CurrentQuestionCounter + 1);
            if (QuestionImageArray.size() > 0) {
                for (int i = 0; i < QuestionImageArray.size(); i++) {
                    String QuestionImageURL = "file:///android_asset/kolosok_images/" + QuestionImageArray.get(i) + ".webp";
                    Glide.with(this).load(Uri.parse(QuestionImageURL)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(QuestionImages[i]);
                    QuestionImages[i].setContentDescription(QuestionImageURL);
                    QuestionImages[i].setVisibility(View.VISIBLE);
                }
            }
            // The reply holds three lists: answer texts, answer image names (where "no_image"
            // means none), and correctness flags where 1 marks a correct answer.
            ArrayList<ArrayList> ReceivedArrayArray = globalVariable.GetQuizAnswers(QuizID, CurrentQuestionCounter + 1);
            ArrayList<String> QuizAnswers = ReceivedArrayArray.get(0);
            ArrayList<String> AnswerImageArray = ReceivedArrayArray.get(1);
            QuizCorrectAnswers.clear();
            // The field now refers to the returned flag list. CheckAnswer and the button colouring
            // read it by answer index.
            QuizCorrectAnswers = ReceivedArrayArray.get(2);
            for (int i = 0; i < QuizAnswers.size(); i++) {
                AnswerButtons[i].setText(QuizAnswers.get(i));
                AnswerButtons[i].setBackgroundResource(R.drawable.button_bg);
                AnswerButtons[i].setVisibility(View.VISIBLE);
                if (!AnswerImageArray.get(i).equals("no_image")) {
                    String AnswerImageURL = "file:///android_asset/kolosok_images/" + AnswerImageArray.get(i) + ".webp";
                    Glide.with(this).load(Uri.parse(AnswerImageURL)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(QuestionImages[i]);
                    QuestionImages[i].setContentDescription(AnswerImageURL);
                    QuestionImages[i].setVisibility(View.VISIBLE);
                    AnswerImages[i].setVisibility(View.VISIBLE);
                }
                // This count is how many selections trigger judgment. For example, two flags of 1
                // mean the second selection calls CheckAnswer.
                if (QuizCorrectAnswers.get(i) == 1) {
                    CurrentAnswerCorrectCounter++;
                }
            }
            QuizContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Computes where the map must sit so the current player's cell lands at the screen centre, at
     * zoom BaseScale * ProgramScale and corrected by the container's own offset. Example: centre
     * 540, cell x 1000, BaseScale 0.71 and zoom 3 give 540 - 2130 = -1590, which is inside a -2160
     * to 0 range.
     */
    private void GenerateFutureMapXY() {
        FutureMapCoordinateX = ScreenCenterWidth - CurrentCoordinates[PlayersPosition[CurrentPlayer]][0] * BaseScale * ProgramScale - AdventureContainer.getX();
        if (FutureMapCoordinateX > 0) {
            // Map out of bounds, set it border
            FutureMapCoordinateX = 0;
        } else if ((FutureMapCoordinateX + (Map.getWidth() * ProgramScale)) < (AdventureContainer.getWidth())) {
            // The far-edge clamp keeps the scaled map covering the container. This is the same
            // lower limit that onTouch enforces.
            FutureMapCoordinateX = AdventureContainer.getWidth() - Map.getWidth() * ProgramScale;
        }

        FutureMapCoordinateY = ScreenCenterHeight - CurrentCoordinates[PlayersPosition[CurrentPlayer]][1] * BaseScale * ProgramScale - AdventureContainer.getY();
        if (FutureMapCoordinateY > 0) {
            // Map out of bounds, set it border
            FutureMapCoordinateY = 0;
        } else if ((FutureMapCoordinateY + (Map.getHeight() * ProgramScale)) < (AdventureContainer.getHeight())) {
            FutureMapCoordinateY = AdventureContainer.getHeight() - Map.getHeight() * ProgramScale;
        }
    }

    /**
     * Zooms the map to ProgramScale and the tokens to 2 over one second. After a further 500 ms it
     * moves the pivot to 0,0, so the top-left-based position maths elsewhere holds. It caches
     * token size for cell offsets and then scrolls the map.
     */
    private void ScaleAnimationFunction() {
        if (getContext() != null && this.isAdded()) {
            // The end-action runs inside a delayed post, so the pivot change and the first scroll
            // happen only after the zoom has finished.
            Map.animate().scaleX(ProgramScale).scaleY(ProgramScale).setDuration(1000).withEndAction(() -> new Handler().postDelayed(() -> {
                Map.setPivotX(0);
                Map.setPivotY(0);
                PlayerHeight = Players[1].getHeight();
                PlayerWidth = Players[1].getWidth();
                MapMoveAnimationFunction();
            }, 500)).start();
            for (int i = 1; i < 5; i++) {
                Players[i].animate().scaleX(2f).scaleY(2f).setDuration(1000).start();
            }
        }
    }

    private void MapMoveAnimationFunction() {
        if (getContext() != null && this.isAdded()) {
            // Slides the map to FutureMapCoordinate over 500 ms. On completion MapState decides
            // the next step; states other than those listed do nothing.
            Map.animate().x(FutureMapCoordinateX).y(FutureMapCoordinateY).setDuration(500).withEndAction(() -> {
                if (getContext() != null && this.isAdded()) {
                    switch (MapState) {
                        // First launch: the target for the current player is computed and all
                        // tokens are placed there. Their end-action switches the state and fades
                        // the tokens in.
                        case "first_launch":
                            GenerateFutureMapXY();
                            PlayerToMapMoveAnimationFunction();
                            return;
                        case "new_game":
                            MapState = "scroll_to_went_player";
                            break;
                        // After scrolling to the next player, the computer rolls at once. A human
                        // falls through to the code after the switch, which enables the map and
                        // die.
                        case "scroll_to_next_player":
                            MapState = "scroll_to_went_player";
                            if (!PCPlayer || CurrentPlayer != 2) {
                                break;
                            } else {
                                CubeAnimation();
                                return;
                            }
                        // After the mover's map scroll, the landing cell is resolved 500 ms later,
                        // in this order: ladder, extra roll, finish or game over, lost turn, then
                        // the next player.
                        case "scroll_to_went_player":
                            new Handler().postDelayed(() -> {
                                boolean CheckedInLadders = false;
                                // A ladder sets the position to one before the target.
                                // PlayerMoveAnimationFunction then steps onto the target, and
                                // PlayerMove drops below 1, so the walk ends after that step. The
                                // map scroll that follows checks the target cell again. Example on
                                // map 1: cell 17 is set to 16, then one step onto 14.
                                for (int i = 0; i < MapMoveFrom.length; i++) {
                                    if (PlayersPosition[CurrentPlayer] == MapMoveFrom[i]) {
                                        PlayersPosition[CurrentPlayer] = MapMoveTo[i] - 1;
                                        PlayerMoveAnimationFunction();
                                        CheckedInLadders = true;
                                        break;
                                    }
                                }
                                // If not in ladders check additional moves
                                if (!CheckedInLadders) {
                                    // Extra roll: the same player goes again. The computer rolls
                                    // automatically; a human gets input back.
                                    for (int CheckMapAdditionalMovesPosition : MapAdditionalMoves) {
                                        if (PlayersPosition[CurrentPlayer] == CheckMapAdditionalMovesPosition) {
                                            CheckedInLadders = true;
                                            if (PCPlayer && CurrentPlayer == 2) {
                                                CubeAnimation();
                                            } else {
                                                Map.setEnabled(true);
                                                Cube.setEnabled(true);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // If not in ladders check player winning and lost states
                                if (!CheckedInLadders) {
                                    // The last coordinate index is the finish cell.
                                    if (PlayersPosition[CurrentPlayer] == CurrentCoordinates.length - 1) {
                                        PlayerWins[CurrentPlayer] = true;
                                        NumberOfWinners++;
                                        // The first winner triggers an interstitial if one has
                                        // loaded. Otherwise a new load starts and the invite
                                        // message shows, at most once per fragment.
                                        if (NumberOfWinners == 1) {
                                            if (mInterstitialAd != null) {
                                                mInterstitialAd.show(getActivity());
                                            } else {
                                                LoadAds();
                                                if (!InviteSent) {
                                                    InviteSent = true;
                                                    mainActivity.ShowMessage("invite_text");
                                                }
                                            }
                                        }
                                    }
                                    // The game ends when all but one player have won. With more
                                    // than two players the settings panel opens for a new game;
                                    // with two, no further turn is started.
                                    if (NumberOfWinners == NumberOfPlayers - 1) {
                                        if(NumberOfPlayers > 2) {
                                            SettingsShown = true;
                                            PlayersAmountSeekbar.setProgress(NumberOfPlayers - 1);
                                            LoadImagePreview();
                                            SettingsContainer.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // A lost-turn cell clears PlayerCanMove, so NextPlayerMove
                                        // skips this player once and restores the flag.
                                        for (int CheckMapLostMovesPosition : MapLostMoves) {
                                            if (PlayersPosition[CurrentPlayer] == CheckMapLostMovesPosition) {
                                                PlayerCanMove[CurrentPlayer] = false;
                                                break;
                                            }
                                        }
                                        NextPlayerMove();
                                    }
                                }
                            }, 500);
                            return;
                        default:
                            return;
                    }
                    // Reached from "new_game" and from a human's "scroll_to_next_player", so the
                    // player can drag the map and roll.
                    Map.setEnabled(true);
                    Cube.setEnabled(true);
                }
            }).start();
        }
    }

    /**
     * Places every active token on its cell relative to the map's target position. Tokens sharing
     * a cell are offset by CrossedPlayers, which counts across all tokens in turn. Example:
     * players 1 and 2 share a cell and 3 is alone. Player 1 gets count 1, offset (W,H); player 2
     * gets count 2, offset (0,H), beside it; player 3 gets (W/2,H), centred above its point.
     */
    private void PlayerToMapMoveAnimationFunction() {
        boolean match;
        int CrossedPlayers = 0, xOffset = 0, yOffset = 0;
        for (int playerID = 1; playerID <= NumberOfPlayers; playerID++) {
            match = false;
            for (int otherPlayerID = 1; otherPlayerID <= NumberOfPlayers; otherPlayerID++) {
                if ((playerID != otherPlayerID) && (PlayersPosition[playerID] == PlayersPosition[otherPlayerID])) {
                    CrossedPlayers++;
                    match = true;
                    break;
                }
            }
            if (match) {
                switch (CrossedPlayers) {
                    case 1:
                        xOffset = PlayerWidth;
                        yOffset = PlayerHeight;
                        break;
                    case 2:
                        xOffset = 0;
                        yOffset = PlayerHeight;
                        break;
                    case 3:
                        xOffset = PlayerWidth / 2;
                        yOffset = (int) (PlayerHeight * 1.5);
                        break;
                    case 4:
                        xOffset = PlayerWidth / 2;
                        yOffset = PlayerHeight / 2;
                        break;
                    default:
                        break;
                }
            } else {
                xOffset = PlayerWidth / 2;
                yOffset = PlayerHeight;
            }
            if (getContext() != null && this.isAdded()) {
                // The subtracted offsets place each token relative to its cell point, using the
                // width and height cached in ScaleAnimationFunction.
                Players[playerID].animate().x(FutureMapCoordinateX + CurrentCoordinates[PlayersPosition[playerID]][0] * BaseScale * ProgramScale - xOffset).y(FutureMapCoordinateY + CurrentCoordinates[PlayersPosition[playerID]][1] * BaseScale * ProgramScale - yOffset).setDuration(500).withEndAction(() -> {
                            // Start game at the end of the first launch animation only
                            if (MapState.equals("first_launch")) {
                                MapState = "scroll_to_went_player";
                                // Every token's end-action runs this check, but the first one
                                // switches the state, so the fade-in starts only once.
                                AlphaAnimationFunction();
                            }
                        }).start();
            }
        }
    }

    /**
     * Fades active tokens in over 500 ms, then enables map dragging and the die, which begins the
     * first turn.
     */
    private void AlphaAnimationFunction() {
        if (getContext() != null && this.isAdded()) {
            for (int i = 1; i <= NumberOfPlayers; i++) {
                Players[i].animate().alpha(1f).setDuration(500).start();
            }
            new Handler().postDelayed(() -> {
                Map.setEnabled(true);
                Cube.setEnabled(true);
            }, 500);
        }
    }

    /**
     * Moves the current player forward one cell per call with a 200 ms step. The end-action
     * repeats the step while PlayerMove stays above 0; example: a roll of 3 gives three calls,
     * reaching p+1, p+2 and p+3. It uses the map's current position because the map does not move
     * during the walk. The final step hands over to the map scroll and the MapState check.
     */
    private void PlayerMoveAnimationFunction() {
        if (getContext() != null && this.isAdded()) {
            PlayersPosition[CurrentPlayer]++;
            boolean CrossedPlayer = false;
            for (int playerID = 1; playerID <= NumberOfPlayers; playerID++) {
                // A token already on the new cell is moved so its left edge sits on the cell
                // point. The mover is then shifted a full width to the left, which puts the two
                // tokens side by side.
                if ((CurrentPlayer != playerID) && (PlayersPosition[CurrentPlayer] == PlayersPosition[playerID])) {
                    Players[playerID].animate().x(Map.getX() + CurrentCoordinates[PlayersPosition[CurrentPlayer]][0] * BaseScale * ProgramScale).y(Map.getY() + CurrentCoordinates[PlayersPosition[CurrentPlayer]][1] * BaseScale * ProgramScale - PlayerHeight).setDuration(200).start();
                    CrossedPlayer = true;
                }
            }
            int OffsetX = PlayerWidth / 2;
            if (CrossedPlayer) {
                OffsetX = PlayerWidth;
            }
            Players[CurrentPlayer].animate().x(Map.getX() + CurrentCoordinates[PlayersPosition[CurrentPlayer]][0] * BaseScale * ProgramScale - OffsetX).y(Map.getY() + CurrentCoordinates[PlayersPosition[CurrentPlayer]][1] * BaseScale * ProgramScale - PlayerHeight).setDuration(200).withEndAction(() -> {
                        PlayerMove--;
                        if (PlayerMove > 0) {
                            PlayerMoveAnimationFunction();
                        } else {
                            GenerateFutureMapXY();
                            MapMoveAnimationFunction();
                            PlayerToMapMoveAnimationFunction();
                        }
                    }).start();
        }
    }

    /**
     * Loads the cell coordinates and the four cell-effect arrays for CurrentMap; all values are
     * cell indexes into CurrentCoordinates. MapMoveFrom[i] leads to MapMoveTo[i], backwards or
     * forwards; for example, on map 1, 17 leads to 14 and 39 leads to 46. A map number outside 1
     * to 19 leaves the previous map's values.
     */
    private void SelectCoordinates() {
        switch (CurrentMap) {
            case 1:
                CurrentCoordinates = AdventureCoordinates.InitMap1Coordinates();
                MapAdditionalMoves = new int[]{10, 21, 32, 58};
                MapLostMoves = new int[]{16, 29, 37, 41, 49, 62};
                MapMoveFrom = new int[]{17, 30, 39, 53, 56, 65};
                MapMoveTo = new int[]{14, 26, 46, 50, 59, 63};
                break;
            case 2:
                CurrentCoordinates = AdventureCoordinates.InitMap2Coordinates();
                MapAdditionalMoves = new int[]{11, 29, 33};
                MapLostMoves = new int[]{2, 6, 9, 17, 18, 32, 39};
                MapMoveFrom = new int[]{1, 8, 20, 23, 26, 27, 36, 38};
                MapMoveTo = new int[]{5, 24, 14, 28, 34, 7, 25, 22};
                break;
            case 3:
                CurrentCoordinates = AdventureCoordinates.InitMap3Coordinates();
                MapAdditionalMoves = new int[]{18};
                MapLostMoves = new int[]{3, 12, 15, 49, 51, 58};
                MapMoveFrom = new int[]{26, 37};
                MapMoveTo = new int[]{24, 40};
                break;
            case 4:
                CurrentCoordinates = AdventureCoordinates.InitMap4Coordinates();
                MapAdditionalMoves = new int[]{23, 33, 38};
                MapLostMoves = new int[]{7, 16, 27, 47, 53, 59, 67, 79, 82};
                MapMoveFrom = new int[]{11, 40, 43, 45, 49, 61, 70, 76};
                MapMoveTo = new int[]{28, 50, 35, 31, 60, 75, 74, 73};
                break;
            case 5:
                CurrentCoordinates = AdventureCoordinates.InitMap5Coordinates();
                MapAdditionalMoves = new int[]{3, 35, 69};
                MapLostMoves = new int[]{7, 11, 17, 21, 23, 27, 28, 29, 32, 40, 45, 49, 67};
                MapMoveFrom = new int[]{15, 19, 25, 54, 62};
                MapMoveTo = new int[]{22, 26, 36, 58, 59};
                break;
            case 6:
                CurrentCoordinates = AdventureCoordinates.InitMap6Coordinates();
                MapAdditionalMoves = new int[]{6, 14, 27, 48};
                MapLostMoves = new int[]{10, 17, 36, 54, 63};
                MapMoveFrom = new int[]{13, 32, 53};
                MapMoveTo = new int[]{23, 44, 46};
                break;
            case 7:
                CurrentCoordinates = AdventureCoordinates.InitMap7Coordinates();
                MapAdditionalMoves = new int[]{10, 30, 42, 56};
                MapLostMoves = new int[]{28, 34, 38, 58};
                MapMoveFrom = new int[]{17, 27, 37, 52, 62};
                MapMoveTo = new int[]{14, 25, 43, 57, 45};
                break;
            case 8:
                CurrentCoordinates = AdventureCoordinates.InitMap8Coordinates();
                MapAdditionalMoves = new int[]{10, 21, 32, 44};
                MapLostMoves = new int[]{16, 29, 37, 54, 62, 68};
                MapMoveFrom = new int[]{17, 31, 39, 51, 56};
                MapMoveTo = new int[]{14, 27, 46, 48, 59};
                break;
            case 9:
                CurrentCoordinates = AdventureCoordinates.InitMap9Coordinates();
                MapAdditionalMoves = new int[]{7, 24, 34, 49, 54, 65, 91, 108, 119, 123, 157};
                MapLostMoves = new int[]{20, 27, 41, 43, 52, 70, 77, 81, 84, 95, 112, 115, 117, 131, 138, 151, 164};
                MapMoveFrom = new int[]{11, 36, 46, 56, 100, 120, 145};
                MapMoveTo = new int[]{14, 40, 44, 59, 102, 122, 149};
                break;
            case 10:
                CurrentCoordinates = AdventureCoordinates.InitMap10Coordinates();
                MapAdditionalMoves = new int[]{13, 23, 35, 46, 97, 157, 183, 198};
                MapLostMoves = new int[]{6, 18, 30, 40, 64, 105, 113, 126, 132, 136, 147, 153, 160, 167, 185, 193, 204};
                MapMoveFrom = new int[]{26, 55, 77, 87, 89, 91, 108, 110, 118, 140, 148, 162, 173, 176, 189, 203};
                MapMoveTo = new int[]{29, 58, 58, 83, 48, 94, 81, 114, 115, 137, 151, 165, 170, 179, 192, 175};
                break;
            case 11:
                CurrentCoordinates = AdventureCoordinates.InitMap11Coordinates();
                MapAdditionalMoves = new int[]{7, 13, 25, 31, 45, 52, 73, 86, 109, 122, 125, 132, 139, 154, 164, 181, 183};
                MapLostMoves = new int[]{16, 35, 65, 70, 81, 89, 104, 115, 129, 157, 176, 185, 198, 205};
                MapMoveFrom = new int[]{4, 9, 20, 34, 37, 42, 48, 60, 64, 67, 77, 84, 92, 96, 99, 112, 120, 136, 143, 148, 160, 169, 178, 193, 201};
                MapMoveTo = new int[]{5, 12, 18, 32, 36, 44, 53, 62, 55, 69, 79, 85, 90, 95, 100, 111, 123, 135, 146, 147, 159, 172, 177, 196, 200};
                break;
            case 12:
                CurrentCoordinates = AdventureCoordinates.InitMap12Coordinates();
                MapAdditionalMoves = new int[]{65, 85};
                MapLostMoves = new int[]{11, 18, 27, 29, 44, 47, 55, 64, 69, 80, 94};
                MapMoveFrom = new int[]{16, 21, 37, 50, 60, 68, 83};
                MapMoveTo = new int[]{12, 25, 31, 54, 74, 59, 51};
                break;
            case 13:
                CurrentCoordinates = AdventureCoordinates.InitMap13Coordinates();
                MapAdditionalMoves = new int[]{10, 62};
                MapLostMoves = new int[]{9, 22, 34, 46, 53, 56, 61, 71, 75, 76, 77, 82, 92, 96};
                MapMoveFrom = new int[]{5, 18, 32, 41, 48, 58, 84};
                MapMoveTo = new int[]{14, 31, 23, 51, 43, 54, 88};
                break;
            case 14:
                CurrentCoordinates = AdventureCoordinates.InitMap14Coordinates();
                MapAdditionalMoves = new int[]{30};
                MapLostMoves = new int[]{9, 16, 25, 32, 42, 48, 61, 67};
                MapMoveFrom = new int[]{6, 11, 18, 45, 54, 62, 64};
                MapMoveTo = new int[]{1, 15, 23, 34, 58, 49, 68};
                break;
            case 15:
                CurrentCoordinates = AdventureCoordinates.InitMap15Coordinates();
                MapAdditionalMoves = new int[]{18, 74};
                MapLostMoves = new int[]{14, 20, 33, 43, 49, 77};
                MapMoveFrom = new int[]{4, 10, 12, 28, 39, 45, 55, 63, 67};
                MapMoveTo = new int[]{9, 11, 13, 26, 36, 48, 58, 60, 71};
                break;
            case 16:
                CurrentCoordinates = AdventureCoordinates.InitMap16Coordinates();
                MapAdditionalMoves = new int[]{89};
                MapLostMoves = new int[]{5, 16, 24, 29, 42, 45, 48, 52, 56, 61, 70, 74, 88};
                MapMoveFrom = new int[]{8, 15, 19, 25, 36, 43, 55, 58, 62, 68, 80, 86, 93};
                MapMoveTo = new int[]{13, 17, 7, 29, 41, 23, 51, 40, 65, 64, 84, 54, 78};
                break;
            case 17:
                CurrentCoordinates = AdventureCoordinates.InitMap17Coordinates();
                MapAdditionalMoves = new int[]{35};
                MapLostMoves = new int[]{8, 15, 21, 25, 29, 37, 43, 51, 56, 71, 75, 77, 80};
                MapMoveFrom = new int[]{5, 18, 34, 39, 49, 53, 61, 67, 78, 83};
                MapMoveTo = new int[]{1, 27, 30, 44, 24, 57, 45, 72, 69, 86};
                break;
            case 18:
                CurrentCoordinates = AdventureCoordinates.InitMap18Coordinates();
                MapAdditionalMoves = new int[]{6, 15, 34};
                MapLostMoves = new int[]{12, 19, 41, 53, 60};
                MapMoveFrom = new int[]{5, 29, 40, 65};
                MapMoveTo = new int[]{9, 25, 50, 56};
                break;
            case 19:
                CurrentCoordinates = AdventureCoordinates.InitMap19Coordinates();
                MapAdditionalMoves = new int[]{48, 49};
                MapLostMoves = new int[]{4, 10, 21, 32, 45};
                MapMoveFrom = new int[]{2, 18, 23, 38, 53};
                MapMoveTo = new int[]{5, 36, 7, 41, 50};
                break;
        }
    }

    /**
     * Loads the map image: maps 1 to 3 from assets, higher maps from the downloaded file when it
     * exists, otherwise remotely with the last preview thumbUrl as thumbnail. It sizes the map and
     * tokens from BaseScale, loads token icons, and schedules the zoom.
     */
    private void SetImages() {
        if (getContext() != null && this.isAdded()) {
            try {
                String MapURL;
                if (CurrentMap < 4) {
                    MapURL = "file:///android_asset/adventure/map" + CurrentMap + ".webp";
                    Glide.with(this).load(Uri.parse(MapURL)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(Map);
                } else {
                    if (getMapsDownloaded()) {
                        File dir = getContext().getExternalFilesDir(null);
                        if (dir != null) {
                            MapURL = dir.getAbsolutePath() + "/adventures/map" + CurrentMap + ".webp";
                            File mapImage = new File(MapURL);
                            if (mapImage.isFile()) {
                                Glide.with(this).load(Uri.fromFile(mapImage)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(Map);
                            } else {
                                // A flagged-but-missing file clears the downloaded flag and shows
                                // the download button again. The flag check below then loads the
                                // remote image instead.
                                setMapsDownloaded(false);
                                MapURL = "https://maps.example/app/adventure/maps/map" + CurrentMap + ".webp";
                            }
                        } else {
                            setMapsDownloaded(false);
                            MapURL = "https://maps.example/app/adventure/maps/map" + CurrentMap + ".webp";
                        }
                    } else {
                        MapURL = "https://maps.example/app/adventure/maps/map" + CurrentMap + ".webp";
                    }
                    if (!getMapsDownloaded()) {
                        Glide.with(this).load(Uri.parse(MapURL)).thumbnail(Glide.with(this).load(Uri.parse(thumbUrl))).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(Map);
                    }
                }
                // The layout size is the image's pixel size times BaseScale. For example, map 1 at
                // BaseScale 0.71 becomes about 1080 × 852.
                Map.getLayoutParams().height = Math.round(MapHeight[CurrentMap - 1] * BaseScale);
                Map.getLayoutParams().width = Math.round(MapWidth[CurrentMap - 1] * BaseScale);
                for (int i = 1; i < 5; i++) {
                    // Only unset slots get a new icon, so icons stay the same across rescaling
                    // until a Save resets them to 999.
                    if (PlayersIcons[i] == 999) {
                        PlayersIcons[i] = globalVariable.GenerateNewPos(PlayersIcons, 8, PlayersIcons.length);
                    }
                    String IconURL = "file:///android_asset/math_icons/math_icon" + PlayersIcons[i] + ".webp";
                    Glide.with(this).load(Uri.parse(IconURL)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(Players[i]);
                    // Token height follows the same base scale, as 100 × BaseScale.
                    Players[i].getLayoutParams().height = Math.round(100 * BaseScale);
                }
            } catch (NullPointerException e) {
                // A missing view causes another attempt after 500 ms. The zoom below is scheduled
                // in both outcomes.
                new Handler().postDelayed(this::SetImages, 500);
            }
            new Handler().postDelayed(this::ScaleAnimationFunction, 500);
        }
    }

    /**
     * Downloads one map image in an AsyncTask. doInBackground fetches and decodes the image off
     * the main thread. onPostExecute runs on the main thread and starts a plain thread that writes
     * the bitmap as WEBP, quality 75, overwriting any earlier file.
     */
    private void downloadImage(final int mapNumber) {
        class DownloadImage extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                try {
                    // Any network or decode failure is only logged, and the task returns null.
                    String MapURL = "https://maps.example/app/adventure/maps/map" + mapNumber + ".webp";
                    URL url = new URL(MapURL);
                    try (InputStream in = url.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                super.onPostExecute(result);
                // A failed download gives no bitmap; then no file is written, and a failed map 19
                // does not flag the maps as downloaded.
                if (result != null && getContext() != null && AdventureFragment.this.isAdded()) {
                    File dir = getContext().getExternalFilesDir(null);
                    if (dir != null) {
                        final String MapsPath = dir.getAbsolutePath() + "/adventures/";
                        String state = Environment.getExternalStorageState();
                        // Files are written only while external storage reports MEDIA_MOUNTED. The
                        // directory is created on first use.
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            File ImageCache = new File(MapsPath);
                            if (!ImageCache.exists()) {
                                ImageCache.mkdirs();
                            }
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    final File myImage = new File(MapsPath, "map" + mapNumber + ".webp");
                                    try (FileOutputStream out = new FileOutputStream(myImage, false)) {
                                        result.compress(Bitmap.CompressFormat.WEBP, 75, out);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            t.start();
                        }
                        // The flag is set when map 19 arrives, independent of the other tasks.
                        // The image itself is written on a separate thread.
                        if (mapNumber == 19) {
                            setMapsDownloaded(true);
                            mainActivity.ShowMessage("download_complete_text");
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }

        // Each call runs its own task instance, so the sixteen maps download independently.
        new DownloadImage().execute();
    }

    /**
     * Installs the seekbar, quiz-list and quiz-mode listeners; a missing view causes a retry after
     * 500 ms. It also starts the global additional-info table setup when that table does not exist
     * yet.
     */
    private void ScreenLoaded() {
        try {
            PlayersAmountSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Only user drags update the label. GameSettings sets the label itself after
                    // calling setProgress.
                    if (fromUser) {
                        if (progress == 0) {
                            PlayersAmountText.setText(getResources().getString(R.string.player_1_text));
                        } else if (progress == 1) {
                            PlayersAmountText.setText(getResources().getString(R.string.player_2_text));
                        } else if (progress == 2) {
                            PlayersAmountText.setText(getResources().getString(R.string.player_3_text));
                        } else if (progress == 3) {
                            PlayersAmountText.setText(getResources().getString(R.string.player_4_text));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            QuizList.setOnItemClickListener((adapter, v, position, id) -> {
                // The list item's text is the quiz name, which is resolved against the level last
                // chosen by a list button.
                SelectedQuizName = ((TextView) v).getText().toString();
                SelectedQuizText.setText(SelectedQuizName);
                QuizQuestionsTexts.clear();
                QuizID = globalVariable.GetQuizID(QuizLevel, SelectedQuizName);
                QuizQuestionsTexts = globalVariable.GetQuizQuestions(QuizID);
                // A new quiz always starts at its first question with zero correct answers.
                CurrentQuestionCounter = 0;
                CorrectAnswerCounter = 0;
                QuizListShown = false;
                QuizList.setVisibility(View.GONE);
                if (NextQuiz) {
                    NextQuiz = false;
                    ShowGameSettings.setVisibility(View.VISIBLE);
                    // Picking a quiz after one has finished resumes the move kept in PlayerMove
                    // from the earlier roll; a wrong last answer passes the turn instead.
                    if (NextQuizMove) {
                        PlayerMoveAnimationFunction();
                    } else {
                        NextPlayerMove();
                    }
                }
            });

            // Follows the same locale visibility rules as GameSettings whenever the checkbox
            // changes.
            QuizModeSelection.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    if (globalVariable.getCurrentLocale().equals("ru")) {
                        SelectedQuizText.setText(SelectedQuizName);
                        QuizButtonsContainer.setVisibility(View.VISIBLE);
                        ShowUsualQuizList.setVisibility(View.VISIBLE);
                    } else if (globalVariable.getCurrentLocale().equals("uk")) {
                        SelectedQuizText.setText(SelectedQuizName);
                        QuizButtonsContainer.setVisibility(View.VISIBLE);
                        ShowUsualQuizList.setVisibility(View.GONE);
                    } else {
                        QuizButtonsContainer.setVisibility(View.GONE);
                    }
                } else {
                    QuizButtonsContainer.setVisibility(View.GONE);
                }
            });
        } catch (NullPointerException e) {
            new Handler().postDelayed(this::ScreenLoaded, 500);
        }

        if (!globalVariable.getAdditionalInfoTableCreated()) {
            mainActivity.ShowMessage("create_additional_info_text");
            // The table is built 300 ms after the message is posted, so the message shows before
            // that work starts.
            new Handler().postDelayed(() -> {
                globalVariable.AdditionalInfoTable();
            }, 300);
        }
    }

    /**
     * Persists the flag under "MapsDownloaded" in "myPrefs" with an asynchronous apply(). The
     * download button is shown exactly when maps are not marked downloaded.
     */
    private void setMapsDownloaded(boolean state) {
        try {
            if (state) {
                DownloadButton.setVisibility(View.GONE);
            } else {
                DownloadButton.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (getActivity() != null) {
            SharedPreferences.Editor ed = getActivity().getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
            ed.putBoolean("MapsDownloaded", state);
            ed.apply();
        }
    }

    /**
     * Reads the persisted flag, which defaults to false when it was never written. It returns true
     * when the fragment has no activity.
     */
    private boolean getMapsDownloaded() {
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            return prefs.getBoolean("MapsDownloaded", false);
        }
        return true;
    }

    /**
     * Loads the settings preview for TempMap from the same sources as SetImages, but from the
     * thumbnail path. The resulting thumbUrl is later used by SetImages as the placeholder for a
     * remote map.
     */
    private void LoadImagePreview() {
        if (getContext() != null && this.isAdded()) {
            ImageView ImagePreview = rootView.findViewById(R.id.ImagePreview);
            if (TempMap < 4) {
                thumbUrl = "file:///android_asset/adventure/map" + TempMap + ".webp";
                Glide.with(this).load(Uri.parse(thumbUrl)).placeholder(R.drawable.loading).into(ImagePreview);
            } else {
                if (getMapsDownloaded()) {
                    File dir = getContext().getExternalFilesDir(null);
                    if (dir != null) {
                        thumbUrl = dir.getAbsolutePath() + "/adventures/map" + TempMap + ".webp";
                        File mapImage = new File(thumbUrl);
                        if (mapImage.isFile()) {
                            Glide.with(this).load(Uri.fromFile(mapImage)).placeholder(R.drawable.loading).into(ImagePreview);
                        } else {
                            setMapsDownloaded(false);
                            thumbUrl = "https://maps.example/app/adventure/thumbs/map" + TempMap + ".webp";
                        }
                    } else {
                        setMapsDownloaded(false);
                        thumbUrl = "https://maps.example/app/adventure/thumbs/map" + TempMap + ".webp";
                    }
                } else {
                    thumbUrl = "https://maps.example/app/adventure/thumbs/map" + TempMap + ".webp";
                }
                if (!getMapsDownloaded()) {
                    Glide.with(this).load(Uri.parse(thumbUrl)).placeholder(R.drawable.loading).into(ImagePreview);
                }
            }
            String MapNumberText;
            // The counter shows "n/3" when offline with no downloaded maps, matching the arrow
            // wrap-around, and "n/19" otherwise.
            if (!internetTurnedOn && !getMapsDownloaded()) {
                MapNumberText = TempMap + "/3";
            } else {
                MapNumberText = TempMap + "/19";
            }
            TextView CurrentMapView = rootView.findViewById(R.id.CurrentMapView);
            CurrentMapView.setText(MapNumberText);
        }
    }

    /**
     * Initialises the Mobile Ads SDK and loads one interstitial into mInterstitialAd. Dismissing a
     * shown ad loads the next one, and a failed load leaves the field null, so the next first win
     * triggers a reload.
     */
    private void LoadAds() {
        if (getActivity() != null) {
            MobileAds.initialize(getActivity(), initializationStatus -> {

            });
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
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
            });
        }
    }
}
