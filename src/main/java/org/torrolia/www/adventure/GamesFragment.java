/*
 * Shows the games menu: six image buttons all share one click handler that asks MainActivity to
 * switch fragments.
 */
package org.torrolia.www.adventure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class GamesFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every button gets this fragment as its listener, so all clicks go through onClick.
        View view = inflater.inflate(R.layout.games_fragment, container, false);
        ImageButton AdventureButton = view.findViewById(R.id.AdventureButton);
        ImageButton AqueductButton = view.findViewById(R.id.AqueductButton);
        ImageButton MathButton = view.findViewById(R.id.MathButton);
        ImageButton PuzzlesButton = view.findViewById(R.id.PuzzlesButton);
        ImageButton ShotButton = view.findViewById(R.id.ShotButton);
        ImageButton WordsButton = view.findViewById(R.id.WordsButton);
        AdventureButton.setOnClickListener(this);
        AqueductButton.setOnClickListener(this);
        MathButton.setOnClickListener(this);
        PuzzlesButton.setOnClickListener(this);
        ShotButton.setOnClickListener(this);
        WordsButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The button's content description names the fragment to open
        MainActivity mainActivity = (MainActivity)getActivity();
        // getActivity is null once the fragment is detached, and the click is then ignored.
        if (mainActivity != null) {
            mainActivity.SwitchFragment(v.getContentDescription().toString());
        }
    }

}
