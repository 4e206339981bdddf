/*
 * ORMLite entity for one category row, with each column named after its field. Only id, name and
 * thumbnail can be read back through this class; the rest are written for storage.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored in CATEGORIES keyed by id; getCategories orders by orderValue.
 */
@DatabaseTable(tableName = "CATEGORIES")
public class ItemCategory {

    /**
     * The primary key is supplied by the app, not generated, so a second row with the same id
     * cannot be inserted alongside the first.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    /**
     * A primitive int, so a category whose order was never set is stored as 0 and sorts with the
     * others at 0.
     */
    @DatabaseField
    private int orderValue;

    @DatabaseField
    private String option_1;

    @DatabaseField
    private String option_2;

    @DatabaseField
    private String tag;

    @DatabaseField
    private String image;

    @DatabaseField
    private String thumbnail;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public ItemCategory() {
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

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }

    public void setOption_1(String option_1) {
        this.option_1 = option_1;
    }

    public void setOption_2(String option_2) {
        this.option_2 = option_2;
    }

    public void setTag(String tag) {
        this.tag = tag;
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
}
