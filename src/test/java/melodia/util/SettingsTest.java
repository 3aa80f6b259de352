/*
 * Tests how the settings survive a restart. Two starts of SettingsSession in separate JVMs share a
 * temp folder: the first stores and closes, the second prints what came back, and the whole
 * printed line is compared. A settings file that is missing or cut short must give the default
 * line. A third test uses a window in this JVM to save, rename, add, play and remove a playlist
 * through its buttons.
 */
package melodia.util;

import static melodia.TestSupport.findAll;
import static melodia.TestSupport.onEdt;
import static melodia.TestSupport.song;
import static melodia.TestSupport.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import melodia.TestSupport;
import melodia.player.Song;
import melodia.player.gui.MainFrame;
import melodia.player.gui.PlaylistButton;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest {

    /** Runs SettingsSession in a new JVM in the folder, as a new start of the program there. */
    private static String run(File folder, String mode) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"),
                "-cp", System.getProperty("java.class.path"), SettingsSession.class.getName(), mode)
                .directory(folder).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Output is read to its end before waitFor, so a child that writes a lot cannot block on a
        // full pipe; trim drops println's line break.
        String out = new String(process.getInputStream().readAllBytes(), "UTF-8").trim();
        assertEquals(0, process.waitFor());
        return out;
    }

    /**
     * What a start without usable settings prints: no songs or playlists, all three panels on,
     * volume 50, and the modes Play once and Straight playthrough.
     */
    private static final String EMPTY = "songs= playlists= toggles=true,true,true, volume=50 Play once Straight playthrough";

    @Test
    public void closingStoresAndStartingRestoresPlaylistsSongsAndWindowSettings() throws Exception {
        File folder = Files.createTempDirectory("settings").toFile();
        run(folder, "store");
        // Closing wrote melodia.conf as JSON in the session's working folder. last-played-songs
        // holds two entries, not three, because the copy added with true is left out.
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File(folder, "melodia.conf").toPath()), "UTF-8"));
        assertEquals(2, conf.getJSONArray("last-played-songs").length());
        // Every stored value differs from EMPTY, so any setting that was not restored breaks the
        // match: lyrics panel off, volume 20, and both modes one step on.
        assertEquals("songs=tagged.mp3,untagged.mp3, playlists=First:2,Second:2, toggles=true,false,true, volume=20"
                + " Loop playlist Shuffle playlist", run(folder, "load"));
    }

    @Test
    public void missingOrMalformedSettingsStartEmpty() throws Exception {
        File folder = Files.createTempDirectory("settings").toFile();
        assertEquals(EMPTY, run(folder, "load"));
        FileWriter writer = new FileWriter(new File(folder, "melodia.conf"));
        // The file is truncated JSON; the start must still exit with 0 and print the defaults.
        writer.write("{\"playlists\": [ {\"name\": ");
        writer.close();
        assertEquals(EMPTY, run(folder, "load"));
    }

    @Test
    public void savedPlaylistIsNamedRenamedAddedPlayedAndRemoved() throws Exception {
        final MainFrame frame = TestSupport.openFrame();
        try {
            // All these clicks run in one event-thread step, so each one's changes are done before
            // the next.
            final List<PlaylistButton> saved = onEdt(new Callable<List<PlaylistButton>>() {
                public List<PlaylistButton> call() throws Exception {
                    frame.getPlaylistManager().addSong(new Song(song("tagged.mp3")));
                    frame.getPlaylistManager().addSong(new Song(song("untagged.mp3")));
                    tip(frame.getContentPane(), "Save current playlist").doClick();
                    List<PlaylistButton> buttons = findAll(frame.getContentPane(), PlaylistButton.class);
                    // buttons.get(0) is the only playlist button. Its name field shows right after
                    // saving and is reused for the rename.
                    JTextField name = findAll(buttons.get(0), JTextField.class).get(0);
                    assertTrue(name.isVisible());
                    name.setText("Mine");
                    name.postActionEvent();
                    tip(buttons.get(0), "Rename this playlist").doClick();
                    name.setText("Renamed");
                    name.postActionEvent();
                    // Adds the playlist's two saved songs to the current two, giving four.
                    tip(buttons.get(0), "Add to current playlist").doClick();
                    return buttons;
                }
            });
            assertEquals(1, saved.size());
            assertEquals("Renamed", saved.get(0).getPlaylist().getName());
            assertEquals(4, frame.getPlaylistManager().getNumberOfSongs());
            // Polled because layout comes later. Once the "2 songs" label is present, the play
            // button must end within its parent's width.
            assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // all four buttons fit in the playlist's panel, so the user can reach them
                    AbstractButton play = tip(saved.get(0), "Play this playlist");
                    for (JLabel label : findAll(saved.get(0), JLabel.class)) {
                        if ("2 songs".equals(label.getText())) {
                            return play.getX() + play.getWidth() <= play.getParent().getWidth();
                        }
                    }
                    return false;
                }
            }, 1000));
            assertTrue(onEdt(new Callable<Boolean>() {
                public Boolean call() {
                    // Playing the playlist replaces the current list with its two songs and makes
                    // the first one current. Removing the playlist then leaves no playlist button.
                    tip(saved.get(0), "Play this playlist").doClick();
                    boolean played = frame.getPlaylistManager().getNumberOfSongs() == 2
                            && frame.getPlayerManager().getCurrentSong() == frame.getPlaylistManager().getSong(0);
                    tip(saved.get(0), "Remove this playlist").doClick();
                    return played && findAll(frame.getContentPane(), PlaylistButton.class).isEmpty();
                }
            }));
        } finally {
            // Hides the window even when an assertion fails.
            TestSupport.hideFrame(frame);
        }
    }
}
