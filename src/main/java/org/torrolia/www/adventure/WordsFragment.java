/*
 * Runs a drag-the-letters word game over words taken from fixed quiz questions. LoadWords keeps
 * the words that fit seven slots and whose letters all have a tile drawable, together with each
 * question's text and first image. ShowWord displays the current word and SetChars lays out its
 * slots and shuffled tiles. onTouch drags tiles inside CharsContainer and, on release, snaps a
 * tile into a free slot for its letter. UsedPositions records which slots still wait; when none
 * do, the counter rises and ShowWord moves to the next word, wrapping round to the first.
 */
package org.torrolia.www.adventure;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

/**
 * Word game: the letters of a word are shuffled onto tiles that the player drags into the word's
 * slots, as TournamentActivity's letter question does. The words are the letter questions of the
 * app's own quizzes. A completed word counts and the next word comes.
 */
public class WordsFragment extends Fragment implements View.OnTouchListener {
    private GlobalClass globalVariable;
    private TextView WordsCountText, QuestionText;
    private ImageView QuestionImage;
    private ConstraintLayout CharsContainer;

    // The letter questions TournamentActivity builds with tiles: quiz id and question number
    // (1-based, as GetQuizAnswers counts them). The word is the first answer's text.
    private int[][] WordQuestions = {
            {10012, 1}, {10012, 2}, {10012, 7}, {10012, 11}, {10012, 13}, {10012, 15}, {10012, 17},
            {10013, 2}, {10013, 16}, {10013, 28}, {10013, 32},
    };
    /**
     * Parallel lists filled by LoadWords: a word, its question text and its image name share one
     * index, which CurrentWord selects.
     */
    private ArrayList<String> Words = new ArrayList<>();
    private ArrayList<String> WordTexts = new ArrayList<>();
    private ArrayList<String> WordImages = new ArrayList<>();
    /**
     * Index into the three word lists; it wraps to 0 after the last word.
     */
    private int CurrentWord;
    private int CorrectWordCounter;
    /**
     * One entry per slot of the current word: it holds the tile index while the slot is free and
     * 999 once it is filled, so the word is complete when every entry is 999.
     */
    private int[] UsedPositions;
    /**
     * Offset from the finger's raw screen position to the tile's position, set on ACTION_DOWN so
     * that a drag keeps the grab point under the finger.
     */
    private float dX;
    private float dY;

    // Same letter table as TournamentActivity: letters and their ic_<name> tile drawables.
    private String[] CharImageArray = {
            "rus_a", "rus_b", "rus_v", "rus_g", "rus_d", "rus_ye", "rus_zh", "rus_z", "rus_i",
            "rus_k", "rus_l", "rus_m", "rus_n", "rus_o", "rus_p", "rus_r", "rus_s", "rus_t",
            "rus_u", "rus_f", "rus_x", "rus_ts", "rus_ch", "rus_sh", "rus_shch", "eng_i",
            "rus_mzn", "ukr_e", "rus_yu", "rus_ya", "ukr_i",
    };
    /**
     * Entry j here pairs with entry j of CharImageArray, so CharImageName depends on both arrays
     * having the same order and length.
     */
    private String[] CharArray = {
            "\u0430", "\u0431", "\u0432", "\u0433", "\u0434", "\u0435", "\u0436", "\u0437",
            "\u0438", "\u043a", "\u043b", "\u043c", "\u043d", "\u043e", "\u043f", "\u0440",
            "\u0441", "\u0442", "\u0443", "\u0444", "\u0445", "\u0446", "\u0447", "\u0448",
            "\u0449", "\u0456", "\u044c", "\u0454", "\u044e", "\u044f", "\u0457",
    };
    /**
     * Seven slots and seven tiles, matched by index with the id arrays; seven is also the longest
     * word LoadWords accepts.
     */
    private ImageView[] WordButtons = new ImageView[7];
    private int[] WordButtonsIDs = {
            R.id.WordButton1, R.id.WordButton2, R.id.WordButton3, R.id.WordButton4,
            R.id.WordButton5, R.id.WordButton6, R.id.WordButton7,
    };
    private ImageView[] CharButtons = new ImageView[7];
    private int[] CharButtonsIDs = {
            R.id.CharButton1, R.id.CharButton2, R.id.CharButton3, R.id.CharButton4,
            R.id.CharButton5, R.id.CharButton6, R.id.CharButton7,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View MainScreen = inflater.inflate(R.layout.words_fragment, container, false);
        globalVariable = (GlobalClass) getContext().getApplicationContext();
        WordsCountText = MainScreen.findViewById(R.id.WordsCountText);
        QuestionText = MainScreen.findViewById(R.id.QuestionText);
        QuestionImage = MainScreen.findViewById(R.id.QuestionImage1);
        CharsContainer = MainScreen.findViewById(R.id.CharsContainer);
        for (int i = 0; i < WordButtonsIDs.length; i++) {
            WordButtons[i] = MainScreen.findViewById(WordButtonsIDs[i]);
            CharButtons[i] = MainScreen.findViewById(CharButtonsIDs[i]);
            CharButtons[i].setOnTouchListener(this);
        }
        // LoadWords must run before ShowWord, which reads the lists that LoadWords fills.
        LoadWords();
        CurrentWord = 0;
        CorrectWordCounter = 0;
        ShowWord();
        return MainScreen;
    }

