/*
 * Shows the social media screen: it inflates the layout, sets the navigation bar and wires six
 * buttons. The buttons open a web view, an activity, a fetched YouTube list or an external link.
 * The fragment's onCreateView delegates to the companion function. That function stores the host
 * MainActivity in mainActivity so the click handlers can reach it later.
 */
package pt.aldalor.thesam.socialNetworks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import pt.aldalor.thesam.App
import pt.aldalor.thesam.MainActivity
import pt.aldalor.thesam.R
import pt.aldalor.thesam.socialNetworks.instagram.InstagramWebView
import pt.aldalor.thesam.socialNetworks.twitter.TwitterPage
import pt.aldalor.thesam.socialNetworks.youtube.FetchVideos
import pt.aldalor.thesam.socialNetworks.youtube.IYoutube
import pt.aldalor.thesam.socialNetworks.youtube.VideoItem
import pt.aldalor.thesam.socialNetworks.youtube.Youtube
import pt.aldalor.thesam.zcustoms.Utils

class SocialMenu: Fragment() {
    /**
     * Null until the view is created, then holds the host activity.
     */
    var mainActivity : MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = onCreateView(this, inflater, container, savedInstanceState)

    /**
     * This function builds the view from a fragment passed in explicitly; the onCreateView
     * override above calls it.
     */
    companion object {
        // Builds the social media menu view for the given fragment
        fun onCreateView(socialMenu: SocialMenu, inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The inflater is asserted non-null, and the view is not attached to container here.
            val v = inflater!!.inflate(R.layout.social_menu, container, false)
            val theme = "SOCIAL MEDIA"
            Utils.navigationBar(v, theme, socialMenu.activity)

            // The host must be a MainActivity, or this cast throws ClassCastException.
            socialMenu.mainActivity = socialMenu.activity as MainActivity

            val facebook = v.findViewById<Button>(R.id.facebook)
            val instagram = v.findViewById<Button>(R.id.instagram)
            val youtube = v.findViewById<Button>(R.id.youtube)
            val twitter = v.findViewById<Button>(R.id.twitter)
            val snapchat = v.findViewById<Button>(R.id.snapchat)
            val spotify = v.findViewById<Button>(R.id.spotify)

            facebook.setOnClickListener {
                Utils.createWebview(socialMenu.mainActivity, "FACEBOOK", 9, "FACEBOOK")
            }
            instagram.setOnClickListener {
                (socialMenu.mainActivity as MainActivity).startNewIntent(InstagramWebView::class.java)
            }

            youtube.setOnClickListener {
                // The channel id comes from preferences under YOUTUBE_CHANNEL, defaulting to an
                // empty string. When FetchVideos calls back, the results are packed into arguments
                // for a new Youtube fragment, which the activity then shows.
                FetchVideos(object : IYoutube {
                    override fun postExecuteMethod(videos: ArrayList<VideoItem>?, nextPageToken: String?, isChannel: Boolean) {
                        var args = Bundle()

                        args.putSerializable("VIDEOS", videos)
                        args.putString("INFO_THEME", "YOUTUBE")
                        args.putBoolean("IS_CHANNEL", isChannel)
                        // The token key is added only when a token exists, so it is absent when
                        // there is no next page.
                        if (nextPageToken != null)
                            args.putString("NEXT_PAGE_TOKEN", nextPageToken)
                        val youtube = Youtube()
                        youtube.arguments = args
                        (socialMenu.mainActivity as MainActivity).performTransaction(youtube)
                    }
                }, socialMenu.mainActivity, App.getInstance().preferences.getString("YOUTUBE_CHANNEL", ""), true).execute()
            }
            twitter.setOnClickListener {
                (socialMenu.mainActivity as MainActivity).startNewIntent(TwitterPage::class.java)
            }
            // Snapchat and Spotify open as ACTION_VIEW intents, so the system picks an app or
            // browser to handle the link.
            snapchat.setOnClickListener {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://www.snapchat.com/add/examplemuseum")
                socialMenu.startActivity(i)
            }
            spotify.setOnClickListener {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://open.spotify.com/user/exampleuser")
                socialMenu.startActivity(i)
            }
            return v
        }
    }
}
