/*
 * Hosts a web game in a WebView whose URL comes from preferences, under the key named by the
 * PREFERENCES_NAME extra. If that key is empty, it asks BackOffice.getParamById for parameter
 * PARAM_NUM and then reads the URL from the same key; otherwise it loads at once. A cancelable
 * progress dialog, held in the progress field, is shown in onCreate and dismissed on cancel, a
 * backend error, page progress above 70, a load error or the offline check. Each dismiss sets the
 * field to null so later callbacks skip it.
 */
package pt.aldalor.thesam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class GameActivity extends Activity {

    private WebView myWebView;
    private BackOffice BO;
    private ProgressDialog progress;

    boolean javascriptHidden = false;

    String url = "";

    /**
     * Initialised when the activity object is constructed, so the App singleton must already exist
     * by then.
     */
    SharedPreferences preferences =  App.getInstance().getPreferences();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_game);
        final Intent intent = getIntent();
        BO = App.getInstance().getBO();
        intent.getStringExtra("INFO_THEME");
        String preferencesId = intent.getStringExtra("PREFERENCES_NAME");
        // A missing PARAM_NUM extra yields 0, which update still accepts; only -1 skips the
        // request.
        int paramNum = intent.getIntExtra("PARAM_NUM", 0);

        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        progress.setContentView(R.layout.wait);
        // Cancelling the wait dialog leaves the screen rather than leaving an empty WebView
        // behind.
        progress.setOnCancelListener(dialog -> {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            onBackPressed();
        });

        if (preferences.getString(preferencesId, "").equals("")) {
            update(paramNum,preferencesId);
        } else {
            url = preferences.getString(preferencesId, "");
            loadWebView(url);
        }
    }

    private void update(int paramNum, String preferencesId) {
        if (paramNum != -1 && !preferencesId.isEmpty()) {
            BO.getParamById(paramNum, preferencesId, response -> {
                // The response is only compared with "error"; on success the URL is read from
                // preferences under preferencesId, not from the response.
                if (response.equals("error")) {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    Utils.showDialog(this, getString(R.string.feed_error), Utils.BACK_WITH_OK);
                } else {
                    url = preferences.getString(preferencesId, "");
                    loadWebView(url);
                }
            });
        }
    }

    private void loadWebView(String url) {
        myWebView = (WebView) findViewById(R.id.webViewLayout);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        myWebView.setBackgroundColor(getResources().getColor(android.R.color.white));

        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        myWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

        myWebView.getSettings().setLightTouchEnabled(true);

        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setFocusable(true);
        myWebView.setOnKeyListener((view, keyCode, event) -> {
            boolean handled = false;
            // Back first walks the WebView's history; returning false at the first page lets the
            // activity handle the key and close.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
                myWebView.goBack();
                handled = true;
            }
            return handled;
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {

                // Dismisses once the page passes 70 percent, so at 71 the dialog goes; the null
                // check stops repeated dismissals on later progress events.
                if (newProgress > 70 && progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });

        // When offline, no load is attempted, and the alert's OK button dismisses it and leaves
        // the activity.
        if (Utils.isOnline(this)) {
            myWebView.loadUrl(url);
        } else {
            progress.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_internet_menu))
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            GameActivity.this.onBackPressed();
                        }
                    }).show();
        }
    }
}
