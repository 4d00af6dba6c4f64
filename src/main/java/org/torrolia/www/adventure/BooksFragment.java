/*
 * Shows a web page of books inside the fragment. onCreateView configures the WebView with
 * JavaScript on and file access off, then ScreenLoaded loads the page. MyWebViewClient keeps
 * followed links inside the same WebView instead of handing them to another app.
 */
package org.torrolia.www.adventure;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class BooksFragment extends Fragment {

    private WebView BooksContainer;

    /**
     * If loading throws NullPointerException, the load is retried 500 ms later, and this repeats
     * until it succeeds.
     */
    private void ScreenLoaded() {
        try {
            BooksContainer.loadUrl("https://books.example/category/heading/preparation/");
        } catch (NullPointerException e) {
            //Повторяем попытку через 500 мс
            new Handler().postDelayed(() -> BooksFragment.this.ScreenLoaded(), 500L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.books_fragment, container, false);

        BooksContainer = myView.findViewById(R.id.BooksContainer);
        BooksContainer.getSettings().setUseWideViewPort(true);
        BooksContainer.setInitialScale(1);
        //Следующие пункты делаем, чтобы WebView понимал все элементы страницы, в том числе и JavaScript
        BooksContainer.getSettings().setJavaScriptEnabled(true);
        BooksContainer.getSettings().setAllowContentAccess(true);
        BooksContainer.getSettings().setAllowFileAccess(false);
        BooksContainer.getSettings().setAllowFileAccessFromFileURLs(false);
        BooksContainer.getSettings().setAllowUniversalAccessFromFileURLs(false);
        BooksContainer.setWebViewClient(new MyWebViewClient());
        ScreenLoaded();
        return myView;
    }

    /**
     * Two overrides cover both callback forms: newer Android versions call the WebResourceRequest
     * one and older ones call the deprecated String one. Each loads the URL itself and returns
     * true, so the WebView does not also handle the navigation.
     */
    private static class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
