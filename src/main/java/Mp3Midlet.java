/*
 * Builds one MIDP form of text fields and screen commands and sends every command to
 * commandAction, which reads the path in File before choosing a branch. Play makes a PlayerCanvas
 * titled from the Title field, gives it Back and shows it. Back closes that canvas and shows the
 * form again, so the canvas field carries the player between the two commands. The read and write
 * commands move title, artist and album between the fields and a new Id3Tags, as ID3v1 or ID3v2.
 * Cut and Copy range parse Start and End as integers and hand them on with BUF_SIZE.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * One form whose commands play, read and write tags, cut and copy the file named in File.
 */
public final class Mp3Midlet extends MIDlet implements CommandListener {

    /**
     * Last argument of each tag write, cut and range copy below; the tests call those methods
     * directly with the same 10000.
     */
    public static final int BUF_SIZE = 10000;

    Form form = new Form("MP3");
    TextField file = new TextField("File", "/c/song.mp3", 256, TextField.ANY);
    TextField title = new TextField("Title", "", 30, TextField.ANY);
    TextField artist = new TextField("Artist", "", 30, TextField.ANY);
    TextField album = new TextField("Album", "", 30, TextField.ANY);
    TextField newFile = new TextField("New file", "/c/cut.mp3", 256, TextField.ANY);
    TextField start = new TextField("Start", "", 10, TextField.NUMERIC);
    TextField end = new TextField("End", "", 10, TextField.NUMERIC);
    Command play = new Command("Play", Command.SCREEN, 1);
    Command readV1 = new Command("Read ID3v1", Command.SCREEN, 2);
    Command readV2 = new Command("Read ID3v2", Command.SCREEN, 3);
    Command writeV1 = new Command("Write ID3v1", Command.SCREEN, 4);
    Command writeV2 = new Command("Write ID3v2", Command.SCREEN, 5);
    Command cut = new Command("Cut", Command.SCREEN, 6);
    Command copyRange = new Command("Copy range", Command.SCREEN, 7);
    Command exit = new Command("Exit", Command.EXIT, 8);
    /**
     * Added only to the player canvas, so it can arrive only while the canvas is shown.
     */
    Command back = new Command("Back", Command.BACK, 1);
    PlayerCanvas canvas;

    public Mp3Midlet() {
        form.append(file);
        form.append(title);
        form.append(artist);
        form.append(album);
        form.append(newFile);
        form.append(start);
        form.append(end);
        form.addCommand(play);
        form.addCommand(readV1);
        form.addCommand(readV2);
        form.addCommand(writeV1);
        form.addCommand(writeV2);
        form.addCommand(cut);
        form.addCommand(copyRange);
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    final public void startApp() {
        Display.getDisplay(this).setCurrent(form);
    }

    final public void pauseApp() {
    }

    final public void destroyApp(boolean unconditional) {
    }

    final public void commandAction(Command c, Displayable d) {
        String url = file.getString();
        if (c == play) {
            canvas = new PlayerCanvas((byte) 2, title.getString());
            canvas.addCommand(back);
            // The MIDlet also listens on the canvas, so Back reaches this same method.
            canvas.setCommandListener(this);
            canvas.open(url);
            Display.getDisplay(this).setCurrent(canvas);
        }
        else if (c == back) {
            // Closes the canvas made by the latest Play before the form comes back.
            canvas.close();
            Display.getDisplay(this).setCurrent(form);
        }
        else if (c == readV1 || c == readV2) {
            Id3Tags tags = new Id3Tags();
            if (c == readV1) {
                tags.readTag(url);
            }
            else {
                tags.readId3v2(url);
            }
            show(title, tags.songTitle);
            show(artist, tags.artist);
            show(album, tags.album);
        }
        else if (c == writeV1 || c == writeV2) {
            Id3Tags tags = new Id3Tags();
            tags.songTitle = title.getString();
            tags.artist = artist.getString();
            tags.album = album.getString();
            if (c == writeV1) {
                tags.writeTag(url, BUF_SIZE);
            }
            else {
                // Empty fields pass as empty strings; TagRulesTest shows that writeId3v2 then
                // leaves that frame out.
                tags.writeId3v2(url, BUF_SIZE);
            }
        }
        else if (c == cut) {
            try {
                // Both numbers are parsed before cut is called, so an empty or non-numeric Start
                // or End throws NumberFormatException, which is printed, and no file is written.
                FileSlicer.cut(url, newFile.getString(), Integer.parseInt(start.getString()), Integer.parseInt(end.getString()), BUF_SIZE);
            }
            catch (NumberFormatException e) {
                System.out.println("" + e);
            }
        }
        else if (c == copyRange) {
            try {
                Id3Tags.copyRange(url, Integer.parseInt(start.getString()), Integer.parseInt(end.getString()), BUF_SIZE);
            }
            catch (NumberFormatException e) {
                System.out.println("" + e);
            }
        }
        else if (c == exit) {
            notifyDestroyed();
        }
    }

    /**
     * A v2 text can be longer than the field holds; only its start is shown.
     */
    private static void show(TextField field, String text) {
        // TextField.setString throws IllegalArgumentException past the maximum size, so a
        // 33-character title put into the 30-character Title field keeps its first 30 characters.
        field.setString(text.length() > field.getMaxSize() ? text.substring(0, field.getMaxSize()) : text);
    }
}
