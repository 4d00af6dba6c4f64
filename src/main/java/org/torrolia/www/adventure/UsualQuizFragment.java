/*
 * Runs a multiple-choice quiz screen: the player picks a quiz from a list, answers each question
 * by toggling answer buttons, and gets a score summary at the end. onCreateView binds the views,
 * picks a level from the locale and a random quiz, then ScreenLoaded wires the quiz list, and
 * GenerateQuestions draws the current question. Answer presses in onClick collect selections until
 * their count equals the number of correct answers, then CheckAnswer colours the buttons and after
 * 1.5 s advances through GenerateQuestions or shows the final summary. All of these share the
 * question counters, the selection lists and the visibility flags held in fields.
 */
package org.torrolia.www.adventure;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import org.torrolia.www.adventure.service.SendResults;

public class UsualQuizFragment extends Fragment implements View.OnClickListener {
    // Глобальные переменные
    private GlobalClass globalVariable;
    // Элементы экрана
    private ImageButton ShowGameSettings, ShowUsualQuizList, ShowKolosok1QuizList, ShowKolosok2QuizList, ShowKolosok3QuizList, ShowKolosok4QuizList, ShowKolosok5QuizList;
    private TextView SelectedQuizText, QuestionText;
    private ConstraintLayout SettingsContainer;
    /**
     * The answer buttons and both image arrays run parallel to the ID arrays below, so slot i
     * always belongs to answer number i+1.
     */
    private Button[] AnswerButtons = new Button[5];
    private ImageView[] QuestionImages = new ImageView[5], AnswerImages = new ImageView[5];
    private ListView QuizList;
    // Общие переменные
    private String SelectedQuizName = "";
    /**
     * Set once the summary is shown, so the next answer-button press opens the settings instead of
     * counting as an answer.
     */
    private boolean QuizFinished;
    /**
     * Track whether the settings panel and the quiz list are open, so the settings button can
     * close the list first and otherwise toggle the panel.
     */
    private boolean SettingsShown, QuizListShown;
    /**
     * Level used with the quiz name to look up the quiz ID and its list; set from the locale at
     * creation and from the pressed list button later.
     */
    private int QuizLevel;
    private ArrayList<String> QuizQuestionsTexts = new ArrayList<>();
    private int QuizID;
    /**
     * CurrentQuestionAnswerCounter counts the answers currently selected and
     * CurrentAnswerCorrectCounter counts the correct answers of the question; when they match, the
     * answer is checked.
     */
    private int CurrentQuestionCounter, CorrectAnswerCounter, CurrentQuestionAnswerCounter, CurrentAnswerCorrectCounter;
    /**
     * Holds 1-based answer numbers read from the buttons' content descriptions, not list indices.
     */
    private ArrayList<Integer> UserAnswersArray = new ArrayList<>();
    /**
     * One flag per answer by 0-based index, 1 meaning correct, for example [0,1,0,1] marks answers
     * 2 and 4.
     */
    private ArrayList<Integer> QuizCorrectAnswers = new ArrayList<>();
    // Массивы для идентификаторов
    private int[] AnswerButtonIDs = {R.id.Answer1Button, R.id.Answer2Button, R.id.Answer3Button, R.id.Answer4Button, R.id.Answer5Button}, QuestionImagesIDs = {R.id.QuestionImage1, R.id.QuestionImage2, R.id.QuestionImage3, R.id.QuestionImage4, R.id.QuestionImage5}, AnswerImagesIDs = {R.id.QuestionImage1Label, R.id.QuestionImage2Label, R.id.QuestionImage3Label, R.id.QuestionImage4Label, R.id.QuestionImage5Label};

