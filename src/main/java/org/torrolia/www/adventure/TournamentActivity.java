/*
 * Runs a timed quiz contest in which a one-second ticker first counts down to the next listed
 * start time, and inside an open window it checks the account and offers a start button. Starting
 * sets a 45-minute deadline and walks through the quiz questions one index at a time, in one of
 * three forms: choice buttons, dragging letter tiles onto word placeholders, or a puzzle page in a
 * web view. Each form ends a question the same way: it raises the score and question counters,
 * then either builds the next question with GenerateQuestions or calls TournamentFinished.
 * TournamentFinished records the score and may send it, and ResultsInfo later takes the send
 * status. The TournamentStarted flag, the counters and the ticker Runnable are shared across these
 * paths, so the order in which they are set matters.
 */
package org.torrolia.www.adventure;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.torrolia.www.adventure.service.MyDialogBuilder;
import org.torrolia.www.adventure.service.SendResults;
import org.torrolia.www.adventure.vectorchildfinder.VectorChildFinder;
import org.torrolia.www.adventure.vectorchildfinder.VectorDrawableCompat;

public class TournamentActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Application object cast from the application context in onCreate; every quiz, answer, image
     * and result lookup goes through it.
     */
    private GlobalClass globalVariable;
    private ImageButton BackButton;
    private TextView ResultText;
    private Button SaveButton;
    private TextView TimerText;
    private WebView PuzzlesContainer;
    private ConstraintLayout CharsContainer;
    private ConstraintLayout QuizContainer;
    private TextView QuestionText;

    /**
     * Tournament number, one more than the index of its window in tournamentsDates. Numbers 5 and
     * 6 are custom contests with levels.
     */
    private int CurrentTournament;
    /**
     * Level passed to quiz selection and result calls; it is read from globalVariable for
     * tournaments 5 and 6 and set to 0 for all others.
     */
    private int CurrentTournamentLevel;
    private int QuizID;
    /**
     * Zero-based index of the question on screen. Data lookups pass it plus one, and reaching
     * QuizQuestionsTexts.size() ends the contest.
     */
    private int CurrentQuestionCounter;
    /**
     * Number of answer buttons the user has currently selected; it goes down again when a button
     * is deselected.
     */
    private int CurrentQuestionAnswerCounter;
    /**
     * How many answers GenerateQuestions marked correct for the current choice question; when the
     * selection count reaches it, CheckAnswer runs automatically.
     */
    private int CurrentAnswerCorrectCounter;
    /**
     * Running score: one per choice question answered exactly, per completed word and per solved
     * puzzle.
     */
    private int CorrectAnswerCounter;
    /**
     * False before start and again after TournamentFinished; it decides which branch the ticker
     * takes and what answer buttons and puzzle callbacks do.
     */
    private boolean TournamentStarted = false;
    /**
     * Window start times in DATE_FORMAT, matched by index with tournamentsEndDates; index i is
     * tournament i + 1 and the ticker scans them in this order.
     */
    private String[] tournamentsDates = {
            "2020-10-03 13:00:00",
            "2020-10-10 13:00:00",
            "2020-10-17 13:00:00",
            "2020-10-24 13:00:00",
            "2021-01-15 00:00:00",
            "2021-02-15 00:00:00",
    };
    /**
     * End of each window; between a start and its end the contest can be started.
     */
    private String[] tournamentsEndDates = {
            "2020-10-03 17:00:00",
            "2020-10-10 17:00:00",
            "2020-10-17 17:00:00",
            "2020-10-24 17:00:00",
            "2021-01-25 00:00:00",
            "2021-03-01 00:00:00",
    };
    /**
     * Deadline in epoch milliseconds, set when the start button is pressed.
     */
    private long TournamentEndTime;
    /**
     * Created during field initialisation with no looper argument, so it posts to the thread that
     * builds the activity, which is the one that may touch the views.
     */
    private Handler handler = new Handler();
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * One entry per letter of the current word. 999 is the marker for both empty and placed, and
     * onTouch treats the word as done once every entry is 999.
     */
    private int[] UsedPositions;

    /**
     * Five answer slots; QuestionImages and AnswerImages use the same index, so answer i shows its
     * picture in QuestionImages[i] with label AnswerImages[i].
     */
    private Button[] AnswerButtons = new Button[5];
    private ImageView[] QuestionImages = new ImageView[5];
    private ImageView[] AnswerImages = new ImageView[5];
    /**
     * Image name of the current puzzle, read by the page through getPuzzleUrl after
     * GenerateQuestions loads it.
     */
    private String puzzleUrl;


    /**
     * Drawable name stems matched by index with UkrCharArray; a letter at index j is drawn with
     * "ic_" plus entry j.
     */
    private String[] UkrCharImageArray = {
            "rus_a",
            "rus_b",
            "rus_v",
            "rus_g",
            "rus_d",
            "rus_ye",
            "rus_zh",
            "rus_z",
            "rus_i",
            "rus_k",
            "rus_l",
            "rus_m",
            "rus_n",
            "rus_o",
            "rus_p",
            "rus_r",
            "rus_s",
            "rus_t",
            "rus_u",
            "rus_f",
            "rus_x",
            "rus_ts",
            "rus_ch",
            "rus_sh",
            "rus_shch",
            "eng_i",
            "rus_mzn",
            "ukr_e",
            "rus_yu",
            "rus_ya",
            "ukr_i",
    };
    /**
     * Letters looked up by index to find their drawable stem in UkrCharImageArray; the two arrays
     * must keep the same length and order.
     */
    private String[] UkrCharArray = {
            "\u0430",
            "\u0431",
            "\u0432",
            "\u0433",
            "\u0434",
            "\u0435",
            "\u0436",
            "\u0437",
            "\u0438",
            "\u043a",
            "\u043b",
            "\u043c",
            "\u043d",
            "\u043e",
            "\u043f",
            "\u0440",
            "\u0441",
            "\u0442",
            "\u0443",
            "\u0444",
            "\u0445",
            "\u0446",
            "\u0447",
            "\u0448",
            "\u0449",
            "\u0456",
            "\u044c",
            "\u0454",
            "\u044e",
            "\u044f",
            "\u0457",
    };
    /**
     * Seven placeholders for word letters, so a word can have at most seven letters before the
     * indexing runs past the arrays.
     */
    private ImageView[] WordButtons = new ImageView[7];
    private int[] WordButtonsIDs = {
            R.id.WordButton1,
            R.id.WordButton2,
            R.id.WordButton3,
            R.id.WordButton4,
            R.id.WordButton5,
            R.id.WordButton6,
            R.id.WordButton7,
    };
    /**
     * Seven draggable letter tiles. Each content description first holds its letter, then the
     * comma list of word positions it may fill.
     */
    private ImageView[] CharButtons = new ImageView[7];
    private int[] CharButtonsIDs = {
            R.id.CharButton1,
            R.id.CharButton2,
            R.id.CharButton3,
            R.id.CharButton4,
            R.id.CharButton5,
            R.id.CharButton6,
            R.id.CharButton7,
    };
    /**
     * Offset between the tile's top-left corner and the finger, taken on ACTION_DOWN so the tile
     * does not jump to the finger while it moves.
     */
    private float dX;
    private float dY;

    /**
     * Question texts of the running quiz; the list size is the question count used for finishing
     * and scoring.
     */
    private ArrayList<String> QuizQuestionsTexts = new ArrayList<>();
    /**
     * Flags for the current question by answer index, where 1 marks a correct answer.
     */
    private ArrayList<Integer> QuizCorrectAnswers = new ArrayList<>();
    /**
     * Answer numbers the user has selected; CheckAnswer looks for answer i under number i + 1.
     */
    private ArrayList<Integer> UserAnswersArray = new ArrayList<>();

    private int[] AnswerButtonIDs = {
            R.id.Answer1Button,
            R.id.Answer2Button,
            R.id.Answer3Button,
            R.id.Answer4Button,
            R.id.Answer5Button
    };
    private int[] QuestionImagesIDs = {
            R.id.QuestionImage1,
            R.id.QuestionImage2,
            R.id.QuestionImage3,
            R.id.QuestionImage4,
            R.id.QuestionImage5
    };
    private int[] AnswerImagesIDs = {
            R.id.QuestionImage1Label,
            R.id.QuestionImage2Label,
            R.id.QuestionImage3Label,
            R.id.QuestionImage4Label,
            R.id.QuestionImage5Label
    };
    /**
     * Ticker created by countDownStart; because it reposts itself, each removeCallbacks with it
     * stops the countdown.
     */
    private Runnable runnable;

    static {
        // Lets AppCompat inflate vector drawables from resources, which the letter tiles and
        // VectorChildFinder rely on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * The base context is passed through MyContextWrapper.wrap, so resources and strings the
     * activity reads come from the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    /**
     * During a running contest, back opens a dialog instead of leaving; before or after it, back
     * returns to MainActivity and closes this screen.
     */
    @Override
    public void onBackPressed() {
        if (TournamentStarted) {
            // Showing a dialog on a closing or destroyed activity would fail, so it is skipped
            // then.
            if (!isDestroyed() && !isFinishing()) {
                Dialog myDialog = new MyDialogBuilder().getMyDialog(
                        TournamentActivity.this,
                        getLayoutInflater(),
                        "usual",
                        "tournament_back_button",
                        "",
                        getSupportFragmentManager()
                );
                // The window is fetched after show and its background is made transparent, so only
                // the dialog's own layout is drawn.
                myDialog.show();
                if (myDialog.getWindow() != null) {
                    myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        } else {
            Intent intent = new Intent(TournamentActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Bridge the puzzle page calls under the name AndroidFunction; the getters hand it fixed
     * settings and setGamePoints reports a solved puzzle.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public int getAmountOfPuzzles() {
            // Fixed piece count handed to every puzzle.
            return 12;
        }
        @JavascriptInterface
        public String getPuzzleType() {
            // The settings are returned as the strings "true" and "false", not as booleans.
            return "false";
        }
        @JavascriptInterface
        public String getPuzzleRotate() {
            return "false";
        }
        @JavascriptInterface
        public String getPuzzlePreview() {
            return "true";
        }
        @JavascriptInterface
        public String getPuzzleUrl() {
            // Path relative to the puzzle page in the assets, going up one folder into the image
            // folder.
            return "../kolosok_images/" + puzzleUrl + ".webp";
        }

        /**
         * Called from the page when a puzzle is solved, and it advances the quiz like a correct
         * answer.
         */
        @JavascriptInterface
        public void setGamePoints() {
            // Bridge methods run on a WebView background thread, so the counters and views are
            // touched only inside runOnUiThread.
            TournamentActivity.this.runOnUiThread(() -> {
                // A puzzle solved after the timer ended the contest counts no more.
                if (!TournamentStarted) return;
                CorrectAnswerCounter++;
                CurrentQuestionCounter++;
                // The last question ends the contest and stops the ticker first, so the deadline
                // branch cannot call TournamentFinished a second time.
                if (CurrentQuestionCounter == QuizQuestionsTexts.size()) {
                    handler.removeCallbacks(runnable);
                    TournamentFinished();
                } else {
                    GenerateQuestions();
                }
            });
        }
    }

    /**
     * Controls navigation inside the puzzle view: asset pages stay in the view, web links open
     * elsewhere, and every link is reported as handled.
     */
    private static class MyWebViewClient extends WebViewClient {
        private static final String ASSET_URL_PREFIX = "file:///android_asset/";

        /**
         * Newer platforms call this overload; both route the URL to handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            return handleUrl(webview, request.getUrl().toString());
        }

        /**
         * Older platforms call this string overload instead, so both are kept.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        private boolean handleUrl(WebView view, String url) {
            // Only asset URLs without ".." load here, which keeps navigation inside the asset
            // folder.
            if (url != null && url.startsWith(ASSET_URL_PREFIX) && !url.contains("..")) {
                view.loadUrl(url);
                return true;
            }
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Flag added because the intent is started from the view's context rather than
                    // directly from the activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to open the link, the error is printed and the link is still
                    // consumed.
                    e.printStackTrace();
                }
            }
            // Returns true on every path, so the view itself never loads a URL, including other
            // schemes, which are dropped.
            return true;
        }
    }

    /**
     * Scores a choice question once the user has selected as many answers as it has correct ones,
     * then moves on. For example, with correct answers 1 and 2, selecting 1 and 3 reaches the
     * count of two, but 2 is missing, so no point.
     */
    private void CheckAnswer() {
        // Compare user answers with correct answers
        boolean CorrectCheck = true;
        // Only checks that every correct answer is selected. Since this runs when the selection
        // count equals the correct count, any wrong pick leaves a correct one out.
        for (int i = 0; i < QuizCorrectAnswers.size(); i++) {
            if (QuizCorrectAnswers.get(i) == 1 && !UserAnswersArray.contains(i + 1)) {
                CorrectCheck = false;
                break;
            }
        }
        if (CorrectCheck) {
            CorrectAnswerCounter++;
        }

        // Get next question
        CurrentQuestionCounter++;
        // Ending on the last question also stops the ticker before TournamentFinished.
        if (CurrentQuestionCounter == QuizQuestionsTexts.size()) {
            handler.removeCallbacks(runnable);
            TournamentFinished();
        } else {
            // Set next questions and answers
            GenerateQuestions();
        }
    }

    /**
     * Builds the screen for question CurrentQuestionCounter. It clears the previous selection,
     * then shows either a puzzle, a word to assemble from letters, or up to five choice buttons
     * with optional images.
     */
    private void GenerateQuestions() {
        // Reset answer state of the previous question
        CurrentQuestionAnswerCounter = 0;
        int i;
        UserAnswersArray.clear();
        CurrentAnswerCorrectCounter = 0;
        // All five slots are hidden first, so a question with fewer answers or images shows no
        // leftovers.
        for (i = 0; i < AnswerButtonIDs.length; i++) {
            QuestionImages[i].setVisibility(View.GONE);
            AnswerImages[i].setVisibility(View.GONE);
            AnswerButtons[i].setVisibility(View.GONE);
        }


        QuestionText.setText(QuizQuestionsTexts.get(CurrentQuestionCounter));
        // Zero-based indices 4, 9, 18 of quiz 10012 and 8, 19, 35 of quiz 10013 are puzzles
        // handled in the else branch; every other question of any quiz goes here.
        if ((
                QuizID != 10012 ||
                        (
                                CurrentQuestionCounter != 4 &&
                                        CurrentQuestionCounter != 9 &&
                                        CurrentQuestionCounter != 18
                        )
        ) && (
                QuizID != 10013 ||
                        (
                                CurrentQuestionCounter != 8 &&
                                        CurrentQuestionCounter != 19 &&
                                        CurrentQuestionCounter != 35
                        )
        )
        ) {
            // Hidden so a puzzle from an earlier question does not stay on screen.
            PuzzlesContainer.setVisibility(View.GONE);
            // Check if this question contains any images
            final ArrayList<String> QuestionImagesNames =
                    globalVariable.GetKolosokQuestionImages(QuizID, CurrentQuestionCounter + 1);
            // Question images fill QuestionImages from slot 0; there are only five slots.
            if (QuestionImagesNames.size() > 0) {
                // When image found process it
                for (i = 0; i < QuestionImagesNames.size(); i++) {
                    // Images are loaded at original size from the app's asset folder, and the path
                    // is kept as the content description.
                    String ImagePath =
                            "file:///android_asset/kolosok_images/" + QuestionImagesNames.get(i) + ".webp";
                    Glide.with(this)
                            .load(Uri.parse(ImagePath))
                            .apply(new RequestOptions().override(Target.SIZE_ORIGINAL))
                            .into(QuestionImages[i]);
                    QuestionImages[i].setContentDescription(ImagePath);
                    QuestionImages[i].setVisibility(View.VISIBLE);
                }
            }

            // Get answers for question
            ArrayList<ArrayList> QuizAnswersData = globalVariable.GetQuizAnswers(QuizID, CurrentQuestionCounter + 1);
            // The answer data is a list of three parallel lists: texts, image names and
            // correctness flags.
            final ArrayList<String> QuizAnswersTexts = QuizAnswersData.get(0);
            final ArrayList<String> QuizAnswersImagesNames = QuizAnswersData.get(1);
            // The flag list is then replaced by the one returned for this question, which
            // CheckAnswer reads later.
            QuizCorrectAnswers.clear();
            QuizCorrectAnswers = QuizAnswersData.get(2);

            // These indices are word questions: the first answer text, lowercased, is the word the
            // letter tiles must spell.
            if ((QuizID == 10012 && (
                    CurrentQuestionCounter == 0 ||
                            CurrentQuestionCounter == 1 ||
                            CurrentQuestionCounter == 6 ||
                            CurrentQuestionCounter == 10 ||
                            CurrentQuestionCounter == 12 ||
                            CurrentQuestionCounter == 14 ||
                            CurrentQuestionCounter == 16
            )) || (QuizID == 10013 && (
                    CurrentQuestionCounter == 1 ||
                            CurrentQuestionCounter == 15 ||
                            CurrentQuestionCounter == 27 ||
                            CurrentQuestionCounter == 31
            ))) {
                CharsContainer.setVisibility(View.VISIBLE);
                String AnimalName = QuizAnswersTexts.get(0).toLowerCase();
                SetCharAndAnimalImage(AnimalName);
            } else {
                CharsContainer.setVisibility(View.GONE);
                // Answer i fills button i, so a question with more than five answers would run
                // past the arrays.
                for (i = 0; i < QuizAnswersTexts.size(); i++) {
                    AnswerButtons[i].setText(QuizAnswersTexts.get(i));
                    AnswerButtons[i].setBackgroundResource(R.drawable.button_bg);
                    AnswerButtons[i].setVisibility(View.VISIBLE);
                    // "no_image" marks an answer without a picture; otherwise the picture takes
                    // slot i of QuestionImages, over any question image there.
                    if (!QuizAnswersImagesNames.get(i).equals("no_image")) {
                        String AnswerImagePath =
                                "file:///android_asset/kolosok_images/" + QuizAnswersImagesNames.get(i) + ".webp";
                        Glide.with(this)
                                .load(Uri.parse(AnswerImagePath))
                                .apply(new RequestOptions().override(Target.SIZE_ORIGINAL))
                                .into(QuestionImages[i]);
                        QuestionImages[i].setContentDescription(AnswerImagePath);
                        QuestionImages[i].setVisibility(View.VISIBLE);
                        AnswerImages[i].setVisibility(View.VISIBLE);
                    }
                    // Counts the correct answers, so the onClick auto-check knows how many
                    // selections end the question.
                    if (QuizCorrectAnswers.get(i) == 1) {
                        CurrentAnswerCorrectCounter++;
                    }
                }
            }
        } else {
            // Puzzle question shown in the web view
            CharsContainer.setVisibility(View.GONE);
            // Puzzle question: the first question image becomes the puzzle picture and the puzzle
            // page is reloaded.
            PuzzlesContainer.setVisibility(View.VISIBLE);
            final ArrayList<String> QuestionImagesNames =
                    globalVariable.GetKolosokQuestionImages(QuizID, CurrentQuestionCounter + 1);
            // Set before loadUrl, so the page finds it when it calls getPuzzleUrl.
            puzzleUrl = QuestionImagesNames.get(0);
            PuzzlesContainer.loadUrl("file:///android_asset/puzzles/index.php");

        }
    }



    /**
     * Lays out a word-building task: one placeholder per letter, each letter drawn as a tile in a
     * slot from GenerateNewPos with a random colour, and each tile tagged with the word positions
     * it may fill.
     */
    private void SetCharAndAnimalImage(String AnimalName) {
        int i;

        // Put invisible chars and char places to their positions
        for (i = 0; i < WordButtonsIDs.length; i++) {
            // Return animation to start position
            WordButtons[i].animate().translationX(0).translationY(0).start();
            // Each placeholder and tile is sent back to its layout place and hidden, clearing the
            // drag offsets of the last word.
            WordButtons[i].setVisibility(View.GONE);
            // Return animation to start position
            CharButtons[i].animate().translationX(0).translationY(0).start();
            CharButtons[i].setVisibility(View.GONE);
        }

        // Get Cyrillic name for current animal and iterate them one by one
        String[] Chars = new String[AnimalName.length()];
        // Generate unique positions for chars to place
        UsedPositions = new int[AnimalName.length()];
        // Every entry starts at 999, and GenerateNewPos then receives the array it fills in.
        for (i = 0; i < AnimalName.length(); i++) {
            // Fill array with wrong value first
            UsedPositions[i] = 999;
        }

        // For letter i, the tile in slot UsedPositions[i] shows that letter, and its content
        // description temporarily holds the letter itself.
        for (i = 0; i < AnimalName.length(); i++) {
            Chars[i] = String.valueOf(AnimalName.charAt(i));
            String SiteCharImageName = "";
            // Linear search for the letter's index in UkrCharArray, which picks its drawable stem.
            for (int j = 0; j < UkrCharArray.length; j++) {
                if (Chars[i].equals(UkrCharArray[j])) {
                    SiteCharImageName = UkrCharImageArray[j];
                    break;
                }
            }
            // Need to show words placeholders
            WordButtons[i].setVisibility(View.VISIBLE);
            // Find drawable for this char
            int drawableId = getResources().getIdentifier(
                    "ic_" + SiteCharImageName, "drawable", getPackageName()
            );
            // Generate new position for char
            UsedPositions[i] = globalVariable.GenerateNewPos(UsedPositions, AnimalName.length(), UsedPositions.length);

            // Put generated char image to generated place
            CharButtons[UsedPositions[i]].setVisibility(View.VISIBLE);
            // The drawable id comes from getIdentifier on "ic_" plus the stem.
            CharButtons[UsedPositions[i]].setImageResource(drawableId);
            CharButtons[UsedPositions[i]].setContentDescription(Chars[i]);

            // Color the char with a random color
            int rand = new Random().nextInt(24) + 1;
            // The random number in the range 1 to 24 picks one of the colour resources named
            // coloring1 to coloring24.
            int colorId = getResources().getIdentifier(
                    "coloring" + rand,
                    "color",
                    getPackageName()
            );
            // The finder binds the vector drawable to the tile, so its named paths can be
            // recoloured in place.
            VectorChildFinder vector = new VectorChildFinder(
                    this,
                    drawableId,
                    CharButtons[UsedPositions[i]]
            );
            // Up to three named paths per letter get the same colour, and a missing path is
            // skipped.
            VectorDrawableCompat.VFullPath path1 = vector.findPathByName("char_color_1");
            VectorDrawableCompat.VFullPath path2 = vector.findPathByName("char_color_2");
            VectorDrawableCompat.VFullPath path3 = vector.findPathByName("char_color_3");

            if (path1 != null) path1.setFillColor(ContextCompat.getColor(this, colorId));
            if (path2 != null) path2.setFillColor(ContextCompat.getColor(this, colorId));
            if (path3 != null) path3.setFillColor(ContextCompat.getColor(this, colorId));
            // Redrawn so the changed path colours show.
            CharButtons[UsedPositions[i]].invalidate();
        }

        // Create char positions one by one
        for (i = 0; i < AnimalName.length(); i++) {
            // Get char from char placeholder image
            String CharToCompare = CharButtons[i].getContentDescription().toString();
            // Create empty list for numbers of char in animal name
            String CharPositions = "";
            // Loop through all chars from animal name
            for (int j = 0; j < AnimalName.length(); j++) {
                // If char from placeholder equals char from animal name then add this number
                if (CharToCompare.equals(String.valueOf(AnimalName.charAt(j)))) {
                    // If empty string then just set current number
                    if (CharPositions.equals("")) {
                        // Collects every position of the tile's letter. For a three-letter word
                        // with the same letter first and last, that tile gets "0,2", so either
                        // placeholder accepts it.
                        CharPositions = String.valueOf(j);
                    } else {
                        // In other case add comma at first
                        CharPositions += "," + j;
                    }
                }
            }
            // All done set description to images with char to work
            CharButtons[i].setContentDescription(CharPositions);
        }
    }

    /**
     * Ends the contest: it clears the running flag, builds the summary text, stores and may send
     * the score, then hides every question view and shows the back button.
     */
    private void TournamentFinished() {
        // Cleared first, so answer buttons, puzzle callbacks and completed words no longer score
        // after this point.
        TournamentStarted = false;
        globalVariable.setCurrentTournamentLevel(CurrentTournament);

        // Summary: success line, correct count and total question count.
        String FinalText = getResources().getString(R.string.success_text) + "\n" +
                getResources().getString(R.string.quiz_finish_correct_text) + " " +
                CorrectAnswerCounter + "\n" +
                getResources().getString(R.string.quiz_finish_total_text) + " " +
                QuizQuestionsTexts.size() + "\n\n";
        // Custom contests show the level value from globalVariable, and the others show the
        // certificate text.
        if (CurrentTournament == 5 || CurrentTournament == 6) {
            FinalText += getResources().getString(R.string.finished_custom_contest_text) + " " +
                    globalVariable.getCurrentTournamentLevel(CurrentTournament);
        } else {
            FinalText += getResources().getString(R.string.certificate_text);
        }
        // Send results only for a known user
        if (!globalVariable.getUserID().equals("empty") && CurrentQuestionCounter != 0) {
            // Integer percentage of all questions, so those left when the timer ends count as
            // wrong. It rounds down: 17 correct of 20 gives 85.
            int CorrectAnswersPrecent = CorrectAnswerCounter * 100 / QuizQuestionsTexts.size();
            // Score stored locally for this tournament and level before it is sent.
            globalVariable.setTournamentResult(CurrentTournament, CurrentTournamentLevel, CorrectAnswersPrecent);
            // Custom contests send their level with type "custom_contest"; the others send level 0
            // with type "contest".
            if (CurrentTournament == 5 || CurrentTournament == 6) {
                new SendResults(
                        TournamentActivity.this,
                        globalVariable.getUserID(),
                        QuizID,
                        CorrectAnswersPrecent,
                        "custom_contest",
                        "tournament",
                        CurrentTournament,
                        CurrentTournamentLevel
                ).execute();
            } else {
                new SendResults(
                        TournamentActivity.this,
                        globalVariable.getUserID(),
                        QuizID,
                        CorrectAnswersPrecent,
                        "contest",
                        "tournament",
                        CurrentTournament,
                        0
                ).execute();
            }
        }

        // The summary replaces the question text, and all answer slots are hidden.
        QuestionText.setText(FinalText);
        for (int i = 0; i < AnswerButtonIDs.length; i++) {
            QuestionImages[i].setVisibility(View.GONE);
            AnswerImages[i].setVisibility(View.GONE);
            AnswerButtons[i].setVisibility(View.GONE);
        }
        CharsContainer.setVisibility(View.GONE);
        PuzzlesContainer.setVisibility(View.GONE);
        BackButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the one-second ticker. Before the start it shows the time left to the next window or
     * handles an open window; during the contest it shows the remaining time and ends the contest
     * at the deadline.
     */
    private void countDownStart() {
        // Create a Runnable Thread that Handler class will start and stop after every second
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The next tick is posted before the work, so it keeps running even if this
                    // tick throws; removeCallbacks in the branches below cancels that posted tick.
                    handler.postDelayed(this, 1000);
                    Date CurrentDate = new Date();

                    // Windows are checked in array order, and the first one that has not started
                    // or is still open decides the message.
                    if (!TournamentStarted) {
                        // Show some text to user about when quiz is starting
                        for (int i = 0; i < tournamentsDates.length; i++) {
                            // The string is parsed with the pattern in the device's default time
                            // zone.
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                            Date TournamentStartDate = sdf.parse(tournamentsDates[i]);
                            if (!CurrentDate.after(TournamentStartDate)) {
                                // Whole seconds until the start. For example, 90061 seconds gives
                                // 1 day, 1 hour, 1 minute and 1 second, shown as the day text then
                                // 01:01:01.
                                int diff = (int) ((TournamentStartDate.getTime() - CurrentDate.getTime()) / 1000);
                                int days = diff / 86400;
                                int hours = (diff / 3600) % 24;
                                int minutes = (diff / 60) % 60;
                                int seconds = diff % 60;

                                String TournamentResult = getResources().getString(R.string.timer_text) + " " +
                                        getDaysRemain(days) +
                                        String.format("%02d", hours) + ":" +
                                        String.format("%02d", minutes) + ":" +
                                        String.format("%02d", seconds);
                                ResultText.setText(TournamentResult);
                                // The countdown uses only the nearest future window.
                                break;
                            } else if (CurrentDate.before(sdf.parse(tournamentsEndDates[i]))) {
                                // We are here if it was already started but not ended
                                handler.removeCallbacks(runnable);

                                // Current tournament number is position in arrays plus 1
                                if (globalVariable.getTournamentFinished(i + 1)) {
                                    // An account that has already finished this tournament sees a
                                    // message with its user id and gets no start button; the
                                    // ticker is already stopped.
                                    String TournamentResult = getResources().getString(R.string.this_account_end_tournament_text)
                                            + " " + globalVariable.getUserID();
                                    ResultText.setText(TournamentResult);
                                    break;
                                }

                                // Set only here and for administrators in onCreate; the start
                                // button relies on it.
                                CurrentTournament = i + 1;

                                // Tournament 5 needs a class number of at most 4 and tournament 6
                                // needs 12; the class number must parse as an integer, or the
                                // catch below prints the error.
                                if (CurrentTournament == 5 && Integer.parseInt(globalVariable.getClassNumber()) > 4) {
                                    String TournamentResult = getResources().getString(R.string.this_account_too_old);
                                    ResultText.setText(TournamentResult);
                                    break;
                                } else if (CurrentTournament == 6 && Integer.parseInt(globalVariable.getClassNumber()) != 12) {
                                    String TournamentResult = getResources().getString(R.string.this_account_is_not_teacher);
                                    ResultText.setText(TournamentResult);
                                    break;
                                }

                                // Only the custom contests read a stored level; others use level
                                // 0.
                                if (CurrentTournament == 5 || CurrentTournament == 6) {
                                    CurrentTournamentLevel = globalVariable.getCurrentTournamentLevel(CurrentTournament);
                                } else {
                                    CurrentTournamentLevel = 0;
                                }

                                // The ticker is stopped, so this message and the start button stay
                                // until the user acts.
                                ResultText.setText(R.string.start_tournament_text);
                                SaveButton.setVisibility(View.VISIBLE);
                                break;
                            } else {
                                // This window is over; only after the last one does the screen say
                                // no window remains.
                                if (i == tournamentsDates.length - 1) {
                                    // We are here only if current time is higher than latest tournament
                                    ResultText.setText(R.string.tournament_next_step_text);
                                }
                                continue;
                            }
                        }

                    } else {
                        int diff;
                        Date ExpireDate = new Date(TournamentEndTime);
                        // Milliseconds to the deadline, or at the deadline the contest ends with
                        // the questions left unanswered.
                        if (!CurrentDate.after(ExpireDate)) {
                            diff = (int) (ExpireDate.getTime() - CurrentDate.getTime());
                        } else {
                            // timer reached 0
                            handler.removeCallbacks(runnable);
                            TournamentFinished();
                            return;
                        }
                        // Minutes are taken modulo 60, which is enough for the 45-minute span. For
                        // example, 2700000 ms shows 45:00 and 61000 ms shows 01:01.
                        int minutes = (diff / (60 * 1000)) % 60;
                        int seconds = (diff / 1000) % 60;

                        String TournamentTimer = String.format("%02d", minutes) + ":" +
                                String.format("%02d", seconds);
                        TimerText.setText(TournamentTimer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // First tick runs immediately, then every second.
        handler.postDelayed(runnable, 0);
    }

    /**
     * Chooses the day-word form from the count. 1, 21, 31, 41 and so on take the singular form,
     * and 2–4, 22–24, 32–34 and so on take the few form. Everything else takes the many form,
     * including 11–14 (and 111–114). The result always ends with ", ", ready for the hh:mm:ss part.
     */
    private String getDaysRemain(int days) {
        // Example: 112 keeps the last two digits, 12, which is at most 20, so it takes the many
        // form; 23 is above 20, keeps 3 and takes the few form.
        String out = "";

        // Only the last two digits matter, and above 20 only the last one.
        switch (String.valueOf(days % 100 > 20 ? days % 10 : days % 100)) {
            case "1":
            case "21":
            case "31": {
                out = days + " " + getResources().getString(R.string.timer_1_day_text);
                break;
            }
            case "2":
            case "3":
            case "4":
            case "22":
            case "23":
            case "24":
            case "32":
            case "33":
            case "34": {
                out = days + " " + getResources().getString(R.string.timer_234_days_text);
                break;
            }
            default: {
                out = days + " " + getResources().getString(R.string.timer_567890_days_text);
            }
        }

        // The day text is then followed by the hh:mm:ss part in countDownStart.
        return out + ", ";
    }

    /**
     * Takes the status of a result send. A non-empty status marks the result as sent, and outside
     * the custom contests it shows the certificate with an invite button. A null or empty status
     * marks it as not sent.
     */
    public void ResultsInfo(String ResultsStatus) {
        if (ResultsStatus != null && !ResultsStatus.equals("")) {
            // User got response for current results i.e. received backend answer
            globalVariable.setTournamentResultSent(CurrentTournament, CurrentTournamentLevel, true);
            // Only tournaments other than 5 and 6 have certificates, and nothing is drawn on a
            // closing screen.
            if (CurrentTournament != 5 && CurrentTournament != 6 && !isDestroyed() && !isFinishing()) {
                // Load certificate image
                String FinalText = getResources().getString(R.string.success_text) + "\n" +
                        getResources().getString(R.string.quiz_finish_correct_text) + " " +
                        CorrectAnswerCounter + "\n" +
                        getResources().getString(R.string.quiz_finish_total_text) + " " +
                        QuizQuestionsTexts.size() + "\n\n" +
                        getResources().getString(R.string.tournament_invite_text);

                QuestionText.setText(FinalText);

                String CertPath = "https://contest-site.example/app/";
                // Tournament 1 has its own folder; tournament n from 2 up uses folder n − 1, so
                // tournament 3 reads from folder 2, followed by the user id and "_small.jpg".
                if (CurrentTournament == 1) {
                    CertPath += "certificates/";
                } else {
                    CertPath += "certs/" + (CurrentTournament - 1) + "/small/";
                }
                CertPath += globalVariable.getUserID() + "_small.jpg";
                Glide.with(TournamentActivity.this)
                        .load(Uri.parse(CertPath))
                        .into(QuestionImages[0]);
                QuestionImages[0].setContentDescription(CertPath);
                QuestionImages[0].setVisibility(View.VISIBLE);
                // The first answer button is reused as the invite button; onClick treats it that
                // way because TournamentStarted is false by now.
                AnswerButtons[0].setText(R.string.invite_yes_text);
                AnswerButtons[0].setBackgroundResource(R.drawable.button_bg);
                AnswerButtons[0].setVisibility(View.VISIBLE);
            }
        } else {
            // A failed or empty response is recorded as not sent for this tournament and level.
            globalVariable.setTournamentResultSent(CurrentTournament, CurrentTournamentLevel, false);
        }
    }

    /**
     * Opens the system chooser so the user can share the given text with any app that accepts
     * plain text.
     */
    public void ShowIntent(String ShareText) {
        // Show chooser to share the given text
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, ShareText);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.invite_header)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so the drag bounds and placeholder positions do not change with
        // rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tournament);

        // Set before anything reads it: the administrator check and the ticker both depend on it.
        globalVariable = (GlobalClass) getApplicationContext();

        BackButton = findViewById(R.id.BackButton);
        BackButton.setOnClickListener(this);

        ResultText = findViewById(R.id.ResultText);
        SaveButton = findViewById(R.id.SaveButton);
        SaveButton.setOnClickListener(this);
        TimerText = findViewById(R.id.TimerText);

        QuizContainer = findViewById(R.id.QuizContainer);
        QuestionText = findViewById(R.id.QuestionText);
        // Answer buttons and question images all report to onClick; the labels only show and hide.
        for (int i = 0; i < AnswerButtonIDs.length; i++) {
            AnswerButtons[i] = findViewById(AnswerButtonIDs[i]);
            AnswerButtons[i].setOnClickListener(this);
            QuestionImages[i] = findViewById(QuestionImagesIDs[i]);
            QuestionImages[i].setOnClickListener(this);

            AnswerImages[i] = findViewById(AnswerImagesIDs[i]);
        }

        // Puzzles
        PuzzlesContainer = findViewById(R.id.PuzzlesContainer);
        // Wide viewport with initial scale 1 lets the page's own viewport settings size the
        // puzzle.
        PuzzlesContainer.getSettings().setUseWideViewPort(true);
        PuzzlesContainer.setInitialScale(1);

        // The puzzle page needs JavaScript and file access to load its scripts and the image path
        // from getPuzzleUrl.
        PuzzlesContainer.getSettings().setJavaScriptEnabled(true);
        PuzzlesContainer.getSettings().setAllowContentAccess(true);
        PuzzlesContainer.getSettings().setAllowFileAccess(true);
        PuzzlesContainer.getSettings().setAllowFileAccessFromFileURLs(true);
        // Universal access from file URLs stays off, while access between file URLs stays on.
        PuzzlesContainer.getSettings().setAllowUniversalAccessFromFileURLs(false);

        PuzzlesContainer.setWebViewClient(new MyWebViewClient());
        // The page reaches WebAppInterface under the name AndroidFunction.
        PuzzlesContainer.addJavascriptInterface(new WebAppInterface(this), "AndroidFunction");


        CharsContainer = findViewById(R.id.CharsContainer);

        // Placeholders and tiles are matched by index, and only tiles take touches.
        for (int i = 0; i < WordButtonsIDs.length; i++) {
            WordButtons[i] = findViewById(WordButtonsIDs[i]);
            CharButtons[i] = findViewById(CharButtonsIDs[i]);
            CharButtons[i].setOnTouchListener(this);
        }
        // Check does current user have access to all quizes
        if (globalVariable.getUserID().equals("administrator_1") ||
                globalVariable.getUserID().equals("administrator_2") ||
                globalVariable.getUserID().equals("administrator_3") ||
                globalVariable.getUserID().equals("administrator_4") ||
                globalVariable.getUserID().equals("administrator_5")
        ) {
            // Only a window sets the tournament number, and 0 names no quiz; administrators get
            // tournament 4, whose quizzes hold all three question kinds.
            CurrentTournament = 4;
            ResultText.setText(R.string.start_tournament_text);
            SaveButton.setVisibility(View.VISIBLE);
        } else {
            // Everyone else waits for the ticker to find an open window before a start button
            // appears.
            countDownStart();
        }
    }

    /**
     * The ticker reposts itself, so it is removed here after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ticker reposts itself, so it is removed here to stop touching the gone screen.
        handler.removeCallbacks(runnable);
    }

    /**
     * Handles back, the start button and the five answer buttons; the answer buttons select
     * answers while the contest runs and act as result actions after it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BackButton: {
                // User will return back
                Intent intent = new Intent(TournamentActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.Answer1Button:
            case R.id.Answer2Button:
            case R.id.Answer3Button:
            case R.id.Answer4Button:
            case R.id.Answer5Button:
                // Each button's content description holds its answer number; tapping it again
                // deselects it.
                if (TournamentStarted) {
                    int UserAnswer = Integer.parseInt(v.getContentDescription().toString());
                    if (UserAnswersArray.contains(UserAnswer)) {
                        // User will deselect this icon
                        UserAnswersArray.remove(Integer.valueOf(UserAnswer));
                        v.setBackgroundResource(R.drawable.button_bg);
                        CurrentQuestionAnswerCounter--;
                    } else {
                        // Need to select this icon
                        UserAnswersArray.add(UserAnswer);
                        v.setBackgroundResource(R.drawable.button_bg_selected);
                        CurrentQuestionAnswerCounter++;
                    }

                    // The question is scored as soon as the selection count equals the number of
                    // correct answers, with no separate submit.
                    if (CurrentQuestionAnswerCounter == CurrentAnswerCorrectCounter) {
                        CheckAnswer();
                    }
                } else {
                    // After the contest, the first button sends an invite with the certificate
                    // image, and the third opens the extended answers page in a browser.
                    if (v.getId() == R.id.Answer1Button) {
                        // User tab on result button
                        String FinalText = getResources().getString(R.string.success_text) + "\n" +
                                getResources().getString(R.string.quiz_finish_correct_text) + " " +
                                CorrectAnswerCounter + "\n" +
                                getResources().getString(R.string.quiz_finish_total_text) + " " +
                                QuizQuestionsTexts.size() + "\n\n" +
                                getResources().getString(R.string.tournament_invite_yes_text);

                        QuestionText.setText(FinalText);
                        AnswerButtons[0].setVisibility(View.GONE);
                        // The certificate shown by ResultsInfo: tournament 1 in its own folder.
                        String InvitePhotoUrl = "https://contest-site.example/app/" +
                                (CurrentTournament == 1 ? "certificates/" : "certs/" + (CurrentTournament - 1) + "/small/") +
                                globalVariable.getUserID() + "_small.jpg";
                        // The invite uses the same certificate image that ResultsInfo showed.
                        globalVariable.sendInviteWithDynamicLink(
                                TournamentActivity.this,
                                getResources().getString(R.string.app_name),
                                getResources().getString(R.string.invite_with_certificate_text),
                                "tournament",
                                InvitePhotoUrl
                        );
                    } else if (v.getId() == R.id.Answer3Button) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://contest-site.example/category/extended_answers/"));
                        startActivity(intent);
                    }
                }
                break;
            // Starts the contest: it switches the ticker to deadline mode, hides the waiting
            // views, loads the quiz for this tournament and level, and shows the first question.
            case R.id.SaveButton: {
                // The idle ticker is removed before a new one is posted, so only one ticker runs.
                handler.removeCallbacks(runnable);
                TournamentStarted = true;
                // Tournament lasts 45 minutes
                TournamentEndTime = new Date().getTime() + 2700000L;
                // TournamentStarted and the deadline are set first, so the first tick already
                // counts down from 45:00 (2700000 ms = 45 × 60 × 1000).
                countDownStart();

                // Reset every visible elements to show elements directly
                ResultText.setVisibility(View.GONE);
                // Start and back are hidden, so the only way out during the contest is the back
                // key dialog.
                SaveButton.setVisibility(View.GONE);
                BackButton.setVisibility(View.GONE);

                // Set quiz question and get answers
                QuizID = globalVariable.getCorrectQuizID(CurrentTournament, CurrentTournamentLevel);
                // Reset all values
                CurrentQuestionCounter = 0;
                CurrentQuestionAnswerCounter = 0;
                CurrentAnswerCorrectCounter = 0;
                // Counters are reset before the questions load, and QuizQuestionsTexts must be
                // filled before GenerateQuestions indexes into it.
                CorrectAnswerCounter = 0;

                QuizQuestionsTexts = globalVariable.GetQuizQuestions(QuizID);

                GenerateQuestions();
                QuizContainer.setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    /**
     * Drags letter tiles inside CharsContainer and, on release, snaps a tile onto a matching
     * placeholder within 30 pixels; filling all placeholders scores the word and advances.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset kept for the whole drag, so later moves place the tile at the finger
                // position plus the offset.
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                view.bringToFront();
                view.invalidate();
                break;

            // The tile follows the finger only while it is strictly inside the container, then it
            // is clamped one pixel inside each edge so the next move is allowed again. With a
            // container 1000 wide and a tile 100 wide, X stays between 1 and 899.
            case MotionEvent.ACTION_MOVE:
                // Here we check are moved image still between borders (for X and Y separate but at same time)
                if ((view.getX() > 0 && view.getY() > 0) &&
                        (view.getX() < CharsContainer.getWidth() - view.getWidth() &&
                                view.getY() < CharsContainer.getHeight() - view.getHeight())) {
                    // Duration 0 moves the tile at once to follow the finger.
                    view.animate()
                            .x(event.getRawX() + dX)
                            .y(event.getRawY() + dY)
                            .setDuration(0)
                            .start();
                }
                // Check co-ordinates value to not allow moving outside of canvas
                if (view.getX() <= 0) {
                    // The move is cancelled before clamping, so a pending move cannot push the
                    // tile back out.
                    view.animate().cancel();
                    view.setX(1);
                }
                if (view.getY() <= 0) {
                    view.animate().cancel();
                    view.setY(1);
                }
                if (view.getX() >= CharsContainer.getWidth() - view.getWidth()) {
                    view.animate().cancel();
                    view.setX(CharsContainer.getWidth() - view.getWidth() - 1);
                }
                if (view.getY() >= CharsContainer.getHeight() - view.getHeight()) {
                    view.animate().cancel();
                    view.setY(CharsContainer.getHeight() - view.getHeight() - 1);
                }
                break;

            // On release, each word position named in the tile's description is tried in order,
            // and the first placeholder within 30 pixels on both axes takes the tile.
            case MotionEvent.ACTION_UP:
                view.animate().cancel();
                // A tile whose description is not a number list parses as 999 and is skipped.
                String[] CharPositions = view.getContentDescription().toString().split(",");
                int CharPosition;
                // The tile is placed exactly on the placeholder.
                for (String CharPositionStr : CharPositions) {
                    try {
                        CharPosition = Integer.parseInt(CharPositionStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        CharPosition = 999;
                    }
                    // The placeholder is hidden and its position is set back to 999, marking it
                    // filled.
                    if (CharPosition != 999) {
                        // With every entry back at 999, each letter position has been filled.
                        if (Math.abs(view.getX() - WordButtons[CharPosition].getX()) < 30 &&
                                Math.abs(view.getY() - WordButtons[CharPosition].getY()) < 30) {
                            // Move char to right position
                            view.setX(WordButtons[CharPosition].getX());
                            view.setY(WordButtons[CharPosition].getY());
                            view.invalidate();
                            // Set to default value
                            UsedPositions[CharPosition] = 999;

                            // Hide white place for char
                            WordButtons[CharPosition].setVisibility(View.INVISIBLE);
                            // Starts true and turns false at the first entry not yet 999.
                            boolean done = true;
                            for (int position : UsedPositions) {
                                if (position != 999) {
                                    done = false;
                                    break;
                                }
                            }


                            // A completed word counts as one correct answer and advances exactly
                            // like a multiple-choice question, unless the timer has ended the contest.
                            if (done && TournamentStarted) {
                                // User answer on current question was correct
                                CorrectAnswerCounter++;
                                CurrentQuestionCounter++;
                                if (CurrentQuestionCounter == QuizQuestionsTexts.size()) {
                                    handler.removeCallbacks(runnable);
                                    TournamentFinished();
                                } else {
                                    GenerateQuestions();
                                }
                            }
                            // Returns after the first snap, so a letter that can fill two places
                            // fills only one per release.
                            return true;
                        }
                    }
                }
                break;

            // Other touch actions are not consumed, so the framework handles them.
            default:
                return false;
        }
        // Down, move and release are consumed, so the tile keeps receiving the gesture.
        return true;
    }
}
