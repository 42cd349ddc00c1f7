/*
 * Steps through player states and runs media time in microseconds with the wall clock while
 * started, up to the duration.
 */
package javax.microedition.media;

/**
 * Stand-in for the phone's media player: the MMAPI states and a media time in microseconds that
 * runs with the clock while STARTED. It plays no sound.
 */
final class FilePlayer implements Player {

    private final long duration;
    private int state = UNREALIZED;
    private long mediaTime = 0L;
    private long startedAt = 0L;

    FilePlayer(long duration) {
        this.duration = duration;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    public void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state == PREFETCHED) {
            startedAt = System.currentTimeMillis();
            state = STARTED;
        }
    }

    public void stop() {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        checkOpen();
        mediaTime = Math.max(0L, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(mediaTime + (System.currentTimeMillis() - startedAt) * 1000L, duration);
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return "audio/mpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so END_OF_MEDIA is never delivered, unlike a real MMAPI player.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }
}