    // Проверка ответа
    private void CheckAnswer() {
        // Result stays 1 only if every flagged answer is among the selections; since the selection
        // count equals the correct count, this also means no wrong answer was picked.
        int Result = 1;
        for (int i = 0; i < QuizCorrectAnswers.size(); i++) {
            // Index i is 0-based while the selections are 1-based, hence i+1; with flags [0,1,0,1]
            // and selections {2,3}, answer 4 is missing and Result becomes 0.
            if (QuizCorrectAnswers.get(i) == 1 && UserAnswersArray.contains(i+1) == false) {
                Result = 0;
                break;
            }
        }
        if (Result == 1) {
            QuestionText.setText(R.string.success_text);
            CorrectAnswerCounter += 1;
        }
        else {
            QuestionText.setText(R.string.failure_text);
            for (int i = 0; i < UserAnswersArray.size(); i++) {
                // Selections are 1-based, so 1 is subtracted to reach the button; in the example
                // buttons 2 and 3 turn red.
                AnswerButtons[UserAnswersArray.get(i) - 1].setBackgroundResource(R.drawable.button_bg_red);
            }
        }
        // Correct answers are painted green after the red pass, so a correct pick that was marked
        // red (button 2 above) ends up green.
        for (int i = 0; i < QuizCorrectAnswers.size(); i++) {
            if (QuizCorrectAnswers.get(i) == 1) {
                AnswerButtons[i].setBackgroundResource(R.drawable.button_bg_green);
            }
        }
        // Переключение на следующий вопрос
        new Handler().postDelayed(() -> {
            // The fragment may have been detached during the 1.5 s delay, so the update is skipped
            // then.
            if (getContext() != null && isAdded()) {
                CurrentQuestionCounter += 1;
                // Reaching the size of the question list means the last question was just
                // answered; otherwise the next question is drawn.
                if (CurrentQuestionCounter == QuizQuestionsTexts.size()) {
                    String Message = getResources().getString(R.string.success_text) + "\n" +
                            getResources().getString(R.string.quiz_finish_correct_text) + " " + CorrectAnswerCounter + "\n" +
                            getResources().getString(R.string.quiz_finish_total_text) + " " + CurrentQuestionCounter;
                    globalVariable.UpdateQuizResult(QuizID, CorrectAnswerCounter);
                    // Отправка результата
                    if (globalVariable.getUserID().equals("empty") == false) {
                        // Integer division truncates: 7 of 10 gives 70, while 2 of 3 gives 200 / 3
                        // = 66.
                        int QuizPercent = (CorrectAnswerCounter * 100) / CurrentQuestionCounter;
                        new SendResults(getContext(), globalVariable.getUserID(), QuizID, QuizPercent, "usual", "fragment", 0, 0).execute();
                    }
                    QuizFinished = true;
                    // Counters are reset here, so reopening the same quiz later starts again from
                    // its first question.
                    CurrentQuestionCounter = 0;
                    CorrectAnswerCounter = 0;
                    String AdditionalInfo = globalVariable.GetAdditionalInfo(QuizID);
                    if (AdditionalInfo.equals("") == false) Message += "\n\n" + AdditionalInfo;
                    QuestionText.setText(Message);
                    // Only the first button stays visible, relabelled as the next-quiz button;
                    // onClick sends its press to the settings through QuizFinished.
                    for (int i = 0; i < AnswerButtonIDs.length; i++) {
                        QuestionImages[i].setVisibility(View.GONE);
                        AnswerImages[i].setVisibility(View.GONE);
                        if (i > 0) AnswerButtons[i].setVisibility(View.GONE);
                    }
                    AnswerButtons[0].setText(R.string.next_quiz_text);
                    AnswerButtons[0].setBackgroundResource(R.drawable.button_bg);
                }
                else GenerateQuestions();
            }
        }, 1500);
    }

