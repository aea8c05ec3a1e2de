/*
 * Shows the matches web page in a WebView once the device's advertising id has been looked up,
 * then reports the install referrer to the repository. onViewCreated only binds the WebView and
 * starts a background lookup; its onPostExecute reads the device header map, and only then does
 * setupUI configure the WebView, load the lander URL with that header and start the referrer
 * check. deviceHeader is shared by that first load and by every navigation the WebViewClient
 * reloads.
 */
package com.gardevex.app.ui.screens;

import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.gardevex.app.App;
import com.gardevex.app.R;

import java.util.HashMap;

public class MatchesFragment extends Fragment {

    private WebView wvMain;
    /**
     * Null until the advertising-id task finishes; setupUI runs only after it is assigned, so no
     * load sees it unset.
     */
    private HashMap<String, String> deviceHeader;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wvMain = view.findViewById(R.id.wvMain);
        // setupUI is not called here; it runs from the task's onPostExecute once the header map is
        // available.
        getAdvertisingId();
    }

    private void setupUI() {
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
                // From API 25 the URL is reloaded with the header map and true returned; on API
                // 24, false lets the WebView load it without those headers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    view.loadUrl(request.getUrl().toString(), deviceHeader);
                    return true;
                }
                return false;
            }

            // Handle API levels without the WebResourceRequest overload
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older systems use this overload; it always adds the header map and returns true.
                view.loadUrl(url, deviceHeader);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Toast.makeText(getActivity(), "Locating your matches...", Toast.LENGTH_SHORT).show();
            }
        });

        wvMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("MyApplication", String.format("%s -- From line %d of %s", cmsg.message(), cmsg.lineNumber(), cmsg.sourceId() ));
                return super.onConsoleMessage(cmsg);
            }
        });
        wvMain.loadUrl(App.getRepository().getLanderUrl(), deviceHeader);
        // Called after loadUrl, so the page request starts without waiting on the referrer
        // service.
        checkInstallReferrer();

    }

    private void getAdvertisingId() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Runs in doInBackground, off the main thread; the view work waits for
                // onPostExecute, which runs on the main thread.
                return App.getRepository().requestAdvertisingId();
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                // The screen may have been left while the id was looked up.
                if (!isAdded()) {
                    return;
                }
                deviceHeader = App.getRepository().getDeviceHeader();
                setupUI();
            }
        }.execute();
    }

    private void checkInstallReferrer() {
        //Register user`s identity with install referrer and get advertising info before
        if (App.getRepository().isEmptyInstallReferer()) {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getActivity()).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // OK registers the referrer string, falling back to an empty string if reading
                    // it throws; not supported and unavailable both register an empty string; any
                    // other code registers nothing.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                App.getRepository().registerWithReferrer(response.getInstallReferrer());
                            } catch (RemoteException e) {
                                App.getRepository().registerWithReferrer("");
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            App.getRepository().registerWithReferrer("");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            App.getRepository().registerWithReferrer("");
                            break;
                    }
                    // Closes the connection after every response code, including codes the switch
                    // does not match.
                    referrerClient.endConnection();
                }

                // Left empty: nothing is retried or registered if the service drops.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
    }
}
