/*
 * ORMLite entity for one subcategory row, with each column named after its field. Only id and name
 * can be read back through this class; the other fields are filled by setters and stored, and
 * ORMLite reads them directly from the fields.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored in SUBCATEGORIES keyed by id. getSubcatsByTheme orders by the column order, which no
 * mapper sets, so it stays 0.
 */
@DatabaseTable(tableName = "SUBCATEGORIES")
public class ItemSubcategory {

    /**
     * The primary key is supplied by the app rather than generated.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField
    private String description2;

    @DatabaseField
    private String keywords;

    @DatabaseField
    private String link;

    @DatabaseField
    private String theme;

    /**
     * Stored as text, so any comparison on it is by characters.
     */
    @DatabaseField
    private String created;

    @DatabaseField
    private String imageLink;

    /**
     * Kept as a string column; no link to another table is declared here.
     */
    @DatabaseField
    private String event_id;

    @DatabaseField
    private int order;

    /**
     * No-argument constructor required by ORMLite to instantiate rows.
     */
    public ItemSubcategory() {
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

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }
}
