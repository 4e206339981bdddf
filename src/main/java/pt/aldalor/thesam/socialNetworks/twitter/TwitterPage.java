package pt.aldalor.thesam.socialNetworks.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The event's Twitter page (parameter "TWITTER", a name or an address) in a WebView.
 */
public class TwitterPage extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        Utils.navigationBar(this, "TWITTER");

        webView = findViewById(R.id.webViewLayout);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String twitter = App.getInstance().getPreferences().getString("TWITTER", "");
        webView.loadUrl(URLUtil.isNetworkUrl(twitter) ? twitter : "https://twitter.com/" + twitter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
