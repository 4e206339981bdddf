/*
 * Shows one calendar item's full details from the Bundle that Calendar.onListItemClick builds.
 * When no usable image name arrives and the device is online, it first asks BackOffice for the
 * item. On a null response it reads the image name from the local database before laying out;
 * otherwise it lays out at once. setLayout hides empty fields, shows a stored image file through
 * the shared ImageLoader and makes the image open either a zoom screen or the item's link.
 * onDestroy tears the loader down, so setLayout re-initialises it when needed.
 */
package pt.aldalor.thesam.calendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.thesam.zcustoms.Utils;

public class CalendarDetail extends Fragment {

  private View v;
  private ImageLoader imageLoader;
  protected DisplayImageOptions options;
  private String id, title, localDetail, description, imageDetail, thumbnail, linkDetail, date, descriptionDetail, theme;
  private ProgressDialog progress;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // No view is created when there is no container.
    if (container == null) {
      return null;
    } else {
      v = inflater.inflate(R.layout.calendar_itemdetail, container, false);
      this.imageLoader = ImageLoader.getInstance();
      imageLoader.init(ImageLoaderConfiguration.createDefault(this.getActivity()));

      // Missing URIs show ic_empty and failed loads show ic_launcher; RGB_565 uses half the memory
      // per pixel of ARGB_8888.
      options = new DisplayImageOptions.Builder()
          .showImageForEmptyUri(R.drawable.ic_empty)
          .showImageOnFail(R.drawable.ic_launcher)
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .bitmapConfig(Bitmap.Config.RGB_565).build();

      Bundle bundle = getArguments();

      id = bundle.getString("id");
      title = bundle.getString("title");
      localDetail = bundle.getString("localDetail");
      description = bundle.getString("description");
      imageDetail = bundle.getString("imageDetail");
      linkDetail = bundle.getString("linkDetail");
      date = bundle.getString("date");
      descriptionDetail = bundle.getString("descriptionDetail");
      thumbnail = bundle.getString("thumbnail");
      theme = bundle.getString("theme");

      Utils.navigationBar(v, theme, getActivity());

      // A usable image name, one that is not null, empty or "null", skips the network fetch.
      if (imageDetail != null && !imageDetail.equals("null") && !imageDetail.equals(""))
        setLayout();
      else if (Utils.isOnline(getActivity())) {
        getImageFull();
      } else {
        setLayout();
      }
    }
    return v;
  }

  private void getImageFull() {
    // A non-cancelable spinner makes the user wait for the fetch; it is dismissed in the response
    // callback.
    progress = new ProgressDialog(getActivity());
    progress.setIndeterminate(true);
    progress.setCancelable(false);
    progress.show();
    progress.setContentView(R.layout.wait);

    BackOffice BO = App.getInstance().getBO();

    BO.getAgendaById(id, new Response.Listener() {

      @Override
      public void onResponse(Object response) {

        if (progress != null)
          progress.dismiss();
        // A null response falls back to the item stored under this id in BDHelper for its image
        // name.
        if (response == null) {
          BDHelper bd = BDHelper.getHelper();
          ItemCalendar item = bd.getCalendarItemById(id);

          imageDetail = item.getImageDetail();
          setLayout();

        } else {
          setLayout();
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Clears both caches and destroys the shared loader; setLayout checks isInited and
    // re-initialises the loader before displaying.
    if (imageLoader.isInited()) {
      imageLoader.clearMemoryCache();
      imageLoader.clearDiscCache();
      imageLoader.destroy();
      System.gc();
    }
  }

  private void setLayout() {
    TextView titleNav = (TextView) v.findViewById(R.id.title);
    titleNav.setText(title);

    TextView local = (TextView) v.findViewById(R.id.local);
    if (localDetail == null || localDetail.equals("null"))
      local.setVisibility(View.GONE);
    else {
      local.setVisibility(View.VISIBLE);
      local.setText("Local: " + localDetail);

    }

    TextView descriptionTV = (TextView) v.findViewById(R.id.description);
    // Null-like or empty text hides the summary, but the fallback text is still set so it can be
    // shown if neither description is visible.
    if (description == null || description.equals("null") || description.equalsIgnoreCase("")) {
      descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
      descriptionTV.setVisibility(View.GONE);
    } else {
      descriptionTV.setText(description);
      descriptionTV.setVisibility(View.VISIBLE);
    }

    TextView descriptionTV2 = (TextView) v.findViewById(R.id.descriptiont);
    if (descriptionDetail == null || descriptionDetail.equals("null") || descriptionDetail.equalsIgnoreCase("")) {
      descriptionTV2.setVisibility(View.GONE);
    } else {
      descriptionTV2.setText(descriptionDetail);
      descriptionTV2.setVisibility(View.VISIBLE);
    }

    // Keeps at least one description view visible, falling back to the semDescricaoDisponivel text
    // when both are empty.
    if(descriptionTV.getVisibility() == View.GONE && descriptionTV2.getVisibility() == View.GONE){
      descriptionTV.setVisibility(View.VISIBLE);
    }

    ImageButton imageTV = (ImageButton) v.findViewById(R.id.image);

    // Only a full image opens the zoom screen; items with only a thumbnail or no image open
    // linkDetail instead when it is set.
    boolean listenerNewsDetail = true;
    if (imageDetail != null) {
      // Image names are files under the app's files directory, and a missing file hides the
      // button.
      File file = new File(getActivity().getFilesDir(), imageDetail);
      if (file.exists()) {
        if (!imageLoader.isInited())
          imageLoader.init(ImageLoaderConfiguration.createDefault(this.getActivity()));

        imageLoader.displayImage("file://" + file.getPath(), imageTV, options);
        imageTV.setVisibility(View.VISIBLE);
      } else
        imageTV.setVisibility(View.GONE);
    } else if (thumbnail != null) {
      File file = new File(getActivity().getFilesDir(), thumbnail);
      if (file.exists()) {
        if (!imageLoader.isInited())
          imageLoader.init(ImageLoaderConfiguration.createDefault(this.getActivity()));

        imageLoader.displayImage("file://" + file.getPath(), imageTV, options);
        imageTV.setVisibility(View.VISIBLE);
      }
      listenerNewsDetail = false;
    } else {
      imageTV.setVisibility(View.GONE);
      listenerNewsDetail = false;
    }
    if (listenerNewsDetail) {
      imageTV.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            Bundle b = new Bundle();
            b.putString("fileLink", imageDetail);
            b.putString("titleBar", theme);

            Intent intent = new Intent(getActivity(), ImageZoomDetailActivity.class);
            intent.putExtras(b);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_out_right, R.anim.close_main);

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else if (linkDetail != null && !linkDetail.equals("") && !linkDetail.equals("null")) {
      imageTV.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(linkDetail));
            startActivity(intent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    TextView subtitleTV = (TextView) v.findViewById(R.id.date);
    // The date arrives already formatted by Calendar.onListItemClick.
    if (date == null || date.equals("null"))
      subtitleTV.setVisibility(View.GONE);
    else {
      subtitleTV.setText(date);
      subtitleTV.setVisibility(View.VISIBLE);
    }

    TextView urlTV = (TextView) v.findViewById(R.id.link);
    if (linkDetail == null || linkDetail.equals("null")) {
      urlTV.setVisibility(View.GONE);
    } else {
      urlTV.setText(linkDetail);
      // Linkify.ALL turns URLs, email addresses, phone numbers and map addresses in the text into
      // tappable links.
      Linkify.addLinks(urlTV, Linkify.ALL);
      urlTV.setVisibility(View.VISIBLE);
    }
  }
}
