/*
 * Acts as the app-wide Application object that screens call for shared data: quiz, school and chat
 * rows in the SQLite database reached through AdventureDbHelper, user and tournament settings in
 * the "myPrefs" SharedPreferences, and helpers for invite links and picked images. Most database
 * methods build a new AdventureDbHelper, open the database, run one query or batch and close it in
 * a finally block, so no connection is held between calls; on an exception they print it and
 * return an empty list, an empty string or 0. AdditionalInfoTable and CreateSchoolsTable fill
 * tables from asset text read by ReadTxt, then set preference flags that record the load. Four
 * string settings are cached in fields that use "empty" as the not-loaded marker. Many tournament
 * and upload keys begin with getUserID(), so they point at different entries once the user id
 * changes. onCreate stores the instance in a static field first, so code without a Context can
 * reach it.
 */
package org.torrolia.www.adventure;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.torrolia.www.adventure.data.AdventureDbHelper;
import org.torrolia.www.adventure.service.UpdateToken;

public class GlobalClass extends MultiDexApplication {

    /**
     * Twenty-six upper-case Ukrainian region names, public, in a fixed order, so any index into
     * this array depends on that order. The instance initializer can name the constants declared
     * below because they are compile-time constant strings, which Java inlines, so the forward
     * reference is legal.
     */
    public String[] Regions =
            {ViniytskaiaOblast,VolynskaOblast,DnipropetrovskaOblast,DonetskaOblast,
             ZhitomyrskaOblast,ZakarpatskaOblast,ZaporizkaOblast,IvanoFrankivskaOblast,
             KyivOblast,KyivskaOblast,KirovogradskaOblast,LuganskaObl,LvivskaOblast,
             MykolaivskaOblast,OdeskaOblast,PoltavskaOblast,RivnenskaOblast,SymskaOblast,
             TernopilskaOblast,KharkivskaOblast,ChersonskaOblast,KhmelnitskaOblast,
             ChercaskaOblast,ChernivetskaOblast,ChernigivskaOblast,ARKryme
            };

    /**
     * Region name constants, read only to fill Regions above.
     */
    private static final String ViniytskaiaOblast = "ВІННИЦЬКА ОБЛАСТЬ";
    private static final String VolynskaOblast = "ВОЛИНСЬКА ОБЛАСТЬ";
    private static final String DnipropetrovskaOblast = "ДНІПРОПЕТРОВСЬКА ОБЛАСТЬ";
    private static final String DonetskaOblast = "ДОНЕЦЬКА ОБЛАСТЬ";
    private static final String ZhitomyrskaOblast = "ЖИТОМИРСЬКА ОБЛАСТЬ";
    private static final String ZakarpatskaOblast = "ЗАКАРПАТСЬКА ОБЛАСТЬ";
    private static final String ZaporizkaOblast = "ЗАПОРІЗЬКА ОБЛАСТЬ";
    private static final String IvanoFrankivskaOblast = "ІВАНО-ФРАНКІВСЬКА ОБЛАСТЬ";
    private static final String KyivOblast = "КИЇВ";
    private static final String KyivskaOblast = "КИЇВСЬКА ОБЛАСТЬ";
    private static final String KirovogradskaOblast = "КІРОВОГРАДСЬКА ОБЛАСТЬ";
    private static final String LuganskaObl = "ЛУГАНСЬКА ОБЛАСТЬ";
    private static final String LvivskaOblast = "ЛЬВІВСЬКА ОБЛАСТЬ";
    private static final String MykolaivskaOblast = "МИКОЛАЇВСЬКА ОБЛАСТЬ";
    private static final String OdeskaOblast = "ОДЕСЬКА ОБЛАСТЬ";
    private static final String PoltavskaOblast = "ПОЛТАВСЬКА ОБЛАСТЬ";
    private static final String RivnenskaOblast = "РІВНЕНСЬКА ОБЛАСТЬ";
    private static final String SymskaOblast = "СУМСЬКА ОБЛАСТЬ";
    private static final String TernopilskaOblast = "ТЕРНОПІЛЬСЬКА ОБЛАСТЬ";
    private static final String KharkivskaOblast = "ХАРКІВСЬКА ОБЛАСТЬ";
    private static final String ChersonskaOblast = "ХЕРСОНСЬКА ОБЛАСТЬ";
    private static final String KhmelnitskaOblast = "ХМЕЛЬНИЦЬКА ОБЛАСТЬ";
    private static final String ChercaskaOblast = "ЧЕРКАСЬКА ОБЛАСТЬ";
    private static final String ChernivetskaOblast = "ЧЕРНІВЕЦЬКА ОБЛАСТЬ";
    private static final String ChernigivskaOblast = "ЧЕРНІГІВСЬКА ОБЛАСТЬ";
    private static final String ARKryme = "АР КРИМ";


