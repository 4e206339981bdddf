/*
 * Holds one feed entry and turns its raw server timestamp into display text. The first constructor
 * takes the raw timestamp, keeps it unchanged as dateToUpdate and stores a formatted copy as
 * lastUpdated. The second constructor stores both values exactly as given, with no formatting, so
 * it can copy an existing entry. Apart from the image, every field is fixed after construction.
 */
package pt.aldalor.thesam.feed.items;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Feed {

    private String id;
    private String eventId;
    private String lastUpdated;
    private String dateToUpdate;
    private String url;
    private String title;
    private String description;
    private String languageId;
    private int rowNum;
    private String feedType;
    private String image;

    /**
     * rowNum and the other values are stored as given, and image starts as null until setImage is
     * called.
     */
    public Feed(String id, String eventId, String lastUpdated, String url,
                String title, String description,
                String languageId, int rowNum, String feedType) {
        this.id = id;
        this.eventId = eventId;
        this.dateToUpdate = lastUpdated;
        // The formatted text shows day and month, then " às " and the time, and it includes the
        // year only when the timestamp falls outside the current year. If parsing fails,
        // lastUpdated becomes "" while dateToUpdate still holds the raw value.
        this.lastUpdated = formatDate(lastUpdated);
        this.url = url;
        this.title = title;
        this.description = description;
        this.languageId = languageId;
        this.rowNum = rowNum;
        this.feedType = feedType;
        this.image=null;
    }

    /**
     * Nothing is reformatted here, so lastUpdated must already be display text.
     */
    public Feed(String id, String eventId, String lastUpdated,
                String url, String title, String description,
                String languageId, int rowNum, String feedType,
                String image, String dateToUpdate) {
        this.id = id;
        this.eventId = eventId;
        this.lastUpdated = lastUpdated;
        this.dateToUpdate = dateToUpdate;
        this.url = url;
        this.title = title;
        this.description = description;
        this.languageId = languageId;
        this.rowNum = rowNum;
        this.feedType = feedType;
        this.image=image;
    }

    /**
     * The input is parsed as UTC, but the output format keeps the default time zone, so the hour
     * shown is local time. The year is also checked with default-zone calendars against the
     * current clock. DateFormat.parse reads from the start of the string and ignores text after
     * the seconds, such as fractions or a zone suffix. Only ParseException is caught, so anything
     * else thrown by parse reaches the caller.
     */
    private String formatDate(String createdAt) {
        String formatedDate;
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = inputFormat.parse(createdAt);

            Calendar calInput = Calendar.getInstance();
            Calendar calToday = Calendar.getInstance();
            calInput.setTime(date);
            calToday.setTime(new Date());

            boolean sameYear = calInput.get(Calendar.YEAR) == calToday.get(Calendar.YEAR);

            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy' às 'HH:mm", Locale.getDefault());

            if (sameYear) {
                outputFormat = new SimpleDateFormat("dd-MM' às 'HH:mm", Locale.getDefault());
            }

            formatedDate = outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            formatedDate = "";
        }

        return formatedDate;
    }

    public String getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguageId() {
        return languageId;
    }

    public int getRowNum() {
        return rowNum;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDateToUpdate() {
        return dateToUpdate;
    }


}
