/*
 * Holds one row of the ORMLite table AGENDA, keyed by id, with the event's title, start and end
 * date and time, detail texts and links, and its link to a device calendar entry. Instances sort
 * by the data string through compareTo, and they travel between Android components as a Parcel,
 * written field by field and read back by the protected Parcel constructor in the same order. The
 * constants name columns so queries can refer to them.
 */
package pt.aldalor.thesam.bd;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AGENDA")
public class ItemCalendar implements Comparable<ItemCalendar>, Parcelable {

    /**
     * Each constant matches a field name below, so it can name that column in a query.
     */
    public static final String DATA = "data";
    public static final String TAG = "tag";
    public static final String HOUR = "time";

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private String data;

    @DatabaseField
    private String time;

    /**
     * Kept as the text "true" or "false", not as a boolean column.
     */
    @DatabaseField
    private String calendarCheck;

    /**
     * A long id for an entry on the device calendar; 0 is the default when none is set.
     */
    @DatabaseField
    private long calendarEventId;

    @DatabaseField
    private String localDetail;

    @DatabaseField
    private String descriptionDetail;

    @DatabaseField
    private String imageDetail;

    @DatabaseField
    private String linkDetail;

    @DatabaseField
    private String endDate;

    @DatabaseField
    private String endTime;

    @DatabaseField
    private String tag;

    /**
     * ORMLite uses this constructor when loading rows. calendarCheck starts as the text "false"
     * rather than null, so a new item reads as unchecked.
     */
    public ItemCalendar(){

        this.id = null;
        this.title = null;
        this.description = null;
        this.data = null;
        this.time = null;
        this.calendarCheck = "false";
        this.calendarEventId = 0;
        this.endDate = null;
        this.endTime = null;
    }

    public  String getThumbnail(){
        return thumbnail;
    }

    public String getCalendarCheck(){return this.calendarCheck;}

    public void setCalendarCheck(String check){
        this.calendarCheck = check;
    }

    public long getCalendarEventId(){return this.calendarEventId;}

    public void setCalendarEventId(long eventId){this.calendarEventId = eventId;}

    public String getLinkDetail() {
        return this.linkDetail;
    }
    public void setLinkDetail(String linkDetail) {
        this.linkDetail = linkDetail;
    }

    public String getDescriptionDetail() {
        return this.descriptionDetail;
    }
    public void setDescriptionDetail(String descriptionDetail) {
        this.descriptionDetail = descriptionDetail;
    }

    public String getImageDetail() {
        return this.imageDetail;
    }
    public void setImageDetail(String img) {
        this.imageDetail = img;
    }

    public String getLocalDetail() {
        return this.localDetail;
    }
    public void setLocalDetail(String localDetail) {
        this.localDetail = localDetail;
    }

    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getData() {
        return this.data;
    }
    public void setData(String data) {
        this.data = data;
    }

    public String getTime() {
        return this.time;
    }
    public void setTime(String time) {
        this.time = time;
    }

    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Orders items by comparing the data strings as text, so "10" sorts before "9". A null data on
     * either side throws NullPointerException. Equal data returns 0 whatever the other fields
     * hold.
     */
    @Override
    public int compareTo(ItemCalendar o) {
        if(data.compareTo(o.getData()) != 0)
            return data.compareTo(o.getData());

        return 0;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * 0 means the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.data);
        dest.writeString(this.time);
        dest.writeString(this.calendarCheck);
        dest.writeLong(this.calendarEventId);
        dest.writeString(this.localDetail);
        dest.writeString(this.descriptionDetail);
        dest.writeString(this.imageDetail);
        dest.writeString(this.linkDetail);
        dest.writeString(this.tag);
        dest.writeString(this.endDate);
        dest.writeString(this.endTime);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild items and arrays of items from a
     * Parcel.
     */
    public static final Creator<ItemCalendar> CREATOR = new Creator<ItemCalendar>() {
        @Override
        public ItemCalendar createFromParcel(Parcel source) {
            return new ItemCalendar(source);
        }

        @Override
        public ItemCalendar[] newArray(int size) {
            return new ItemCalendar[size];
        }
    };

    /**
     * Reads the values in the order writeToParcel wrote them. Reordering or adding a field on one
     * side only would shift every later value into the wrong field.
     */
    protected ItemCalendar(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.data = in.readString();
        this.time = in.readString();
        this.calendarCheck = in.readString();
        this.calendarEventId = in.readLong();
        this.localDetail = in.readString();
        this.descriptionDetail = in.readString();
        this.imageDetail = in.readString();
        this.linkDetail = in.readString();
        this.tag = in.readString();
        this.endDate = in.readString();
        this.endTime = in.readString();
    }

    public void setThumbnail(String imgLink) {
        this.thumbnail = imgLink;
    }

    public String getEndDate(){
        return endDate;
    }

    public String getEndTime(){
        return endTime;
    }

    public void setEndDate(String date){
        this.endDate = date;
    }

    /**
     * Despite its name, this sets endTime, the value getEndTime returns.
     */
    public void setEndHour(String hour){
        this.endTime = hour;
    }
}
