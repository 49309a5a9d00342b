/*
 * Displays one URL in a WebView with JavaScript enabled. onCreate reads the "url" extra from saved
 * state or the launching intent, records an analytics event and loads the page. Links clicked in
 * the page open in the same WebView, loading progress goes to the window progress bar, and the
 * back key walks page history first. The url is saved across recreation, and an analytics session
 * is started in onCreate and ended in onStop.
 */
package com.zentefen.gui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.zentefen.gui.R;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

public class WebViewActivity extends Activity {

    private WebView mWebView;
    private String mUrl;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.web_view);

        try {
            // Saved state is preferred so a recreated activity reloads the page it last showed; a
            // missing bundle throws here and is logged before finish is called.
            Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
            mUrl = extras.getString("url");
        } catch (Exception e) {
            Log.e("WebViewActivity", "cannot get extras url ", e);
            finish();
        }
        //flurry event
        Globals.onFlurryEvent("Browser", "", ("https://shortlink.example/y/andrhelp".equals(mUrl) ? "Help" : "About"));

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new TheWebViewClient());
        mWebView.setWebChromeClient(new LoginChromeClient());
        mWebView.loadUrl(mUrl);
        FlurryAgent.onStartSession(this);
        Globals.setStatusBarColor(this);
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads, so recreation restores the url.
        outState.putString("url", mUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back navigates within the WebView's history while it has any, and only then falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    class TheWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the url here and returning true keeps every link inside this WebView.
            view.loadUrl(url);
            return true;

        }
    }

    private class LoginChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Window progress runs from 0 to 10000, so WebView progress 0 to 100 is scaled: 45
            // becomes 4500.
            WebViewActivity.this.setProgress(newProgress * 100);
        }
    }
}
