package pt.aldalor.thesam.socialNetworks.instagram;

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
 * The event's Instagram page (parameter "INSTAGRAM", a name or an address) in a WebView.
 */
public class InstagramWebView extends Activity {

    private final String parameter;
    private final String site;
    private WebView webView;

    public InstagramWebView() {
        this("INSTAGRAM", "https://www.instagram.com/");
    }

    /** A page of the given parameter; a name is taken as a page of the given site. */
    protected InstagramWebView(String parameter, String site) {
        this.parameter = parameter;
        this.site = site;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        Utils.navigationBar(this, parameter);

        webView = findViewById(R.id.webViewLayout);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String page = App.getInstance().getPreferences().getString(parameter, "");
        webView.loadUrl(URLUtil.isNetworkUrl(page) ? page : site + page);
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
