/*
 * Creates the app's local SQLite database, seeds it from text files bundled with the app, and
 * rebuilds it whenever the schema version changes. onCreate makes each quiz table in turn and
 * reads its source text through the application's GlobalClass. It splits that text into lines and
 * fields, then inserts every row with a reused compiled statement inside a transaction. The chat
 * table is created empty. onUpgrade drops every table onCreate makes and calls onCreate again, so
 * both paths end with the same freshly loaded content.
 */
package org.torrolia.www.adventure.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.torrolia.www.adventure.GlobalClass;
import org.torrolia.www.adventure.data.AdventureContract.adventure;

public class AdventureDbHelper extends SQLiteOpenHelper {

    /**
     * Kept from the constructor because onCreate runs later, on the first database open, and needs
     * it to reach the application object.
     */
    private Context mContext;

    private static final String DATABASE_NAME = "adventure.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
     * reloads all tables.
     */
    private static final int DATABASE_VERSION = 23;

    public AdventureDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The cast requires the application class to be GlobalClass. Otherwise it throws
        // ClassCastException before any table is created.
        final GlobalClass global = ((GlobalClass)mContext.getApplicationContext());

        final String SQL_CREATE_QUIZ_NAMES_TABLE = "CREATE TABLE " +
                adventure.TABLE_QUIZ_NAMES + " (" +
                    adventure._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    adventure.COLUMN_QUIZ_ID + " INTEGER NOT NULL, " +
                    adventure.COLUMN_QUIZ_NAME + " TEXT NOT NULL, " +
                    adventure.COLUMN_QUIZ_LEVEL + " INTEGER NOT NULL, " +
                    adventure.COLUMN_STATUS + " INTEGER NOT NULL, " +
                    adventure.COLUMN_RESULT + " INTEGER NOT NULL"  +
               ");";
        db.execSQL(SQL_CREATE_QUIZ_NAMES_TABLE);

        String quiz_content = global.ReadTxt("quizes/quiz_names.txt");
        // The pattern treats any run of CR and LF characters as one separator, so Windows line
        // endings and blank lines between rows add no empty rows.
        String[] rows = quiz_content.split("[\\r\\n]+");
        String[] split;

        // All inserts for this file run in one transaction, so they are committed together instead
        // of one commit per row.
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT INTO " + adventure.TABLE_QUIZ_NAMES + "(" + adventure.COLUMN_QUIZ_ID +  ", " +
                adventure.COLUMN_QUIZ_NAME + ", " + adventure.COLUMN_QUIZ_LEVEL + ", " + adventure.COLUMN_STATUS + ", " +
                adventure.COLUMN_RESULT + ") VALUES (?, ?, ?, ?, ?)");
                // Each line needs at least five comma-separated fields: quiz id, name, level,
                // status and result. A shorter line throws ArrayIndexOutOfBoundsException, and
                // extra fields are ignored. Because a single comma is the separator, a quiz name
                // cannot contain one.
                for (String s : rows)
                {
            split = s.split(",");
            // Every value is bound as text. SQLite's INTEGER column affinity stores numeric
            // strings such as "3" as integers.
            stmt.bindString(1,split[0].trim());
            stmt.bindString(2,split[1].trim());
            stmt.bindString(3,split[2].trim());
            stmt.bindString(4,split[3].trim());
            stmt.bindString(5,split[4].trim());
            stmt.execute();
            // Resets the parameters so the same compiled statement serves the next row.
            stmt.clearBindings();
        }
        // Marking success before endTransaction is what makes endTransaction commit. Without it
        // the inserts would be rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
        stmt.close();


