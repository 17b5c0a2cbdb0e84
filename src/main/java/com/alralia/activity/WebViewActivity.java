/*
 * Loads the URL passed in the ir extra into a JavaScript-enabled web view.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alralia.R;
import com.alralia.menu.BaseActivity;

/**
 * Muestra la pagina web del extra "ir".
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        configurarBarra();

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("ir");
        // Without the extra the view stays blank.
        if (url != null)
            webView.loadUrl(url);
    }
}