    // Отображение настроек игры
    private void GameSettings() {
        if (getContext() != null && isAdded()) {
            SettingsShown = true;
            ShowGameSettings.setImageResource(R.drawable.arrow_back);
            SelectedQuizText.setText(SelectedQuizName);
            // Uses the same locale rules as ScreenLoaded: Ukrainian hides the usual list button,
            // English hides all six list buttons, Russian shows the usual one, and other locales
            // keep the layout's visibility.
            if (globalVariable.getCurrentLocale().equals("uk")) ShowUsualQuizList.setVisibility(View.GONE);
            else if (globalVariable.getCurrentLocale().equals("ru")) ShowUsualQuizList.setVisibility(View.VISIBLE);
            else if (globalVariable.getCurrentLocale().equals("en")) {
                ShowUsualQuizList.setVisibility(View.GONE);
                ShowKolosok1QuizList.setVisibility(View.GONE);
                ShowKolosok2QuizList.setVisibility(View.GONE);
                ShowKolosok3QuizList.setVisibility(View.GONE);
                ShowKolosok4QuizList.setVisibility(View.GONE);
                ShowKolosok5QuizList.setVisibility(View.GONE);
            }
            SettingsContainer.setVisibility(View.VISIBLE);
        }
    }

    // Генерация вопросов
    private void GenerateQuestions() {
        if (getContext() != null && isAdded()) {
            // Clearing the selections and counters here means every redraw, including one after
            // closing the settings, restarts the current question's answering.
            CurrentQuestionAnswerCounter = 0;
            UserAnswersArray.clear();
            CurrentAnswerCorrectCounter = 0;
            QuizFinished = false;
            // Очищаем интерфейс
            for (int i = 0; i < AnswerButtonIDs.length; i++) {
                QuestionImages[i].setVisibility(View.GONE);
                AnswerImages[i].setVisibility(View.GONE);
                AnswerButtons[i].setVisibility(View.GONE);
            }
            // Название викторины
            if (globalVariable.getCurrentLocale().equals("ru") && QuizLevel == 0) {
                // Only the Russian level-0 quiz shows its name above the question, as plain text;
                // every other case parses the question as HTML.
                String QuestionTextString = SelectedQuizName + "\n\n" + QuizQuestionsTexts.get(CurrentQuestionCounter);
                QuestionText.setText(QuestionTextString);
            }
            else {
                // The flagged overload exists from API 24 (N); older systems use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) QuestionText.setText(Html.fromHtml(QuizQuestionsTexts.get(CurrentQuestionCounter), Html.FROM_HTML_MODE_LEGACY));
                else QuestionText.setText(Html.fromHtml(QuizQuestionsTexts.get(CurrentQuestionCounter)));
            }
            // Resets the scroll left over from a previous long question so the new text starts at
            // its top.
            QuestionText.scrollTo(0, 0);
            // Изображение вопроса
            ArrayList<String> QuestionImagesArray = globalVariable.GetKolosokQuestionImages(QuizID, CurrentQuestionCounter+1);
            if (QuestionImagesArray.size() > 0) {
                for (int i = 0; i < QuestionImagesArray.size(); i++) {
                    // The image path is kept as the content description so a press on the image
                    // can reopen the same file enlarged in a dialog.
                    String QuestionImagePath = "file:///android_asset/kolosok_images/" + QuestionImagesArray.get(i) + ".webp";
                    Glide.with(this).load(Uri.parse(QuestionImagePath)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).into(QuestionImages[i]);
                    QuestionImages[i].setContentDescription(QuestionImagePath);
                    QuestionImages[i].setVisibility(View.VISIBLE);
                }
            }
            // Ответы
            ArrayList<ArrayList> QuizAnswersData = globalVariable.GetQuizAnswers(QuizID, CurrentQuestionCounter+1);
            // GetQuizAnswers returns three parallel lists: answer texts, image names with
            // "no_image" for none, and correctness flags; at most five answers fit the button
            // arrays.
            ArrayList<String> QuizAnswersArray = QuizAnswersData.get(0), QuizAnswerImagesArray = QuizAnswersData.get(1);
            QuizCorrectAnswers.clear();
            QuizCorrectAnswers = QuizAnswersData.get(2);
            for (int i = 0; i < QuizAnswersArray.size(); i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) AnswerButtons[i].setText(Html.fromHtml(QuizAnswersArray.get(i), Html.FROM_HTML_MODE_LEGACY));
                else AnswerButtons[i].setText(Html.fromHtml(QuizAnswersArray.get(i)));
                AnswerButtons[i].setBackgroundResource(R.drawable.button_bg);
                AnswerButtons[i].setVisibility(View.VISIBLE);
                // Изображение ответа
                if (QuizAnswerImagesArray.get(i).equals("no_image") == false) {
                    String AnswerImagePath = "file:///android_asset/kolosok_images/" + QuizAnswerImagesArray.get(i) + ".webp";
                    // Answer images are shown in the QuestionImages slot with the same index, with
                    // AnswerImages[i] made visible beside it.
                    Glide.with(this).load(Uri.parse(AnswerImagePath)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).into(QuestionImages[i]);
                    QuestionImages[i].setContentDescription(AnswerImagePath);
                    QuestionImages[i].setVisibility(View.VISIBLE);
                    AnswerImages[i].setVisibility(View.VISIBLE);
                }
                // Counts the correct answers, which sets how many selections trigger CheckAnswer.
                if (QuizCorrectAnswers.get(i) == 1) CurrentAnswerCorrectCounter += 1;
            }
        }
    }

    // Загрузка экрана
    private void ScreenLoaded() {
        // A NullPointerException while wiring the views leads to a retry of the whole method after
        // 500 ms.
        try {
            // Видимость кнопок викторин
            if (globalVariable.getCurrentLocale().equals("uk")) ShowUsualQuizList.setVisibility(View.GONE);
            else if (globalVariable.getCurrentLocale().equals("ru")) ShowUsualQuizList.setVisibility(View.VISIBLE);
            else if (globalVariable.getCurrentLocale().equals("en")) {
                ShowUsualQuizList.setVisibility(View.GONE);
                ShowKolosok1QuizList.setVisibility(View.GONE);
                ShowKolosok2QuizList.setVisibility(View.GONE);
                ShowKolosok3QuizList.setVisibility(View.GONE);
                ShowKolosok4QuizList.setVisibility(View.GONE);
                ShowKolosok5QuizList.setVisibility(View.GONE);
            }
            SelectedQuizText.setText(SelectedQuizName);
            // Выбор викторины
            QuizList.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> {
                // The quiz name is taken from the clicked row's text, so it has to match a name
                // GetQuizID accepts for the current QuizLevel.
                SelectedQuizName = ((TextView)view).getText().toString();
                SelectedQuizText.setText(SelectedQuizName);
                QuizQuestionsTexts.clear();
                QuizID = globalVariable.GetQuizID(QuizLevel, SelectedQuizName);
                QuizQuestionsTexts = globalVariable.GetQuizQuestions(QuizID);
                // Choosing a quiz restarts scoring from the first question and closes both the
                // list and the settings before drawing it.
                CurrentQuestionCounter = 0;
                CorrectAnswerCounter = 0;
                QuizListShown = false;
                QuizList.setVisibility(View.GONE);
                SettingsShown = false;
                ShowGameSettings.setImageResource(R.drawable.game_settings);
                SettingsContainer.setVisibility(View.GONE);
                GenerateQuestions();
            });
        }
        // Обработчик исключения
        catch (NullPointerException e) {
            new Handler().postDelayed(this::ScreenLoaded, 500);
        }
        // Создание таблицы дополнительной информации
        if (globalVariable.getAdditionalInfoTableCreated() == false) {
            // When the additional-info table is missing, a message is shown first and the table is
            // built 300 ms later on the main thread.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.ShowMessage("create_additional_info_text");
                new Handler().postDelayed(() -> {
                    globalVariable.AdditionalInfoTable();
                }, 300);
            }
        }
    }

    // Обработчик нажатий
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ShowGameSettings:
                // While the quiz list is open, this button only closes the list and leaves the
                // settings panel open.
                if (QuizListShown) {
                    QuizListShown = false;
                    QuizList.setVisibility(View.GONE);
                    return;
                }
                if (SettingsShown == false) GameSettings();
                else {
                    SettingsShown = false;
                    ShowGameSettings.setImageResource(R.drawable.game_settings);
                    SettingsContainer.setVisibility(View.GONE);
                    // Closing the settings redraws the current question, which clears any
                    // selections made before.
                    GenerateQuestions();
                }
                break;
            case R.id.ShowUsualQuizList:
            case R.id.ShowKolosok1QuizList:
            case R.id.ShowKolosok2QuizList:
            case R.id.ShowKolosok3QuizList:
            case R.id.ShowKolosok4QuizList:
            case R.id.ShowKolosok5QuizList:
                // The list level comes from the pressed button's content description; a value that
                // is not an integer makes parseInt throw NumberFormatException.
                QuizLevel = Integer.parseInt(view.getContentDescription().toString());
                // The list holds only names for the chosen level; the item listener in
                // ScreenLoaded turns a picked name back into an ID.
                ArrayAdapter<String> QuizListAdapter = new ArrayAdapter<>(view.getContext(), R.layout.playlist_item, globalVariable.GetQuizList(QuizLevel));
                QuizList.setAdapter(QuizListAdapter);
                QuizListShown = true;
                QuizList.setVisibility(View.VISIBLE);
                break;
            case R.id.SaveButton:
                SettingsShown = false;
                ShowGameSettings.setImageResource(R.drawable.game_settings);
                SettingsContainer.setVisibility(View.GONE);
                GenerateQuestions();
                break;
            case R.id.Answer1Button:
            case R.id.Answer2Button:
            case R.id.Answer3Button:
            case R.id.Answer4Button:
            case R.id.Answer5Button:
                // После окончания викторины кнопка открывает настройки
                if (QuizFinished) {
                    QuizFinished = false;
                    GameSettings();
                    break;
                }
                // Once checked, the question takes no presses during the pause before the next one.
                if (CurrentQuestionAnswerCounter == CurrentAnswerCorrectCounter) break;
                // The button's content description gives its 1-based answer number, matching the
                // entries of UserAnswersArray.
                int UserAnswer = Integer.parseInt(view.getContentDescription().toString());
                // A second press on a selected answer deselects it, so the count only reaches the
                // correct-answer count by selections still active; with two correct answers,
                // pressing 1, 1, 3, 4 checks after 3 and 4.
                if (UserAnswersArray.contains(UserAnswer)) {
                    UserAnswersArray.remove(Integer.valueOf(UserAnswer));
                    view.setBackgroundResource(R.drawable.button_bg);
                    CurrentQuestionAnswerCounter -= 1;
                }
                else {
                    UserAnswersArray.add(UserAnswer);
                    view.setBackgroundResource(R.drawable.button_bg_selected);
                    CurrentQuestionAnswerCounter += 1;
                }
                if (CurrentQuestionAnswerCounter == CurrentAnswerCorrectCounter) CheckAnswer();
                break;
            case R.id.QuestionImage1:
            case R.id.QuestionImage2:
            case R.id.QuestionImage3:
            case R.id.QuestionImage4:
            case R.id.QuestionImage5:
                if (getContext() != null && isAdded()) {
                    // The path stored by GenerateQuestions is reused, so an image that was never
                    // loaded has no path to show.
                    String ImagePath = view.getContentDescription().toString();
                    AlertDialog.Builder BigImageBuilder = new AlertDialog.Builder(view.getContext());
                    View BigImageLayout = getLayoutInflater().inflate(R.layout.big_image_dialog, null);
                    BigImageBuilder.setView(BigImageLayout);
                    ImageView BigImage = BigImageLayout.findViewById(R.id.BigImage);
                    Glide.with(this).load(Uri.parse(ImagePath)).apply(new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).into(BigImage);
                    AlertDialog BigImageAlert = BigImageBuilder.create();
                    BigImageAlert.show();
                    // The window is set transparent after show() so only the enlarged image is
                    // visible, without the default dialog frame.
                    if (BigImageAlert.getWindow() != null) BigImageAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View MainScreen = inflater.inflate(R.layout.usual_quiz_fragment, container, false);
        // Глобальные переменные
        globalVariable = (GlobalClass) getContext().getApplicationContext();
        // Элементы экрана
        ShowGameSettings = MainScreen.findViewById(R.id.ShowGameSettings);
        ShowGameSettings.setOnClickListener(this);
        SettingsContainer = MainScreen.findViewById(R.id.SettingsContainer);
        Button SaveButton = MainScreen.findViewById(R.id.SaveButton);
        SaveButton.setOnClickListener(this);
        ShowUsualQuizList = MainScreen.findViewById(R.id.ShowUsualQuizList);
        ShowUsualQuizList.setOnClickListener(this);
        ShowKolosok1QuizList = MainScreen.findViewById(R.id.ShowKolosok1QuizList);
        ShowKolosok1QuizList.setOnClickListener(this);
        ShowKolosok2QuizList = MainScreen.findViewById(R.id.ShowKolosok2QuizList);
        ShowKolosok2QuizList.setOnClickListener(this);
        ShowKolosok3QuizList = MainScreen.findViewById(R.id.ShowKolosok3QuizList);
        ShowKolosok3QuizList.setOnClickListener(this);
        ShowKolosok4QuizList = MainScreen.findViewById(R.id.ShowKolosok4QuizList);
        ShowKolosok4QuizList.setOnClickListener(this);
        ShowKolosok5QuizList = MainScreen.findViewById(R.id.ShowKolosok5QuizList);
        ShowKolosok5QuizList.setOnClickListener(this);
        SelectedQuizText = MainScreen.findViewById(R.id.SelectedQuizText);
        QuizList = MainScreen.findViewById(R.id.QuizList);
        QuestionText = MainScreen.findViewById(R.id.QuestionText);
        // Binds the five answer slots from the parallel ID arrays; answer labels get no listener,
        // only buttons and images react to presses.
        for (int i = 0; i < AnswerButtonIDs.length; i++) {
            AnswerButtons[i] = MainScreen.findViewById(AnswerButtonIDs[i]);
            AnswerButtons[i].setOnClickListener(this);
            QuestionImages[i] = MainScreen.findViewById(QuestionImagesIDs[i]);
            QuestionImages[i].setOnClickListener(this);
            AnswerImages[i] = MainScreen.findViewById(AnswerImagesIDs[i]);
        }
        // Инициализация переменных
        CurrentQuestionCounter = 0;
        CurrentQuestionAnswerCounter = 0;
        CurrentAnswerCorrectCounter = 0;
        CorrectAnswerCounter = 0;
        // Starts with SettingsShown true, so the first press of the settings button closes the
        // panel and draws the current question.
        SettingsShown = true;
        QuizListShown = false;
        QuizFinished = false;
        // Уровень викторины
        if (globalVariable.getCurrentLocale().equals("uk")) QuizLevel = 1;
        else QuizLevel = 0;
        // Начальные переменные для викторины
        SelectedQuizName = globalVariable.GetQuizRandomName();
        // The starting quiz is resolved with the locale's level: Ukrainian uses level 1, every
        // other locale level 0.
        QuizID = globalVariable.GetQuizID(QuizLevel, SelectedQuizName);
        QuizQuestionsTexts = globalVariable.GetQuizQuestions(QuizID);
        // Инициализация экрана
        ScreenLoaded();
        return MainScreen;
    }
}
