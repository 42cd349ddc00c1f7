package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Stand-in for the phone's media player, on the test and run classpath only: MicroEmulator's
 * createPlayer(String) returns null. The duration comes from the first MPEG frame header and the
 * file's size.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Non-file locators fail this cast here; MMAPI's Manager also accepts http.
        FileConnection fc = (FileConnection) Connector.open(locator, Connector.READ);
        InputStream is = fc.openInputStream();
        try {
            Header header = new Bitstream(is).readFrame();
            if (header == null) {
                throw new MediaException("no MPEG frame in " + locator);
            }
            return new FilePlayer((long) header.total_ms((int) fc.fileSize()) * 1000L);
        }
        catch (BitstreamException e) {
            throw new MediaException(e.getMessage());
        }
        finally {
            is.close();
            fc.close();
        }
    }
}
