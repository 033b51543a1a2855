package app.report.items;

/**
 * Repair-video row of the repair report; the adapter shows the video's YouTube thumbnail.
 */
public class VideoItem implements ChartCallbacks {
    private final String videoId;

    public VideoItem(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isVideo() {
        return true;
    }
}
