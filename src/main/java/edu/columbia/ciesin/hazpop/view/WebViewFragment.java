/*
 * Fragment that shows a web page in a WebView, starting from the URL passed through newInstance
 * arguments. When the fragment is recreated, the URL last shown, saved in onSaveInstanceState,
 * replaces the argument URL in onCreateView, so the current page reloads instead of the starting
 * one.
 */
package edu.columbia.ciesin.hazpop.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import edu.columbia.ciesin.hazpop.R;

public class WebViewFragment extends Fragment {
    private final static String ARG_URL = "url";
    private final static String BUNDLE_KEY_CURRENT_URL = "currentUrl";

    private String mUrl;
    private WebView mBrowser;

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null )
            mUrl = getArguments().getString(ARG_URL);
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View theView = inflater.inflate(R.layout.fragment_web_view, container, false);

        mBrowser = theView.findViewById(R.id.webview);

        // A missing or empty saved URL keeps the argument URL from onCreate.
        if ( savedInstanceState != null ) {
            String currentUrl = savedInstanceState.getString(BUNDLE_KEY_CURRENT_URL);

            if ( currentUrl != null && !currentUrl.isEmpty() )
                mUrl = currentUrl;
        }

        mBrowser.loadUrl(mUrl);
        mBrowser.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load inside this view.
        mBrowser.setWebViewClient(new WebViewClient());

        return theView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getUrl gives the page currently shown, which can differ from mUrl after the user follows
        // links.
        outState.putString( BUNDLE_KEY_CURRENT_URL, mBrowser.getUrl() );
    }

}
