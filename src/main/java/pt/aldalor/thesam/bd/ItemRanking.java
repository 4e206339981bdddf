/*
 * Holds one row of the ORMLite table RANKINGS, keyed by id. A row places a classified entrant or
 * team within a category and trial, with rank, time, date, progress, type, images and an option
 * string. The empty constructor serves ORMLite, and the setters fill or change the values.
 * Instances travel between Android components as a Parcel, written field by field and read back by
 * the protected Parcel constructor in the same order, and the constants name columns for queries.
 */
package pt.aldalor.thesam.bd;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "RANKINGS")
public class ItemRanking implements Parcelable {

    @DatabaseField (id = true)
    private String id;

    @DatabaseField
    private String categoryId;

    @DatabaseField
    private String categoryName;

    @DatabaseField
    private String trialId;

    @DatabaseField
    private String trialName;

    @DatabaseField
    private String progress;

    @DatabaseField
    private String type;

    @DatabaseField
    private String classified;

    @DatabaseField
    private String classifiedId;

    @DatabaseField
    private String teamName;

    /**
     * The only int column, so it defaults to 0 and is written and read as an int in the Parcel.
     */
    @DatabaseField
    private int rank;

    @DatabaseField
    private String time;

    @DatabaseField
    private String date;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private String image;

    @DatabaseField
    private String option;

    /**
     * ORMLite uses this constructor when loading rows. It sets every String field to null and rank
     * to 0 through the setters, so a setter with extra logic would also run here.
     */
    public ItemRanking(){

        this.setId(null);
        this.setCategoryId(null);
        this.setCategoryName(null);
        this.setTrialId(null);
        this.setTrialName(null);
        this.setType(null);
        this.setClassified(null);
        this.setRank(0);
        this.setTime(null);
        this.setDate(null);
        this.setThumbnail(null);
        this.setImage(null);
        this.setOption(null);
        this.setProgress(null);
        this.setTeamName(null);
        this.setClassifiedId(null);
    }

    public String getClassifiedId() {
        return classifiedId;
    }

    public void setClassifiedId(String classifiedId) {
        this.classifiedId = classifiedId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getTrialId() {
        return trialId;
    }

    public void setTrialId(String trialId) {
        this.trialId = trialId;
    }

    public String getTrialName() {
        return trialName;
    }

    public void setTrialName(String trialName) {
        this.trialName = trialName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassified() {
        return classified;
    }

    public void setClassified(String classified) {
        this.classified = classified;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Each constant equals the name of a field above, so it can name that column in a query, for
     * example to sort by rank.
     */
    public static final String CATEGORY = "categoryId";
    public static final String CATEGORY_NAME = "categoryName";
    public static final String TRIAL_NAME = "trialName";
    public static final String RANK = "rank";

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
        dest.writeString(this.categoryId);
        dest.writeString(this.categoryName);
        dest.writeString(this.trialId);
        dest.writeString(this.trialName);
        dest.writeString(this.progress);
        dest.writeString(this.type);
        dest.writeString(this.classified);
        dest.writeString(this.classifiedId);
        dest.writeString(this.teamName);
        dest.writeInt(this.rank);
        dest.writeString(this.time);
        dest.writeString(this.date);
        dest.writeString(this.thumbnail);
        dest.writeString(this.image);
        dest.writeString(this.option);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild rankings and arrays of rankings from
     * a Parcel.
     */
    public static final Creator<ItemRanking> CREATOR = new Creator<ItemRanking>() {
        @Override
        public ItemRanking createFromParcel(Parcel source) {
            return new ItemRanking(source);
        }

        @Override
        public ItemRanking[] newArray(int size) {
            return new ItemRanking[size];
        }
    };

    /**
     * Reads the values in the order writeToParcel wrote them. Reordering or adding a field on one
     * side only would shift every later value into the wrong field, and rank must stay the
     * eleventh value read as an int.
     */
    protected ItemRanking(Parcel in) {
        this.id = in.readString();
        this.categoryId = in.readString();
        this.categoryName = in.readString();
        this.trialId = in.readString();
        this.trialName = in.readString();
        this.progress = in.readString();
        this.type = in.readString();
        this.classified = in.readString();
        this.classifiedId = in.readString();
        this.teamName = in.readString();
        this.rank = in.readInt();
        this.time = in.readString();
        this.date = in.readString();
        this.thumbnail = in.readString();
        this.image = in.readString();
        this.option = in.readString();
    }
}
