/*
 * Maps one INFO row through ORMLite and lets the same object travel in a Bundle. writeToParcel and
 * the Parcel constructor handle all 17 fields in one fixed order, and Android rebuilds instances
 * through CREATOR. Adding a column means adding the field to the mapping and to both parcel
 * methods at the same position. Only some columns have getters, e.g. created, subcategory_id and
 * tag are write-only here.
 */
package pt.aldalor.thesam.bd;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the INFO table that can also be kept in a Bundle as a Parcelable (ListFragment saves its
 * list this way).
 */
@DatabaseTable(tableName = "INFO")
public class ItemInfo implements Parcelable {

    /**
     * The primary key is supplied by the app; the parcel carries it first.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String url;

    /**
     * Stored as text, so any ordering on it compares characters, not time values.
     */
    @DatabaseField
    private String created;

    /**
     * An Integer, so a row without ORDER_VALUE stays NULL and getInfo's "orderValue IS NULL"
     * ordering branch can match it.
     */
    @DatabaseField
    private Integer orderValue;

    @DatabaseField
    private String option_1;

    @DatabaseField
    private String option_2;

    @DatabaseField
    private String option_3;

    @DatabaseField
    private String option_4;

    /**
     * Avaliacao sends this value as the theme of each answer it posts.
     */
    @DatabaseField
    private String theme;

    @DatabaseField
    private String subcategory;

    @DatabaseField
    private String subcategory_id;

    @DatabaseField
    private String imageLink;

    @DatabaseField
    private String tag;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private String pathToGallery;

    /**
     * No-argument constructor required by ORMLite; the Parcel constructor below is separate and
     * serves only unparcelling.
     */
    public ItemInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Takes an int that is autoboxed, so once this is called the field is never null; only rows
     * where it was never called keep NULL.
     */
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

    public String getOption_3() {
        return option_3;
    }

    public void setOption_3(String option_3) {
        this.option_3 = option_3;
    }

    public String getOption_4() {
        return option_4;
    }

    public void setOption_4(String option_4) {
        this.option_4 = option_4;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setSubcategory_id(String subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPathToGallery() {
        return pathToGallery;
    }

    public void setPathToGallery(String pathToGallery) {
        this.pathToGallery = pathToGallery;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor exactly. orderValue is written with writeValue
     * so that null survives.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns null for it, so null strings round-trip
        // unchanged.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.created);
        dest.writeValue(this.orderValue);
        dest.writeString(this.option_1);
        dest.writeString(this.option_2);
        dest.writeString(this.option_3);
        dest.writeString(this.option_4);
        dest.writeString(this.theme);
        dest.writeString(this.subcategory);
        dest.writeString(this.subcategory_id);
        dest.writeString(this.imageLink);
        dest.writeString(this.tag);
        dest.writeString(this.thumbnail);
        dest.writeString(this.pathToGallery);
    }

    /**
     * Mirror of writeToParcel. Change both together.
     */
    protected ItemInfo(Parcel in) {
        // Reading must follow the write order field by field; a single misplaced read shifts every
        // later value into the wrong field.
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.created = in.readString();
        // The cast holds because writeValue recorded either an Integer or null.
        this.orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.option_1 = in.readString();
        this.option_2 = in.readString();
        this.option_3 = in.readString();
        this.option_4 = in.readString();
        this.theme = in.readString();
        this.subcategory = in.readString();
        this.subcategory_id = in.readString();
        this.imageLink = in.readString();
        this.tag = in.readString();
        this.thumbnail = in.readString();
        this.pathToGallery = in.readString();
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static, final
     * and called CREATOR.
     */
    public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
        @Override
        public ItemInfo createFromParcel(Parcel source) {
            return new ItemInfo(source);
        }

        @Override
        public ItemInfo[] newArray(int size) {
            // Returns an array filled with nulls, for callers that unparcel arrays of ItemInfo.
            return new ItemInfo[size];
        }
    };
}
