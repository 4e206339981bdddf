/*
 * Shows a Facebook page's posts in a scrolling list, with pull-to-refresh, inline images and
 * inline video. Startup runs as a chain. setLayout asks BackOffice for the profile picture, that
 * callback stores the URL and asks for the first feed page, and each feed callback parses posts
 * into the shared feeds list behind the adapter. Two paging cursors held in fields drive both
 * directions: pulling down asks for the previous cursor and puts posts at the top, while drawing
 * the last row asks for the next cursor and adds posts at the bottom. BackOffice answers through
 * the IFacebook methods and onResponse, with this fragment passed in as the listener.
 */
package pt.aldalor.thesam.socialNetworks.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class Facebook extends Fragment implements IFacebook
{

	/**
	 * Assigned in setLayout, the last step of onCreateView, before any request is sent, so every
	 * callback and getView can use it.
	 */
	private BackOffice BO;
	private SwipeRefreshLayout swipe;

	private List<Feed> feeds;
	private Adapter adapter;

	/**
	 * Page name or id sent with every request. Read from the FACEBOOK preference, with a fixed
	 * default when the preference is unset.
	 */
	private String facebookValue;		// Facebook Feed

	/**
	 * Avatar URL drawn at the top of every row. Stays null until the profile-picture callback
	 * parses it, and stays null if that JSON has no data.url.
	 */
	private String facebookProfilePicture;
	/**
	 * Cursor for newer posts, sent by swipe refresh. Each refresh result replaces it, but paging
	 * results set it only while it is still null, so older pages don't move it.
	 */
	private String previousPaging;
	/**
	 * Cursor for older posts. null, "" and the text "null" all mean there is no further page (see
	 * the check at the end of getView).
	 */
	private String nextPaging;
	/**
	 * True while a next-page request is in flight, so redrawing the last row doesn't send the same
	 * request twice. Cleared by each non-update feed callback and by onResponse.
	 */
	private boolean loadingNextPage;

	//imageloader
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Wait dialog kept up until the first feed result or failure. It is set to null after dismiss,
	 * so later results skip it.
	 */
	private ProgressDialog progress;
	private ImageView refresh;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.fragment_facebook, container, false);
		final Activity activity = getActivity();
		refresh = (ImageView) v.findViewById(R.id.bt_refresh);
		facebookValue = App.getInstance().getPreferences().getString("FACEBOOK", "voltaaportugal");
		// The bar title comes from the INFO_THEME argument when arguments exist, and from the menu
		// label otherwise.
		if(getArguments()!=null)
			Utils.navigationBar(v, getArguments().getString("INFO_THEME"), activity);
		else
			Utils.navigationBar(v, getString(R.string.menu_facebook), activity);
		

		// A fragment can create its view again after the view was destroyed. Resetting the cursors
		// and the list here makes a new view start from the first page with no old rows.
		facebookProfilePicture = null;
		previousPaging = null;
		nextPaging = null;
		feeds = new ArrayList<Feed>();
		
		
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Touches outside can't cancel the dialog, so the back key is the only cancel. Cancelling
		// leaves the screen through onBackPressed.
		progress = new ProgressDialog(activity);
		progress.setIndeterminate(true);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				getActivity().onBackPressed();
			}
		});

		ListView listView = (ListView) v.findViewById(R.id.facebookList_gridview);
		// The adapter wraps this same feeds list object, so rows change by changing feeds and
		// calling notifyDataSetChanged. Assigning a new list to feeds would leave the adapter
		// showing the old one.
		adapter = new Adapter(activity, feeds);

		listView.setAdapter(adapter);
		listView.setEmptyView(v.findViewById(R.id.no_content_available));//Set an empty view

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Feed feed = feeds.get(position);

				// Missing links are stored as "" by getJsonValue, so a post without a link does
				// nothing on tap.
				if(!feed.getLink().equalsIgnoreCase(""))
				{
					Intent sendToLink = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getLink()));
					startActivity(sendToLink);
				}
			}
		});

		swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipe_facebook);
		swipe.setColorSchemeColors(getResources().getColor(R.color.apptheme_color), getResources().getColor(android.R.color.white), getResources().getColor(R.color.apptheme_color), 
				getResources().getColor(android.R.color.white));

		// Pull-down drops images held in memory and asks for posts newer than previousPaging. The
		// spinner stops in getView when rows redraw, or in the feed error path.
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				clearCache();
				refresh();
			}
		});

		//configure image loader
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton. onDestroy destroys it, which lets a later view
		// of this fragment init it again.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		// If a load fails, the launcher icon is shown. The image view is reset before each load,
		// so a recycled row never flashes the previous post's image. RGB_565 uses 2 bytes per
		// pixel instead of 4 for ARGB_8888, halving bitmap memory.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_launcher).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true) 
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		setLayout();

		return v;
	}

	@Override
	public void onDestroy()
	{
		// onDestroy can run without onCreateView having set up the loader, so it is touched only
		// when it exists and was inited.
		if (imageLoader != null && imageLoader.isInited())
		{
			imageLoader.clearMemoryCache (); // clears the memory cache in the in memory true setting.
			imageLoader.clearDiscCache ();
			imageLoader.destroy ();
		}
		super.onDestroy();
	}

	public void clearCache() 
	{
		// Only the memory cache is cleared here. The disc cache stays, so the refreshed rows
		// reload their images from disc.
		imageLoader.clearMemoryCache();
		adapter.notifyDataSetChanged();
	}

	private void refresh()
	{
		// isUpdate true makes the feed callback insert the results at the top of the list instead
		// of adding them at the bottom.
		BO.getFacebookFeed(true, previousPaging, facebookValue, this);
	}

	private void setLayout()
	{
		BO = App.getInstance().getBO();
		// First request of the startup chain; the feed is only requested from its callback.
		BO.getFacebookProfilePicture(facebookValue, this);
	}


	//FACEBOOK
	@Override
	public void getFacebookProfilePicture(JSONObject response)
	{
		try
		{
			// Expects {"data":{"url":...}}. If parsing fails, the avatar stays null, but the feed
			// below is still requested.
			facebookProfilePicture = response.getJSONObject("data").getString("url");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// First page: no cursor, and isUpdate false so posts are added at the bottom and both
		// cursors get set.
		BO.getFacebookFeed(false, null, facebookValue, this);
	}

	@Override
	public void getFacebookFeed(boolean isUpdate, JSONObject response)
	{
		// A non-update result answers the next-page request, so another one may now be sent.
		if(!isUpdate)
			loadingNextPage = false;
		try
		{
			// A response without "data" throws and skips everything below; the catch still closes
			// the wait dialog and the refresh spinner.
			JSONArray data = response.getJSONArray("data");

			if(isUpdate)
			{
				if(data.length() != 0)
				{
					// Walks backwards and inserts each post at index 0, which keeps the server
					// order at the top. For example, [A,B,C] inserts C, then B, then A, giving
					// [A,B,C,old...].
					for(int i = data.length()-1; i >= 0; i--)
					{
						JSONObject feedJs = data.getJSONObject(i);

						// Event posts are skipped. getString throws when "type" is absent, and
						// that exception drops the rest of the batch into the catch below.
						if(!feedJs.getString("type").equalsIgnoreCase("event"))
						{
							// confirmar se os dados são criado pela entidade
							String objectId = getJsonValue(feedJs, "id");
							String from = feedJs.getJSONObject("from").getString("id");

							// Keeps only posts whose id contains the author id. For example, an id
							// of "111_222" with from.id "111" passes, while the same post from
							// author "333" is dropped.
							if(objectId.contains(from))
							{
								Feed feed = parseJSONFeed(feedJs);
								feeds.add(0, feed);
							}
						}
					}

				}

			}
			else
			{
				// An empty older page ends paging, because getView then finds no next cursor.
				if(data.length() == 0)
				{
					nextPaging = null;
				}
				else
				{
					// Older pages are added at the bottom in the order the server sent them.
					for(int i = 0; i < data.length(); i++)
					{
						JSONObject feedJs = data.getJSONObject(i);

						if(!feedJs.getString("type").equalsIgnoreCase("event"))
						{
							// confirmar se os dados são criado pela entidade
							String objectId = getJsonValue(feedJs, "id");
							String from = feedJs.getJSONObject("from").getString("id");

							if(objectId.contains(from))
							{

								Feed feed = parseJSONFeed(feedJs);
								feeds.add(feed);
							}

						}
					}


				}


			}

			if(response.has("paging"))
			{
				JSONObject paging = response.getJSONObject("paging");
				
				if(isUpdate)
				{
					// Each refresh moves the newer cursor to this result, so the next pull asks
					// only for posts after these.
					previousPaging = getJsonValue(paging, "previous");
				}else{
					if(previousPaging == null)
					{
						previousPaging = getJsonValue(paging, "previous");
					}
					// The next cursor is overwritten on each page. A page without "next" stores
					// "", which stops paging.
					nextPaging = getJsonValue(paging, "next");
				}
			}

			// The success path doesn't stop the swipe spinner itself. It stops when getView draws
			// a row.
			adapter.notifyDataSetChanged();

			if(progress != null)
			{
				progress.dismiss();
				progress = null;
			}

		}
		catch (JSONException e)
		{
			// On a parse failure, the spinner and the dialog are stopped here directly, and the
			// list redraws with whatever was added before the exception.
			e.printStackTrace();
			adapter.notifyDataSetChanged();
			swipe.setRefreshing(false);
			if(progress != null)
			{
				progress.dismiss();
				progress = null;
			}
		}
	}

	@Override
	public void saveFacebookPostsPictures(int position, JSONObject response)
	{
		

		try
		{
			String url = response.getString("source");
			feeds.get(position).setPicture(url);
			adapter.notifyDataSetChanged();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Optional fields become "" when absent. from.name is read without that fallback and throws
	 * JSONException when missing, which drops the rest of the batch in getFacebookFeed.
	 */
	private Feed parseJSONFeed(JSONObject feedJs) throws JSONException
	{
		String name = getJsonValue(feedJs, "name");
		String message = getJsonValue(feedJs, "message");
		String picture = getJsonValue(feedJs, "picture");
		String link = getJsonValue(feedJs, "link");

		// Obter o nome do autor
		String originName = feedJs.getJSONObject("from").getString("name");

		String description = getJsonValue(feedJs, "description");
		String type = getJsonValue(feedJs, "type");
		String createdAt = getJsonValue(feedJs, "created_time");

		String objectId = getJsonValue(feedJs, "object_id");
		String source = getJsonValue(feedJs, "source");

		return new Feed(name, message, picture, link, originName, description, type, createdAt, objectId, source);
	}

	/**
	 * Returns "" for a missing key or a JSON null. For example, {"link":null} gives "" rather than
	 * the text "null" that getString would return.
	 */
	private String getJsonValue(JSONObject js, String key) throws JSONException
	{
		return (js.has(key) && !js.isNull(key)) ? js.getString(key) : "";
	}

	@Override
	public void onResponse(Object response)
	{
		// Any BackOffice response hides the refresh button. A failed next page can be asked for
		// again.
		loadingNextPage = false;
		refresh.clearAnimation();
		refresh.setVisibility(View.GONE);
	}

	/**
	 * Rows are recycled, so each type branch sets the visibility of every section it owns.
	 * Otherwise a recycled row could keep the image, shared box or video of an earlier post.
	 */
	private class Adapter extends ArrayAdapter<Feed>
	{
		private Context context;

		public Adapter(Context context, List<Feed> feeds)
		{
			super(context, R.layout.row_facebook, feeds);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			// Stops the pull spinner whenever a row is drawn; the success path of getFacebookFeed
			// depends on this.
			swipe.setRefreshing(false);
			refresh.clearAnimation();

			View v = convertView;

			// Inflates only when the list has no recycled row to reuse.
			if (v == null)
			{
				LayoutInflater vi  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.row_facebook, parent, false);

			}

			final ProgressBar progressVideo = (ProgressBar) v.findViewById(R.id.videoLoadingBar);
			progressVideo.setIndeterminate(true);

			final ProgressBar progressImage = (ProgressBar) v.findViewById(R.id.imageLoadingBar);
			progressImage.setIndeterminate(true);

			final ProgressBar progressImageShared = (ProgressBar) v.findViewById(R.id.imageSharedLoadingBar);
			progressImageShared.setIndeterminate(true);

			final Feed feed = feeds.get(position);

			//fundo da célula
			LinearLayout faceLayout = (LinearLayout) v.findViewById(R.id.faceLayout);
			faceLayout.setBackgroundColor(Color.WHITE);

			//logo da célula
			ImageView faceUserThumbnail = (ImageView) v.findViewById(R.id.faceUserThumbnail);
			// The same page avatar is used for every row.
			imageLoader.displayImage(facebookProfilePicture, faceUserThumbnail, options);


			//user
			TextView usernameFace = (TextView) v.findViewById(R.id.usernameFace);
			usernameFace.setText(feed.getOriginName());

			//date
			TextView dateFace = (TextView) v.findViewById(R.id.dateFace);
			dateFace.setText(feed.getCreatedAt());

			//message
			TextView messageFace = (TextView) v.findViewById(R.id.messageFace);
			// Empty messages hide the text view, so no blank gap remains.
			if(!feed.getMessage().equalsIgnoreCase(""))
			{
				String message = feed.getMessage();
				messageFace.setText(message, TextView.BufferType.SPANNABLE);
				messageFace.setVisibility(View.VISIBLE);
			}
			else
			{
				messageFace.setVisibility(View.GONE);
			}

			//SHARED View
			LinearLayout sharedFaceLayout = (LinearLayout) v.findViewById(R.id.sharedFaceLayout);

			// IMAGE View
			final FrameLayout imageFaceLayout = (FrameLayout) v.findViewById(R.id.imageFaceLayout);

			// VIDEO View
			final FrameLayout videoFaceLayout = (FrameLayout)v.findViewById(R.id.videoFaceLayout);
			final VideoView videoView = (VideoView) v.findViewById(R.id.videoSurface);

			// Link posts show the shared box with the title, the description and the optional
			// preview image.
			if(feed.getType().equalsIgnoreCase("link"))
			{
				imageFaceLayout.setVisibility(View.GONE);
				videoFaceLayout.setVisibility(View.GONE);

				TextView nameFace = (TextView) v.findViewById(R.id.nameFace);
				nameFace.setText(feed.getName());
				nameFace.setTextColor(getResources().getColor(R.color.apptheme_color));

				TextView descriptionFace = (TextView) v.findViewById(R.id.descriptionFace);
				if(!feed.getDescription().equalsIgnoreCase(""))
				{
					descriptionFace.setText(feed.getDescription());
					descriptionFace.setVisibility(View.VISIBLE);
				}
				else
				{
					descriptionFace.setVisibility(View.GONE);
				}

				sharedFaceLayout.setVisibility(View.VISIBLE);

				//container published image
				final FrameLayout imageSharedLayout = (FrameLayout) v.findViewById(R.id.imageSharedFaceLayout);

				
				// The preview box is hidden when there is no picture URL.
				if(!feed.getPicture().equalsIgnoreCase(""))
				{
					ImageView sharedImage = (ImageView) v.findViewById(R.id.imageSharedFace);
					imageLoader.displayImage(feed.getPicture(), sharedImage, options, new ImageLoadingListener()
					{

						@Override
						public void onLoadingStarted(String s, View view)
						{
							progressImageShared.setVisibility(View.VISIBLE);
							imageSharedLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason)
						{
							progressImageShared.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap)
						{
							progressImageShared.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String s, View view)
						{
							progressImageShared.setVisibility(View.GONE);
						}
					});
					
					imageSharedLayout.setVisibility(View.VISIBLE);
					
				}
				else
				{
					imageSharedLayout.setVisibility(View.GONE);
				}

			}
			else if(feed.getType().equalsIgnoreCase("video"))
			{
				// The spinner stays up until the player is prepared, or until the fallback or an
				// error hides it.
				progressVideo.setVisibility(View.VISIBLE);

				sharedFaceLayout.setVisibility(View.GONE);
				imageFaceLayout.setVisibility(View.GONE);

				final ImageView playPause = (ImageView) v.findViewById(R.id.play_pause_bt);
				playPause.setVisibility(View.INVISIBLE);

				int versionNum = android.os.Build.VERSION.SDK_INT;
				// Below API 16 no player is set up; a placeholder image is shown instead.
				if(versionNum < android.os.Build.VERSION_CODES.JELLY_BEAN)
				{
					videoView.setBackgroundResource(R.drawable.novideo);
					progressVideo.setVisibility(View.GONE);
				}
				else
				{
					// A recycled VideoView may still hold or play the previous row's video.
					// Pausing and rewinding before the new URI resets it.
					videoView.pause();
					videoView.seekTo(0);
					videoView.setBackgroundColor(Color.BLACK);
					videoView.setVideoURI(Uri.parse(feed.getSource()));
					videoView.requestFocus();

					playPause.setImageResource(R.drawable.play);
					playPause.setVisibility(View.INVISIBLE);

					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
					{
						@Override
						public void onPrepared(MediaPlayer mp)
						{
							progressVideo.setVisibility(View.GONE);
							playPause.setVisibility(View.VISIBLE);
						}
					});

					// Returning true marks the error as handled, so VideoView shows no error
					// dialog of its own and the completion listener is not called.
					videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra)
						{
							Timber.e("Error playing video");
							videoView.setBackgroundResource(R.drawable.youtube_video);
							progressVideo.setVisibility(View.GONE);
							playPause.setVisibility(View.GONE);
							return true;
						}
					});

					// At the end, the video rewinds and the play button comes back.
					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{

						@Override
						public void onCompletion(MediaPlayer mp)
						{
							Timber.e("Cheguei ao fim do video");
							videoView.pause();
							videoView.seekTo(0);
							playPause.setImageResource(R.drawable.play);
							playPause.setVisibility(View.VISIBLE);
						}
					});

					if(videoView.isPlaying())
						playPause.setImageResource(R.drawable.pause);
					else
						playPause.setImageResource(R.drawable.play);

					// Tapping the video area either plays the video in place or opens it
					// elsewhere.
					v.findViewById(R.id.play_pause_layout).setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// A post with no object_id whose source has no ".mp4" is opened in
							// another app: its source if set, else its link. If both are "",
							// nothing happens.
							if(feed.getObjectId().equalsIgnoreCase("") && !feed.getSource().contains(".mp4"))
							{
								if(!feed.getSource().equalsIgnoreCase(""))
								{
									Intent sendToLink = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getSource()));
									startActivity(sendToLink);
								}
								else if(!feed.getLink().equalsIgnoreCase(""))
								{
									Intent sendToLink = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getLink()));
									startActivity(sendToLink);
								}


							}
							else
							{
								playPause.setVisibility(View.VISIBLE);
								// Flashes the tap area white for 100 ms as touch feedback.
								v.findViewById(R.id.play_pause_layout).setBackgroundColor(Color.parseColor("#FFFFFF"));

								new Handler().postDelayed(new Runnable() 
								{
									@Override 
									public void run() 
									{
										v.findViewById(R.id.play_pause_layout).setBackgroundColor(Color.TRANSPARENT);
									}
								}, 100L);

								// Pause also rewinds, so each play starts from the beginning.
								if(videoView.isPlaying())
								{
									videoView.pause();
									videoView.seekTo(0);
									playPause.setImageResource(R.drawable.play);
								}
								else
								{
									videoView.seekTo(0);
									videoView.start();

									videoView.setBackgroundColor(Color.TRANSPARENT);
									playPause.setImageResource(R.drawable.pause);

									// The button hides 2 seconds after playback starts, and shows
									// again when the video ends.
									new Handler().postDelayed(new Runnable() 
									{
										@Override 
										public void run() 
										{
											playPause.setVisibility(View.INVISIBLE);
										}
									}, 2000L);
								}
							}

						}
					});
				}

				videoFaceLayout.setVisibility(View.VISIBLE);
			}
			else	// other types (photos, status...)
			{
				sharedFaceLayout.setVisibility(View.GONE);
				videoFaceLayout.setVisibility(View.GONE);

				// Photos, status updates and the other non-link, non-video types show at most one
				// image.
				if(!feed.getPicture().equalsIgnoreCase(""))
				{
					// Asks once per feed for the larger photo by object id. Setting the flag right
					// away stops redraws from asking again before the answer arrives.
					if(!feed.getHasBigImage() && feed.getType().contains("photo"))
					{
						Timber.w("Está em WI-FI, logo peço a imagem maior");
						BO.getFacebookPostsPictures(position, feed.getObjectId(), Facebook.this);
						feed.setHasBigImage(true);
					}

					ImageView imageFace = (ImageView) v.findViewById(R.id.imageFace);
					imageLoader.displayImage(feed.getPicture(), imageFace, options, new ImageLoadingListener()
					{

						@Override
						public void onLoadingStarted(String s, View view)
						{
							progressImage.setVisibility(View.VISIBLE);
							imageFaceLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason)
						{
							progressImage.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap)
						{
							progressImage.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String s, View view)
						{
							progressImage.setVisibility(View.GONE);
						}
					});
					imageFaceLayout.setVisibility(View.VISIBLE);
					
				}
				else
				{
					imageFaceLayout.setVisibility(View.GONE);
				}
			}

			// load the next page when the last row is shown
			if(position == feeds.size()-1 && nextPaging != null  && !nextPaging.equals("null") && !nextPaging.equals("") && !loadingNextPage)
			{
				Timber.w(nextPaging);
				loadingNextPage = true;
				BO.getFacebookFeed(false, nextPaging, facebookValue, Facebook.this);
			}

			return v;
		}
	}
}
