/*
 * Holds one trial as a row of the TRIALS table through ORMLite and moves it between Android
 * components as a Parcel. Alongside its text, link and image fields it carries orderValue, an int
 * whose column name ORDER_VALUE spells out. Objects are built empty, from a short list of values
 * or from the full list. The Parcel constructor must read the fields in the order writeToParcel
 * writes them.
 */
package pt.aldalor.thesam.bd;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TRIALS")
public class ItemTrial implements Parcelable {

    /**
     * Matches the orderValue field name, which ORMLite uses as the column name when none is given,
     * so other code can refer to that column without repeating the literal.
     */
    public static final String ORDER_VALUE = "orderValue";

    /**
     * ORMLite primary key: createOrUpdate and id lookups match rows on this value, so two trials
     * with the same id share one row.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String url;
    @DatabaseField
    private String image;
    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private String description;

    @DatabaseField
    private String htmlDescription;

    @DatabaseField
    private String image2;

    @DatabaseField
    private String linkVideo;

    @DatabaseField
    private String tag;

    /**
     * Stored as a primitive int, so an unset value is 0, never null; it is the only field written
     * to the Parcel with writeInt.
     */
    @DatabaseField
    private int orderValue;

    @DatabaseField
    private String option_1;

    @DatabaseField
    private String option_2;

    /**
     * ORMLite needs this no-argument constructor to build rows; it routes through the setters,
     * leaving every String null and orderValue 0.
     */
    public ItemTrial() {
        this.setId(null);
        this.setName(null);
        this.setSubtitle(null);
        this.setUrl(null);
        this.setImage(null);
        this.setThumbnail(null);
        this.setDescription(null);
        this.setHTMLDescription(null);
        this.setImage2(null);
        this.setLinkVideo(null);
        this.setTag(null);
        this.setOrderValue(0);
        this.setOption_1(null);
        this.setOption_2(null);
    }

    /**
     * Sets only id, name, subtitle, thumbnail, tag and orderValue; url, image, both descriptions,
     * image2, linkVideo and the two options stay null.
     */
    public ItemTrial(String id, String name, String subtitle, String thumbnail, String tag, int orderValue) {
        this.setId(id);
        this.setName(name);
        this.setThumbnail(thumbnail);
        this.setTag(tag);
        this.setOrderValue(orderValue);
        this.setSubtitle(subtitle);
    }

    /**
     * Takes every field in declaration order; the htmldescription argument fills htmlDescription
     * and linkvideo fills linkVideo.
     */
    public ItemTrial(String id, String name, String subtitle, String url, String image, String thumbnail, String description, String htmldescription, String image2, String linkvideo, String tag, int orderValue, String option_1, String option_2) {
        this.setId(id);
        this.setName(name);
        this.setSubtitle(subtitle);
        this.setUrl(url);
        this.setImage(image);
        this.setThumbnail(thumbnail);
        this.setDescription(description);
        this.setHTMLDescription(htmldescription);
        this.setImage2(image2);
        this.setLinkVideo(linkvideo);
        this.setTag(tag);
        this.setOrderValue(orderValue);
        this.setOption_1(option_1);
        this.setOption_2(option_2);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    /**
     * getHTMLDescription and setHTMLDescription read and write the same htmlDescription field as
     * getHtmlDescription and setHtmlDescription below, so each pair sees the other's changes.
     */
    public String getHTMLDescription(){
        return htmlDescription;
    }

    public void setHTMLDescription(String htmldescription){
        this.htmlDescription = htmldescription;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public String getLinkVideo() {
        return linkVideo;
    }

    public void setLinkVideo(String linkVideo) {
        this.linkVideo = linkVideo;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }

    public String getOption_1() {
        return option_1;
    }

    public void setOption_1(String option_1) {
        this.option_1 = option_1;
    }

    public String getOption_2() {
        return option_2;
    }

    public void setOption_2(String option_2) {
        this.option_2 = option_2;
    }

    /**
     * Returns 0 because the Parcel holds only strings and an int, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in declaration order, with orderValue as an int between tag and option_1;
     * the constructor below must read in this same order, since the Parcel carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.subtitle);
        dest.writeString(this.url);
        dest.writeString(this.image);
        dest.writeString(this.thumbnail);
        dest.writeString(this.description);
        dest.writeString(this.htmlDescription);
        dest.writeString(this.image2);
        dest.writeString(this.linkVideo);
        dest.writeString(this.tag);
        dest.writeInt(this.orderValue);
        dest.writeString(this.option_1);
        dest.writeString(this.option_2);
    }

    /**
     * Mirrors writeToParcel; reading orderValue with readInt at any other position would shift
     * every string after it.
     */
    protected ItemTrial(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.subtitle = in.readString();
        this.url = in.readString();
        this.image = in.readString();
        this.thumbnail = in.readString();
        this.description = in.readString();
        this.htmlDescription = in.readString();
        this.image2 = in.readString();
        this.linkVideo = in.readString();
        this.tag = in.readString();
        this.orderValue = in.readInt();
        this.option_1 = in.readString();
        this.option_2 = in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild single instances, and arrays of them,
     * from a Parcel.
     */
    public static final Parcelable.Creator<ItemTrial> CREATOR = new Parcelable.Creator<ItemTrial>() {
        @Override
        public ItemTrial createFromParcel(Parcel source) {
            return new ItemTrial(source);
        }

        @Override
        public ItemTrial[] newArray(int size) {
            return new ItemTrial[size];
        }
    };
}
