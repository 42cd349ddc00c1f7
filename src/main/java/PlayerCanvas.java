/*
 * Plays one media file on a Canvas, drawing its title, elapsed seconds, a progress marker and a
 * bookmark bar. open creates the Player and starts a thread whose run loop repaints every 20 ms,
 * copies the media time into position and recomputes progressX. While a seek flag is set, the loop
 * also steps the time by one second. Key presses set those flags or call pause, resume and rewind,
 * keyReleased clears a flag and resumes, and close ends the loop by clearing running.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerCanvas extends Canvas implements Runnable {

    public Player player;
    public boolean seekForward = false;
    public boolean seekBackward = false;
    public boolean paused = false;
    public boolean running = true;
    public int canvasWidth = getWidth();
    public int canvasHeight = getHeight();
    public long position = 0L;
    public long bookmark = 0L;
    public long duration = 0L;
    public int progressX = 10;
    public int bookmarkX = 10;
    public String title = "";
    private Image playIcon;
    private Image pauseIcon;
    /**
     * position and duration are media times divided by timeUnit. Media time is in microseconds, so
     * 1000 gives milliseconds and 1 keeps microseconds.
     */
    public int timeUnit = 1000;
    public String urlPrefix = "file:/";

    public PlayerCanvas(byte media, String title) {
        this.title = title;
        // Any media value other than 1 or 2 keeps the defaults of 1000 and "file:/", the same as
        // case 0.
        switch (media) {
            case 0: {
                timeUnit = 1000;
                urlPrefix = "file:/";
                break;
            }
            case 1: {
                timeUnit = 1;
                urlPrefix = "file://";
                break;
            }
            case 2: {
                timeUnit = 1000;
                urlPrefix = "file://";
                break;
            }
        }
        // A failed image load is ignored, and that icon stays null.
        try {
            playIcon = Image.createImage("player/play.png");
            pauseIcon = Image.createImage("player/pause&stop.png");
        }
        catch (Exception e) {
        }
    }

    final public void open(String url) {
        try {
            player = Manager.createPlayer(urlPrefix + url);
            // resume realizes and prefetches the player before the duration is read. Any failure
            // returns before the update thread starts.
            resume();
            duration = player.getDuration() / timeUnit;
        }
        catch (Exception e) {
            System.out.println("" + e);
            return;
        }

        Thread th = new Thread(this);
        th.start();
    }

    final public void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {
            }

            // A media time of -1 leaves position unchanged.
            if (player.getMediaTime() != -1) {
                position = player.getMediaTime() / timeUnit;
            }
            // With canvasWidth 240, timeUnit 1000, position 30000 and duration 120000, the marker
            // is at 220 * 30 / 120 + 10 = 65, within 10 to 230. Durations under 1000 units skip
            // the update.
            if (duration / 1000L > 0) {
                progressX = (canvasWidth - 20) * (int) (position / 1000L) / (int) (duration / 1000L) + 10;
            }

            // The flag stays set until the key is released, so each 20 ms pass pauses and jumps
            // one second further.
            if (seekForward) {
                pause();
                try {
                    // Adds one second in the position's unit, then scales back to microseconds:
                    // 5000 ms gives 6000000.
                    player.setMediaTime((position + 1000000L / timeUnit) * timeUnit);
                }
                catch (Exception e) {
                }
            }
            else if (seekBackward) {
                pause();
                try {
                    // The same step as for seeking forward, but one second back.
                    player.setMediaTime((position - 1000000L / timeUnit) * timeUnit);
                }
                catch (Exception e) {
                }
            }
        }
    }

    final public void close() {
        running = false;
        // Only a player in one of these three states is deallocated and closed.
        if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED || player.getState() == Player.REALIZED)) {
            player.deallocate();
            player.close();
        }
    }

    /**
     * Moves to time 0 and marks the player paused, then stops it if it was playing.
     */
    private void rewind() {
        try {
            player.setMediaTime(0L);
            paused = true;
        }
        catch (Exception me) {
        }
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            }
            catch (MediaException me) {
            }
        }
    }

    /**
     * Raises the player from its current state up to STARTED, so it works for a new, realized or
     * prefetched player. Any other state, such as STARTED, is left alone.
     */
    private void resume() {
        paused = false;
        if (player != null) {
            if (player.getState() == Player.PREFETCHED) {
                try {
                    player.start();
                }
                catch (MediaException me) {
                }
                return;
            }

            if (player.getState() == Player.REALIZED) {
                try {
                    player.prefetch();
                    player.start();
                }
                catch (MediaException me) {
                }
                return;
            }

            if (player.getState() == Player.UNREALIZED) {
                try {
                    player.realize();
                    player.prefetch();
                    player.start();
                }
                catch (MediaException me) {
                }
                return;
            }
        }
    }

    final public void pause() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                paused = true;
                player.stop();
            }
            catch (MediaException me) {
            }
        }
    }

    final public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0, 0, 225);
        g.drawRect(10, canvasHeight - 20, canvasWidth - 20, 10);
        g.drawLine(progressX, canvasHeight - 19, progressX, canvasHeight - 11);
        g.setColor(0, 0, 10);
        // position * timeUnit gives microseconds again, so dividing by 1000000 shows whole seconds
        // with either unit.
        g.drawString((position * timeUnit / 1000000L) + " сек", 10, canvasHeight - 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(title, 10, canvasHeight - 60, Graphics.TOP | Graphics.LEFT);
        g.setColor(225, 0, 0);
        // The red bar runs from the bookmark marker to the current marker.
        g.fillRect(bookmarkX, canvasHeight - 19, progressX - bookmarkX, 9);
        if (paused) {
            g.drawImage(pauseIcon, 10, canvasHeight - 80, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(playIcon, 10, canvasHeight - 80, Graphics.TOP | Graphics.LEFT);
        }
        System.gc();
    }

    /**
     * FIRE stores the current position and marker as the bookmark. RIGHT and LEFT only set the
     * flags that run acts on.
     */
    final public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.RIGHT) {
            seekForward = true;
        }
        if (gameAction == Canvas.LEFT) {
            seekBackward = true;
        }
        if (gameAction == Canvas.DOWN) {
            rewind();
        }
        if (gameAction == Canvas.UP) {
            if (paused) {
                resume();
            }
            else {
                pause();
            }
        }
        if (gameAction == Canvas.FIRE) {
            bookmark = position;
            bookmarkX = progressX;
        }
    }

    /**
     * Releasing a seek key ends the stepping in run and restarts play from the new position.
     */
    final public void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.RIGHT) {
            seekForward = false;
            resume();
        }
        if (gameAction == Canvas.LEFT) {
            seekBackward = false;
            resume();
        }
    }
}
