/*
 * Sends a download command carrying title, artist and album, then copies two consecutive files
 * from the reply: the song into dest and the lyrics beside it. RequestHandler calls send and
 * parseResponse off the GUI thread and updateView afterwards.
 */
package melodia.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.table.DefaultTableModel;

import melodia.player.Lyrics;
import melodia.player.gui.MainFrame;
import melodia.util.FileRedirector;

/**
 * Downloads a song and its lyrics file from the server.
 *
 *
 * protocol: 
 * Request: "download", title, artist, album
 * Response: the song file, then the lyrics file
 *
 */
public class DownloadRequest implements Request<Void> {

    protected String title, artist, album;
    protected File dest;

    public DownloadRequest(File dest, String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.dest = dest;
    }

    public void send(DataOutputStream os) throws IOException {
        os.writeUTF("download");
        os.writeUTF(title);
        os.writeUTF(artist);
        os.writeUTF(album);
    }

    public Void parseResponse(DataInputStream is) throws IOException {
        FileRedirector.dataInputStreamToFile(dest, is);
        // The lyrics file is read only after the song has been fully copied; for dest song.mp3 it
        // lands in song.lrc in the same directory.
        FileRedirector.dataInputStreamToFile(Lyrics.findLyricsFileFromSongFile(dest), is);
        return null;
    }

    /**
     * Plain downloads only report completion; subclasses may override this to act on the file.
     */
    public void updateView(MainFrame frame, DefaultTableModel model, Void result) {
        frame.serverInfo("Download complete: " + dest.getName());
    }
}
