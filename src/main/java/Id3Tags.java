/*
 * Reads and rewrites the title, artist and album of MP3 files, both in the 128-byte ID3v1 block at
 * the file end and in a small ID3v2 block at the start, working on FileConnection paths. Every
 * method opens its own connection from the path, so calls share no open stream. The read and write
 * methods first run the static probes hasId3v1Tag, hasId3v2Tag and findTagLength to pick a branch
 * and offsets. readTag or readId3v2 fill the three public fields, a caller may change them, and
 * writeTag or writeId3v2 write a copy of the file with the new tag at the path plus "x".
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Id3Tags {

    /**
     * Tag text shared by the read and write methods. The write methods replace each field with its
     * encoded form, so after a write the fields hold one-byte codes rather than decoded text.
     */
    public String artist = "";
    public String album = "";
    public String songTitle = "";

    /**
     * Title, artist and album are 30-byte slots at offsets 3, 33 and 63 of the last 128 bytes. The
     * block is read even when it lacks the "TAG" marker, but in that case all three fields are
     * cleared.
     */
    final public void readTag(String url) {
        // считывает ID3v1
        long fileSize = 0L;
        boolean hasV1 = hasId3v1Tag(url);
        FileConnection fileCon = null;
        InputStream is = null;
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            is = fileCon.openInputStream();
            fileSize = fileCon.fileSize();
            byte[] last128 = new byte[128];
            // Skipping fileSize - 128 bytes puts the stream at the start of the last 128 bytes; a
            // 5000-byte file is read from offset 4872.
            is.skip(fileSize - 128);
            is.read(last128);
            is.close();
            fileCon.close();
            if (hasV1) {
                try {
                    // Each field is decoded on its own, so a failure empties only that field. NUL
                    // padding becomes spaces in decodeCp1251, and trim removes them.
                    songTitle = decodeTagText(new String(last128, 3, 30)).trim();
                }
                catch (Exception e) {
                    songTitle = "";
                }

                try {
                    artist = decodeTagText(new String(last128, 33, 30)).trim();
                }
                catch (Exception e) {
                    artist = "";
                }

                try {
                    album = decodeTagText(new String(last128, 63, 30)).trim();
                }
                catch (Exception e) {
                    album = "";
                }
            }
            else {
                artist = "";
                album = "";
                songTitle = "";
            }
        }
        catch (Exception e) {
            System.out.println("" + e);
        }

    }

    /**
     * Walks the ID3v2 frames that follow the 10-byte tag header and keeps TIT2 as the title, TPE1
     * as the artist and TALB as the album. The fields are cleared first, so a frame that is absent
     * leaves its field empty.
     */
    final public void readId3v2(String url) {
        // считивает ID3v2
        boolean hasV2 = hasId3v2Tag(url);
        int lenTags = findTagLength(url);
        artist = "";
        album = "";
        songTitle = "";
        FileConnection fileCon = null;
        InputStream is = null;
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            is = fileCon.openInputStream();
            // The buffer holds every byte before the first audio frame, as found by findTagLength.
            // If that length is 0, the array is empty, and the first index in the loop throws,
            // which the outer catch prints.
            byte[] tags = new byte[lenTags];
            readFully(is, tags);
            is.close();
            fileCon.close();


            if (hasV2) {
                int id3v2Pos = 10;
                int lenFrame = 0;
                do {
                    // Only the lowest of the four frame-size bytes is read, so frame sizes range
                    // from 0 to 255.
                    lenFrame = tags[id3v2Pos + 7] & 255;
                    if (new String(tags, id3v2Pos, 4).equals("TIT2")) {
                        try {
                            // Text starts 11 bytes into the frame, past the 10-byte frame header
                            // and one encoding byte, so it is lenFrame - 1 bytes long. For a TIT2
                            // frame at 10 whose size byte is 6, the title is bytes 21 to 25 and
                            // the next frame starts at 26.
                            songTitle = decodeTagText(new String(tags, id3v2Pos + 11, lenFrame - 1)).trim();
                        }
                        catch (Exception e) {
                            songTitle = "";
                        }
                    }
                    if (new String(tags, id3v2Pos, 4).equals("TPE1")) {
                        try {
                            artist = decodeTagText(new String(tags, id3v2Pos + 11, lenFrame - 1)).trim();
                        }
                        catch (Exception e) {
                            artist = "";
                        }
                    }
                    if (new String(tags, id3v2Pos, 4).equals("TALB")) {
                        try {
                            album = decodeTagText(new String(tags, id3v2Pos + 11, lenFrame - 1)).trim();
                        }
                        catch (Exception e) {
                            album = "";
                        }
                    }
                    id3v2Pos += 10 + lenFrame;
                }
                while (lenFrame != 0);
            }
            else {
                artist = "";
                album = "";
                songTitle = "";
            }
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
    }

    /**
     * Returns the offset of the first byte 255 that is followed by 250 or 251, the sync of an MPEG
     * audio frame, as the length of the data before the audio. Returns 0 if no such pair is found
     * or on any error.
     */
    public static int findTagLength(String url) {
        // оценивает длину тегов до первого MP3-кадра
        int lenTags = 0;
        FileConnection fileCon = null;
        InputStream is = null;
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            is = fileCon.openInputStream();
            byte[] tags = new byte[10000];
            int mp3counter = 0;
            int tagsCounter = 0;
            long fileSize = fileCon.fileSize();
            // Blocks of 10000 bytes are scanned only while i < fileSize / 10000, so a file under
            // 20000 bytes gives 0. For a 25000-byte file only block 1 is read, and a sync at index
            // 3000 gives 3000.
            for (int i = 1; i < (fileSize / 10000L); i++) {
                readFully(is, tags);
                // The scan stops at index 9998 so that the check at mp3counter + 1 stays inside
                // the block; a pair split across two blocks is not matched.
                for (mp3counter = 0; mp3counter < 9999 && (!((tags[mp3counter] & 255) == 255 && ((tags[mp3counter + 1] & 255) == 250 || (tags[mp3counter + 1] & 255) == 251))); mp3counter++);
                if (mp3counter < 9999) {
                    tagsCounter = (i - 1) * 10000 + mp3counter;
                    break;
                }
                // Reopening and skipping i * 10000 bytes makes the next readFully start at the
                // following block.
                is.close();
                is = fileCon.openInputStream();
                is.skip(10000L * i);
            }
            lenTags = tagsCounter;
            System.out.println("lenTags = " + lenTags);
            is.close();
            fileCon.close();
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
        return lenTags;
    }

    /**
     * True when the three bytes 128 from the end read "TAG". If opening or reading fails, the
     * buffer stays zero and the result is false.
     */
    public static boolean hasId3v1Tag(String url) {
        byte[] id3 = new byte[3];
        FileConnection fileCon = null;
        InputStream is = null;
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            is = fileCon.openInputStream();
            long fileSize = fileCon.fileSize();
            is.skip(fileSize - 128);
            is.read(id3);
            is.close();
            fileCon.close();
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
        if (new String(id3).equals("TAG")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True when the file begins with "ID3"; an error leaves the buffer unmatched, so the result is
     * false.
     */
    public static boolean hasId3v2Tag(String url) {
        byte[] id3 = new byte[3];
        FileConnection fileCon = null;
        InputStream is = null;
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            is = fileCon.openInputStream();
            is.read(id3);
            is.close();
            fileCon.close();
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
        if (new String(id3).equals("ID3")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Writes the path plus "x" as a copy of the file without its old ID3v1 block, followed by a
     * 128-byte block built from the fields. When an old block existed, its bytes 93 to 127 after
     * the album slot are carried over; otherwise they are zero.
     */
    final public void writeTag(String url, int bufSize) {
        // меняет ID3v1
        long fileSize = 0l;
        boolean hasV1 = hasId3v1Tag(url);
        FileConnection fileCon = null;
        FileConnection fileCon1 = null;
        InputStream is = null;
        OutputStream os = null;
        String url1 = url + "x";

        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            fileCon1 = (FileConnection) Connector.open("file://" + url1, Connector.READ_WRITE);
            if (fileCon1.exists()) {
                fileCon1.delete();
            }
            fileCon1.create();
            os = fileCon1.openOutputStream();

            fileSize = fileCon.fileSize();
            int NewFileSize = (int) fileSize;
            byte[] last128 = new byte[128];
            if (hasV1) {
                // Dropping 128 bytes keeps the old block out of the copy, and the same offset is
                // where last128 is read from.
                NewFileSize = (int) fileSize - 128;
                is = fileCon.openInputStream();
                is.skip(NewFileSize);
                is.read(last128);
                is.close();
            }

            int fileStart = 0;
            int totalRead = 0;
            int k = fileStart;
            byte[] chunk = new byte[bufSize];
            InputStream isSkip;
            do {
                // The last chunk is shrunk to what remains, so the copy ends at exactly
                // NewFileSize bytes. With NewFileSize 2500 and bufSize 1000 the chunks are 1000,
                // 1000 and 500. Each pass reopens the stream and skips k bytes instead of reading
                // on.
                if (k + bufSize > fileStart + NewFileSize) {
                    chunk = new byte[Math.abs(fileStart + NewFileSize - k)];
                }
                isSkip = fileCon.openInputStream();
                isSkip.skip(k);
                int read = readFully(isSkip, chunk);


                os.write(chunk, 0, read);
                // totalRead adds the planned chunk length rather than the bytes actually read, so
                // the end of the loop follows the chunk sizes.
                totalRead += chunk.length;
                System.out.println("Total " + Integer.toString(totalRead));
                k += bufSize;
                isSkip.close();
            } while (totalRead != NewFileSize);


            // encodeTagText gives one char per one-byte code, and getBytes turns those into bytes.
            // The loops below keep at most 30 bytes per slot.
            songTitle = encodeTagText(songTitle);
            byte[] songTitleB = songTitle.getBytes();
            artist = encodeTagText(artist);
            byte[] artistB = artist.getBytes();
            album = encodeTagText(album);
            byte[] albumB = album.getBytes();
            byte[] marker = "TAG".getBytes();
            for (int i = 0; i < marker.length; i++) {
                last128[i] = marker[i];
            }
            // Same offsets that readTag reads. The three fields are cleared first, so a shorter
            // text leaves none of the old one behind.
            for (int i = 3; i < 93; i++) {
                last128[i] = 0;
            }
            for (int i = 0; i < songTitleB.length && i < 30; i++) {
                last128[i + 3] = songTitleB[i];
            }
            for (int i = 0; i < artistB.length && i < 30; i++) {
                last128[i + 33] = artistB[i];
            }
            for (int i = 0; i < albumB.length && i < 30; i++) {
                last128[i + 63] = albumB[i];
            }
            os.write(last128);
            isSkip.close();
            fileCon.close();
            os.close();

            fileCon1.close();
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
    }

    /**
     * Writes the path plus "x" as a new ID3v2.3 header and up to three text frames, followed by
     * the file from lenTags onward, so the data before the first audio frame is replaced. Without
     * an ID3v2 tag, the whole file follows the new tag.
     */
    final public void writeId3v2(String url, int bufSize) {
        // меняет ID3v2
        boolean hasV2 = hasId3v2Tag(url);
        int lenTags = findTagLength(url);
        FileConnection fileCon = null;
        FileConnection fileCon1 = null;
        OutputStream os = null;
        String url1 = url + "x";
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            fileCon1 = (FileConnection) Connector.open("file://" + url1, Connector.READ_WRITE);
            if (fileCon1.exists()) {
                fileCon1.delete();
            }
            fileCon1.create();
            os = fileCon1.openOutputStream();
            int fileSize = (int) fileCon.fileSize();
            int newFileSize = fileSize;

            int fileStart = 0;
            if (hasV2) {
                newFileSize = fileSize - lenTags;
                fileStart = lenTags;
            }
            // New 10-byte header. Its size bytes are set below from the frames that follow.
            byte[] header = new byte[10];
            header[0] = "ID3".getBytes()[0];
            header[1] = "ID3".getBytes()[1];
            header[2] = "ID3".getBytes()[2];
            // Bytes 4 to 7 stay zero, which leaves the revision, the flags and the two high size
            // bytes empty.
            header[3] = 0x03;


            songTitle = encodeTagText(songTitle);
            byte[] songTitleB = songTitle.getBytes();
            int songTitleBLen = songTitleB.length;
            artist = encodeTagText(artist);
            byte[] artistB = artist.getBytes();
            int artistBLen = artistB.length;
            album = encodeTagText(album);
            byte[] albumB = album.getBytes();
            int albumBLen = albumB.length;
            // The size counts the frames and the closing zero byte, 7 bits a byte.
            int tagSize = (songTitleBLen != 0 ? 11 + songTitleBLen : 0) + (artistBLen != 0 ? 11 + artistBLen : 0) + (albumBLen != 0 ? 11 + albumBLen : 0) + 1;
            // Only the two low 7-bit groups are set. A tagSize of 200 gives header[8] = 1 and
            // header[9] = 72, and sizes of 16384 or more do not fit.
            header[8] = (byte) (tagSize >> 7 & 0x7F);
            header[9] = (byte) (tagSize & 0x7F);
            os.write(header);

            // Each frame header is 11 bytes: an id, four size bytes of which only byte 7 is set,
            // two flag bytes and one encoding byte. The array is reused, and each frame overwrites
            // only the id and byte 7.
            byte[] frameHeader = new byte[11];
            if (songTitleBLen != 0) {
                byte[] frameId = "TIT2".getBytes();
                for (int i = 0; i < frameId.length; i++) {
                    frameHeader[i] = frameId[i];
                }
                // The size counts the encoding byte plus the text, which matches readId3v2 taking
                // lenFrame - 1 bytes of text.
                frameHeader[7] = (byte) (songTitleBLen + 1);
                os.write(frameHeader);
                os.write(songTitleB);
            }
            if (artistBLen != 0) {
                byte[] frameId = "TPE1".getBytes();
                for (int i = 0; i < frameId.length; i++) {
                    frameHeader[i] = frameId[i];
                }
                frameHeader[7] = (byte) (artistBLen + 1);
                os.write(frameHeader);
                os.write(artistB);
            }
            if (albumBLen != 0) {
                byte[] frameId = "TALB".getBytes();
                for (int i = 0; i < frameId.length; i++) {
                    frameHeader[i] = frameId[i];
                }
                frameHeader[7] = (byte) (albumBLen + 1);
                os.write(frameHeader);
                os.write(albumB);
            }
            // This is the closing zero byte counted in tagSize.
            os.write(0);

            int totalRead = 0;
            int k = fileStart;
            byte[] chunk = new byte[bufSize];
            InputStream isSkip;
            do {
                // Uses the same chunking as writeTag, offset by fileStart. With lenTags 1200 and a
                // 10000-byte file, it copies 8800 bytes starting at 1200.
                if (k + bufSize > fileStart + newFileSize) {
                    chunk = new byte[Math.abs(fileStart + newFileSize - k)];
                }
                isSkip = fileCon.openInputStream();
                isSkip.skip(k);
                int read = readFully(isSkip, chunk);

                os.write(chunk, 0, read);
                totalRead += chunk.length;
                System.out.println("Total " + Integer.toString(totalRead));
                k += bufSize;
                isSkip.close();
            } while (totalRead != newFileSize);

            isSkip.close();
            fileCon.close();
            os.close();
            fileCon1.close();
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
    }

    // копирует (размер - trimEnd) байт начиная с fileStart в файл url + "x"
    public static void copyRange(String url, int fileStart, int trimEnd, int bufSize) {
        FileConnection fileCon = null;
        FileConnection fileCon1 = null;
        OutputStream os = null;
        String url1 = url + "x";
        try {
            fileCon = (FileConnection) Connector.open("file://" + url, Connector.READ);
            fileCon1 = (FileConnection) Connector.open("file://" + url1, Connector.READ_WRITE);
            if (fileCon1.exists()) {
                fileCon1.delete();
            }
            fileCon1.create();
            os = fileCon1.openOutputStream();

            // NewFileSize bytes are taken starting at fileStart. For a 10000-byte file with
            // trimEnd 128 and fileStart 0, the loop copies 9872 bytes and stops once totalRead
            // reaches that count.
            int NewFileSize = (int) fileCon.fileSize() - trimEnd;

            int totalRead = 0;
            int k = fileStart;
            byte[] chunk = new byte[bufSize];
            InputStream isSkip;
            do {
                if (k + bufSize > fileStart + NewFileSize) {
                    chunk = new byte[Math.abs(fileStart + NewFileSize - k)];
                }
                isSkip = fileCon.openInputStream();
                isSkip.skip(k);
                int read = readFully(isSkip, chunk);


                os.write(chunk, 0, read);
                totalRead += chunk.length;
                System.out.println("Total " + Integer.toString(totalRead));
                k += bufSize;
                isSkip.close();
            } while (totalRead < NewFileSize);

            isSkip.close();
            fileCon.close();
            os.close();
            fileCon1.close();
        }
        catch (Exception e) {
            System.out.println("" + e);
        }
    }

    /**
     * Reads until buffer is full or the stream ends, and returns the count read.
     */
    public static int readFully(InputStream is, byte[] buffer) throws IOException {
        // Loops because one read may return fewer bytes than asked for. It stops when the buffer
        // is full or when read returns 0 or -1, so a count below buffer.length means the stream
        // gave nothing more.
        int read = 0;
        int n;
        while (read < buffer.length && (n = is.read(buffer, read, buffer.length - read)) > 0) {
            read += n;
        }
        return read;
    }

    /**
     * A negative byte is first raised by 256, so -32 becomes 224, which maps to 224 + 0x410 - 0xC0
     * = 0x430. Line feed, carriage return and tab pass through and ASCII is unchanged. Other
     * control codes and unlisted codes from 0x80 to 0xBF become spaces, and eight codes map to
     * single chars outside the 0x410 to 0x44F block.
     */
    private static char decodeCp1251(int character) {
        if (character < 0) {
            character = 256 + character;
        }
        char result = (char) character;
        if (result == '\n') {
            return result;
        }
        else if (result == '\r') {
            return result;
        }
        else if (result == '\t') {
            return result;
        }
        else if (result < 0x20) {
            return ' ';
        }
        else if (result < 0x80) {
            return result;
        }
        else if (character == 0xa8) {
            return (char) 0x0401;
        }
        else if (character == 0xb8) {
            return (char) 0x0451;
        }
        else if (character == 0xb3) {
            return (char) 0x0456;
        }
        else if (character == 0xb2) {
            return (char) 0x0406;
        }
        else if (character == 0xbf) {
            return (char) 0x0457;
        }
        else if (character == 0xaf) {
            return (char) 0x0407;
        }
        else if (character == 0xba) {
            return (char) 0x0454;
        }
        else if (character == 0xaa) {
            return (char) 0x0404;
        }
        else if (character >= 0xc0 && character <= 0xff) {
            return (char) (result + 0x410 - 0xc0);
        }
        else {
            return ' ';
        }
    }

    /**
     * The inverse of decodeCp1251 over the same set: 0x410 to 0x44F map to 0xC0 to 0xFF (0x430
     * gives 224), the eight extra chars map back to their codes, ASCII stays, and anything else
     * becomes a space.
     */
    private static int encodeCp1251(char symbol) {
        if (symbol == '\n') {
            return symbol;
        }
        else if (symbol == '\r') {
            return symbol;
        }
        else if (symbol == '\t') {
            return symbol;
        }
        else if (symbol < 0x20) {
            return ' ';
        }
        else if (symbol < 0x80) {
            return symbol;
        }
        else if (symbol == 0x0401) {
            return 0xa8;
        }
        else if (symbol == 0x0451) {
            return 0xb8;
        }
        else if (symbol == 0x0456) {
            return 0xb3;
        }
        else if (symbol == 0x0406) {
            return 0xb2;
        }
        else if (symbol == 0x0457) {
            return 0xbf;
        }
        else if (symbol == 0x0407) {
            return 0xaf;
        }
        else if (symbol == 0x0454) {
            return 0xba;
        }
        else if (symbol == 0x0404) {
            return 0xaa;
        }

        else if (symbol >= 0x0410 && symbol <= 0x044f) {
            return symbol + 0xc0 - 0x410;
        }
        else {
            return ' ';
        }
    }

    /**
     * The string's bytes in the platform default encoding go one at a time through decodeCp1251.
     * This undoes the readers' new String(bytes) when that encoding maps each byte to one char.
     * Any failure returns an empty string.
     */
    private static String decodeTagText(String str) {
        String s1251 = "";

        try {
            byte[] sb = str.getBytes();

            for (int i = 0; i < sb.length; i++) {
                char decoded = decodeCp1251(sb[i]);
                s1251 = s1251 + String.valueOf(decoded);
            }
        }
        catch (Exception e) {
            s1251 = "";
        }
        return s1251;
    }

    /**
     * Builds a string whose chars carry the one-byte codes as values 0 to 255, and the writers
     * call getBytes on that result. Any failure returns an empty string.
     */
    private static String encodeTagText(String str) {
        String s1251 = "";
        try {
            char[] sb = str.toCharArray();
            for (int i = 0; i < sb.length; i++) {
                int encoded = encodeCp1251(sb[i]);
                s1251 = s1251 + (char) encoded;
            }
        }
        catch (Exception e) {
            s1251 = "";
        }
        return s1251;
    }
}