    // Takes the words from the quiz data, keeping those that fit the seven tiles and the letter
    // table
    private void LoadWords() {
        Words.clear();
        WordTexts.clear();
        WordImages.clear();
        for (int[] WordQuestion : WordQuestions) {
            // Element 0 of the reply holds the answer texts; a question with no answers is
            // skipped.
            ArrayList<String> AnswerTexts =
                    globalVariable.GetQuizAnswers(WordQuestion[0], WordQuestion[1]).get(0);
            if (AnswerTexts.size() == 0) continue;
            // Lower-cased so that its letters can match the CharArray entries, which are compared
            // with equals.
            String Word = AnswerTexts.get(0).toLowerCase();
            // A word of eight letters or more is dropped, because there are only seven slots.
            if (Word.length() == 0 || Word.length() > WordButtons.length) continue;
            boolean Known = true;
            for (int i = 0; i < Word.length() && Known; i++) {
                // The loop stops at the first letter that has no tile image, and the word is then
                // dropped.
                Known = CharImageName(String.valueOf(Word.charAt(i))) != null;
            }
            if (!Known) continue;
            ArrayList<String> QuestionTexts = globalVariable.GetQuizQuestions(WordQuestion[0]);
            ArrayList<String> QuestionImages =
                    globalVariable.GetKolosokQuestionImages(WordQuestion[0], WordQuestion[1]);
            Words.add(Word);
            // Question numbers start at 1, so question 7 sits at index 6 and needs at least seven
            // texts; otherwise the text is empty.
            WordTexts.add(QuestionTexts.size() >= WordQuestion[1] ?
                    QuestionTexts.get(WordQuestion[1] - 1) : "");
            // Only the first image is used; an empty name later hides the image view.
            WordImages.add(QuestionImages.size() > 0 ? QuestionImages.get(0) : "");
        }
    }

    /**
     * Linear search that returns null for a letter outside the table, which LoadWords uses to
     * reject words.
     */
    private String CharImageName(String Char) {
        for (int j = 0; j < CharArray.length; j++) {
            if (Char.equals(CharArray[j])) return CharImageArray[j];
        }
        return null;
    }

    private void ShowWord() {
        WordsCountText.setText(getResources().getString(R.string.words_count_text) + " " +
                CorrectWordCounter);
        // With no usable word, the tiles are hidden while the counter still shows.
        if (Words.size() == 0) {
            QuestionText.setText(R.string.words_empty_text);
            CharsContainer.setVisibility(View.GONE);
            return;
        }
        QuestionText.setText(WordTexts.get(CurrentWord));
        if (WordImages.get(CurrentWord).equals("")) {
            QuestionImage.setVisibility(View.GONE);
        } else {
            // Images are WebP files in the app's assets, loaded by Glide at their original size.
            String ImagePath = "file:///android_asset/kolosok_images/" +
                    WordImages.get(CurrentWord) + ".webp";
            Glide.with(this).load(Uri.parse(ImagePath))
                    .apply(new RequestOptions().override(Target.SIZE_ORIGINAL)).into(QuestionImage);
            QuestionImage.setVisibility(View.VISIBLE);
        }
        SetChars(Words.get(CurrentWord));
    }

