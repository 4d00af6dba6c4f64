/*
 * Home screen fragment that sends button taps to the hosting MainActivity and shows a tournament
 * countdown. A Handler re-posts one Runnable every second. Each tick walks the parallel start and
 * end date arrays in order and shows one of three things: time left to the first start not yet
 * passed, a start or already-finished message while inside a tournament window, or a closing
 * message once the last window has ended. The callback is removed in onDestroyView so ticks stop
 * with the view.
 */
package org.torrolia.www.adventure;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeFragment extends Fragment implements View.OnClickListener {



    private TextView TournamentText;
    private GlobalClass globalVariable;

    private Runnable runnable;


    /**
     * Index x here pairs with index x in tournamentsEndDates. Entries must stay in ascending
     * order, because the scan stops at the first start that has not passed. They are parsed in the
     * device's default time zone.
     */
    private String[] tournamentsDates = {
            "2020-10-03 13:00:00", //Turnuva Başlangıç //Tournament Start Date
            "2020-10-10 13:00:00", //Turnuva Başlangıç //Tournament Start Date
            "2020-10-17 13:00:00", //Turnuva Başlangıç //Tournament Start Date
            "2020-10-24 13:00:00", //Turnuva Başlangıç //Tournament Start Date
            "2021-01-15 00:00:00",
            "2021-02-15 00:00:00"


    };

    private String[] tournamentsEndDates = {

            "2020-10-03 17:00:00", //Turnuva Bitiş //Tournament End Date
            "2020-10-10 17:00:00", //Turnuva Bitiş //Tournament End Date
            "2020-10-17 17:00:00", //Turnuva Bitiş //Tournament End Date
            "2020-10-24 17:00:00", //Turnuva Bitiş //Tournament End Date
            "2021-01-25 00:00:00",
            "2021-03-01 00:00:00"

    };

    /**
     * Must match the layout of every array entry. If it does not, parse throws and that tick ends
     * in the catch block without updating the text.
     */
    private String DATE_FORMAT =  "yyyy-MM-dd HH:mm:ss";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * posted ticks run there.
     */
    private Handler handler = new Handler();

    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_fragment, container, false);

        // Assumes the application object is a GlobalClass and that the fragment is attached to an
        // activity.
        globalVariable = (GlobalClass) getActivity().getApplicationContext();



        // Every button's content description is the key passed to SwitchFragment in onClick. The
        // layout's descriptions must match what MainActivity expects.
        ImageButton QuizButton = root.findViewById(R.id.QuizButton);
        QuizButton.setOnClickListener(this);

        ImageButton BooksButton = root.findViewById(R.id.BooksButton);
        BooksButton.setOnClickListener(this);

        ImageButton GamesButton = root.findViewById(R.id.GamesButton);
        GamesButton.setOnClickListener(this);

        ImageButton ChatButton = root.findViewById(R.id.ChatButton);
        ChatButton.setOnClickListener(this);

        ImageButton TournamentButton = root.findViewById(R.id.TournamentButton);
        TournamentButton.setOnClickListener(this);

        ImageButton NewsButton = root.findViewById(R.id.NewsButton);
        NewsButton.setOnClickListener(this);

        ImageButton TeacherButton = root.findViewById(R.id.TeacherButton);
        TeacherButton.setOnClickListener(this);

        TournamentText = root.findViewById(R.id.TournamentText);

        // TournamentText must already be bound, since the first tick is posted with zero delay.
        countDownStart();

        return  root;
    }

    public void onClick(View view) {

        MainActivity mainActivity = (MainActivity)getActivity();

        // getActivity returns null once the fragment is detached, so a late tap does nothing.
        if (null != mainActivity) {

            mainActivity.SwitchFragment(view.getContentDescription().toString());

        }
    }


    private void countDownStart() {
        runnable = new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                try {
                    // The next tick is scheduled before any parsing, so an exception below does
                    // not stop the timer.
                    handler.postDelayed(this, 1000);

                    Date eventDate;

                    Date currentDate = new Date();
                    for (int x=0; x < tournamentsDates.length; x++) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

                        eventDate = dateFormat.parse(tournamentsDates[x]);

                        // True when now is at or before the start. The exact start instant still
                        // counts down, with diff 0.
                        if (!currentDate.after(eventDate)) {
                            long diff = eventDate.getTime() - currentDate.getTime();
                            String text="";

                            // Example: diff 90061000 ms gives 90061 s. That becomes d=1, h=1, m=1,
                            // s=1 and is shown as the day text followed by 01:01:01.
                            int secondsRemain = (int) (diff / 1000);

                            int d = secondsRemain/86400;
                            int h = (secondsRemain/3600) % 24;
                            int m = (secondsRemain/60) % 60;
                            int s = secondsRemain % 60;

                            // Users whose ID is the literal "empty" get the quiz-tournament prefix
                            // before the timer.
                            if (globalVariable.getUserID().equals("empty")) {
                                text = "" + getResources().getString(R.string.quiz_tournament_text) + " ";
                            }

                            text = text + (getResources().getString(R.string.timer_text)) + " " +
                                    (getDaysRemain(d)) +
                                    String.format("%02d", h) + ":" +
                                    String.format("%02d", m) + ":" +
                                    String.format("%02d", s);

                            TournamentText.setText(text);

                           break;


                        } else {
                           Date eventEndDate = dateFormat.parse(tournamentsEndDates[x]);
                           if (currentDate.before(eventEndDate)) {

                               // Cancels the tick posted at the start of this run. The message
                               // stays fixed until the view is created again.
                               handler.removeCallbacks(runnable);



                               // Tournaments are numbered from 1, so array index x maps to
                               // tournament x+1.
                               if (!globalVariable.getTournamentFinished(x+1)) {
                                   //Start Tournament
                                   TournamentText.setText(R.string.start_tournament_text);
                               } else {
                                   //Tournament already finished
                                   TournamentText.setText(getResources().getString(R.string.this_account_end_tournament_text) + " " + globalVariable.getUserID());

                               }

                               break;
                           } else {
                               // Only the last ended window shows the next-step text. An earlier
                               // ended window falls through to the next pair.
                               if (x == (tournamentsDates.length-1)) {
                                   TournamentText.setText(R.string.tournament_next_step_text);
                                   break;
                               }
                               //Get Next date
                           }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        handler.postDelayed(runnable, 0);
    }


    // Picks the day-word form that matches the number of remaining days
    @SuppressLint("SwitchIntDef")
    private String  getDaysRemain(int num) {

        // Chooses among three day-word strings by exact value. 1, 21 and 31 use the single form;
        // 2–4, 22–24 and 32–34 use the second; anything else, such as 11 or 41, uses the third.
        switch(String.valueOf(num)) {
            case "1":
            case "21":
            case "31":
                return(String.valueOf(num) + " " + getResources().getString(R.string.timer_1_day_text) + ", ");

            case "2":
            case "3":
            case "4":
            case "22":
            case "23":
            case "24":
            case "32":
            case "33":
            case "34":
                return(String.valueOf(num) + " " + getResources().getString(R.string.timer_234_days_text) + ", ");
            default:
                return(String.valueOf(num) + " " + getResources().getString(R.string.timer_567890_days_text) + ", ");

        }
    }





    @Override
    public void onDestroyView() {
        //Disable Timer
        super.onDestroyView();
        // Drops any pending tick so the runnable no longer writes to the destroyed view's
        // TextView.
        handler.removeCallbacks(runnable);



    }

}
