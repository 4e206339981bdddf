/*
 * Adds an info item's theme, four options and a tag to a Feed. The parent part is built from the
 * given feed's eleven values. Each extra string starts null and is only ever set through its
 * setter, with no checks.
 */
package pt.aldalor.thesam.feed.items;

public class InfoFeed extends Feed {

    private String theme;
    /**
     * Numbered slots stored as given, with no link between them: setting option2 leaves option1 as
     * it was.
     */
    private String option1;
    private String option2;
    private String option3;
    private String option4;
    private String tag;

    /**
     * Copies the feed through the 11-argument constructor, as NewsFeed does.
     */
    public InfoFeed(Feed feed) {
        super(feed.getId(), feed.getEventId(), feed.getLastUpdated(), feed.getUrl(),
                feed.getTitle(), feed.getDescription(), feed.getLanguageId(), feed.getRowNum(), feed.getFeedType(),
                feed.getImage(), feed.getDateToUpdate());
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public void setOption4(String option4) {
        this.option4 = option4;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
