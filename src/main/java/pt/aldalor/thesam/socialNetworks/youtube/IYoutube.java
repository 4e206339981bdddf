package pt.aldalor.thesam.socialNetworks.youtube;

import java.util.ArrayList;

/**
 * Called back by FetchVideos with one page of videos (null when the request failed) and the
 * token of the next page (null on the last page).
 */
public interface IYoutube {

    void postExecuteMethod(ArrayList<VideoItem> videos, String nextPageToken, boolean isChannel);
}
