/*
 * Shows a full-screen web page from the repository's join URL in a WebView with JavaScript on,
 * with a close button that finishes the activity. setupUI wires the button, the settings and both
 * clients before its single loadUrl call, so every callback is in place for the first page.
 * Navigations inside the page are reloaded through the same WebView with the repository's device
 * header map added, and page console output goes to the debug log.
 */
package com.gardevex.app.ui.screens;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.gardevex.app.App;
import com.gardevex.app.R;

public class AdActivity extends AppCompatActivity {

    private WebView wvMain;
    private ImageButton btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        setupUI();
    }

    private void setupUI() {
        wvMain = findViewById(R.id.wvMain);
        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wvMain.clearHistory();

        // Enable Javascript
        WebSettings webSettings = wvMain.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Force links and redirects to open in the WebView instead of in a browser
        wvMain.setWebViewClient(new WebViewClient() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The WebView calls this overload from API 24, but only from API 25 up is the URL
                // reloaded with the header map and true returned; on API 24, false lets the
                // WebView load the URL itself without the extra headers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    view.loadUrl(request.getUrl().toString(), App.getRepository().getDeviceHeader());
                    return true;
                }
                return false;
            }

            // Handle API levels without the WebResourceRequest overload
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older systems call this overload instead; it always adds the header map and
                // returns true so the WebView does not load the URL a second time.
                view.loadUrl(url, App.getRepository().getDeviceHeader());
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Toast.makeText(AdActivity.this, "Locating your matches...", Toast.LENGTH_SHORT).show();
            }
        });

        wvMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("MyApplication", String.format("%s -- From line %d of %s", cmsg.message(), cmsg.lineNumber(), cmsg.sourceId() ));
                return super.onConsoleMessage(cmsg);
            }
        });
        // The first load sends no extra headers; only navigations caught by the client above carry
        // the device header.
        wvMain.loadUrl(App.getRepository().getJoinUrl());
    }
}
