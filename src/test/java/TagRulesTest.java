/*
 * Calls Id3Tags and FileSlicer directly on files built with Mp3MidletTest's helpers, so each test
 * pins one byte-level rule without the form. Reads are checked as strings, writes and cuts as
 * exact bytes, with tag writes landing in the source name plus x.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: windows-1251 text, tag detection, the ID3v2 layout and the
 * cut's byte layout.
 */
public class TagRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // The /c/ locators resolve only once MicroEmulator and its file system run, so this suite
        // boots the same phone, once per JVM.
        Mp3MidletTest.startPhone();
    }

    @Test
    public void windows1251TextIsReadAndWritten() throws Exception {
        String cyrillic = "ЁёІіЇїЄєАаЯя";
        byte[] bytes = cyrillic.getBytes("windows-1251");
        // The artist's middle byte 0x80 must read back as a space.
        String url = Mp3MidletTest.file("cp.mp3", Mp3MidletTest.frames(10), Mp3MidletTest.id3v1(bytes, new byte[] {'a', (byte) 0x80, 'b'}, new byte[0], "2000"));
        Id3Tags tags = new Id3Tags();
        tags.readTag(url);
        assertEquals(cyrillic, tags.songTitle);
        assertEquals("a b", tags.artist);

        // Writing must turn ñ into a space and cut the 40-character album to its first 30
        // characters, while title and year are kept.
        tags.artist = "a\u00f1b";
        tags.album = "0123456789012345678901234567890123456789";
        tags.writeTag(url, 10000);
        byte[] written = Mp3MidletTest.read("cp.mp3x");
        byte[] tag = Arrays.copyOfRange(written, written.length - 128, written.length);
        assertArrayEquals(Mp3MidletTest.id3v1(bytes, "a b".getBytes(), "012345678901234567890123456789".getBytes(), "2000"), tag);
    }

    @Test
    public void tagsAreDetected() throws Exception {
        byte[] v2 = Mp3MidletTest.id3v2(417, "TIT2", "Song");
        byte[] v1 = Mp3MidletTest.id3v1(new byte[0], new byte[0], new byte[0], "2000");
        String tagged = Mp3MidletTest.file("tagged.mp3", v2, Mp3MidletTest.frames(60), v1);
        String bare = Mp3MidletTest.file("bare.mp3", Mp3MidletTest.frames(60));
        assertTrue(Id3Tags.hasId3v1Tag(tagged));
        assertTrue(Id3Tags.hasId3v2Tag(tagged));
        assertFalse(Id3Tags.hasId3v1Tag(bare));
        assertFalse(Id3Tags.hasId3v2Tag(bare));
        assertFalse(Id3Tags.hasId3v1Tag("/c/missing.mp3"));
        assertFalse(Id3Tags.hasId3v2Tag("/c/missing.mp3"));
        // The length covers the whole v2 tag, 10-byte header and padding included: an empty tag
        // with 25000 bytes of padding measures 25010.
        assertEquals(v2.length, Id3Tags.findTagLength(tagged));
        assertEquals(25010, Id3Tags.findTagLength(Mp3MidletTest.file("cover.mp3", Mp3MidletTest.id3v2(25000), Mp3MidletTest.frames(60))));
        // The same tag before 45 frames instead of 60 gives length 0, and readId3v2 then leaves
        // the title empty.
        String shortFile = Mp3MidletTest.file("short.mp3", v2, Mp3MidletTest.frames(45));
        assertEquals(0, Id3Tags.findTagLength(shortFile));
        Id3Tags tags = new Id3Tags();
        tags.readId3v2(tagged);
        assertEquals("Song", tags.songTitle);
        tags.readId3v2(shortFile);
        assertEquals("", tags.songTitle);
    }

    @Test
    public void writeId3v2ReplacesTheOldTagAndSkipsEmptyFields() throws Exception {
        byte[] audio = Mp3MidletTest.frames(60);
        String url = Mp3MidletTest.file("replace.mp3", Mp3MidletTest.id3v2(80, "TIT2", "Old", "TPE1", "Old artist"), audio);
        Id3Tags tags = new Id3Tags();
        tags.songTitle = "Help";
        tags.album = "Gold";
        tags.writeId3v2(url, 10000);
        // Expected: TIT2 and TALB only, since the empty artist is skipped, 1 padding byte, and
        // byte 9 holding the tag size without its 10-byte header.
        byte[] header = Mp3MidletTest.id3v2(1, "TIT2", "Help", "TALB", "Gold");
        header[9] = (byte) (header.length - 10);
        byte[] written = Mp3MidletTest.read("replace.mp3x");
        assertArrayEquals(header, Arrays.copyOf(written, header.length));
        // The old tag, padding included, is gone: audio starts right after the new tag.
        assertArrayEquals(audio, Arrays.copyOfRange(written, header.length, written.length));
    }

    @Test
    public void cutWithoutTagsKeepsTheFourHeaderBytes() throws Exception {
        byte[] source = Mp3MidletTest.frames(60);
        String url = Mp3MidletTest.file("plain.mp3", source);
        FileSlicer.cut(url, "/c/plain-cut.mp3", 1000, 6000, 10000);
        // Without tags the first 4 bytes, one frame header, are kept, and the range 1000 to 6000
        // maps to source bytes 1004 to 6003.
        byte[] expected = new byte[5004];
        System.arraycopy(source, 0, expected, 0, 4);
        System.arraycopy(source, 1004, expected, 4, 5000);
        assertArrayEquals(expected, Mp3MidletTest.read("plain-cut.mp3"));
        // frames(60) is 25020 bytes, so an end of 30000 copies from 20004 to the file's end.
        FileSlicer.cut(url, "/c/plain-cut.mp3", 20000, 30000, 10000);
        byte[] tail = Mp3MidletTest.read("plain-cut.mp3");
        assertArrayEquals(Arrays.copyOfRange(source, 20004, source.length), Arrays.copyOfRange(tail, 4, tail.length));

        // Cutting into the source's own name leaves the source unchanged.
        FileSlicer.cut(url, url, 1000, 6000, 10000);
        assertArrayEquals(source, Mp3MidletTest.read("plain.mp3"));

        // A missing folder is only reported as a printed IOException, so System.out is captured,
        // then restored, to see it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        FileSlicer.cut(url, "/c/no/folder.mp3", 1000, 6000, 10000);
        System.setOut(out);
        assertTrue(printed.toString().contains("IOException"));
    }
}
