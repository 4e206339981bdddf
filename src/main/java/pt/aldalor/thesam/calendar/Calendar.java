/*
 * Shows a list of calendar items in a list fragment and lets each row add its event to the device
 * calendar or remove it. The list and an optional theme come in through newInstance. The list is
 * saved in the instance state and restored in onCreateView, and OrderAdapter reads the same
 * listAgenda field for each row. Tapping a row packs the item's fields into a Bundle for
 * CalendarDetail and hands it to MainActivity. setCreateEventOnClick wires each row's calendar
 * icon: it builds begin and end times from the item's text fields, talks to the calendar provider
 * and stores the event id back through BDHelper, where a nonzero id means the item is linked to an
 * event.
 */
package pt.aldalor.thesam.calendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class Calendar extends ListFragment {
  /**
   * Shared by the adapter and the click handler; a ListView position indexes straight into it, so
   * it must be the same list the adapter was built on.
   */
  private ArrayList<ItemCalendar> listAgenda;
  private String date, theme;

  private Activity activity;

  public Calendar() { }

  /**
   * Sets the list and date directly on fields rather than through fragment arguments;
   * onSaveInstanceState keeps the list under "ITEMS".
   */
  public static Calendar newInstance(ArrayList<ItemCalendar> myAgenda, String date) {
    Calendar agenda = new Calendar();
    agenda.setArrayList(myAgenda);
    agenda.setDate(date);
    return agenda;
  }

  /**
   * Same as the two-argument factory, plus a theme that onListItemClick forwards to CalendarDetail
   * when it is not null.
   */
  public static Calendar newInstance(ArrayList<ItemCalendar> myAgenda, String date, String theme) {
    Calendar agenda = new Calendar();
    agenda.setArrayList(myAgenda);
    agenda.setDate(date);
    agenda.setTheme(theme);
    return agenda;
  }

  private void setTheme(String theme) {
    this.theme = theme;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Timber.e("GUARDEI NA SAVED INSTANCE");
    // Saves the list under "ITEMS" so onCreateView can restore it after the fragment is recreated
    // through its empty constructor.
    outState.putParcelableArrayList("ITEMS", listAgenda);
    super.onSaveInstanceState(outState);
  }

  public String getDate() {
    return date;
  }

  protected void setArrayList(ArrayList<ItemCalendar> myAgenda) {
    this.listAgenda = myAgenda;
  }

  @Override
  public View onCreateView(LayoutInflater infater, ViewGroup container, Bundle savedInstanceState) {
    View v = null;
    // Returns no view when there is no container to attach to.
    if (container == null) {
      return null;
    } else {
      v = infater.inflate(R.layout.list_view, container, false);
      this.activity = getActivity();

      // A saved list replaces whatever the factory set, and it must be restored before the adapter
      // below is built on listAgenda.
      if (savedInstanceState != null) {
        listAgenda = savedInstanceState.getParcelableArrayList("ITEMS");
      }

      setListAdapter(new OrderAdapter(this.activity));
      LinearLayout searchLayout = (LinearLayout) v.findViewById(R.id.search_layout);
      // The shared list_view layout has a search bar that this screen hides.
      searchLayout.setVisibility(View.GONE);
    }
    return v;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    Log.e("Calendar", "On item click");
    Bundle b = new Bundle();

    // The position maps directly onto listAgenda, the adapter's backing list.
    ItemCalendar item = listAgenda.get(position);
    // Fallback when the date is not yyyy-MM-dd is the time and raw date separated by a space. When
    // parsing succeeds it becomes the time, a comma, and the date written out with the month name
    // in the default locale.
    String data = item.getTime() + " " + item.getData();
    try {
      Date d;
      d = new SimpleDateFormat("yyyy-MM-dd").parse(item.getData());
      data = item.getTime() + ", ";
      data += new SimpleDateFormat("dd' de 'MMMM' de 'yyyy").format(d);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    b.putString("id", item.getId());
    b.putString("title", item.getTitle());
    b.putString("localDetail", item.getLocalDetail());
    b.putString("description", item.getDescription());
    b.putString("imageDetail", item.getImageDetail());
    b.putString("linkDetail", item.getLinkDetail());
    b.putString("thumbnail", item.getThumbnail());
    b.putString("date", data);
    b.putString("descriptionDetail", item.getDescriptionDetail());
    if (theme != null)
      b.putString("theme", theme);
    // CalendarDetail reads these keys back from its arguments.
    Fragment agendaV = new CalendarDetail();
    agendaV.setArguments(b);
    ((MainActivity) this.getActivity()).performTransaction(agendaV);
  }

  /**
   * Row adapter backed by the outer listAgenda, so the rows follow that list's order and size.
   */
  public class OrderAdapter extends ArrayAdapter<ItemCalendar> {
    private Context context;

    public OrderAdapter(Context context) {
      super(context, R.layout.row_calendar, listAgenda);
      this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Reuses a recycled row when one is given and inflates row_calendar only otherwise.
      if (v == null)
        v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.row_calendar, parent, false);

      TextView hourText = (TextView) v.findViewById(R.id.row_hour);
      TextView descriptionText = (TextView) v.findViewById(R.id.row_description);
      TextView titleText = (TextView) v.findViewById(R.id.title_description);
      titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

      ItemCalendar item = listAgenda.get(position);

      Utils.setBoldText(hourText);
      hourText.setText(item.getTime());
      titleText.setText(item.getTitle());

      // The literal text "null" counts as no description, like null and empty, and hides the row's
      // description.
      if (item.getDescription() != null && !item.getDescription().equals("") && !item.getDescription().equals("null")) {
        descriptionText.setText(item.getDescription());
        descriptionText.setVisibility(View.VISIBLE);
      } else {
        descriptionText.setVisibility(View.GONE);
      }

      ImageView calendar = (ImageView)v.findViewById(R.id.addToGoogleCalendar);
      // Wiring runs on every bind, so each time a row is shown its event link may be checked
      // against the calendar provider.
      setCreateEventOnClick(calendar, item);
      // A nonzero event id marks an item already added to the device calendar, and the icon shows
      // that state.
      if(item.getCalendarEventId()!=0){
        calendar.setImageResource(R.drawable.calendar_act);
      } else {
        calendar.setImageResource(R.drawable.calendar);
      }
      return v;
    }
  }

  public void setDate(String parseDate) {
    this.date = parseDate;
  }

  /**
   * Computes the event's begin and end from the item's date and time strings. It then sets a click
   * listener on the icon that inserts or deletes the calendar event and keeps the item's stored
   * event id in step with it.
   */
  private void setCreateEventOnClick(final ImageView calendar, final ItemCalendar item) {
    //dia e hora inicio
    final java.util.Calendar beginTime = java.util.Calendar.getInstance();
    final java.util.Calendar endTime = java.util.Calendar.getInstance();

    try {
      int year;
      int month;
      int day;
      int beginHour;
      int beginMinutes;

      Date begin;
      // Date and time are parsed separately and then split back into fields by formatting; a time
      // of "09:30" gives hour 9 and minute 30.
      begin = new SimpleDateFormat("yyyy-MM-dd").parse(item.getData());
      year = Integer.parseInt(new SimpleDateFormat("yyyy").format(begin));
      // java.util.Calendar months start at 0, so a formatted month of 04 becomes 3.
      month = Integer.parseInt(new SimpleDateFormat("MM").format(begin)) - 1;
      day = Integer.parseInt(new SimpleDateFormat("dd").format(begin));

      Date dateBegin = new SimpleDateFormat("HH:mm").parse(item.getTime());
      beginHour = Integer.parseInt(new SimpleDateFormat("HH").format(dateBegin));
      beginMinutes = Integer.parseInt(new SimpleDateFormat("mm").format(dateBegin));
      beginTime.set(year, month, day, beginHour, beginMinutes);

      //dia e hora fim
      int yearEnd;
      int monthEnd;
      int dayEnd;
      int endHour;
      int endMinutes;

      // An end is used only when both the end date and the end time are present.
      if (item.getEndDate() != null && item.getEndTime() != null) {
        Date end;
        end = new SimpleDateFormat("yyyy-MM-dd").parse(item.getEndDate());
        yearEnd = Integer.parseInt(new SimpleDateFormat("yyyy").format(end));
        monthEnd = Integer.parseInt(new SimpleDateFormat("MM").format(end)) - 1;
        dayEnd = Integer.parseInt(new SimpleDateFormat("dd").format(end));

        Date endHours = new SimpleDateFormat("HH:mm").parse(item.getEndTime());
        endHour = Integer.parseInt(new SimpleDateFormat("HH").format(endHours));
        endMinutes = Integer.parseInt(new SimpleDateFormat("mm").format(endHours));

        endTime.set(yearEnd, monthEnd, dayEnd, endHour, endMinutes);
      } else {
        // without an end, the event lasts one hour
        endTime.set(year, month, day, beginHour + 1, beginMinutes);
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }

    //Check if there exists in the GoogleCal one with the same timestamp and title
    // Without calendar access the provider cannot be asked, so the stored link is kept as it is.
    if(item.getCalendarEventId()!=0 && getCalendarPermissions()==null){
      if(checkIfEventExistsInCalendar(beginTime.getTimeInMillis(), endTime.getTimeInMillis(), item.getTitle())){
        calendar.setImageResource(R.drawable.calendar_act);
      } else {
        calendar.setImageResource(R.drawable.calendar);
        // With no matching instance in the provider, the link is dropped and the item is saved
        // with id 0, so the icon offers adding again.
        item.setCalendarEventId(0);
        BDHelper.getHelper().createOrUpdateItemAgenda(item);
      }
    }

    // Resolved once here and captured by the listener; getActivity must be non-null when the row
    // is bound.
    final ContentResolver cr = getActivity().getContentResolver();

    calendar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //check permiss
        String[] permissions = getCalendarPermissions();
        // A non-null result means at least one calendar permission is denied; the listener then
        // only shows a message and does not request permissions.
        if(permissions!=null){
          Toast.makeText(activity, getString(R.string.acess_denied_map), Toast.LENGTH_SHORT).show();
        } else {
          // For a linked item, tapping deletes the event by its stored id.
          if(item.getCalendarEventId()!=0){
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.getCalendarEventId());
            int rows = cr.delete(deleteUri, null, null);
            // The link is cleared only if the provider reports a deleted row, so a delete that
            // removes nothing leaves the item linked.
            if(rows>0){
              item.setCalendarEventId(0);
              Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
              calendar.setImageResource(R.drawable.calendar);
              BDHelper.getHelper().createOrUpdateItemAgenda(item);
            }
          } else {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
            values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
            values.put(CalendarContract.Events.TITLE, item.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, item.getDescription());
            //local
            if (!(item.getLocalDetail() == null || item.getLocalDetail().equals("null"))) {
              values.put(CalendarContract.Events.EVENT_LOCATION, item.getLocalDetail());
            }
            // Uses the calendar chosen by getPrimaryCalendarId, which is 0 when no matching
            // calendar is found.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()));
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            // Write permission is checked again just before the insert; without it nothing is
            // inserted and no message is shown.
            int hasWriteCalendarPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
            if (hasWriteCalendarPermission == PackageManager.PERMISSION_GRANTED) {
              Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

              //Save id created into item/calendar
              long eventID = Long.parseLong(uri.getLastPathSegment());
              if(eventID!=0){
                item.setCalendarEventId((int)eventID);
                Toast.makeText(getActivity(), getString(R.string.added), Toast.LENGTH_SHORT).show();
                calendar.setImageResource(R.drawable.calendar_act);
                BDHelper.getHelper().createOrUpdateItemAgenda(item);
              }
            }
          }
        }
      }
    });
  }

  /**
   * Scans the calendars cursor and returns the _ID of the first row flagged primary (IS_PRIMARY
   * equals "1"). When that column is null, it takes the first row whose account name equals its
   * owner account. Column indexes follow the projection in queryingCalendar. It returns 0 when no
   * row matches or on any exception, including a null cursor.
   */
  private long getPrimaryCalendarId(Cursor cur) {
    try {
      while (cur.moveToNext()) {
        if (cur.getString(4) != null && cur.getString(4).equals("1")) {
          return cur.getLong(0);
        } else if (cur.getString(4) == null && cur.getString(1).equals(cur.getString(3))) {
          return cur.getLong(0);
        }
      }
      cur.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Queries the provider for calendars whose account type is com.google and returns the cursor to
   * the caller. IS_PRIMARY is column index 4, after the four listed columns, as
   * getPrimaryCalendarId expects.
   */
  private Cursor queryingCalendar() {
    ContentResolver cr = getActivity().getContentResolver();
    Uri uri = CalendarContract.Calendars.CONTENT_URI;

    Account[] accArray = AccountManager.get(getActivity()).getAccountsByType("com.google");

    String[] names = new String[accArray.length];
    for (int z = 0; z < names.length; z++) {
      Log.w("Calendar", "AccountManager : " + accArray[z].name);
      names[z] = accArray[z].name;
    }

    String selection = "((account_type = ?))";
    String[] selectionArgs = new String[]{"com.google"};
    String[] EVENT_PROJECTION = new String[]{
        CalendarContract.Calendars._ID,                           // 0
        CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
        CalendarContract.Calendars.OWNER_ACCOUNT,                  // 3
        CalendarContract.Calendars.IS_PRIMARY
    };

    return cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
  }

  /**
   * Reports whether the provider has any event instance in the given millisecond range that
   * matches the title; the title is passed as a search term, not compared for exact equality.
   */
  private boolean checkIfEventExistsInCalendar(long start, long end, String title) {
    boolean check;

    String[] proj =
        new String[]{
            CalendarContract.Instances._ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_ID
        };

    Cursor cur = CalendarContract.Instances.query(getActivity().getContentResolver(), proj, start, end, title);

    check = cur.getCount() > 0;
    cur.close();

    return check;
  }

  /**
   * Returns null when both read and write calendar permissions are granted, otherwise an array of
   * the denied ones; callers test for null rather than inspecting the array.
   */
  private String[] getCalendarPermissions() {
    int hasWriteCalendarPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
    int hasReadCalendarPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR);

    List<String> permissions = new ArrayList<String>();

    if (hasWriteCalendarPermission == PackageManager.PERMISSION_DENIED) {
      permissions.add(Manifest.permission.WRITE_CALENDAR);
    }
    if (hasReadCalendarPermission == PackageManager.PERMISSION_DENIED) {
      permissions.add(Manifest.permission.READ_CALENDAR);
    }

    String[] finalRequest = null;

    if (permissions.size() > 0) {
      finalRequest = new String[permissions.size()];
      finalRequest = permissions.toArray(finalRequest);
    }

    return finalRequest;
  }
}
