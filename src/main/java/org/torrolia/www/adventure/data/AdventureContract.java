/*
 * Holds the table and column names that the SQLite helper uses to create and fill its quiz,
 * question, answer, question-image and chat tables. SQL text and queries then share one spelling
 * of each identifier. Every member is a static string constant, and nothing is instantiated or
 * stored.
 */
package org.torrolia.www.adventure.data;

import android.provider.BaseColumns;

public class AdventureContract {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private AdventureContract(){}

    /* Inner class that defines the table contents */
    public static final class adventure implements BaseColumns {
        public static final String TABLE_QUIZ_NAMES = "quiz_names";
        /**
         * Used by the quiz_names, quiz_questions, quiz_answers and quiz_question_images tables, so
         * one constant names the column that links their rows to a quiz.
         */
        public static final String COLUMN_QUIZ_ID = "quizid";
        public static final String COLUMN_QUIZ_NAME = "quizname";
        public static final String COLUMN_QUIZ_LEVEL = "quizlevel";
        /**
         * Status and result are INTEGER NOT NULL columns of quiz_names, filled from the bundled
         * file when the table is created.
         */
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_RESULT = "result";

        public static final String TABLE_QUIZ_QUESTIONS = "quiz_questions";
        /**
         * Also a column of the answers and question-images tables, where it pairs with the quiz id
         * to point at one question.
         */
        public static final String COLUMN_QUESTION_ID = "questionid";
        public static final String COLUMN_QUESTION_TEXT = "questiontext";

        public static final String TABLE_QUIZ_ANSWERS = "quiz_answers";
        public static final String COLUMN_ANSWER_TEXT = "answertext";
        public static final String COLUMN_ANSWER_IMAGE = "answerimage";
        /**
         * Stored as an INTEGER flag in the answers table.
         */
        public static final String COLUMN_IS_CORRECT = "correctanswer";

        public static final String TABLE_QUIZ_QUESTION_IMAGES = "quiz_question_images";
        public static final String COLUMN_QUESTION_IMAGE = "questionimage";

        public static final String TABLE_QUIZ_ADD_TEXT = "quiz_add_text";
        public static final String COLUMN_ADDITIONAL_TEXT = "additionaltext";

        public static final String TABLE_CHAT = "chat";
        /**
         * Redeclares the name inherited from BaseColumns with the same "_id" text. The quiz tables
         * make it an autoincrement key, but the chat table only requires it to be unique.
         */
        public static final String _ID = "_id";
        public static final String COLUMN_SENDER_ID = "sender_id";
        public static final String COLUMN_RECEIVER_ID = "receiver_id";
        public static final String COLUMN_CLASS_ROOM = "class_room";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_MESSAGE_OWNER = "message_owner";
        public static final String COLUMN_MESSAGE_USERNAME = "message_user_name";

        public static final String TABLE_SCHOOLS = "schools";
        public static final String COLUMN_CITY_ID = "cityid";
        public static final String COLUMN_SCHOOL_ID = "schoolid";
        public static final String COLUMN_SCHOOL_NAME = "schoolname";
    }

}
