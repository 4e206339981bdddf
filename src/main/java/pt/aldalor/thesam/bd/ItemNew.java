/*
 * ORMLite entity for one news row, with each column named after its field. Unlike the category and
 * team entities, nearly every field has a getter, so the rows are read back as well as written.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored in NEWS keyed by id; getNews orders by created.
 */
@DatabaseTable(tableName = "NEWS")
public class ItemNew {

    /**
     * The primary key is supplied by the app rather than generated.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String subtitle;

    @DatabaseField
    private String description;

    @DatabaseField
    private String url;

    /**
     * Stored as text, so ordering by this column compares characters, not time values.
     */
    @DatabaseField
    private String created;

    @DatabaseField
    private String thumbnail;

    /**
     * The column takes the field's name, so in NEWS it is imagelink, unlike imageLink in INFO and
     * SUBCATEGORIES.
     */
    @DatabaseField
    private String imagelink;

    /**
     * Nothing sets it, so it keeps its default (null).
     */
    @DatabaseField
    private String read;

    /**
     * No-argument constructor required by ORMLite to build objects from query rows.
     */
    public ItemNew() {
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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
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

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImagelink() {
        return imagelink;
    }

    public void setImagelink(String imagelink) {
        this.imagelink = imagelink;
    }

    public String getRead() {
        return read;
    }
}
