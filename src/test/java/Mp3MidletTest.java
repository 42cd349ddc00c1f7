/*
 * startPhone launches the MIDlet once and keeps the instance in midlet. Each test then writes
 * synthetic MP3 bytes through file, sets the form fields and calls commandAction directly. frames,
 * id3v1 and id3v2 build the byte layouts. Player tests read PlayerCanvas fields after real sleeps,
 * because media time follows the wall clock while playing. Tag and range tests compare exact
 * bytes, mostly in the copy named after the source plus x.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job: the MIDlet runs headless in MicroEmulator and its commands are fired as the
 * phone fires them. Files are made under MicroEmulator's file system root in target/.
 */
public class Mp3MidletTest {

    /**
     * Shared by every test in the JVM; TagRulesTest calls startPhone too, and the null check
     * prevents a second launch.
     */
    static Mp3Midlet midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        if (midlet == null) {
            // --impl installs MicroEmulator's FileConnection file system, which the /c/ locators
            // and path() rely on.
            Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Mp3Midlet"});
            // Polls at most 100 times at 50 ms, 5 s in all; if no MIDlet appears, midlet stays
            // null and every test fails.
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            midlet = (Mp3Midlet) MIDletBridge.getCurrentMIDlet();
        }
    }

    static Path path(String name) {
        // Maps a phone name to the folder behind /c/, e.g. song.mp3 to
        // .microemulator/filesystem/c/song.mp3 under the user's home.
        return Paths.get(System.getProperty("user.home"), ".microemulator", "filesystem", "c", name);
    }

    /** Writes the parts one after another into a new phone file and returns its name for the code. */
    static String file(String name, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        Files.createDirectories(path(name).getParent());
        Files.write(path(name), out.toByteArray());
        return "/c/" + name;
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(path(name));
    }

    /** MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes, about 26 ms each. */
    static byte[] frames(int count) {
        // Only the first three bytes of each 417-byte frame are set and the rest stay zero; 1000
        // frames are 417 000 bytes, about 26 s.
        byte[] data = new byte[417 * count];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
        }
        return data;
    }

    static byte[] id3v1(byte[] title, byte[] artist, byte[] album, String year) {
        // Fields sit at fixed offsets: TAG at 0, title at 3, artist at 33, album at 63, year at
        // 93; unwritten bytes stay zero, so short texts end zero-padded.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        System.arraycopy(title, 0, tag, 3, title.length);
        System.arraycopy(artist, 0, tag, 33, artist.length);
        System.arraycopy(album, 0, tag, 63, album.length);
        System.arraycopy(year.getBytes(), 0, tag, 93, year.length());
        return tag;
    }

    /** An ID3v2.3 tag of text frames, each id followed by its windows-1251 text, and padding. */
    static byte[] id3v2(int padding, String... idAndText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ID3".getBytes());
        // Version 3, revision 0, no flags, then four size bytes left at 0; TagRulesTest patches
        // byte 9 where the size is compared.
        out.write(new byte[] {3, 0, 0, 0, 0, 0, 0});
        for (int i = 0; i < idAndText.length; i += 2) {
            byte[] text = idAndText[i + 1].getBytes("windows-1251");
            out.write(idAndText[i].getBytes());
            // Four size bytes, two flag bytes, then a zero byte before the text; the size counts
            // that byte plus the text, so Yesterday gives 10, and only the last size byte is set.
            out.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            out.write(text);
        }
        out.write(new byte[padding]);
        return out.toByteArray();
    }

    static void fire(Command command) {
        // Calls the listener on the test thread with the form as source, so each command has
        // finished when fire returns.
        midlet.commandAction(command, midlet.form);
    }

    static void fields(String file, String title, String artist, String album) {
        midlet.file.setString(file);
        midlet.title.setString(title);
        midlet.artist.setString(artist);
        midlet.album.setString(album);
    }

    static PlayerCanvas play(String name) throws Exception {
        midlet.file.setString(file(name, frames(1000)));
        fire(midlet.play);
        return midlet.canvas;
    }

    @Test
    public void playMovesSecondsAndBarThenBackClosesThePlayer() throws Exception {
        PlayerCanvas canvas = play("play.mp3");
        // After 1.3 s of playing, position must be at least 1000 and the bar past x 10.
        Thread.sleep(1300);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertTrue(canvas.position >= 1000);
        assertTrue(canvas.progressX > 10);
        midlet.commandAction(midlet.back, canvas);
        // Back must close the player before it returns; the form check waits 100 ms because
        // setCurrent may be applied later.
        assertEquals(Player.CLOSED, canvas.player.getState());
        Thread.sleep(100);
        assertSame(midlet.form, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void playerKeysSeekPauseBookmarkAndRewind() throws Exception {
        PlayerCanvas canvas = play("keys.mp3");
        // RIGHT held for 300 ms must reach at least 5000, and LEFT held for 100 ms must go back
        // more than 1000 below that; each release is followed by 60 ms so the position can settle.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        Thread.sleep(300);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        Thread.sleep(60);
        long forward = canvas.position;
        assertTrue(forward >= 5000);

        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Thread.sleep(100);
        canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        Thread.sleep(60);
        assertTrue(canvas.position < forward - 1000);

        // The first UP pauses, leaving the player PREFETCHED, and the second starts it again; FIRE
        // in between saves position and bar x as the bookmark.
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(Player.PREFETCHED, canvas.player.getState());
        Thread.sleep(60);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(canvas.bookmark > 0);
        assertEquals(canvas.position, canvas.bookmark);
        assertEquals(canvas.progressX, canvas.bookmarkX);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(Player.STARTED, canvas.player.getState());

        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        Thread.sleep(60);
        assertTrue(canvas.paused);
        assertEquals(0L, canvas.position);
        midlet.commandAction(midlet.back, canvas);
    }

    @Test
    public void playerSurvivesShortAndMissingFilesAndSeeksInMicroseconds() throws Exception {
        Throwable[] died = new Throwable[1];
        // Failures on player threads would otherwise go unseen; the handler records one so the
        // final assertNull fails, and finally restores the default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
        try {
            midlet.file.setString(file("short.mp3", frames(20)));
            fire(midlet.play);
            Thread.sleep(300);
            assertTrue(midlet.canvas.position >= 200);
            midlet.commandAction(midlet.back, midlet.canvas);

            // No file exists here, so Play and DOWN must run without throwing or killing a thread.
            midlet.file.setString("/c/missing.mp3");
            fire(midlet.play);
            midlet.canvas.keyPressed(midlet.canvas.getKeyCode(Canvas.DOWN));
            Thread.sleep(60);
            midlet.commandAction(midlet.back, midlet.canvas);

            // A canvas made outside the MIDlet with 1 as first argument: a 100 ms RIGHT hold on
            // the 26 s file must leave position under half of duration.
            PlayerCanvas canvas = new PlayerCanvas((byte) 1, "");
            canvas.open(file("micro.mp3", frames(1000)));
            canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
            Thread.sleep(100);
            canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
            canvas.close();
            assertTrue(canvas.position < canvas.duration / 2);
            assertNull(died[0]);
        }
        finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void playerScreenDrawsWithBothIcons() throws Exception {
        PlayerCanvas canvas = play("paint.mp3");
        // Paints into an image of the canvas size once playing and once paused; only the absence
        // of an exception is checked.
        Image screen = Image.createImage(canvas.canvasWidth, canvas.canvasHeight);
        canvas.paint(screen.getGraphics());
        canvas.paused = true;
        canvas.paint(screen.getGraphics());
        midlet.commandAction(midlet.back, canvas);
    }

    @Test
    public void readId3v1FillsTheFields() throws Exception {
        fields(file("v1.mp3", frames(10), id3v1("Yesterday".getBytes(), "Beatles".getBytes(), "Help!".getBytes(), "1965")), "", "", "");
        fire(midlet.readV1);
        assertEquals("Yesterday", midlet.title.getString());
        assertEquals("Beatles", midlet.artist.getString());
        assertEquals("Help!", midlet.album.getString());
    }

    @Test
    public void readId3v2FillsTheFields() throws Exception {
        fields(file("v2.mp3", id3v2(300, "TIT2", "Yesterday", "TPE1", "Beatles", "TALB", "Help!"), frames(60)), "", "", "");
        fire(midlet.readV2);
        assertEquals("Yesterday", midlet.title.getString());
        assertEquals("Beatles", midlet.artist.getString());
        assertEquals("Help!", midlet.album.getString());

        // 15000 bytes of padding make a large tag; its 33-character title comes back cut to the
        // field's first 30.
        fields(file("v2-cover.mp3", id3v2(15000, "TIT2", "Cover of a song with a long title"), frames(60)), "", "", "");
        fire(midlet.readV2);
        assertEquals("Cover of a song with a long ti", midlet.title.getString());
    }

    @Test
    public void writeId3v1ReplacesTheTextAndKeepsTheYear() throws Exception {
        byte[] audio = frames(10);
        fields(file("w1.mp3", audio, id3v1("Yesterday".getBytes(), "The Beatles".getBytes(), "Help! Remastered".getBytes(), "1965")), "Help", "Abba", "Gold");
        fire(midlet.writeV1);
        byte[] written = read("w1.mp3x");
        assertArrayEquals(audio, Arrays.copyOf(written, audio.length));
        // Shorter new texts are zero-filled over the longer old ones, and the year 1965 is carried
        // over from the old tag.
        assertArrayEquals(id3v1("Help".getBytes(), "Abba".getBytes(), "Gold".getBytes(), "1965"), Arrays.copyOfRange(written, audio.length, written.length));
    }

    @Test
    public void writeId3v2WritesFramesThatReadBack() throws Exception {
        fields(file("w2.mp3", id3v2(200, "TIT2", "Old"), frames(60)), "Help", "Abba", "Gold");
        fire(midlet.writeV2);
        fields("/c/w2.mp3x", "", "", "");
        fire(midlet.readV2);
        assertEquals("Help", midlet.title.getString());
        assertEquals("Abba", midlet.artist.getString());
        assertEquals("Gold", midlet.album.getString());
    }

    @Test
    public void cutKeepsBothTagsAroundTheRange() throws Exception {
        byte[] v2 = id3v2(100, "TIT2", "Song");
        byte[] v1 = id3v1("Song".getBytes(), new byte[0], new byte[0], "2001");
        midlet.file.setString(file("cut-src.mp3", v2, frames(60), v1));
        byte[] source = read("cut-src.mp3");
        midlet.newFile.setString("/c/cut-new.mp3");
        midlet.start.setString("1000");
        midlet.end.setString("6128");
        fire(midlet.cut);
        // The kept head is the v2 tag plus 4 bytes, the first frame header; audio is read from
        // 1000 past that head, and the range 6128 − 1000 = 5128 yields 5000 bytes, 128 fewer,
        // before the 128-byte v1 tag.
        int from = 1000 + v2.length + 4;
        byte[] expected = new byte[v2.length + 4 + 5000 + 128];
        System.arraycopy(source, 0, expected, 0, v2.length + 4);
        System.arraycopy(source, from, expected, v2.length + 4, 5000);
        System.arraycopy(v1, 0, expected, v2.length + 4 + 5000, 128);
        assertArrayEquals(expected, read("cut-new.mp3"));
    }

    @Test
    public void copyRangeCopiesFromStartLeavingEndBytesOff() throws Exception {
        byte[] source = frames(30);
        midlet.file.setString(file("copy.mp3", source));
        midlet.start.setString("100");
        midlet.end.setString("3000");
        fire(midlet.copyRange);
        // frames(30) is 12510 bytes: end 3000 copies 12510 − 3000 = 9510 bytes starting at 100,
        // and end 0 copies from 100 to the end.
        assertArrayEquals(Arrays.copyOfRange(source, 100, 100 + source.length - 3000), read("copy.mp3x"));
        midlet.end.setString("0");
        fire(midlet.copyRange);
        assertArrayEquals(Arrays.copyOfRange(source, 100, source.length), read("copy.mp3x"));
        // An empty Start makes both commands print a NumberFormatException and return without
        // throwing.
        midlet.start.setString("");
        fire(midlet.cut);
        fire(midlet.copyRange);
    }
}
