/*
 * Shows a growing list of YouTube videos: the first page and its next-page token come in the
 * fragment arguments, and each scroll to the bottom starts a FetchVideos for the following page
 * with this fragment as the callback. postExecuteMethod appends the page to the list the
 * ArrayAdapter wraps and refreshes it. The loading flag stops a second fetch while one is out, and
 * a null token ends paging. Tapping a row opens that video's watch page through an ACTION_VIEW
 * intent.
 */
package pt.aldalor.thesam.socialNetworks.youtube;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

/**
 * List of YouTube videos handed over by FetchVideos (args VIDEOS, INFO_THEME, IS_CHANNEL and
 * NEXT_PAGE_TOKEN). The next page is fetched when the end of the list is reached; a tap opens the
 * video.
 */
public class Youtube extends Fragment implements IYoutube {

    /**
     * The adapter wraps this very list, so adding to it and notifying the adapter is enough to
     * show a new page.
     */
    private ArrayList<VideoItem> videos = new ArrayList<>();
    private ArrayAdapter<VideoItem> adapter;
    private View v;
    private boolean isChannel;
    private String nextPageToken;
    /**
     * True from starting a fetch until its callback arrives.
     */
    private boolean loading;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.youtube, container, false);

        // A failed fetch hands over no videos.
        if (getArguments().getSerializable("VIDEOS") != null) {
            videos = (ArrayList<VideoItem>) getArguments().getSerializable("VIDEOS");
        }
        isChannel = getArguments().getBoolean("IS_CHANNEL");
        // Null when the first page was the last, so reaching the bottom then fetches nothing.
        nextPageToken = getArguments().getString("NEXT_PAGE_TOKEN");
        Utils.navigationBar(v, getArguments().getString("INFO_THEME"), getActivity());

        adapter = new ArrayAdapter<VideoItem>(getActivity(), R.layout.row_youtube, videos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when given one and inflates only for new rows.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.row_youtube, parent, false);
                VideoItem item = getItem(position);
                ((TextView) row.findViewById(R.id.youtube_title)).setText(item.getTitle());
                ((TextView) row.findViewById(R.id.youtube_description)).setText(item.getDescription());
                ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), (ImageView) row.findViewById(R.id.youtube_thumbnail));
                return row;
            }
        };

        ListView list = (ListView) v.findViewById(R.id.youtube_list);
        list.setAdapter(adapter);
        // The position indexes videos directly, since the list shows that list in order.
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videos.get(position).getId()))));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 20 rows and 8 visible from row 12, 12 + 8 ≥ 20 triggers the next page;
                // onScroll keeps firing at the bottom, and loading blocks repeats until the answer
                // arrives, while totalItemCount > 0 keeps an empty list from fetching.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && nextPageToken != null && !loading) {
                    loading = true;
                    // The arguments carry no channel or playlist id, so it is read from
                    // preferences again.
                    String id = App.getInstance().getPreferences().getString(isChannel ? "YOUTUBE_CHANNEL" : "YOUTUBE_PLAYLIST", "");
                    new FetchVideos(Youtube.this, getActivity(), id, isChannel, nextPageToken).execute();
                }
            }
        });
        showEmpty();
        return v;
    }

    @Override
    public void postExecuteMethod(ArrayList<VideoItem> page, String nextPageToken, boolean isChannel) {
        // Cleared on success and failure alike, so a failed page can be asked for again.
        loading = false;
        // A failed page keeps the token, so the next scroll to the end asks for it again.
        if (page != null) {
            this.nextPageToken = nextPageToken;
            videos.addAll(page);
            // The answer can arrive after the fragment left the screen; the list still grows, but
            // the adapter is refreshed only while attached.
            if (isAdded()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the no-content view when the list is empty and hides it otherwise; it runs when the
     * view is created.
     */
    private void showEmpty() {
        v.findViewById(R.id.no_content_available).setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
