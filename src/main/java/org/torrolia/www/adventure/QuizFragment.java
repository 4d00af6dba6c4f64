/*
 * Shows the quiz menu and a live tournament status line. Each of the four image buttons asks the
 * hosting MainActivity to switch fragment, using the button's content description as the key.
 * onCreateView wires the buttons and starts a handler task that reposts itself every second. On
 * each tick the task walks the paired start and end date arrays in order and writes one of three
 * messages: a countdown to the next start, a within-window message that stops the ticking, or a
 * next-step text once the last window has ended. onDestroyView removes the pending task.
 */
package org.torrolia.www.adventure;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuizFragment extends Fragment implements View.OnClickListener{
    private TextView  TournamentText;
    private GlobalClass globalVariable;
    /**
     * Start times are parsed with DATE_FORMAT in the device's default time zone, and index i pairs
     * with tournamentsEndDates[i]. The entries must ascend, because the loop stops at the first
     * start not yet reached.
     */
    private String[] tournamentsDates = {"2020-10-03 13:00:00", "2020-10-10 13:00:00", "2020-10-17 13:00:00", "2020-10-24 13:00:00", "2021-01-15 00:00:00", "2021-02-15 00:00:00"};
    private String[] tournamentsEndDates = {"2020-10-03 17:00:00", "2020-10-10 17:00:00", "2020-10-17 17:00:00", "2020-10-24 17:00:00", "2021-01-25 00:00:00", "2021-03-01 00:00:00"};
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * every tick runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    public void onClick(View view) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            // The content description is the routing key. A button without one makes toString
            // throw a NullPointerException.
            activity.SwitchFragment(view.getContentDescription().toString());
        }
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.quiz_fragment, container, false);
        // The application context is cast to GlobalClass, which supplies the user ID and the
        // per-tournament finished flags read on each tick.
        globalVariable = (GlobalClass) getActivity().getApplicationContext();
        ImageButton UsualQuizButton = result.findViewById(R.id.UsualQuizButton);
        UsualQuizButton.setOnClickListener(this);
        ImageButton TournamentButton = result.findViewById(R.id.TournamentButton);
        TournamentButton.setOnClickListener(this);
        ImageButton CertificatesButton = result.findViewById(R.id.CertificatesButton);
        CertificatesButton.setOnClickListener(this);
        ImageButton AchievementsButton = result.findViewById(R.id.AchievementsButton);
        AchievementsButton.setOnClickListener(this);
        TournamentText = result.findViewById(R.id.TournamentText);
        // Ticking starts only after TournamentText is assigned, because the first run writes to
        // it.
        countDownStart();
        return  result;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal the runnable would keep reposting itself and touching resources
        // after the view is gone.
        handler.removeCallbacks(runnable);
    }

    private void countDownStart() {
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The next tick is scheduled before any parsing, so a parse exception does not
                    // stop the loop. The in-window branch has to cancel this post explicitly.
                    handler.postDelayed(this, 1000);
                    Date currentDate = new Date();
                    for (int i = 0; i < tournamentsDates.length; i++) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                        Date tournamentDate = dateFormat.parse(tournamentsDates[i]);
                        // The check is strict, so at the exact start instant the countdown branch
                        // runs with zero time left.
                        if (currentDate.after(tournamentDate)) {
                            if (currentDate.before(dateFormat.parse(tournamentsEndDates[i]))) {
                                String textToOutput = "";
                                // Inside a window the message cannot change until the fragment is
                                // recreated, so the pending tick is cancelled.
                                handler.removeCallbacks(runnable);
                                // Tournament numbers are one-based: index 0 is tournament 1.
                                if (!globalVariable.getTournamentFinished(i+1)) {
                                    textToOutput = getResources().getString(R.string.start_tournament_text);
                                    TournamentText.setText(textToOutput);
                                    break;
                                }
                                else {
                                    textToOutput = getResources().getString(R.string.this_account_end_tournament_text) + " " + globalVariable.getUserID();
                                    TournamentText.setText(textToOutput);
                                    break;
                                }
                            }
                            else {
                                // An already-ended window moves on to the next pair. Only after
                                // the last window has ended is the next-step text shown, and
                                // ticking continues.
                                if (i == tournamentsDates.length-1) {
                                    TournamentText.setText(R.string.tournament_next_step_text);
                                    break;
                                }
                                continue;
                            }
                        }
                        else {
                            // For example, 90,061,000 ms left gives 1 day, 1 hour, 1 minute and 1
                            // second, shown as the day text followed by "01:01:01".
                            long timeLeft = tournamentDate.getTime() - currentDate.getTime();
                            int seconds = (int) (timeLeft / 1000) % 60;
                            int minutes = (int) ((timeLeft / (1000 * 60)) % 60);
                            int hours = (int) ((timeLeft / (1000 * 60 * 60)) % 24);
                            int days = (int) (timeLeft / (1000 * 60 * 60 * 24));
                            String registerText;
                            // When the user ID is the literal "empty", the quiz_tournament_text
                            // prompt is placed before the timer.
                            if (globalVariable.getUserID().equals("empty")) {
                                registerText = getResources().getString(R.string.quiz_tournament_text) + " ";
                            }
                            else {
                                registerText = "";
                            }
                            String timeRemain = registerText + getResources().getString(R.string.timer_text) + " " + getDaysRemain(days) + String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                            TournamentText.setText(timeRemain);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A zero delay makes the first text appear on the next pass of the message loop rather
        // than after one second.
        handler.postDelayed(runnable, 0);
    }

    // Picks the word form for "days" that matches the number
    private String getDaysRemain(int daysRemain) {
        String days = "";
        // Matching on the decimal string picks the day word: counts ending in 1 take one form,
        // counts ending in 2 to 4 take another, and all other values, including 0 and 11 to 14,
        // fall through to the third form. Only the last two digits matter, and above 20 only the
        // last one, so 41 takes the first form, 52 the second and 112 the third.
        switch (String.valueOf(daysRemain % 100 > 20 ? daysRemain % 10 : daysRemain % 100)) {
            case "1":
            case "21":
            case "31":
                days = daysRemain + " " + getResources().getString(R.string.timer_1_day_text);
                break;
            case "2":
            case "3":
            case "4":
            case "22":
            case "23":
            case "24":
            case "32":
            case "33":
            case "34":
                days = daysRemain + " " + getResources().getString(R.string.timer_234_days_text);
                break;
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
            case "10":
            case "11":
            case "12":
            case "13":
            case "14":
            case "15":
            case "16":
            case "17":
            case "18":
            case "19":
            case "20":
            case "25":
            case "26":
            case "27":
            case "28":
            case "29":
            case "30":
            case "35":
            case "36":
            case "37":
            case "38":
            case "39":
            case "40":
            default:
                days = daysRemain + " " + getResources().getString(R.string.timer_567890_days_text);
                break;
        }
        // The trailing ", " separates the day part from the hh:mm:ss part in the countdown string.
        return days + ", ";
    }
}