    /**
     * As TournamentActivity.SetCharAndAnimalImage: slot i waits for letter i; the letters lie on
     * shuffled tiles, and each tile's description lists the slots its letter fits.
     */
    private void SetChars(String Word) {
        int i;
        for (i = 0; i < WordButtonsIDs.length; i++) {
            // Every slot and tile is reset to its layout place and hidden, since the previous word
            // may have moved its tiles or been longer.
            WordButtons[i].animate().translationX(0).translationY(0).start();
            WordButtons[i].setVisibility(View.GONE);
            CharButtons[i].animate().translationX(0).translationY(0).start();
            CharButtons[i].setVisibility(View.GONE);
        }
        UsedPositions = new int[Word.length()];
        for (i = 0; i < Word.length(); i++) {
            // Slots not yet drawn hold 999 while GenerateNewPos is given the array.
            UsedPositions[i] = 999;
        }
        for (i = 0; i < Word.length(); i++) {
            String Char = String.valueOf(Word.charAt(i));
            WordButtons[i].setVisibility(View.VISIBLE);
            // The drawable is looked up by name: a letter whose table name is x resolves to the
            // drawable ic_x.
            int drawableId = getResources().getIdentifier(
                    "ic_" + CharImageName(Char), "drawable", getContext().getPackageName());
            // The tile index returned for slot i decides where letter i appears, which spreads the
            // letters across the tiles.
            UsedPositions[i] = globalVariable.GenerateNewPos(UsedPositions, Word.length(), UsedPositions.length);
            ImageView Tile = CharButtons[UsedPositions[i]];
            Tile.setVisibility(View.VISIBLE);
            Tile.setImageResource(drawableId);
            // For now the description holds the letter itself; the next loop replaces it with slot
            // numbers.
            Tile.setContentDescription(Char);
        }
        // Each tile lists every slot its letter fits, so repeated letters may go either way
        for (i = 0; i < Word.length(); i++) {
            String CharToCompare = CharButtons[i].getContentDescription().toString();
            String CharPositions = "";
            for (int j = 0; j < Word.length(); j++) {
                if (CharToCompare.equals(String.valueOf(Word.charAt(j)))) {
                    // For a four-letter word whose first and last letters match, both tiles with
                    // that letter get "0,3"; a letter used once gets a single number such as "2".
                    CharPositions += CharPositions.equals("") ? String.valueOf(j) : "," + j;
                }
            }
            CharButtons[i].setContentDescription(CharPositions);
        }
    }

    // Dragging a tile, as in TournamentActivity.onTouch
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // bringToFront draws the dragged tile above the other tiles.
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                view.bringToFront();
                view.invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // The tile moves only while it lies strictly inside the container; the checks
                // below push it back one pixel inside once it reaches an edge.
                if ((view.getX() > 0 && view.getY() > 0) &&
                        (view.getX() < CharsContainer.getWidth() - view.getWidth() &&
                                view.getY() < CharsContainer.getHeight() - view.getHeight())) {
                    view.animate()
                            .x(event.getRawX() + dX)
                            .y(event.getRawY() + dY)
                            .setDuration(0)
                            .start();
                }
                if (view.getX() <= 0) {
                    view.animate().cancel();
                    view.setX(1);
                }
                if (view.getY() <= 0) {
                    view.animate().cancel();
                    view.setY(1);
                }
                // For a container width of 500 and a tile width of 80, a tile at x 420 or beyond
                // is put back at 419.
                if (view.getX() >= CharsContainer.getWidth() - view.getWidth()) {
                    view.animate().cancel();
                    view.setX(CharsContainer.getWidth() - view.getWidth() - 1);
                }
                if (view.getY() >= CharsContainer.getHeight() - view.getHeight()) {
                    view.animate().cancel();
                    view.setY(CharsContainer.getHeight() - view.getHeight() - 1);
                }
                break;

            // A drop within 30 px of a free slot that fits the tile's letter snaps it in
            case MotionEvent.ACTION_UP:
                view.animate().cancel();
                // A description holds one or more slot numbers; each is tried in turn and the
                // first slot that fits wins.
                for (String CharPositionStr : view.getContentDescription().toString().split(",")) {
                    int CharPosition;
                    try {
                        CharPosition = Integer.parseInt(CharPositionStr);
                    } catch (NumberFormatException e) {
                        // A part that is not a number is skipped instead of ending the search.
                        continue;
                    }
                    // A slot is free while its entry is not 999. A tile dropped at x 100 over a
                    // slot at x 120 is within 30 px on that axis.
                    if (UsedPositions[CharPosition] != 999 &&
                            Math.abs(view.getX() - WordButtons[CharPosition].getX()) < 30 &&
                            Math.abs(view.getY() - WordButtons[CharPosition].getY()) < 30) {
                        view.setX(WordButtons[CharPosition].getX());
                        view.setY(WordButtons[CharPosition].getY());
                        view.invalidate();
                        // Marking the slot filled stops another tile with the same letter from
                        // taking it.
                        UsedPositions[CharPosition] = 999;
                        // The slot image is hidden but keeps its layout space, unlike the GONE
                        // used for unused slots.
                        WordButtons[CharPosition].setVisibility(View.INVISIBLE);
                        boolean done = true;
                        for (int position : UsedPositions) {
                            if (position != 999) {
                                done = false;
                                break;
                            }
                        }
                        // A completed word counts, and the next word comes
                        if (done) {
                            CorrectWordCounter++;
                            // With four words, finishing the word at index 3 returns to index 0.
                            CurrentWord = (CurrentWord + 1) % Words.size();
                            ShowWord();
                        }
                        return true;
                    }
                }
                break;

            default:
                // Other actions are left unconsumed.
                return false;
        }
        return true;
    }
}
