/*
 * Builds a MainFrame on the event thread and either changes its state so that closing it writes
 * the settings, or prints one line summing up what a fresh window restored. Everything runs inside
 * one invokeAndWait, so the frame is built and driven before main returns.
 */
package melodia.util;

import static melodia.TestSupport.button;
import static melodia.TestSupport.copySong;
import static melodia.TestSupport.findAll;
import static melodia.TestSupport.song;
import static melodia.TestSupport.tip;

import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import melodia.player.PlaylistManager;
import melodia.player.Song;
import melodia.player.gui.MainFrame;
import melodia.player.gui.PlaylistButton;

/**
 * One run of the window in its own JVM, for SettingsTest: "store" changes the settings and closes
 * the window with its close button; "load" prints what the window restored.
 */
public class SettingsSession {

    /**
     * Any first argument other than "store", "load" included, prints the summary. That branch then
     * exits with 0 right away, since an open window would otherwise keep the JVM running. The
     * store branch leaves ending to the close button. Any exception exits with 1, which fails the
     * exit-code check in SettingsTest.
     */
    public static void main(final String[] args) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    MainFrame frame = new MainFrame();
                    frame.setVisible(true);
                    if (args[0].equals("store")) {
                        store(frame);
                    } else {
                        System.out.println(describe(frame));
                        System.exit(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    /**
     * Saving adds a playlist button at the end with a name field. Setting the text and posting an
     * action event commits the name as Enter would.
     */
    private static void save(Container root, String name) {
        tip(root, "Save current playlist").doClick();
        List<PlaylistButton> buttons = findAll(root, PlaylistButton.class);
        JTextField field = findAll(buttons.get(buttons.size() - 1), JTextField.class).get(0);
        field.setText(name);
        field.postActionEvent();
    }

    /**
     * The third song is a copy added with the second constructor argument true; after the reload
     * SettingsTest expects it in neither the song list nor the saved playlists (First:2,
     * Second:2). The lyrics panel is turned off and the volume set to 20. The mode clicks move
     * each mode one step, to Loop playlist and Shuffle playlist, before cross-circle.png closes
     * the window.
     */
    private static void store(MainFrame frame) throws Exception {
        Container root = frame.getContentPane();
        PlaylistManager manager = frame.getPlaylistManager();
        manager.addSong(new Song(song("tagged.mp3")));
        manager.addSong(new Song(song("untagged.mp3")));
        manager.addSong(new Song(copySong("long.mp3", "from-server.mp3"), true));
        save(root, "First");
        save(root, "Second");
        tip(root, "Lyrics panel").doClick();
        findAll(root, JSlider.class).get(1).setValue(20);
        tip(root, "Play once").doClick();
        tip(root, "Straight playthrough").doClick();
        button(root, "cross-circle.png").doClick();
    }

    /**
     * Lists the song file names in order, name:size for each playlist button, the selected state
     * of the three panel toggles and the volume slider value. It then adds each mode name for
     * which tip finds a button, reading a null as no such button. The mode buttons' tooltips name
     * their current mode, so two names appear.
     */
    private static String describe(MainFrame frame) {
        Container root = frame.getContentPane();
        StringBuilder sb = new StringBuilder("songs=");
        for (int i = 0; i < frame.getPlaylistManager().getNumberOfSongs(); i++) {
            sb.append(frame.getPlaylistManager().getSong(i).getFile().getName()).append(',');
        }
        sb.append(" playlists=");
        for (PlaylistButton button : findAll(root, PlaylistButton.class)) {
            sb.append(button.getPlaylist().getName()).append(':').append(button.getPlaylist().size()).append(',');
        }
        sb.append(" toggles=");
        for (String toggle : new String[] { "Playlist panel", "Lyrics panel", "Server panel" }) {
            sb.append(tip(root, toggle).isSelected()).append(',');
        }
        sb.append(" volume=").append(findAll(root, JSlider.class).get(1).getValue());
        for (String mode : new String[] { "Play once", "Loop playlist", "Loop single song", "Straight playthrough",
                "Shuffle playlist" }) {
            AbstractButton button = tip(root, mode);
            if (button != null) {
                sb.append(' ').append(mode);
            }
        }
        return sb.toString();
    }
}
