/*
 * Holds one row of the ORMLite table FILES_360, keyed by id, that describes a file by name,
 * extension, image and URL, plus optional location, title, two descriptions, thumbnail, an int tag
 * and a type. The empty constructor serves ORMLite and the setters fill or change the values. The
 * TAG constant names the tag_opc column.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FILES_360")
public class ItemFile360 {

    /**
     * Equals the name of the int field tag_opc below, so it can name that column in a query.
     */
    public static final String TAG = "tag_opc";

    @DatabaseField (id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String extension;

    @DatabaseField
    private String imageFile360;

    @DatabaseField
    private String url;

    @DatabaseField
    private String location_opc;

    /**
     * An int column, unlike the String tag_opc in ItemPoint, so it defaults to 0 rather than null.
     */
    @DatabaseField
    private int tag_opc;

    @DatabaseField
    private String title_opc;

    @DatabaseField
    private String descricao_opc_1;

    @DatabaseField
    private String descricao_opc_2;

    @DatabaseField
    private String thumbnail_opc;

    @DatabaseField
    private String type;

    /**
     * Sets every String field to null through its setter. tag_opc is not touched and keeps its
     * default of 0.
     */
    public ItemFile360(){
        this.setId(null);
        this.setName(null);
        this.setExtension(null);
        this.setImageFile360(null);
        this.setUrl(null);
        this.setLocation_opc(null);
        this.setTitle_opc(null);
        this.setDescricao_opc_1(null);
        this.setDescricao_opc_2(null);
        this.setThumbnail_opc(null);
        this.setType(null);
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

    public String getExtension() {
        return extension;
    }
    /**
     * extension is a separate column from the type field.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getImageFile360() {
        return imageFile360;
    }
    public void setImageFile360(String nameFile) {
        this.imageFile360 = nameFile;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocation_opc() {
        return location_opc;
    }
    public void setLocation_opc(String location_opc) {
        this.location_opc = location_opc;
    }

    public String getTitle_opc() {
        return title_opc;
    }
    public void setTitle_opc(String title_opc) {
        this.title_opc = title_opc;
    }

    public int getTag_opc() { return tag_opc; }
    public void setTag_opc(int tag_opc) { this.tag_opc = tag_opc; }

    public String getDescricao_opc_1() {
        return descricao_opc_1;
    }
    public void setDescricao_opc_1(String descricao_opc_1) {
        this.descricao_opc_1 = descricao_opc_1;
    }

    public String getDescricao_opc_2() {
        return descricao_opc_2;
    }
    public void setDescricao_opc_2(String descricao_opc_2) {
        this.descricao_opc_2 = descricao_opc_2;
    }

    public String getThumbnail_opc() {
        return thumbnail_opc;
    }

    public void setThumbnail_opc(String thumbnail_opc) {
        this.thumbnail_opc = thumbnail_opc;
    }

    /**
     * type has a setter but no getter in this class, so its value is only written, either to the
     * column or from it.
     */
    public void setType(String type) {
        this.type = type;
    }
}