    /**
     * Quiz names that GetQuizRandomName draws from when the locale is "uk". GetQuizID matches
     * quizname by exact text, so a name here can only be looked up if quiz_names stores the same
     * characters, including case, quotes and spacing.
     */
    private String[] RandomKolosokQuiz = {"АСТРОНІМИ",
            "ВИНАХОДИ І ВІДКРИТТЯ В НАУЦІ І ТЕХНІЦІ",
            "ВПІЗНАЙ ПТАШКУ",
            "ВПІЗНАЙ ГРИБ (І)",
            "ВПІЗНАЙ ГРИБ (ІІ)",
            "ГЕОГРАФІЧНІ ВІДКРИТТЯ",
            "ЕКОСТИЛЬ ТВОГО ЖИТТЯ",
            "ЕНЕРГІЯ І РЕЧОВИНИ",
            "ЕНЕРГІЯ У ЖИВІЙ ПРИРОДІ",
            "ЕНЕРГІЯ У НЕЖИВІЙ ПРИРОДІ",
            "ЖИВІ ПРИЛАДИ",
            "ЖИВІ РЕЧОВИНИ",
            "ЖИТТЯ ЛІСУ",
            "ЗБЕРЕЖЕМО СКАРБИ ПРИРОДИ",
            "ІСТОРІЯ НАУК ПРО ЖИВУ ПРИРОДУ",
            "ІСТОРІЯ НАУК ПРО РЕЧОВИНИ",
            "ІСТОРІЯ НАУК ПРО ТІЛА ТА ЯВИЩА НАВКОЛО НАС",
            "КМІТЛИВИЙ КОЛОСОК",
            "МАЛЕЧА СОНЯЧНОЇ СИСТЕМИ",
            "МАНДРІВКА ЄВРОПОЮ",
            "МАТЕРИКИ",
            "МОЯ ВЕЛИКА УКРАЇНА",
            "МОЯ ЕКООСЕЛЯ",
            "НАЙКРАЩИЙ ЧИТАЧ ГАЗЕТИ \"КОЛОСОЧОК\"",
            "НАЙКРАЩИЙ ЧИТАЧ І ЮНИЙ ГЕОГРАФ",
            "ПАТЕНТИ ПРИРОДИ",
            "ПЕРЛИНИ ЗОРЯНОГО НЕБА",
            "ПЛАНЕТА \"ВОДА\"",
            "ПЛАНЕТА \"ЖИТТЯ\"",
            "ПОВІТРЯ",
            "ПОРИ РОКУ",
            "ПОЧУЙ ПТАШКУ",
            "ПРИРОДОЗНАВСТВО + ЗАГАДКИ",
            "ПРИРОДОЗНАВСТВО + КАЗКИ",
            "ПРИРОДОЗНАВСТВО + ЧИСЛА",
            "ПРИРОДОЗНАВСТВО У КАРТИНКАХ",
            "ПТАХИ У ТВОЄМУ МІСТІ",
            "РОЗУМНИЙ КОЛОСОК",
            "РУХ",
            "СКАРБИ ПРИРОДИ",
            "СМІШНИЙ КОЛОСОК (етап І)",
            "СМІШНИЙ КОЛОСОК (етап ІІ)",
            "СМІШНИЙ КОЛОСОК (етап ІІІ)",
            "СУПУТНИКИ ПЛАНЕТ",
            "ТВОЄ ЗДОРОВ`Я",
            "ТЕПЛОТА І ТЕМПЕРАТУРА",
            "ТІЛО ЛЮДИНИ",
            "ТРЕТЯ ПЛАНЕТА",
            "ХАЙ БУДЕ СВІТЛО!",
            "ЦЕ ПРИДУМАЛА ПРИРОДА!",
            "ЧОМУ ЦЕ ТАК НАЗИВАЄТЬСЯ? АБЕТКА ЖИВОЇ ПРИРОДИ",
            "ЧОМУ ЦЕ ТАК НАЗИВАЄТЬСЯ? ГРИБНА АБЕТКА",
            "ЧОМУ ЦЕ ТАК НАЗИВАЄТЬСЯ? ПТАШИНА АБЕТКА",
            "ЧУДЕСА ЖИВОЇ ПРИРОДИ",
            "ЧУДЕСА ТЕХНІКИ",
            "ЧУДЕСНА СІМКА І К",
            "ЧУДЕСНІ РЕЧОВИНИ",
            "ШВИДКИЙ КОЛОСОК",
            "Я - ЧИТАЧ \"КОЛОСОЧКА\"",
            "Я \u2665 ДОСЛ\u0049ДЖУВАТИ",
            "Я \u2665 СПОСТЕР\u0049ГАТИ",
            "Я ♥ ЧИТАТИ"};

    /**
     * Quiz names that GetQuizRandomName draws from when the locale is "ru", which
     * findCurrentLocale also assigns to Belarusian devices. As with the list above, GetQuizID
     * needs these to match stored quizname text exactly.
     */
    private String[] RandomRussianQuiz = {
            "деревья",
            "фрукты",
            "овощи",
            "принцессы",
            "домашние животные",
            "дикие животные",
            "кошки коты и котята",
            "собаки",
            "птицы",
            "цветы",
            "числа",
            "весна",
            "зима",
            "в мире сказок",
            "детские песни",
            "цветы в сказках",
            "солнце месяц и ворон воронович",
            "бычок-смоляной бочок",
            "зимовье зверей",
            "сказка о царевиче жар-птице и сером волке",
            "петух и жерновцы",
            "лиса и волк",
            "иванушка-дурачок",
            "зайкина избушка",
            "тараканище",
            "аленушкины сказки",
            "лиса и журавль",
            "сказки Чуковского",
            "морской царь и василиса премудрая",
            "муха-цокотуха",
            "айболит",
            "бармалей",
            "жихарка",
            "репка",
            "федорино горе",
            "соловей",
            "пряничный домик",
            "ослиная шкура",
            "приключения чиполлино",
            "золотой ключик или приключения буратино",
            "волшебное кольцо",
            "иван-крестьянский сын и чудо-юдо",
            "битый небитого везет",
            "крылатый мохнатый да масленый",
            "поди туда-не знаю куда принеси то-не знаю что",
            "повесть о том как один мужик двух генералов прокормил",
            "подарки феи",
            "спящая красавица",
            "синяя борода",
            "три поросенка",
            "каша из топора",
            "кот и лиса",
            "сестрица аленушка и братец иванушка",
            "тиха украинская ночь",
            "волк и семеро козлят",
            "илья муромец и соловей разбойник",
            "иван-царевич и серый волк",
            "сивка-бурка",
            "оле-лукойе",
            "лисичка со скалочкой",
            "крошечка-хаврошечка",
            "алиса в стране чудес",
            "терещечка",
            "маша и медведь",
            "по щучьему веленью",
            "колобок",
            "гуси-лебеди",
            "курочка ряба",
            "царевна-лягушка",
            "теремок",
            "два жадных медвежонка",
            "стойкий оловянный солдатик",
            "свинопас",
            "девочка со спичками",
            "русалочка",
            "сказки Пушкина",
            "пастушка и трубочист",
            "сказки Андерсена",
            "принцесса на горошине",
            "золушка или хрустальная туфелька",
            "снежная королева",
            "старый уличный фонарь",
            "огниво",
    };

    /**
     * In-memory copies of four preference values. "empty" means both "not loaded yet" and the
     * default stored value, so a getter keeps re-reading SharedPreferences until a real value has
     * been saved.
     */
    private String CurrentLocale = "empty";
    private String FirebaseUid = "empty";
    private String UserID = "empty";
    private String UserName = "empty";

    /**
     * One generator shared by GenerateNewPos and GetQuizRandomName, created once for the life of
     * the process.
     */
    private Random random = new Random();

    // The running application, for code that is given no Context (InternetCheck).
    public static GlobalClass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the emoji setup and the database read, so any static caller that runs later
        // in this process finds a non-null instance.
        instance = this;

        // Installing the emoji provider here, at process start, puts it in place before any
        // activity is created or inflates an emoji view.
        EmojiManager.install(new GoogleEmojiProvider());

