/*
 * Fragment that shows a web page whose address comes from an explicit "Url" argument or, failing
 * that, from shared preferences under the key passed as "PREFS_ID". Before that it may ask the
 * back office to refresh that parameter. The progress field is shared by the cancel listener, the
 * chrome client, the error handler and the back-office callback; each dismisses it and then nulls
 * it, so later ones skip it. A long press on an image offers a download through the system
 * download manager.
 */
package pt.aldalor.thesam;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class Webview extends Fragment {
    private ProgressDialog progress;
    private WebView myWebView;
    private BackOffice BO;
    /**
     * Set once the header-hiding script has run, so it is injected only once even though progress
     * keeps reporting values above 75.
     */
    boolean javascriptHidden = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        SharedPreferences sf = App.getInstance().getPreferences();
        String theme = "Web";
        String url = "";
        String preferencesId ="";

        BO = App.getInstance().getBO();

        if (getArguments() != null) {
            // Line breaks in the label become spaces before it goes to the navigation bar. A
            // missing argument keeps "Web".
            theme = getArguments().getString("INFO_THEME","Web").replace("\n", " ");
            preferencesId = getArguments().getString("PREFS_ID","");
            int paramNum = getArguments().getInt("PARAM_NUM",-1);
            // The callback given in update only reacts to an error response and does not reload
            // the page.
            update(paramNum, preferencesId);
            // An explicit "Url" argument takes precedence over the stored preference.
            if (getArguments().containsKey("Url")){
                url = getArguments().getString("Url");
            }else{
                url = sf.getString(preferencesId,"");
            }
        }

        // The literal text "null" is treated like an empty address and leads to the not-available
        // screen.
        if (!url.isEmpty() && !url.equals("null")) {
            if (theme.equals("GAME"))
                v = inflater.inflate(R.layout.web_view_game, container, false);
            else
                v = inflater.inflate(R.layout.web_view, container, false);

            Utils.navigationBar(v, theme, getActivity());

            // The dialog can be cancelled with the back key but not by touching outside it.
            // Cancelling also leaves the screen via onBackPressed.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            progress.setContentView(R.layout.wait);
            progress.setOnCancelListener(dialog -> {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                getActivity().onBackPressed();
            });

            myWebView = (WebView) v.findViewById(R.id.webViewLayout);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setDomStorageEnabled(true);
            myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            myWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            myWebView.getSettings().setLightTouchEnabled(true);
            myWebView.setFocusable(true);
            myWebView.getSettings().setBuiltInZoomControls(true);
            myWebView.getSettings().setDisplayZoomControls(false);
            // The back key first walks the WebView history. Only when there is no earlier page is
            // the event left unhandled, so the activity gets it.
            myWebView.setOnKeyListener((view, keyCode, event) -> {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && myWebView.canGoBack()) {
                    myWebView.goBack();
                    handled = true;
                }
                return handled;
            });

            // Copied to an effectively final local so the anonymous client can capture it.
            final String finalUrl = url;
            myWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    // Above 75 percent the page counts as loaded enough and the spinner is closed.
                    // For addresses containing the album domain, the first element with id header
                    // is hidden by injected JavaScript.
                    if (newProgress > 75) {
                        if (finalUrl.contains("myalbum.com") && !javascriptHidden) {
                            myWebView.loadUrl("javascript:document.querySelectorAll('[id=\"header\"]')[0].setAttribute(\"style\",\"display:none;\")");
                            javascriptHidden = true;
                        }
                        if (progress != null) {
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
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            });

            if (Utils.isOnline(getActivity())) {
                myWebView.loadUrl(url);
            } else {
                // The spinner is still non-null at this point, so it is closed directly. The
                // alert's OK button then sends the user back.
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
            // Registers the whole root view, so long presses reach onCreateContextMenu.
            registerForContextMenu(v);
        } else {
            v = inflater.inflate(R.layout.not_available_screen, container, false);
            Utils.navigationBar(v, theme, getActivity());
        }
        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Looked up from the pressed view rather than the field. This relies on that view
        // containing webViewLayout.
        WebView myWebView = (WebView) v.findViewById(R.id.webViewLayout);
        final WebView.HitTestResult webViewHitTestResult = myWebView.getHitTestResult();

        // Only plain images and linked images get the menu. Other hit types add no item.
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle("Image Options");
            menu.add(0, 1, 0, "Save - Download Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // For these two hit types, getExtra holds the image address.
                    String DownloadImageURL = webViewHitTestResult.getExtra();
                    if(URLUtil.isValidUrl(DownloadImageURL)) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadImageURL));
                        request.allowScanningByMediaScanner();

                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        DownloadManager Download_Manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        Download_Manager.enqueue(request);
                        // The toast confirms only that the request was queued. The download
                        // finishes later and shows a system notification on completion.
                        Toast.makeText(getActivity(), "Image Downloaded Successfully.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show();
                    }
                    // Returning false lets the menu's normal item handling continue.
                    return false;
                }
            });
        }
    }

    private void update(int paramNum, String preferencesId) {
        // Does nothing unless a parameter number other than -1 and a non-empty preferences key
        // were both passed.
        if(paramNum != -1 && !preferencesId.isEmpty()) {
            BO.getParamById(paramNum, preferencesId, response -> {
                boolean flag = true;
                // An error is only recognised while the fragment is attached. When it is detached,
                // flag stays true and no dialog is shown.
                if (isAdded()) {
                    if (response.equals("error")) {
                        flag=false;
                    }
                }
                if(!flag) {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    Utils.showDialog(getActivity(), getString(R.string.feed_error), Utils.BACK_WITH_OK);
                }
            });
        }
    }
}
