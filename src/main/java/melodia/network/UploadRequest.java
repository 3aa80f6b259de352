package melodia.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;

import javax.swing.table.DefaultTableModel;

import melodia.player.Lyrics;
import melodia.player.gui.MainFrame;
import melodia.util.FileRedirector;

/**
 * Uploads a file to the server.
 *
 *
 * protocol: Request: "upload", title, artist, album, then the song file and
 * the lyrics file. Response: a boolean, false if the song is already on the
 * server.
 *
 */
public class UploadRequest implements Request<Boolean> {

    protected String title, artist, album;
    protected File src;
    /**
     * send sets this and parseResponse reads it. Both run in order on the same background thread,
     * so each instance serves a single request.
     */
    protected boolean failed = false;

    public UploadRequest(File src, String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.src = src;
    }

    public void send(DataOutputStream os) throws IOException {
        os.writeUTF("upload");
        os.writeUTF(title);
        os.writeUTF(artist);
        os.writeUTF(album);

        try {
            FileRedirector.fileToDataOutputStream(src, os);
            FileRedirector.fileToDataOutputStream(Lyrics.findLyricsFileFromSongFile(src), os);
        } catch (SocketException ex) { // Sometimes this happens, ignore it and let parseResponse decide what happens
            failed = true;
        }
    }

    public Boolean parseResponse(DataInputStream is) throws IOException {
        // The response is read even when sending failed, since the server may have answered
        // before closing. A connection that dropped throws here, and is not taken as false.
        return is.readBoolean() && !failed;
    }

    public void updateView(MainFrame frame, DefaultTableModel model, Boolean result) {
        if (result) {
            frame.serverRefresh();
        } else {
            frame.serverError("Song already on server.");
        }
    }
}
