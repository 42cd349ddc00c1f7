import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileSlicer {

    /**
     * Copies a byte range of an MP3 into newfilename, carrying over the ID3v2 prefix and the ID3v1
     * block. Only IOException is caught.
     */
    public static void cut(String filename, String newfilename, int startpos, int endpos, int bufSize) {
        //wos is way out stream
        //wis is way in stream
        FileConnection fc = null;
        FileConnection nf = null;
        InputStream wis = null;
        OutputStream wos = null;
        int totalRead = 0;
        int lenTags = 0;

        // With equal names, nf.delete would remove the source, so nothing is done.
        if (filename.equals(newfilename)) {
            return;
        }

        boolean hasid3 = Id3Tags.hasId3v1Tag(filename);
        boolean hasid3v2 = Id3Tags.hasId3v2Tag(filename);
        if (hasid3v2) {
            lenTags = Id3Tags.findTagLength(filename);
        }
        System.gc();
        try {
            fc = (FileConnection) Connector.open("file://" + filename, Connector.READ);
            wis = fc.openInputStream();
            nf = (FileConnection) Connector.open("file://" + newfilename, Connector.READ_WRITE);
            // если файл уже есть - удаляем
            if (nf.exists()) {
                nf.delete();
            }
            nf.create();
            wos = nf.openOutputStream();

            // Copies lenTags + 4 bytes from the file start; without ID3v2, lenTags is 0.
            if (hasid3v2) {
                //записываем ID3 на новый файл
                byte[] ID3v2 = new byte[lenTags + 4];
                Id3Tags.readFully(wis, ID3v2);
                wos.write(ID3v2);
                wis.close();
            }
            else {
                byte[] frameHeader = new byte[4];
                wis.read(frameHeader);
                wos.write(frameHeader);
                wis.close();
            }

            // With lenTags 1000, startpos 5000 and endpos 100000 plus ID3v1, the copy starts at
            // 6004 and takes 94872 bytes, then the 128-byte tag. Without ID3v2 the copy starts 4
            // bytes past startpos, after the 4 header bytes.
            int fileStart = startpos + lenTags + 4;
            int fileSize = endpos - startpos;
            if (hasid3) {
                fileSize -= 128;
            }
            System.gc();

            int k = fileStart;
            byte[] chunk = new byte[bufSize];
            do {
                InputStream isSkip;
                if (k + bufSize > fileStart + fileSize) {
                    chunk = new byte[Math.abs(fileStart + fileSize - k)];
                }
                isSkip = fc.openInputStream();
                isSkip.skip(k);
                int read = Id3Tags.readFully(isSkip, chunk);


                wos.write(chunk, 0, read);
                totalRead += chunk.length;
                System.out.println("Total " + Long.toString(totalRead));
                k += bufSize;
                isSkip.close();
            } while (totalRead < fileSize);
            System.gc();
            // The tag comes from the source's own last 128 bytes.
            if (hasid3) {
                //записываем ID3v1 на новый файл
                byte[] last128 = new byte[128];
                wis = fc.openInputStream();
                wis.skip(fc.fileSize() - 128);
                wis.read(last128);
                wis.close();
                wos.write(last128);
            }
            wis.close();
            fc.close();
            wos.close();
            nf.close();
        }
        catch (IOException e) {
            System.out.println("" + e);
        }
    }
}
