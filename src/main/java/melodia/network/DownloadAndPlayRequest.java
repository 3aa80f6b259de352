/*
 * Extends the download so that, once the song and lyrics files have arrived, the song is added to
 * the playlist and played at once, with both files marked for deletion at JVM exit.
 */
package melodia.network;

import java.io.File;

import javax.swing.table.DefaultTableModel;

import melodia.player.Lyrics;
import melodia.player.Song;
import melodia.player.gui.MainFrame;

public class DownloadAndPlayRequest extends DownloadRequest {

    public DownloadAndPlayRequest(File dest, String title, String artist,
            String album) {
        super(dest, title, artist, album);
    }

    @Override
    public void updateView(MainFrame frame, DefaultTableModel model, Void result) {
        frame.serverInfo("Playing: " + title);
        Song song = new Song(dest, true); //create as temp song, this file will delete on exit (hopefully)
        frame.getPlaylistManager().addSong(song);
        frame.getPlayerManager().switchSong(song);
        // The lyrics path is derived the same way parseResponse wrote it, so both downloaded files
        // are removed.
        dest.deleteOnExit();
        Lyrics.findLyricsFileFromSongFile(dest).deleteOnExit();
        System.out.println(dest.getAbsolutePath());
    }

}
