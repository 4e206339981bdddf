/*
 * ORMLite entity for a country, holding an id, a name and two image fields, with each column named
 * after its field.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored in COUNTRIES keyed by id. Only written; nothing reads a country back.
 */
@DatabaseTable(tableName = "COUNTRIES")
public class ItemCountry {

    /**
     * The primary key comes from the caller; it is not generated.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String image;

    @DatabaseField
    private String thumbnail;

    /**
     * No-argument constructor required by ORMLite to instantiate rows.
     */
    public ItemCountry() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
