/*
 * Adds agenda fields to a Feed: date, local, schedule, description2 and tag, each a plain string.
 * The constructor passes the given feed's eleven values up to the parent constructor. The extra
 * fields are not copied, so each stays null until its setter runs, and no setter checks or
 * converts its value.
 */
package pt.aldalor.thesam.feed.items;

public class AgendaFeed extends Feed {

    private String date;
    private String local;
    private String schedule;
    private String description2;
    private String tag;

    /**
     * Copies the feed through the 11-argument constructor, as NewsFeed does.
     */
    public AgendaFeed(Feed feed) {
        // The arguments go in the parent's parameter order, and that order must hold. Two swapped
        // values of the same type would still compile but would fill the wrong fields.
        super(feed.getId(), feed.getEventId(), feed.getLastUpdated(), feed.getUrl(),
                feed.getTitle(), feed.getDescription(), feed.getLanguageId(), feed.getRowNum(), feed.getFeedType(),
                feed.getImage(), feed.getDateToUpdate());
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
