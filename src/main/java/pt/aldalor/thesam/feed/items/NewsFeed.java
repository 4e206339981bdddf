/*
 * Extends a feed entry with a subtitle, built as a copy of an existing Feed.
 */
package pt.aldalor.thesam.feed.items;

public class NewsFeed extends Feed {

    private String subtitle;

    /**
     * The copy uses the non-formatting constructor, so the already formatted lastUpdated passes
     * through unchanged. The subtitle stays null until setSubtitle is called.
     */
    public NewsFeed(Feed feed) {
        super(feed.getId(), feed.getEventId(), feed.getLastUpdated(), feed.getUrl(),
                feed.getTitle(), feed.getDescription(), feed.getLanguageId(), feed.getRowNum(), feed.getFeedType(),
                feed.getImage(), feed.getDateToUpdate());

    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