        GetLastMessageID();

    }

    /**
     * Rebuilds quiz_add_text from the ten asset files and then marks it built in preferences.
     * Callers can check getAdditionalInfoTableCreated to decide whether to run it. Errors are only
     * printed, so the flag is the only sign of success.
     */
    public void AdditionalInfoTable(){

        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {

                // Dropping the table first means a second call replaces the rows instead of adding
                // duplicates.
                db.execSQL("DROP TABLE IF EXISTS quiz_add_text");
                db.execSQL("CREATE TABLE quiz_add_text (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "quizid INTEGER NOT NULL, " +
                        "questionid INTEGER NOT NULL, " +
                        "additionaltext TEXT NOT NULL)");

                // i runs from 1 to 10, so the files read are quiz_additional_info_1.txt through
                // quiz_additional_info_10.txt.
                for (int i = 1; i < 11; i++) {
                    String AddText = ReadTxt("quizes/quiz_additional_info_" + i + ".txt");
                    // The regex treats any run of CR and LF as one separator, so blank lines and
                    // CRLF endings give no empty rows in the middle. The trailing newline that
                    // ReadTxt always adds creates nothing, because split drops trailing empty
                    // strings. If ReadTxt failed, the single row "IOException" has one field, so
                    // strElement[1] throws and the rest of the load is skipped.
                    String[] AddTextString = AddText.split("[\\r\\n]+");

                    // Each file gets its own transaction, so its rows are committed together. If a
                    // later file fails, the files already committed stay in the table and the flag
                    // is not set.
                    db.beginTransaction();
                    SQLiteStatement stmt;
                    // The insert is compiled once per file and reused for every row of that file.
                    stmt = db.compileStatement("INSERT INTO quiz_add_text" +
                            " (quizid, questionid, additionaltext)" +
                            " VALUES (?, ?, ?)");

                    for (String strRow : AddTextString) {
                        // A row has the form "quizid,,,questionid,,,text". For example,
                        // "12,,,3,,,Some text" splits into "12", "3" and "Some text". Fields after
                        // the third are ignored. Fewer than three fields throws
                        // ArrayIndexOutOfBoundsException, which the outer catch handles. The text
                        // cannot contain ",,," itself, because it would be cut there.
                        String strElement[] = strRow.split(",,,");
                        strElement[0] = strElement[0].trim();
                        strElement[1] = strElement[1].trim();
                        strElement[2] = strElement[2].trim();

                        // All three values are bound as text. SQLite's integer affinity on quizid
                        // and questionid stores numeric text as integers, which is what the
                        // integer comparisons in GetAdditionalInfo match.
                        stmt.bindString(1, strElement[0]);
                        stmt.bindString(2, strElement[1]);
                        stmt.bindString(3, strElement[2]);
                        stmt.execute();
                        // Resets the three parameters before the next row is bound.
                        stmt.clearBindings();
                    }
                    // setTransactionSuccessful must come before endTransaction. Without it,
                    // endTransaction rolls the file's rows back.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    stmt.close();
                }
                // Reached only after all ten files load, because any exception jumps straight to
                // the outer catch.
                setAdditionalInfoTableCreated(true);
            }
            finally {
                // Closing here, on success or failure, means the next method opens a fresh
                // connection through its own helper.
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures only print a stack trace; the caller learns nothing except that the created
            // flag stayed unset.
            e.printStackTrace();
        }

    }

    public void CreateSchoolsTable(){
        // Same pattern as AdditionalInfoTable: drop and recreate schools, load three asset files
        // in one transaction each, then record the created flag and the table version.
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                db.execSQL("DROP TABLE IF EXISTS schools");
                db.execSQL("CREATE TABLE schools (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "cityid INTEGER NOT NULL, " +
                        "schoolid INTEGER NOT NULL, " +
                        "schoolname TEXT NOT NULL)");

                for (int i = 1; i < 4; i++) {
                    String SchoolsPart = ReadTxt("cities/schools_" + i + ".txt");
                    String[] SchoolsPartString = SchoolsPart.split("[\\r\\n]+");

                    db.beginTransaction();
                    SQLiteStatement stmt;
                    stmt = db.compileStatement("INSERT INTO schools" +
                            " (cityid, schoolid, schoolname)" +
                            " VALUES (?, ?, ?)");

                    for (String strRow : SchoolsPartString) {
                        // A row has the form "cityid,,,schoolid,,,schoolname". For example,
                        // "5,,,41,,,School No. 2" gives cityid 5, schoolid 41 and that name. A row
                        // with fewer than three fields aborts the load before the flags are
                        // written.
                        String strElement[] = strRow.split(",,,");
                        strElement[0] = strElement[0].trim();
                        strElement[1] = strElement[1].trim();
                        strElement[2] = strElement[2].trim();

                        stmt.bindString(1, strElement[0]);
                        stmt.bindString(2, strElement[1]);
                        stmt.bindString(3, strElement[2]);
                        stmt.execute();
                        stmt.clearBindings();
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    stmt.close();
                }
                // Both values are written only after all three files load. Version 1 is also the
                // default that getSchoolTableVersion returns when the key is unset, so a missing
                // key and a freshly built table read the same.
                setSchoolTableCreated(true);
                setSchoolTableVersion(1);
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws uniformly from 0 to maxValue - 1 until the value is absent from the first size entries
     * of usedPositions. maxValue must be positive, because nextInt throws IllegalArgumentException
     * otherwise. At least one value in the range must be unused, or the loop never ends. For
     * example, maxValue 4 with usedPositions {2, 0} and size 2 returns only 1 or 3.
     */
    public int GenerateNewPos(int usedPositions[], int maxValue, int size)
    {
        boolean containsInArray = false;
        int newpos = 0;

        do
        {
            // Each attempt draws a fresh value and clears the flag, so only the latest draw is
            // checked.
            newpos = random.nextInt(maxValue);
            containsInArray = false;
            // Only slots below size are compared, so slots the caller has not filled yet (for
            // example, still holding 0) do not block that value.
            for (int i = 0; i < size; i++)
            {
                if (usedPositions[i] == newpos)
                {
                    containsInArray = true;
                    break;
                }
            }
        }
        while (containsInArray == true);

        return newpos;
    }

    /**
     * Joins every additional text of one quiz, in questionid order, into one string. Returns ""
     * when there are no rows or on an error.
     */
    public String GetAdditionalInfo(int quizID)
    {
        String recieverAdditionalInfo = "";
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {

                // quizID is an int, so the concatenation adds only digits to the SQL.
                Cursor cursor = db.rawQuery("SELECT additionaltext FROM quiz_add_text WHERE quizid = " + quizID + " ORDER BY questionid;", null);

                if (cursor.moveToFirst()) {
                    int AdditionalTextCol = cursor.getColumnIndex("additionaltext");

                    do {
                        // Stored texts mark line breaks with the two characters backslash and n,
                        // which become real newlines here. For example, stored "A\nB" becomes two
                        // lines, A and B.
                        String AdditionalText = cursor.getString(AdditionalTextCol).replace("\\n", "\n");
                        // Each text is followed by a blank line. Rows "A" and "B" give
                        // "A\n\nB\n\n", so a non-empty result always ends with two newlines.
                        recieverAdditionalInfo = recieverAdditionalInfo + AdditionalText + "\n\n";
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return recieverAdditionalInfo;
    }

    public ArrayList<String> GetKolosokQuestionImages(int quizID, int questionID){
        // Collects every questionimage value for one quiz question. There is no ORDER BY, so the
        // order is whatever SQLite returns. The list is empty when nothing matches or on an error.
        ArrayList<String> GetKolosokQuestionImages = new ArrayList<>();
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                cursor = db.rawQuery("SELECT questionimage" +
                        " FROM quiz_question_images" +
                        " WHERE quizid = " + quizID +
                        " AND questionid = " + questionID + ";", null);

                if (cursor.moveToFirst()) {
                    int QuestionImageCol = cursor.getColumnIndex("questionimage");

                    do {
                        GetKolosokQuestionImages.add(cursor.getString(QuestionImageCol));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return GetKolosokQuestionImages;
    }

    public int GetLastMessageID()
    {
        // Stays 0 when the chat table has no rows or the query fails, so callers cannot tell those
        // two cases apart.
        int ID = 0;
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                // DESC with LIMIT 1 returns at most one row, the largest _id, so the do-while
                // below runs at most once.
                cursor = db.rawQuery("SELECT _id FROM chat ORDER BY _id DESC LIMIT 1;", null);

                if (cursor.moveToFirst()) {
                    int IdCol = cursor.getColumnIndex("_id");

                    do {
                        ID = cursor.getInt(IdCol);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ID;
    }

    public ArrayList<ArrayList> GetQuizAnswers(int quizID, int questionID){
        // Returns three parallel lists: index 0 holds answer texts, 1 holds answer images and 2
        // holds correctanswer ints. Position i in each list describes the same answer row. There
        // is no ORDER BY, so answers come in SQLite's row order.
        ArrayList<String> GetQuizAnswerTexts = new ArrayList<>();
        ArrayList<String> GetQuizAnswerImages = new ArrayList<>();
        ArrayList<Integer> GetQuizAnswerStatuses = new ArrayList<>();

        ArrayList<ArrayList> GetQuizAnswersLists = new ArrayList<>();

        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                cursor = db.rawQuery("SELECT * FROM quiz_answers" +
                                                " WHERE quizid = " + quizID +
                                                " AND questionid = " + questionID + ";", null);

                if (cursor.moveToFirst()) {
                    int AnswerTextCol = cursor.getColumnIndex("answertext");
                    int AnswerImageCol = cursor.getColumnIndex("answerimage");
                    int CorrectAnswerCol = cursor.getColumnIndex("correctanswer");

                    do {
                        // Only the answer text gets the backslash-n to newline conversion. Images
                        // and the correct-answer value are copied unchanged.
                        GetQuizAnswerTexts.add(cursor.getString(AnswerTextCol).replace("\\n", "\n"));
                        GetQuizAnswerImages.add(cursor.getString(AnswerImageCol));
                        GetQuizAnswerStatuses.add(cursor.getInt(CorrectAnswerCol));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The three lists are always added, in this order, even if the query failed. On failure
        // they are empty, so callers indexing 0, 1 and 2 do not go out of bounds.
        GetQuizAnswersLists.add(GetQuizAnswerTexts);
        GetQuizAnswersLists.add(GetQuizAnswerImages);
        GetQuizAnswersLists.add(GetQuizAnswerStatuses);

        return GetQuizAnswersLists;
    }

    public int GetQuizID(int quizLevel, String quizName){
        // Returns 0 when no quiz matches the level and name, or on an error.
        int quizID = 0;
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {

                // The level is an int concatenated into the SQL, while the name is bound through
                // the ? placeholder, so quotes in a name need no escaping. String.valueOf turns a
                // null name into the text "null". LIMIT 1 keeps the loop below to at most one
                // pass.
                Cursor cursor = db.rawQuery("SELECT quizid" +
                        " FROM quiz_names" +
                        " WHERE " +
                        "quizlevel = " + quizLevel +
                        " AND quizname = ? LIMIT 1;", new String[]{String.valueOf(quizName)});
                if (cursor.moveToFirst()) {
                    int IdCol = cursor.getColumnIndex("quizid");

                    do {
                        quizID = cursor.getInt(IdCol);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return quizID;
    }

    public ArrayList<String> GetQuizList(int quizLevel){
        // Lists the quiz names of one level in quizname order, without the "universal quiz" row,
        // which GetQuizRandomName returns for locales other than ru and uk.
        ArrayList<String> mQuizList = new ArrayList<>();
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                cursor = db.rawQuery("SELECT * FROM quiz_names WHERE quizlevel = " + quizLevel + " ORDER BY quizname;", null);

                if (cursor.moveToFirst()) {
                    int quizNameCol = cursor.getColumnIndex("quizname");

                    do {
                        String quizName = cursor.getString(quizNameCol);
                        // equals is called on the column value, so a NULL quizname would throw;
                        // the outer catch prints it and the names gathered so far are returned.
                        if(!quizName.equals("universal quiz")){
                            mQuizList.add(cursor.getString(quizNameCol));
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mQuizList;
    }

    public ArrayList<String> GetQuizQuestions(int quizID){
        // Returns question texts ordered by questionid. A list index is the position in that
        // order, not the id: ids 3, 5 and 9 end up at indices 0, 1 and 2.
        ArrayList<String> GetQuestionTextsInQuiz = new ArrayList<>();
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                cursor = db.rawQuery("SELECT * FROM quiz_questions WHERE quizid = " + quizID + " ORDER BY questionid;", null);

                if (cursor.moveToFirst()) {
                    int questionTextCol = cursor.getColumnIndex("questiontext");

                    do {
                        // Converts backslash-n sequences to newlines, the same way as answers and
                        // additional texts.
                        GetQuestionTextsInQuiz.add(cursor.getString(questionTextCol).replace("\\n", "\n"));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return GetQuestionTextsInQuiz;
    }

    public String GetQuizRandomName(){
        String quizName;
        // getCurrentLocale loads the saved value if needed. If findCurrentLocale has never stored
        // one, it stays "empty", and the final else returns "universal quiz".
        if(getCurrentLocale().equals("ru")){
            // nextInt(length) gives an index from 0 to length - 1, so every name in the list can
            // be chosen and the index never goes out of range.
            quizName = RandomRussianQuiz[random.nextInt(RandomRussianQuiz.length)];
        }
        else if(getCurrentLocale().equals("uk")){
            quizName = RandomKolosokQuiz[random.nextInt(RandomKolosokQuiz.length)];
        }
        else{
            quizName = "universal quiz";
        }
        return quizName;
    }

    public ArrayList<ArrayList> GetSchools(int cityID) {

        // Returns two parallel lists: index 0 holds school ids (Integer) and index 1 holds names
        // (String) for one city, in SQLite's row order. Both lists are present and empty when
        // nothing matches or on an error.
        ArrayList<Integer> GetSchoolIDs;
        ArrayList<String> GetSchoolNames;
        GetSchoolIDs = new ArrayList<>();
        GetSchoolNames = new ArrayList<>();

        ArrayList<ArrayList> GetSchoolLists = new ArrayList<>();
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                cursor = db.rawQuery("SELECT * FROM schools WHERE cityid = " + cityID + ";", null);

                if (cursor.moveToFirst()) {
                    int SchoolIDCol = cursor.getColumnIndex("schoolid");
                    int SchoolNameCol = cursor.getColumnIndex("schoolname");

                    do {
                        GetSchoolIDs.add(cursor.getInt(SchoolIDCol));
                        GetSchoolNames.add(cursor.getString(SchoolNameCol));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        GetSchoolLists.add(GetSchoolIDs);
        GetSchoolLists.add(GetSchoolNames);

        return GetSchoolLists;
    }

    public void InsertMessageInDB(String message_id, String sender_id, String receiver_id, String class_room,
                           String message_body, String timestamp, String message_owner, String message_user_name)
    {
        // Inserts one chat message with an explicit _id, usually the id the message came with.
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();

            try {
                // The three ids go through Integer.parseInt, so a non-numeric or null string
                // throws NumberFormatException before any SQL runs; the outer catch prints it and
                // no row is added. Text values go through sqlEscapeString, which wraps them in
                // single quotes and doubles any quote inside, so O'Neil becomes 'O''Neil'.
                // String.valueOf turns a null class_room, timestamp or owner into the text "null".
                db.execSQL("INSERT INTO chat (" +
                        "_id, " +
                        "sender_id, " +
                        "receiver_id, " +
                        "class_room, " +
                        "message, " +
                        "timestamp, " +
                        "message_owner, " +
                        "message_user_name)" +
                        " VALUES ('" + Integer.parseInt(message_id) + "', '" + Integer.parseInt(sender_id) + "', '" +
                        Integer.parseInt(receiver_id) + "', " + DatabaseUtils.sqlEscapeString(String.valueOf(class_room)) + ", " +
                        DatabaseUtils.sqlEscapeString(message_body) + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(timestamp)) + ", " +
                        DatabaseUtils.sqlEscapeString(String.valueOf(message_owner)) + ", " + DatabaseUtils.sqlEscapeString(message_user_name) + ")");

            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void CleanOldMessagesFromDB()
    {
        // Deletes support_room and contest_room messages that are at least eight hours old by
        // local time. Rows with any other class_room, including the private rows ('empty') that
        // getMessagesFromDB reads, are kept.
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();

            try {
                // The check compares text, so it is correct only when timestamp is stored as
                // "YYYY-MM-DD HH:MM:SS" like datetime() output. At 14:00 local time the cutoff is
                // 06:00 the same day: 05:59:59 is deleted and 06:00:01 is kept. getMessagesFromDB
                // uses the same window.
                db.execSQL("DELETE FROM chat" +
                        " WHERE (class_room = 'support_room' OR " +
                        "class_room = 'contest_room') AND " +
                        "timestamp <= datetime('now', '-8 hours', 'localtime');");
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String ReadTxt(String fileName) {
        // Reads a whole asset file as text. Each line ends with one '\n', because readLine drops
        // CR, LF and CRLF, so "a\r\nb" comes back as "a\nb\n".
        StringBuilder buf = new StringBuilder();
        AssetManager assetManager = getAssets();
        BufferedReader in = null;
        try {
            in =
                    new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
        } catch (IOException e) {
            // On a read failure this returns the literal text "IOException", not null. The finally
            // block still runs and closes the reader.
            return "IOException";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf.toString();
    }

    public void sendInviteWithDynamicLink(Activity activity, String Heading, String BodyText, final String action, String imageURL)
    {
        String longLink;
        try {
            // Heading and BodyText are URL-encoded into st and sd, but imageURL is appended as
            // given, so a caller must pass it already encoded if it contains & or =. UTF-8 is a
            // charset every Java platform must support, so the catch below does not run in
            // practice.
            longLink = "https://invite-links.example/?link=" +
                    "https://play.google.com/store/apps/details?id=org.torrolia.www.adventure&" +
                    "st=" + URLEncoder.encode(Heading, "UTF-8") + "&" +
                    "sd=" + URLEncoder.encode(BodyText, "UTF-8") + "&" +
                    "si=" + imageURL;
        } catch (UnsupportedEncodingException e) {
            longLink = "";
            e.printStackTrace();
        }

        // The listener is bound to the activity, so Play services removes it when that activity
        // stops, and a result that arrives later is dropped.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(Uri.parse(longLink)).buildShortDynamicLink().addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                try {
                    if(task.getResult() != null) {
                        Uri link = task.getResult().getShortLink();
                        if (link != null) {
                            // "tournament" casts to TournamentActivity and "main" casts to
                            // MainActivity; any other action does nothing. The catch handles only
                            // NullPointerException, so passing an activity of the wrong class
                            // throws ClassCastException out of the listener.
                            if(action.equals("tournament")) {
                                ((TournamentActivity) activity).ShowIntent(link.toString());
                            }
                            else if(action.equals("main")) {
                                ((MainActivity) activity).ShowIntent(link.toString());
                            }
                        }
                    }
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void findCurrentLocale(){

        Locale loc;
        // On API 24 and above the first locale in the user's list is used; older versions expose
        // only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = getResources().getConfiguration().getLocales().get(0);
        } else{
            loc = getResources().getConfiguration().locale;
        }
        String currentLocale = loc.toString();

        // Only these exact strings match. For example, "be_BY" gives "ru" and "uk_UA" gives "uk",
        // while "ru_KZ" or "en_US" fall through to "en".
        if(currentLocale.equals("ru_RU") || currentLocale.equals("ru") || currentLocale.equals("be_BY") || currentLocale.equals("be")){
            CurrentLocale = "ru";
        }
        else if(currentLocale.equals("uk_UA") || currentLocale.equals("uk")){
            CurrentLocale = "uk";
        }
        else {
            CurrentLocale = "en";
        }

        // Persists the choice, so later processes get it through getCurrentLocale even before
        // findCurrentLocale runs again.
        setCurrentLocale(CurrentLocale);
    }

    public String getCurrentLocale() {
        // Loads from preferences only while the field still holds "empty". Once a real value is
        // cached, preferences are not read again in this process.
        if(CurrentLocale.equals("empty")){
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            CurrentLocale = prefs.getString("CurrentLocale", "empty");
        }
        return CurrentLocale;
    }

    public void setCurrentLocale(String locale) {
        // The field is set right away and the preference write happens later through apply, so
        // reads in this process see the new value at once.
        CurrentLocale = locale;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("CurrentLocale", CurrentLocale);
        editor.apply();
    }

    public String getUserID() {
        // Many preference keys in this class begin with this value. If no user id was saved, they
        // start with "empty_".
        if(UserID.equals("empty")){
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            UserID = prefs.getString("UserID", "empty");
        }
        return UserID;
    }

    public void setUserID(String userID) {
        // Changing the id changes which upload, tournament-level and result entries the per-user
        // getters read, because those keys start with this value.
        UserID = userID;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("UserID", UserID);
        editor.apply();
    }

    public String getFirebaseUid() {
        // Same lazy load as getUserID, under the "FirebaseUid" key.
        if(FirebaseUid.equals("empty")){
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            FirebaseUid = prefs.getString("FirebaseUid", "empty");
        }
        return FirebaseUid;
    }

    public void setFirebaseUid(String firebaseUid) {
        FirebaseUid = firebaseUid;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("FirebaseUid", FirebaseUid);
        editor.apply();
    }

    public String getUserName() {
        // Same lazy load as getUserID, under the "UserName" key.
        if(UserName.equals("empty")){
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            UserName = prefs.getString("UserName", "empty");
        }
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("UserName", UserName);
        editor.apply();
    }

    public String getUserEmail() {
        // Email, password, class letter and class number are not cached in fields. Each get reads
        // SharedPreferences and returns "empty" if the key is unset.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getString("Email", "empty");
    }

    public void setUserEmail(String userEmail) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("Email", userEmail);
        editor.apply();
    }

    public String getUserPassword() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getString("Password", "empty");
    }

    public void setUserPassword(String userPassword) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("Password", userPassword);
        editor.apply();
    }

    public String getClassLetter() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getString("ClassLetter", "empty");
    }

    public void setClassLetter(String classLetter) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("ClassLetter", classLetter);
        editor.apply();
    }

    public String getClassNumber() {
        // getCorrectQuizID parses this value with Integer.parseInt, so it must be a decimal
        // integer string before that method is called.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getString("ClassNumber", "empty");
    }

    public void setClassNumber(String classNumber) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("ClassNumber", classNumber);
        editor.apply();
    }

    public boolean getSchoolTableCreated() {
        // Defaults to false, so a fresh install reports that the school table was never loaded.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getBoolean("SchoolTableCreated", false);
    }

    public void setSchoolTableCreated(boolean SchoolTableCreated) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("SchoolTableCreated", SchoolTableCreated);
        editor.apply();
    }

    public int getSchoolTableVersion() {
        // Defaults to 1, the same value CreateSchoolsTable writes.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getInt("SchoolTableVersion", 1);
    }

    public void setSchoolTableVersion(int SchoolTableVersion) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putInt("SchoolTableVersion", SchoolTableVersion);
        editor.apply();
    }

    public boolean getAdditionalInfoTableCreated() {
        // Stored under the key "AdditionalInfoCreated", not under the method's name.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getBoolean("AdditionalInfoCreated", false);
    }

    public void setAdditionalInfoTableCreated(boolean AdditionalInfoTableCreated) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("AdditionalInfoCreated", AdditionalInfoTableCreated);
        editor.apply();
    }

    public int getSelectedRegionID() {
        // Region, city and school selections default to 0 when nothing has been chosen.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getInt("SelectedRegionID", 0);
    }

    public void setSelectedRegionID(int selectedRegionID) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putInt("SelectedRegionID", selectedRegionID);
        editor.apply();
    }

    public int getSelectedCityID() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getInt("SelectedCityID", 0);
    }

    public void setSelectedCityID(int selectedCityID) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putInt("SelectedCityID", selectedCityID);
        editor.apply();
    }

    public int getSelectedSchoolID() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getInt("SelectedSchoolID", 0);
    }

    public void setSelectedSchoolID(int selectedSchoolID) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putInt("SelectedSchoolID", selectedSchoolID);
        editor.apply();
    }

    public boolean getCheckUploaded(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        // The key is the user id plus a fixed suffix. User "42" reads "42_check_uploaded_1", so
        // each user on the device has a separate flag.
        String keyString = getUserID() + "_check_uploaded_" + 1;
        return prefs.getBoolean(keyString, false);
    }

    public void setCheckUploaded(boolean checkUploaded){
        String keyString = getUserID() + "_check_uploaded_" + 1;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putBoolean(keyString, checkUploaded);
        editor.apply();
    }

    public boolean getCertificateUploaded(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Built like the check-uploaded key: user "42" reads "42_certificate_uploaded_1".
        String keyString = getUserID() + "_certificate_uploaded_" + 1;
        return prefs.getBoolean(keyString, false);
    }

    public void setCertificateUploaded(boolean certificateUploaded){
        String keyString = getUserID() + "_certificate_uploaded_" + 1;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putBoolean(keyString, certificateUploaded);
        editor.apply();
    }

    public void setTournamentFinished(int classNumber, boolean TournamentFinished)
    {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        // The key holds only the class number, for example "TournamentFinished5", with no user id.
        // All users on the device share this flag.
        editor.putBoolean("TournamentFinished" + classNumber, TournamentFinished);
        editor.apply();
    }

    public boolean getTournamentFinished(int classNumber) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getBoolean("TournamentFinished" + classNumber, false);
    }

    public void setCurrentTournamentLevel(int classNumber) {
        // Adds one to the current user's level for a class. Reaching exactly 10 also marks the
        // class's tournament finished.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        String keyString = getUserID() + "_current_tournament_level_" + classNumber;
        // The level is read from prefs before the editor's apply, so it is the value saved before
        // this call. A stored 9 becomes 10.
        int WinLevel = prefs.getInt(keyString, 0) + 1;

        editor.putInt(keyString, WinLevel);
        editor.apply();

        // Only the step to exactly 10 sets the flag. A later call that raises the level to 11
        // leaves it as it is.
        if(WinLevel == 10){
            setTournamentFinished(classNumber, true);
        }

    }
    public int getCurrentTournamentLevel(int classNumber) {
        // Returns 0 until the first setCurrentTournamentLevel call for this user and class.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        String keyString = getUserID() + "_current_tournament_level_" + classNumber;
        return prefs.getInt(keyString, 0);
    }

    public void UpdateQuizResult(int quizID, int result){

        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("result", result);

        String whereClause = "quizid = ?";
        String[] whereArgs = { String.valueOf(quizID) };

        // Updates every quiz_names row with this quizid. If none match, nothing changes and no
        // error is raised.
        db.update("quiz_names", values, whereClause, whereArgs);
        db.close();

    }

    // Maps a tournament level and the stored class number to a quiz id
    public int getCorrectQuizID(int quizLevel, final int quizID)
    {
        int correctedQuizID = 0;
        // If the stored class number is "empty" or not numeric, parseInt throws
        // NumberFormatException, and nothing here catches it.
        int classNumber = Integer.parseInt(getClassNumber());

        // Levels 1 to 4 choose by class band alone and ignore quizID. For example, level 1 with
        // class 7 gives 10004, and level 2 with class 3 gives 10006.
        switch (quizLevel) {
            case 1:
                switch (classNumber) {
                    case 1:
                        correctedQuizID = 10001;
                        break;
                    case 2:
                        correctedQuizID = 10001;
                        break;
                    case 3:
                        correctedQuizID = 10002;
                        break;
                    case 4:
                        correctedQuizID = 10002;
                        break;
                    case 5:
                        correctedQuizID = 10003;
                        break;
                    case 6:
                        correctedQuizID = 10003;
                        break;
                    case 7:
                        correctedQuizID = 10004;
                        break;
                    case 8:
                        correctedQuizID = 10004;
                        break;
                    case 9:
                        correctedQuizID = 10005;
                        break;
                    case 10:
                        correctedQuizID = 10005;
                        break;
                    case 11:
                        correctedQuizID = 10005;
                        break;
                    case 12:
                        correctedQuizID = 10005;
                        break;
                }
                break;
            case 2:
                switch (classNumber) {
                    case 1:
                        correctedQuizID = 10006;
                        break;
                    case 2:
                        correctedQuizID = 10006;
                        break;
                    case 3:
                        correctedQuizID = 10006;
                        break;
                    case 4:
                        correctedQuizID = 10006;
                        break;
                    case 5:
                        correctedQuizID = 10007;
                        break;
                    case 6:
                        correctedQuizID = 10007;
                        break;
                    case 7:
                        correctedQuizID = 10007;
                        break;
                    case 8:
                        correctedQuizID = 10007;
                        break;
                    case 9:
                        correctedQuizID = 10007;
                        break;
                    case 10:
                        correctedQuizID = 10007;
                        break;
                    case 11:
                        correctedQuizID = 10007;
                        break;
                    case 12:
                        correctedQuizID = 10007;
                        break;
                }
                break;
            case 3:
                switch (classNumber) {
                    case 1:
                        correctedQuizID = 10008;
                        break;
                    case 2:
                        correctedQuizID = 10008;
                        break;
                    case 3:
                        correctedQuizID = 10009;
                        break;
                    case 4:
                        correctedQuizID = 10009;
                        break;
                    case 5:
                        correctedQuizID = 10010;
                        break;
                    case 6:
                        correctedQuizID = 10010;
                        break;
                    case 7:
                        correctedQuizID = 10011;
                        break;
                    case 8:
                        correctedQuizID = 10011;
                        break;
                    case 9:
                        correctedQuizID = 10011;
                        break;
                    case 10:
                        correctedQuizID = 10011;
                        break;
                    case 11:
                        correctedQuizID = 10011;
                        break;
                    case 12:
                        correctedQuizID = 10011;
                        break;
                }
                break;
            case 4:
                switch (classNumber) {
                    case 1:
                        correctedQuizID = 10012;
                        break;
                    case 2:
                        correctedQuizID = 10012;
                        break;
                    case 3:
                        correctedQuizID = 10012;
                        break;
                    case 4:
                        correctedQuizID = 10012;
                        break;
                    case 5:
                        correctedQuizID = 10013;
                        break;
                    case 6:
                        correctedQuizID = 10013;
                        break;
                    case 7:
                        correctedQuizID = 10013;
                        break;
                    case 8:
                        correctedQuizID = 10013;
                        break;
                    case 9:
                        correctedQuizID = 10013;
                        break;
                    case 10:
                        correctedQuizID = 10013;
                        break;
                    case 11:
                        correctedQuizID = 10013;
                        break;
                    case 12:
                        correctedQuizID = 10013;
                        break;
                }
                break;
            case 5:
                switch (classNumber) {
                    // Level 5 uses the quizID slot from 0 to 9 within two class bands, 1–2 and
                    // 3–4. For example, class 3 with quizID 2 gives 375. Classes above 4 match no
                    // case and get 0.
                    case 1:
                    case 2:
                        switch (quizID) {
                            case 0:
                                correctedQuizID = 195;
                                break;
                            case 1:
                                correctedQuizID = 75;
                                break;
                            case 2:
                                correctedQuizID = 326;
                                break;
                            case 3:
                                correctedQuizID = 310;
                                break;
                            case 4:
                                correctedQuizID = 311;
                                break;
                            case 5:
                                correctedQuizID = 295;
                                break;
                            case 6:
                                correctedQuizID = 194;
                                break;
                            case 7:
                                correctedQuizID = 373;
                                break;
                            case 8:
                                correctedQuizID = 108;
                                break;
                            case 9:
                                correctedQuizID = 40;
                                break;
                        }
                        break;
                    case 3:
                    case 4:
                        switch (quizID) {
                            case 0:
                                correctedQuizID = 147;
                                break;
                            case 1:
                                correctedQuizID = 44;
                                break;
                            case 2:
                                correctedQuizID = 375;
                                break;
                            case 3:
                                correctedQuizID = 268;
                                break;
                            case 4:
                                correctedQuizID = 377;
                                break;
                            case 5:
                                correctedQuizID = 331;
                                break;
                            case 6:
                                correctedQuizID = 77;
                                break;
                            case 7:
                                correctedQuizID = 79;
                                break;
                            case 8:
                                correctedQuizID = 199;
                                break;
                            case 9:
                                correctedQuizID = 376;
                        }

                        break;
                }
                break;
            case 6:
                // Level 6 ignores the class number and maps only the quizID slot from 0 to 9. For
                // example, slot 0 gives 253.
                switch (quizID) {
                    case 0:
                        correctedQuizID = 253;
                        break;
                    case 1:
                        correctedQuizID = 114;
                        break;
                    case 2:
                        correctedQuizID = 116;
                        break;
                    case 3:
                        correctedQuizID = 364;
                        break;
                    case 4:
                        correctedQuizID = 236;
                        break;
                    case 5:
                        correctedQuizID = 149;
                        break;
                    case 6:
                        correctedQuizID = 191;
                        break;
                    case 7:
                        correctedQuizID = 128;
                        break;
                    case 8:
                        correctedQuizID = 136;
                        break;
                    case 9:
                        correctedQuizID = 271;
                        break;
                }
        }

        // Any level, class or slot with no matching case returns 0, the starting value.
        return correctedQuizID;
    }

    public void setLaunchCounter(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Reads the saved count and stores it plus one. The first call on a fresh install stores
        // 1.
        int launchCount = prefs.getInt("LaunchCount", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LaunchCount", launchCount);
        editor.apply();
    }

    public int getLaunchCounter(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getInt("LaunchCount", 0);
    }

    public void zeroLaunchCounter(){
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        // Stores 1, not 0, so after this call getLaunchCounter returns 1 and the next
        // setLaunchCounter makes it 2.
        editor.putInt("LaunchCount", 1);
        editor.apply();
    }

    public boolean getStatus(String action) {
        // Only "review" reads DoNotShowAgain. Every other action, whatever its text, reads
        // DoNotShowInviteAgain.
        if(action.equals("review")) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            return prefs.getBoolean("DoNotShowAgain", false);
        }
        else{
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            return prefs.getBoolean("DoNotShowInviteAgain", false);
        }
    }

    public void setStatus(String action) {

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        // These flags can only be set to true here, and the same "review" versus anything-else
        // split chooses the key.
        if(action.equals("review")) {
            editor.putBoolean("DoNotShowAgain", true);
        }
        else{
            editor.putBoolean("DoNotShowInviteAgain", true);
        }
        editor.apply();

    }

    public void setTournamentResultSent(int UserID, int TournamentLevel, boolean ResultSent) {
        // The parameter UserID hides the field of the same name, but getUserID() still returns the
        // current user. Current user "42", UserID 7 and level 3 give the key "42_result_7_3_sent".
        String keyString = getUserID() + "_result_" + UserID + "_" + TournamentLevel + "_sent";
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putBoolean(keyString, ResultSent);
        editor.apply();
    }

    public boolean getTournamentResultSent(int UserID, int TournamentLevel) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        String keyString = getUserID() + "_result_" + UserID + "_" + TournamentLevel + "_sent";
        return prefs.getBoolean(keyString, false);
    }

    public void setTournamentResult(int UserID, int TournamentLevel, int Result) {
        // Same key as the sent flag but without "_sent", so user "42" storing for 7 at level 3
        // writes "42_result_7_3". The getter returns 0 when nothing was saved.
        String keyString = getUserID() + "_result_" + UserID + "_" + TournamentLevel;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putInt(keyString, Result);
        editor.apply();
    }

    public int getTournamentResult(int UserID, int TournamentLevel) {
        String keyString = getUserID() + "_result_" + UserID + "_" + TournamentLevel;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getInt(keyString, 0);
    }

    public void setFirebaseToken(String token){
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("FirebaseToken", token);
        editor.apply();

        // The token is always saved locally. It is handed to UpdateToken only once a user id is
        // known; until then it stays available through getFirebaseToken.
        if(!getUserID().equals("empty")) {
            new UpdateToken(getUserID(), token).execute();
        }
    }

    public String getFirebaseToken(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        return prefs.getString("FirebaseToken", "empty");
    }

    public Uri getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        // Works out where an image returned to onActivityResult came from and returns its Uri, or
        // null if the result was not RESULT_OK.
        File imageFile = getTempFile(context);
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            // The image counts as a camera shot when no intent or data came back, or when the
            // returned Uri mentions the temp file path. Otherwise it counts as a gallery pick.
            boolean isCamera = (imageReturnedIntent == null ||
                    imageReturnedIntent.getData() == null  ||
                    imageReturnedIntent.getData().toString().contains(imageFile.toString()));
            if (isCamera) {     /** CAMERA **/
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Applies above KITKAT, that is API 20 and up, and gives a content Uri. The
                    // authority must equal the FileProvider authority declared in the manifest, or
                    // getUriForFile throws IllegalArgumentException.
                    selectedImage = FileProvider.getUriForFile(context, "org.torrolia.www.adventure.provider", imageFile);

                } else {
                    selectedImage = Uri.fromFile(imageFile);
                }
            } else {            /** ALBUM **/
                // Reached only when data is non-null, because a null intent or null data already
                // makes isCamera true.
                selectedImage = imageReturnedIntent.getData();
            }
            return selectedImage;
        }
        else{
            return null;
        }
    }

    public File getTempFile(Context context) {
        // Always uses the fixed name "tempImage" in the external cache directory, so each new
        // capture overwrites the previous one. mkdirs makes sure the directory exists before a
        // camera app writes there.
        File imageFile = new File(context.getExternalCacheDir(), "tempImage");
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    public ArrayList<ArrayList> getMessagesFromDB(String chatName, int SenderID)
    {
        ArrayList<Integer> GetFriendsSenderIDs = new ArrayList<>();
        ArrayList<String> GetFriendsMessages = new ArrayList<>();
        ArrayList<String> GetFriendsTimeStamps = new ArrayList<>();
        ArrayList<Integer> GetFriendsUnreadMessages =  new ArrayList<>();
        ArrayList<String> GetFriendsMessageOwner = new ArrayList<>();
        ArrayList<String> GetFriendsMessageUserName = new ArrayList<>();

        ArrayList<ArrayList> mGetFriendsMessages = new ArrayList<>();
        AdventureDbHelper mDBHelper = new AdventureDbHelper(this);
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            try {
                Cursor cursor;
                // SenderID 0 selects room mode, which returns messages of the named room from the
                // last eight hours. Any other value selects private mode for that user.
                if(SenderID == 0) {
                    cursor = db.rawQuery("SELECT * FROM chat" +
                            " WHERE class_room = ?" +
                            " AND timestamp >= datetime('now', '-8 hours', 'localtime') ORDER BY _id ASC" + ";",
                            new String[]{String.valueOf(chatName)});
                }
                else{
                    // Private mode returns rows where the user is sender or receiver and
                    // class_room is the text 'empty', with no time limit. CleanOldMessagesFromDB
                    // does not delete these rows.
                    cursor = db.rawQuery("SELECT * FROM chat WHERE (" +
                            "sender_id = " + SenderID +
                            " OR receiver_id = " + SenderID +
                            ") AND class_room = " + "'empty'" + " ORDER BY _id ASC" + ";", null);
                }

                if (cursor.moveToFirst()) {
                    int MessageFromIDCol = cursor.getColumnIndex("sender_id");
                    int MessageTextCol = cursor.getColumnIndex("message");
                    int MessageTimeCol = cursor.getColumnIndex("timestamp");
                    int MessageOwnerCol = cursor.getColumnIndex("message_owner");
                    int MessageUserNameCol = cursor.getColumnIndex("message_user_name");

                    do {
                        GetFriendsSenderIDs.add(cursor.getInt(MessageFromIDCol));
                        GetFriendsMessages.add(cursor.getString(MessageTextCol));
                        GetFriendsTimeStamps.add(cursor.getString(MessageTimeCol));
                        // Every row returned is given 1 in the unread list.
                        GetFriendsUnreadMessages.add(1);
                        GetFriendsMessageOwner.add(cursor.getString(MessageOwnerCol));
                        GetFriendsMessageUserName.add(cursor.getString(MessageUserNameCol));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable th) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Callers read these lists by position, so this order must stay the same as the
        // declarations above.
        mGetFriendsMessages.add(GetFriendsSenderIDs);
        mGetFriendsMessages.add(GetFriendsMessages);
        mGetFriendsMessages.add(GetFriendsTimeStamps);
        mGetFriendsMessages.add(GetFriendsUnreadMessages);
        mGetFriendsMessages.add(GetFriendsMessageOwner);
        mGetFriendsMessages.add(GetFriendsMessageUserName);

        return mGetFriendsMessages;
    }

}
