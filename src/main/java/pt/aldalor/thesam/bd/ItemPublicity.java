/*
 * Holds one row of the ORMLite table PUBLICITY, keyed by id, that describes an advertisement. It
 * stores title, description, URL, image link, an int order, weight, type, active flag, begin and
 * end date as text, an auto-close value and click and print counters. The constants name columns
 * for queries, and the full constructor turns its order argument from text into an int.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PUBLICITY")
public class ItemPublicity {

    /**
     * Each constant equals the name of a field below, so it can name that column in query
     * builders.
     */
    public static final String ORDER_VALUE = "order_value";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String ACTIVE = "active";
    public static final String BEGIN_DATE = "begin_date";
    public static final String END_DATE = "end_date";

    @DatabaseField
    private String title;

    @DatabaseField (id = true)
    private String id;

    @DatabaseField
    private String description;

    @DatabaseField
    private String url;

    /**
     * Stored as an int, while the constructor receives it as text.
     */
    @DatabaseField
    private int order_value;

    /**
     * Kept as text, unlike the int order_value, so any numeric use needs parsing.
     */
    @DatabaseField
    private String weight;

    @DatabaseField
    private String active;

    @DatabaseField
    private String type;

    @DatabaseField
    private String begin_date;

    @DatabaseField
    private String end_date;

    /**
     * Along with the two counters, an int column that defaults to 0.
     */
    @DatabaseField
    private int auto_close;

    @DatabaseField
    private int number_of_clicks;

    @DatabaseField
    private int number_of_prints;

    @DatabaseField
    private String imagelink;

    /**
     * ORMLite uses this constructor when loading rows. begin_date and end_date start as the
     * four-letter text "null", not a null reference, so a null check finds a value there while
     * equals("null") is true.
     */
    public ItemPublicity(){
        this.title = null;
        this.id = null;
        this.description = null;
        this.url = null;
        this.order_value = 0;
        this.weight = null;
        this.active = null;
        this.type = null;
        this.begin_date = "null";
        this.end_date = "null";
        this.auto_close = 0;
        this.number_of_clicks = 0;
        this.number_of_prints = 0;
        this.imagelink = null;
    }

    /**
     * The order argument must be integer text, as PUB_ORDER is, or parseInt throws
     * NumberFormatException. type is taken before active here, the reverse of the field order.
     */
    public ItemPublicity(String title, String id, String description, String url, String order, String weight, String type, String active, int autoclose, String begindate, String enddate, int clicks, int prints, String imgLink){
        this.title = title;
        this.id = id;
        this.description = description;
        this.url = url;
        this.order_value = Integer.parseInt(order);
        this.weight = weight;
        this.type = type;
        this.active = active;
        // The dates are stored as the given text with no parsing, so an invalid date is not caught
        // here, unlike an invalid order.
        this.begin_date = begindate;
        this.end_date = enddate;
        this.auto_close = autoclose;
        this.number_of_clicks = clicks;
        this.number_of_prints = prints;
        this.imagelink = imgLink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Returns the order_value column as an int.
     */
    public int getOrder() {
        return order_value;
    }

    public void setOrder(int order) {
        this.order_value = order;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public int getAutoClose() {
        return auto_close;
    }

    public void setAutoClose(int auto_close) {
        this.auto_close = auto_close;
    }

    public int getNumberOfClicks() {
        return number_of_clicks;
    }

    public void setNumberOfClicks(int number_of_clicks) {
        this.number_of_clicks = number_of_clicks;
    }

    public int getNumberOfPrints() {
        return number_of_prints;
    }

    public void setNumberOfPrints(int number_of_prints) {
        this.number_of_prints = number_of_prints;
    }

    public String getImagelink() {
        return imagelink;
    }

    public void setImagelink(String imagelink) {
        this.imagelink = imagelink;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBeginDate() {
        return begin_date;
    }

    public void setBeginDate(String begin_date) {
        this.begin_date = begin_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public void setEndDate(String end_date) {
        this.end_date = end_date;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }
}
