package pt.aldalor.thesam.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.aldalor.thesam.App;

/**
 * Twitter panel of the live screen: the event's Twitter page (parameter "TwitterName", a name or
 * an address) in a WebView.
 */
public class TwitterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside the panel rather than in a browser.
        webView.setWebViewClient(new WebViewClient());

        String name = App.getInstance().getPreferences().getString("TwitterName", "");
        webView.loadUrl(URLUtil.isNetworkUrl(name) ? name : "https://twitter.com/" + name);
        return webView;
    }
}