        final String SQL_CREATE_QUIZ_QUESTIONS_TABLE = "CREATE TABLE " +
                adventure.TABLE_QUIZ_QUESTIONS + " (" +
                adventure._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                adventure.COLUMN_QUIZ_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_QUESTION_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_QUESTION_TEXT + " TEXT NOT NULL"  +
                ");";
        db.execSQL(SQL_CREATE_QUIZ_QUESTIONS_TABLE);
        // Loads quiz_questions_1.txt through quiz_questions_6.txt, each in its own transaction
        // with its own compiled statement.
        for (int i = 1; i < 7; i++) {
            quiz_content = global.ReadTxt("quizes/quiz_questions_"+i+".txt");
            rows = quiz_content.split("[\\r\\n]+");
            db.beginTransaction();
            stmt = db.compileStatement("INSERT INTO " + adventure.TABLE_QUIZ_QUESTIONS + "(" + adventure.COLUMN_QUIZ_ID +  ", " +
                    adventure.COLUMN_QUESTION_ID + ", " + adventure.COLUMN_QUESTION_TEXT + ") VALUES (?, ?, ?)");
            for (String s : rows)
            {
                // Three commas separate the fields so question text may hold single commas. For
                // example, "3,,,12,,,Why, then?" gives quiz id 3, question id 12 and text "Why,
                // then?".
                split = s.split(",,,");
                stmt.bindString(1,split[0].trim());
                stmt.bindString(2,split[1].trim());
                stmt.bindString(3,split[2].trim());
                stmt.execute();
                stmt.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            stmt.close();
        }


        final String SQL_CREATE_QUIZ_ANSWERS_TABLE = "CREATE TABLE " +
                adventure.TABLE_QUIZ_ANSWERS + " (" +
                adventure._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                adventure.COLUMN_QUIZ_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_QUESTION_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_ANSWER_TEXT + " TEXT NOT NULL, " +
                adventure.COLUMN_ANSWER_IMAGE + " TEXT NOT NULL, " +
                adventure.COLUMN_IS_CORRECT + " INTEGER NOT NULL"  +
                ");";
        db.execSQL(SQL_CREATE_QUIZ_ANSWERS_TABLE);
        // Answer files are numbered 1 to 8, so i stops before 9.
        for (int i = 1; i < 9; i++) {
            quiz_content = global.ReadTxt("quizes/quiz_answers_"+i+".txt");
            rows = quiz_content.split("[\\r\\n]+");
            db.beginTransaction();
            stmt = db.compileStatement("INSERT INTO " + adventure.TABLE_QUIZ_ANSWERS + "(" + adventure.COLUMN_QUIZ_ID +  ", " +
                    adventure.COLUMN_QUESTION_ID + ", " + adventure.COLUMN_ANSWER_TEXT + ", " + adventure.COLUMN_ANSWER_IMAGE + ", " +
                    adventure.COLUMN_IS_CORRECT + ") VALUES (?, ?, ?, ?, ?)");
            for (String s : rows)
            {
                // The fields are, in order, quiz id, question id, answer text, answer image and
                // the correct flag. A row with no image still needs the empty field:
                // "2,,,5,,,Paris,,,,,,1" splits into "2", "5", "Paris", "" and "1".
                split = s.split(",,,");
                stmt.bindString(1,split[0].trim());
                stmt.bindString(2,split[1].trim());
                stmt.bindString(3,split[2].trim());
                stmt.bindString(4,split[3].trim());
                stmt.bindString(5,split[4].trim());
                stmt.execute();
                stmt.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            stmt.close();
        }


        final String SQL_CREATE_QUIZ_QUESTION_IMAGES_TABLE = "CREATE TABLE " +
                adventure.TABLE_QUIZ_QUESTION_IMAGES + " (" +
                adventure._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                adventure.COLUMN_QUIZ_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_QUESTION_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_QUESTION_IMAGE + " TEXT NOT NULL"  +
                ");";
        db.execSQL(SQL_CREATE_QUIZ_QUESTION_IMAGES_TABLE);
        quiz_content = global.ReadTxt("quizes/quiz_question_images.txt");
        rows = quiz_content.split("[\\r\\n]+");
        db.beginTransaction();
        stmt = db.compileStatement("INSERT INTO " + adventure.TABLE_QUIZ_QUESTION_IMAGES + "(" + adventure.COLUMN_QUIZ_ID +  ", " +
                adventure.COLUMN_QUESTION_ID + ", " + adventure.COLUMN_QUESTION_IMAGE + ") VALUES (?, ?, ?)");
        for (String s : rows)
        {
            // Single-comma fields: quiz id, question id and image name.
            split = s.split(",");
            stmt.bindString(1,split[0].trim());
            stmt.bindString(2,split[1].trim());
            stmt.bindString(3,split[2].trim());
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        stmt.close();


        // Unlike the quiz tables, _id here is not autoincrement. Each inserted chat row must
        // supply its own id, and a duplicate violates the UNIQUE constraint.
        final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE " +
                adventure.TABLE_CHAT + " (" +
                adventure._ID + " INTEGER NOT NULL UNIQUE, " +
                adventure.COLUMN_SENDER_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_RECEIVER_ID + " INTEGER NOT NULL, " +
                adventure.COLUMN_CLASS_ROOM + " TEXT NOT NULL, " +
                adventure.COLUMN_MESSAGE + " TEXT NOT NULL, " +
                adventure.COLUMN_TIMESTAMP + " TEXT NOT NULL, " +
                adventure.COLUMN_MESSAGE_OWNER + " TEXT NOT NULL, " +
                adventure.COLUMN_MESSAGE_USERNAME + " TEXT NOT NULL"  +
                ");";
        // No rows are loaded for chat, so it starts empty.
        db.execSQL(SQL_CREATE_CHAT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table onCreate creates, so chat rows and any changes to quiz rows are lost.
        // The quiz data is then reloaded from the files.
        db.execSQL("DROP TABLE IF EXISTS " + adventure.TABLE_QUIZ_NAMES);
        db.execSQL("DROP TABLE IF EXISTS " + adventure.TABLE_QUIZ_QUESTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + adventure.TABLE_QUIZ_ANSWERS);
        db.execSQL("DROP TABLE IF EXISTS " + adventure.TABLE_QUIZ_QUESTION_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + adventure.TABLE_CHAT);
        // Reuses onCreate so an upgraded database ends up identical to a newly created one,
        // whatever oldVersion was.
        onCreate(db);
    }
}
