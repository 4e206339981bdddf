/*
 * Adds a map item's name, place text, two extra descriptions and a tag to a Feed. The parent part
 * is built from the given feed's eleven values. The extra strings start null and are filled one by
 * one through setters, which store them without any checks.
 */
package pt.aldalor.thesam.feed.items;

public class MapFeed extends Feed {

    private String name;
    private String local;
    private String description2;
    private String description3;
    private String tag;

    /**
     * Copies the feed through the 11-argument constructor, as NewsFeed does.
     */
    public MapFeed(Feed feed) {
        super(feed.getId(), feed.getEventId(), feed.getLastUpdated(), feed.getUrl(),
                feed.getTitle(), feed.getDescription(), feed.getLanguageId(), feed.getRowNum(), feed.getFeedType(),
                feed.getImage(), feed.getDateToUpdate());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
