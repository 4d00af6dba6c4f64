package org.torrolia.www.adventure;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.torrolia.www.adventure.service.GetNews;

/**
 * Shows news text fetched in the background by GetNews, which passes the result to NewsInfo.
 */
public class NewsFragment extends Fragment {

    private TextView ResultText;

    public NewsFragment() { }

    /**
     * A NullPointerException while starting the fetch is retried every 500 ms until it succeeds.
     */
    private void ScreenLoaded() {
        try {
            ResultText.setMovementMethod(new ScrollingMovementMethod()); //scroll news text
            new GetNews(getContext()).execute();
        } catch (NullPointerException e) { //retry later
            new Handler().postDelayed(this::ScreenLoaded, 500);
        }
    }

    /**
     * The result may arrive after the fragment is detached, so it is dropped then; escaped "\n"
     * sequences become real line breaks.
     */
    void NewsInfo(String news) { //shows the received news text
        if (getContext() != null && isAdded()) { //skip when the fragment is no longer attached
            if(news == null || news.equals("")) //when there is no internet connection
                ResultText.setText(R.string.no_internet_notification);
            else
                ResultText.setText(news.replace("\\n","\n"));//adding new line to News text
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_fragment, container, false);

        ResultText = view.findViewById(R.id.ResultText);
        ScreenLoaded();

        return view;
    }
}
