/*
 * Loads the address from the "web" extra into a WebView under a fixed title. The address is read
 * once, when the view is set up.
 */
package com.dordano.accountsdk.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordano.accountsdk.R;

/**
 * Shows the page named by the "web" extra.
 */
public class WebActivity extends TitleBarActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected String title() {
        return "用户协议";
    }

    @Override
    protected void initView() {
        WebView web = (WebView) findViewById(R.id.web);
        // Keeps followed links inside this WebView.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra("web"));
    }

    @Override
    protected void initData() {
    }
}
