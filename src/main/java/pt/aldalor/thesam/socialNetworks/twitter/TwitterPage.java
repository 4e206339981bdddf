package pt.aldalor.thesam.socialNetworks.twitter;

import pt.aldalor.thesam.socialNetworks.instagram.InstagramWebView;

/**
 * The event's Twitter page (parameter "TWITTER", a name or an address) in a WebView.
 */
public class TwitterPage extends InstagramWebView {

    public TwitterPage() {
        super("TWITTER", "https://twitter.com/");
    }
}
