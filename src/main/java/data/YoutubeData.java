package data;

/**
 * A training video (manual row): its title and the url it opens.
 */
public class YoutubeData {

    private String name, videoUrl;

    public YoutubeData(String name, String videoUrl) {
        this.name = name;
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * The title, which the training grid shows.
     */
    @Override
    public String toString() {
        return name;
    }
}
