/*
 * Fragment that shows the web page passed as the "URL" argument, or for the GAME theme the address
 * stored under "Jogos" in preferences. It uses the same pattern as the fuller web fragment: a
 * nullable progress field cleared by the cancel listener, the progress callback or the error
 * callback, whichever comes first. Addresses containing ".pdf" are opened through the Google Docs
 * embedded viewer.
 */
package pt.aldalor.thesam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.aldalor.thesam.zcustoms.Utils;

public class WebviewSimple extends Fragment {
	private ProgressDialog progress;
	private WebView myWebView;
	private SharedPreferences preferences;
	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		preferences = App.getInstance().getPreferences();

		String theme = "";      // default value
		if (getArguments() != null) {
			String themeP = getArguments().getString("INFO_THEME");
			// Java assertions are off unless enabled, so a missing INFO_THEME fails at the replace
			// call instead.
			assert themeP != null;
			theme = themeP.replace("\n", " ");
			url = getArguments().getString("URL");
		}
			
		if (theme.equals("GAME")) 
			v = inflater.inflate(R.layout.web_view_game, container, false);
		else 
			v = inflater.inflate(R.layout.web_view, container, false);

		Utils.navigationBar(v, theme, getActivity());
		
		progress = new ProgressDialog(getActivity());
		progress.setIndeterminate(true);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		progress.setContentView(R.layout.wait);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				getActivity().onBackPressed();
			}
		});
		
		myWebView = (WebView) v.findViewById(R.id.webViewLayout);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.setBackgroundColor(getResources().getColor(android.R.color.white));
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		myWebView.requestFocus(View.FOCUS_DOWN|View.FOCUS_UP);
		myWebView.getSettings().setLightTouchEnabled(true);
		// Both plain clients are replaced further down by ones that manage the spinner, because
		// each later setter call wins.
		myWebView.setWebChromeClient(new WebChromeClient());
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.setFocusable(true);
		myWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& myWebView.canGoBack()) {
					myWebView.goBack();
					handled = true;
				}
				return handled;
			}
		});

		myWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress){
				// The spinner closes once more than 70 percent of the page has loaded.
				if ( newProgress > 70) {
					if (progress!=null) {
						progress.dismiss();
						progress = null;
					}
				}
			}

		});

		myWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (progress!=null) {
					progress.dismiss();
					progress = null;
				}
			}
		});
		
		if (Utils.isOnline(getActivity())) {
			// The address is read again here, overriding the one taken from the arguments. For
			// GAME it comes from preferences with an empty default; otherwise getArguments() must
			// be non-null.
			if (theme.equals("GAME"))
				url = preferences.getString("Jogos","");
			else
				url = getArguments().getString("URL");

			loadUrlToView(url);
		}
		else{
			progress.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.no_internet_menu))
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							getActivity().onBackPressed();
						}
					}).show();
		}
		return v;
	}

	private void loadUrlToView(String url) {
		// The check ignores case and matches ".pdf" anywhere in the address. A match is appended
		// as the url query parameter of the viewer page.
		if(url.toLowerCase().contains(".pdf")) {
			myWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
		} else {
			myWebView.loadUrl(url);
		}
	}

}
