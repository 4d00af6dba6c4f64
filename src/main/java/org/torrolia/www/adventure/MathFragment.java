/*
 * Runs an arithmetic quiz screen: generateMath picks one of the enabled operations and draws
 * operands that keep the answer within MaxCount, then shows them, optionally with picture
 * counters. The on-screen keypad builds an answer of up to three digits, and onClick checks it
 * against CorrectAnswer. A settings dialog edits MaxCount, the enabled operations and the picture
 * help, and SaveSettings copies its checkboxes into the fields that generateMath reads. Every
 * fifth correct answer shows a preloaded interstitial ad; when none is loaded, it requests one and
 * shows an invite message through the host activity once. onCreateView must bind the views before
 * generateMath or the settings code runs.
 */
package org.torrolia.www.adventure;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public class MathFragment extends Fragment implements View.OnClickListener {

    /**
     * One slot per help picture: indexes 0..19 show the first operand as a count of pictures and
     * 20..39 show the second, filled in onCreateView from mathIDs in the same order.
     */
    private ImageView[] HelpImages = new ImageView[40];
    private int[] mathIDs = new int[] {R.id.math1, R.id.math2, R.id.math3, R.id.math4, R.id.math5, R.id.math6, R.id.math7,
            R.id.math8, R.id.math9, R.id.math10, R.id.math11, R.id.math12, R.id.math13, R.id.math14, R.id.math15,
            R.id.math16, R.id.math17, R.id.math18, R.id.math19, R.id.math20, R.id.math21, R.id.math22, R.id.math23,
            R.id.math24, R.id.math25, R.id.math26, R.id.math27, R.id.math28, R.id.math29, R.id.math30, R.id.math31,
            R.id.math32, R.id.math33, R.id.math34, R.id.math35, R.id.math36, R.id.math37, R.id.math38, R.id.math39,
            R.id.math40};
    private AlertDialog dialog;
    private TextView MathSettingsText, ResultText, Digit1Text, Digit2Text, AnswerText, SignText;
    /**
     * Filled in onCreateView; index i is the keypad button for digit i, and its content
     * description is set to i.
     */
    private ImageButton[] NumberButtons = new ImageButton[10];
    private int[] NumberButtonsIDs = new int[] {R.id.Number0, R.id.Number1, R.id.Number2, R.id.Number3, R.id.Number4,
            R.id.Number5, R.id.Number6, R.id.Number7, R.id.Number8, R.id.Number9};
    /**
     * Upper bound for operands and answers; the settings dialog sets it to 10, 20 or 50, and
     * picture help only runs for 10 and 20.
     */
    private int MaxCount = 20; //default value
    private CheckBox AdditionSelection, SubtractionSelection, MultiplicationSelection, DivisionSelection, MathHelpSelection;
    /**
     * The defaults enable addition and subtraction, so generateMath has at least one operation
     * before the settings dialog is ever saved.
     */
    private boolean AdditionSelected = true, SubtractionSelected = true, MultiplicationSelected = false, DivisionSelected = false,
            MathHelpSelected = true;
    /**
     * CorrectAnswer holds the result of the problem on screen; CorrectAnswerCounter counts correct
     * answers and is reset at 5, while wrong answers leave it unchanged.
     */
    private int CorrectAnswer = 0, CorrectAnswerCounter = 0;
    private InterstitialAd mInterstitialAd;
    private GridLayout MathContainer1, MathContainer2;
    private boolean InviteSent = false;

    public MathFragment() { }

    /**
     * Initializes the Mobile Ads SDK and requests an interstitial; the loaded ad is kept in
     * mInterstitialAd, which is set to null after a failed load so that onClick falls back to
     * calling this method again.
     */
    private void LoadAds() {
        // Without an attached activity nothing is requested and mInterstitialAd keeps its current
        // value.
        if (getActivity() != null) {
            MobileAds.initialize(getActivity(), initializationStatus -> {
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mInterstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    // Requesting a new ad once the shown one is closed means the next fifth
                    // correct answer finds one ready, since a shown ad is not shown again.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            LoadAds();
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs from the dialog's Save button; MaxCount is not stored here because the radio listener
     * in showSettingsDialog writes it as soon as a radio button is checked.
     */
    private void SaveSettings() { //saving math settings
        // Refusing a selection with no operation keeps generateMath's count above zero, which
        // random.nextInt needs; the dialog then stays open and shows a notice instead.
        if (AdditionSelection.isChecked() || SubtractionSelection.isChecked() || MultiplicationSelection.isChecked() || DivisionSelection.isChecked()) {
            AdditionSelected = AdditionSelection.isChecked();
            SubtractionSelected = SubtractionSelection.isChecked();
            MultiplicationSelected = MultiplicationSelection.isChecked();
            DivisionSelected = DivisionSelection.isChecked();
            MathHelpSelected = MathHelpSelection.isChecked();
            ResultText.setText(R.string.start_math_text);
            AnswerText.setText(R.string.empty_text);
            // The new problem uses the settings just copied, and the previous result and answer
            // are cleared first.
            generateMath();
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else
            MathSettingsText.setText(R.string.no_math_selected_text);

    }

    /**
     * Builds a new problem. With MaxCount 20, addition gives operand1 in 2..16 and operand2 in
     * 2..(19-operand1), so the sum never exceeds 20.
     */
    private void generateMath() {
        if (getContext() != null && isAdded()) { //skip when the fragment is no longer attached
            try {
                // 999 marks an operation that is not enabled; it can never equal sign, which is
                // always below 4.
                int operand1 = 0, operand2 = 0, AdditionSign = 999, SubtractionSign = 999, MultiplicationSign = 999, DivisionSign = 999;
                Random random = new Random();
                int count = 0, sign;
                // Enabled operations get consecutive numbers in a fixed order, so sign picks
                // uniformly among them; with only subtraction and division enabled,
                // SubtractionSign is 0, DivisionSign is 1 and count is 2.
                if (AdditionSelected) {
                    AdditionSign = count;
                    count++;
                }
                if (SubtractionSelected) {
                    SubtractionSign = count;
                    count++;
                }
                if (MultiplicationSelected) {
                    MultiplicationSign = count;
                    count++;
                }
                if (DivisionSelected) {
                    DivisionSign = count;
                    count++;
                }
                sign = random.nextInt(count);
                if (sign == AdditionSign) {
                    SignText.setText("+");
                    // operand1 is 2..MaxCount-4 and operand2 is 2..MaxCount-operand1; with
                    // MaxCount 20 and operand1 16, operand2 comes from nextInt(3)+2, so it is 2..4
                    // and the sum is 18..20.
                    operand1 = random.nextInt(MaxCount - 5) + 2;
                    operand2 = random.nextInt(MaxCount - operand1 - 1) + 2;
                    CorrectAnswer = operand1 + operand2;
                } else if (sign == SubtractionSign) {
                    SignText.setText("-");
                    // operand1 is at least 5 so that operand1 - 2 stays positive; the answer is
                    // always at least 1.
                    operand1 = random.nextInt(MaxCount - 5) + 5;
                    operand2 = random.nextInt(operand1 - 2) + 2;
                    CorrectAnswer = operand1 - operand2;
                } else if (sign == MultiplicationSign) {
                    SignText.setText("*");
                    // With MaxCount 20, operand1 is 2..10 and operand2 is 1..20/operand1, so the
                    // product never exceeds 20.
                    operand1 = random.nextInt(MaxCount / 2 - 1) + 2;
                    // With MaxCount 20 and operand1 3, this is nextInt(6)+1, so operand2 is 1..6
                    // and the product is at most 18.
                    operand2 = random.nextInt(MaxCount / operand1) + 1;
                    CorrectAnswer = operand1 * operand2;
                } else if (sign == DivisionSign) {
                    SignText.setText(":");
                    // operand1 is built as a multiple of operand2, so the division always has a
                    // whole answer; with MaxCount 20 and operand2 = 4, operand1 is 4, 8, ..., 20.
                    operand2 = random.nextInt(MaxCount / 2 - 1) + 2;
                    operand1 = (random.nextInt(MaxCount / operand2) + 1) * operand2;
                    // CorrectAnswer equals the multiplier drawn above, which is
                    // 1..MaxCount/operand2.
                    CorrectAnswer = operand1 / operand2;
                }
                Digit1Text.setText(String.valueOf(operand1));
                Digit2Text.setText(String.valueOf(operand2));
                // Each operand is at most 20 when MaxCount is 10 or 20, so it fits into one group
                // of 20 pictures; for 50 both containers are hidden.
                if (MathHelpSelected && (MaxCount == 10 || MaxCount == 20)) {
                    MathContainer1.setVisibility(View.VISIBLE);
                    MathContainer2.setVisibility(View.VISIBLE);
                    for (int i = 0; i < mathIDs.length; i++) {
                        // Slot i shows a picture when it is among the first operand1 slots of the
                        // first group or the first operand2 slots of the second group; for 3 + 4,
                        // slots 0..2 and 20..23 are shown and all others are hidden.
                        if ((i < operand1) || (i > 19 && i < 20 + operand2)) {
                            HelpImages[i].setVisibility(View.VISIBLE);
                            String path;
                            // For multiplication and division the second group uses one of 8 icons
                            // from math_icons, and all other pictures use one of 12 files from
                            // math_images, chosen at random for each slot.
                            if ((sign == MultiplicationSign || sign == DivisionSign) && (i > 19 && i < 20 + operand2))
                                path = "file:///android_asset/math_icons/math_icon" + random.nextInt(8) + ".webp";
                            else
                                path = "file:///android_asset/math_images/math" + random.nextInt(12) + ".webp";
                            // Glide loads the asset asynchronously and ties the request to this
                            // fragment's lifecycle.
                            Glide.with(this).load(Uri.parse(path)).into(HelpImages[i]);
                        } else HelpImages[i].setVisibility(View.GONE);
                    }
                } else {
                    MathContainer1.setVisibility(View.GONE);
                    MathContainer2.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) { //retry later
                // A NullPointerException means some view was not ready; the whole problem is
                // rebuilt 500 ms later on the current thread's looper, and the attachment check at
                // the top stops retries once the fragment is detached.
                new Handler().postDelayed(this::generateMath, 500);
            }
        }
    }

    /**
     * Builds and shows the settings dialog; its checkboxes and MathSettingsText are stored in
     * fields, so SaveSettings reads the dialog that was shown most recently.
     */
    private void showSettingsDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        final View dialogLayout = getLayoutInflater().inflate(R.layout.math_settings_dialog, null);
        builder.setView(dialogLayout);

        MathSettingsText = dialogLayout.findViewById(R.id.MathSettingsText);
        RadioGroup radioGroup = dialogLayout.findViewById(R.id.CountSelection);
        RadioButton radioButton = dialogLayout.findViewById(R.id.radio10);
        // The radio button and checkboxes are pre-checked from the current settings before any
        // listener is attached, so these calls change no field.
        if (MaxCount == 10)
            radioButton.setChecked(true);
        radioButton = dialogLayout.findViewById(R.id.radio20);
        if (MaxCount == 20)
            radioButton.setChecked(true);
        radioButton = dialogLayout.findViewById(R.id.radio50);
        if (MaxCount == 50)
            radioButton.setChecked(true);
        AdditionSelection = dialogLayout.findViewById(R.id.AdditionSelection);
        if (AdditionSelected)
            AdditionSelection.setChecked(true);
        SubtractionSelection = dialogLayout.findViewById(R.id.SubtractionSelection);
        if (SubtractionSelected)
            SubtractionSelection.setChecked(true);
        MultiplicationSelection = dialogLayout.findViewById(R.id.MultiplicationSelection);
        if (MultiplicationSelected)
            MultiplicationSelection.setChecked(true);
        DivisionSelection = dialogLayout.findViewById(R.id.DivisionSelection);
        if (DivisionSelected)
            DivisionSelection.setChecked(true);
        MathHelpSelection = dialogLayout.findViewById(R.id.MathHelpSelection);
        if(MathHelpSelected)
            MathHelpSelection.setChecked(true);
        Button SaveButton = dialogLayout.findViewById(R.id.SaveButton);
        SaveButton.setOnClickListener(this);
        // Picking 10 or 20 turns picture help on and picking 50 turns it off, writing both the
        // field and the checkbox; MaxCount changes here even if the dialog is closed without
        // saving, and the next generateMath uses it.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio10:
                    MaxCount = 10;
                    MathHelpSelected = true;
                    MathHelpSelection.setChecked(true);
                    break;
                case R.id.radio20:
                    MaxCount = 20;
                    MathHelpSelected = true;
                    MathHelpSelection.setChecked(true);
                    break;
                case R.id.radio50:
                    MaxCount = 50;
                    MathHelpSelected = false;
                    MathHelpSelection.setChecked(false);
                    break;
            }
        });

        // Unchecking the box from inside this listener fires it again with isChecked false, which
        // does nothing.
        MathHelpSelection.setOnCheckedChangeListener((buttonView, isChecked) -> { //MathHelp can't be selected when MaxCount=50
            if (isChecked && (MaxCount == 50)) {
                MathSettingsText.setText(R.string.no_math_help_text);
                MathHelpSelection.setChecked(false);
            }
        });

        dialog = builder.create();
        dialog.show();
        // Replaces the dialog window's default background with a transparent one, so only the
        // inflated layout draws a background.
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; the screen's buttons, the keypad and the
        // dialog's Save button all share this listener.
        switch (v.getId()) {
            case R.id.RefreshButton:
                ResultText.setText(R.string.start_math_text);
                AnswerText.setText(R.string.empty_text);
                generateMath();
                break;
            case R.id.ShowGameSettings:
                showSettingsDialog(v);
                break;
            case R.id.SaveButton:
                SaveSettings();
                break;
            case R.id.Number0:
            case R.id.Number1:
            case R.id.Number2:
            case R.id.Number3:
            case R.id.Number4:
            case R.id.Number5:
            case R.id.Number6:
            case R.id.Number7:
            case R.id.Number8:
            case R.id.Number9:
                // Caps the typed answer at three digits, which covers every answer up to MaxCount
                // 50 and keeps Integer.parseInt far from overflow.
                if (AnswerText.getText().toString().length() < 3) {
                    AnswerText.setText(AnswerText.getText().toString() + v.getContentDescription().toString());
                }
                break;
            case R.id.ClearAnswer:
                AnswerText.setText(R.string.empty_text);
                break;
            case R.id.EnterAnswer:
                String Answer = AnswerText.getText().toString();
                // The empty check comes before parsing, so pressing Enter with no digits counts as
                // a wrong answer instead of throwing.
                if (!Answer.equals("") && Integer.parseInt(Answer) == CorrectAnswer) {
                    ResultText.setText(R.string.correct_math_text);
                    AnswerText.setText(R.string.empty_text);
                    generateMath();
                    CorrectAnswerCounter++;
                    // On every fifth correct answer, either the loaded ad is shown or, when none
                    // is ready, a new load starts so that a later turn has one.
                    if (CorrectAnswerCounter == 5) {
                        CorrectAnswerCounter = 0;
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(getActivity());
                        } else {
                            LoadAds();
                            if (!InviteSent) { //show invite message only once
                                InviteSent = true;
                                // getActivity returns null once the fragment is detached, so the
                                // message is only sent while a host activity exists.
                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (mainActivity != null) {
                                    mainActivity.ShowMessage("invite_text");
                                }
                            }
                        }
                    }
                } else {
                    ResultText.setText(R.string.incorrect_math_text);
                    AnswerText.setText(R.string.empty_text);
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.math_fragment, container, false);

        ResultText = view.findViewById(R.id.ResultText);
        Digit1Text = view.findViewById(R.id.Digit1Text);
        SignText = view.findViewById(R.id.SignText);
        Digit2Text = view.findViewById(R.id.Digit2Text);
        AnswerText = view.findViewById(R.id.AnswerText);
        for (int i = 0; i < NumberButtonsIDs.length; i++) {
            NumberButtons[i] = view.findViewById(NumberButtonsIDs[i]);
            NumberButtons[i].setOnClickListener(this);
            NumberButtons[i].setContentDescription(String.valueOf(i)); //contentDescription used to determine number
        }

        ImageButton ShowOptions = view.findViewById(R.id.ShowGameSettings);
        ShowOptions.setOnClickListener(this);
        ImageButton refreshButton = view.findViewById(R.id.RefreshButton);
        refreshButton.setOnClickListener(this);
        ImageButton ClearAnswer = view.findViewById(R.id.ClearAnswer);
        ClearAnswer.setOnClickListener(this);
        ImageButton EnterAnswer = view.findViewById(R.id.EnterAnswer);
        EnterAnswer.setOnClickListener(this);

        // Binds the 40 help image views in mathIDs order, so that HelpImages indexes match the
        // slot numbering used by generateMath.
        for (int i = 0; i < mathIDs.length; i++) {
            HelpImages[i] = view.findViewById(mathIDs[i]);
        }
        MathContainer1 = view.findViewById(R.id.mathContainer1);
        MathContainer2 = view.findViewById(R.id.mathContainer2);

        // The first problem is generated at once with the default settings while the ad loads in
        // the background.
        LoadAds();
        generateMath();

        return view;
    }
}
