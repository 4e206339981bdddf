/*
 * Builds a YouTube Data API request for one page of videos, either a channel's videos newest first
 * through search or a playlist's items through playlistItems, queues it on the app's Volley queue
 * and turns the JSON answer into VideoItems. The callback receives the list, the next page token
 * and the channel flag, or null for both on an error. A caller pages by making a new instance with
 * the token from the previous answer and calling execute.
 */
package pt.aldalor.thesam.socialNetworks.youtube;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import pt.aldalor.thesam.App;

import timber.log.Timber;

/**
 * Fetches one page of videos from the YouTube Data API v3: the newest videos of a channel
 * (search) or the items of a playlist (playlistItems), then calls the callback on the main thread.
 */
public class FetchVideos {

    private static final String URL_YOUTUBE = "https://www.googleapis.com/youtube/v3/";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Number of videos requested per page.
     */
    private static final int MAX_RESULTS = 20;

    private final IYoutube callback;
    /**
     * A channel id when isChannel is true, a playlist id otherwise.
     */
    private final String id;
    private final boolean isChannel;
    /**
     * Null for the first page; otherwise the nextPageToken of the previous answer.
     */
    private final String pageToken;

    public FetchVideos(IYoutube callback, Activity activity, String id, boolean isChannel) {
        this(callback, activity, id, isChannel, null);
    }

    public FetchVideos(IYoutube callback, Activity activity, String id, boolean isChannel, String pageToken) {
        this.callback = callback;
        this.id = id;
        this.isChannel = isChannel;
        this.pageToken = pageToken;
    }

    public void execute() {
        // For a channel this gives
        // search?part=snippet&maxResults=20&key=…&channelId=<id>&type=video&order=date, for a
        // playlist playlistItems?…&playlistId=<id>; the builder encodes each value.
        Uri.Builder url = Uri.parse(URL_YOUTUBE + (isChannel ? "search" : "playlistItems")).buildUpon()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("maxResults", String.valueOf(MAX_RESULTS))
                .appendQueryParameter("key", API_KEY);
        if (isChannel) {
            // type=video keeps channels and playlists out of the search results, and order=date
            // puts the newest first.
            url.appendQueryParameter("channelId", id)
                    .appendQueryParameter("type", "video")
                    .appendQueryParameter("order", "date");
        } else {
            url.appendQueryParameter("playlistId", id);
        }
        if (pageToken != null) {
            url.appendQueryParameter("pageToken", pageToken);
        }
        Timber.w("URL " + url);

        // The null fallback makes the token null on the last page, where the answer has no
        // nextPageToken, which is what ends paging in the caller.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url.toString(), null,
                response -> callback.postExecuteMethod(parse(response), response.optString("nextPageToken", null), isChannel),
                error -> {
                    Timber.e("YouTube " + error);
                    // A failed request passes null videos, which the caller can tell apart from an
                    // empty page (an empty list).
                    callback.postExecuteMethod(null, null, isChannel);
                });
        App.getInstance().addToRequestQueue(request);
    }

    private ArrayList<VideoItem> parse(JSONObject response) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        JSONArray items = response.optJSONArray("items");
        // A missing items array yields an empty list, not an error.
        for (int i = 0; items != null && i < items.length(); i++) {
            // An item lacking a snippet or video id is logged and skipped, and the rest of the
            // page still goes through.
            try {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                // search answers the video id in id.videoId, playlistItems in snippet.resourceId.
                String videoId = isChannel ? item.getJSONObject("id").getString("videoId")
                        : snippet.getJSONObject("resourceId").getString("videoId");
                // Either the thumbnails object or its default entry may be absent; both give a
                // null thumbnail address.
                JSONObject thumbnail = snippet.optJSONObject("thumbnails") != null
                        ? snippet.getJSONObject("thumbnails").optJSONObject("default") : null;
                videos.add(new VideoItem(videoId, snippet.optString("title"), snippet.optString("description"),
                        thumbnail != null ? thumbnail.optString("url", null) : null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return videos;
    }
}
