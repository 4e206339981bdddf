package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table USERS keyed by id. Only BDHelper creates and drops it; no row is written.
 */
@DatabaseTable(tableName = "USERS")
public class ItemUsers {

    @DatabaseField(id = true)
    private String id;

    public ItemUsers() {
    }
}
