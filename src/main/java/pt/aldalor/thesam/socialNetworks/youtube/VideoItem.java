/*
 * Holds one video's id, title, description and thumbnail address as parsed by FetchVideos, set
 * once in the constructor and only read after that; Serializable so a list of them can travel in
 * fragment arguments.
 */
package pt.aldalor.thesam.socialNetworks.youtube;

import java.io.Serializable;

/**
 * One YouTube video of the list: id, title, description and thumbnail address.
 */
public class VideoItem implements Serializable {

    private String id;
    private String title;
    private String description;
    private String thumbnailUrl;

    public VideoItem(String id, String title, String description, String thumbnailUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
