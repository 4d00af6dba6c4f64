/*
 * Checks that MainActivity starts on HomeFragment with the quiz database readable, every listed
 * Home button present as an ImageButton, and a non-empty tournament text.
 */
package org.torrolia.www.adventure;

import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsOnHomeWithItsDatabaseAndButtons() {
        MainActivity activity = startMain();
        // GlobalClass created the database from the assets.
        assertFalse(app().GetQuizQuestions(1).isEmpty());
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        assertTrue(home instanceof HomeFragment);
        int[] buttons = {R.id.QuizButton, R.id.BooksButton, R.id.GamesButton, R.id.ChatButton,
                R.id.TournamentButton, R.id.NewsButton, R.id.TeacherButton};
        // An id with no view gives null, which fails the instanceof check just as a wrong view
        // type does.
        for (int id : buttons) assertTrue(activity.findViewById(id) instanceof ImageButton);
        TextView tournament = activity.findViewById(R.id.TournamentText);
        assertFalse(tournament.getText().toString().isEmpty());
    }
}
