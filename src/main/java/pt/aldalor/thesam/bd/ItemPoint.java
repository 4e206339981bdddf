/*
 * Holds one row of the ORMLite table POINTS, keyed by id, that describes a place: its latitude and
 * longitude as text, descriptions, image links, URL, theme, titles, a tag, four optional strings
 * and a thumbnail. Alongside the stored columns it carries currentDistance, a value kept only in
 * memory. The empty constructor serves ORMLite, the full constructor builds points from given
 * values, and hasDetail reads the image link to decide whether the point has more to show.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "POINTS")
public class ItemPoint {

    /**
     * Coordinates are stored as text, so any distance math has to parse them first. A value that
     * is not a number fails at that point rather than when it is stored.
     */
    @DatabaseField
    private String latitude;

    @DatabaseField
    private String longitude;

    @DatabaseField
    private String descricao;

    @DatabaseField
    private String image;

    @DatabaseField
    private String url;

    @DatabaseField
    private String theme;

    @DatabaseField
    private String title;

    @DatabaseField
    private String descricao_opc_1;

    @DatabaseField
    private String descricao_opc_2;

    @DatabaseField
    private String descricao_opc_3;

    /**
     * The annotation, not the position among the fields, makes id the primary key.
     */
    @DatabaseField (id = true)
    private String id;

    @DatabaseField
    private String image_opc;

    @DatabaseField
    private String location_opc;

    @DatabaseField
    private String title_opc;

    @DatabaseField
    private String tag_opc;

    @DatabaseField
    private String optional_1;

    @DatabaseField
    private String optional_2;

    @DatabaseField
    private String optional_3;

    @DatabaseField
    private String optional_4;

    private double currentDistance;

    @DatabaseField
    private String thumbnail;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public ItemPoint(String lati, String longi, String desc, String imgLink, String url, String theme, String title, String desc1, String desc2, String desc3, String id, String imgLinkOpc, String location_opc, String title_opc, String tag_opc, String optional_1, String optional_2, String optional_3, String optional_4, String thumbnail){
        this.latitude = lati;
        this.longitude = longi;
        this.descricao = desc;
        this.image = imgLink;
        this.url = url;
        this.theme = theme;
        this.title = title;
        this.descricao_opc_1 = desc1;
        this.descricao_opc_2 = desc2;
        this.descricao_opc_3 = desc3;
        this.id = id;
        this.image_opc = imgLinkOpc;
        this.location_opc = location_opc;
        this.title_opc = title_opc;
        this.tag_opc = tag_opc;
        this.optional_1 = optional_1;
        this.optional_2 = optional_2;
        this.optional_3 = optional_3;
        this.optional_4 = optional_4;
        this.thumbnail = thumbnail;
        // Both constructors start currentDistance at -1. Points loaded by ORMLite get -1 through
        // the empty constructor, since no stored value exists.
        this.currentDistance = -1;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * ORMLite builds loaded rows through this constructor. thumbnail is not listed here but is
     * still null by Java default.
     */
    public ItemPoint(){
        this.latitude = null;
        this.longitude = null;
        this.descricao = null;
        this.image = null;
        this.url = null;
        this.theme = null;
        this.title = null;
        this.descricao_opc_1 = null;
        this.descricao_opc_2 = null;
        this.descricao_opc_3 = null;
        this.id = null;
        this.image_opc = null;
        this.location_opc = null;
        this.title_opc = null;
        this.tag_opc = null;
        this.optional_1 = null;
        this.optional_2 = null;
        this.optional_3 = null;
        this.optional_4 = null;
        this.currentDistance = -1;
    }

    public String getDescricao_opc_3() {
        return descricao_opc_3;
    }
    public void setDescricao_opc_3(String descricao_opc_3) {
        this.descricao_opc_3 = descricao_opc_3;
    }

    public String getOptional_1() {
        return optional_1;
    }

    public void setOptional_1(String optional_1) {
        this.optional_1 = optional_1;
    }

    public String getOptional_2() {
        return optional_2;
    }

    public void setOptional_2(String optional_2) {
        this.optional_2 = optional_2;
    }

    public String getOptional_3() {
        return optional_3;
    }

    public void setOptional_3(String optional_3) {
        this.optional_3 = optional_3;
    }

    public String getOptional_4() {
        return optional_4;
    }

    public void setOptional_4(String optional_4) {
        this.optional_4 = optional_4;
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

    public String getTag_opc() {
        return tag_opc;
    }

    public void setTag_opc(String tag_opc) {
        this.tag_opc = tag_opc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * The image column is read and written under the name ImageLink, and image_opc under
     * ImageLinkOpc.
     */
    public String getImageLink() {
        return image;
    }

    public void setImageLink(String image) {
        this.image = image;
    }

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

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getImageLinkOpc() {
        return image_opc;
    }
    public void setImageLinkOpc(String imageLinkOpc) {
        this.image_opc = imageLinkOpc;
    }

    /**
     * True only when image holds real text. A null image, "", and the word null in any case, such
     * as "NULL", all give false, while "a.jpg" gives true.
     */
    public boolean hasDetail() {
        return image != null && !image.equalsIgnoreCase("") && !image.equalsIgnoreCase("null");
    }

    public double getCurrentDistance() {
        return currentDistance;
    }

    public void setCurrentDistance(double currentDistance) {
        this.currentDistance = currentDistance;
    }
}
