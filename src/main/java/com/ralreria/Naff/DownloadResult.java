package com.ralreria.Naff;

/**
 * A live stream's status as its server's status page (7.html) gives it. {@link #empty()} stands
 * for no status: the track info dialog then shows only the track's own title and description.
 */
final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page, whose text is current listeners, status, peak listeners, max listeners,
     * unique listeners, bitrate and song title, separated by commas (the title may hold commas
     * itself). Returns null when the page does not hold these.
     */
    static DownloadResult parse(String html) {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                                      Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                                      Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                                      values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
