/*
 * Drives the real MainFrame: it opens the window, adds the mp3 fixtures, clicks controls and waits
 * for playback and the shown text to change. Buttons are found by icon file name or by tooltip,
 * and sliders by their maximum. Every touch of Swing state goes through onEdt, while conditions
 * are polled from the test thread with waitFor and a time limit. Reflection reads two private
 * fields: the frame's progress timer, to run a tick by hand, and the player manager's player, to
 * read the gain. Each test stores its window in frame, which the after-method hides.
 */
package melodia.player.gui;

import static melodia.TestSupport.button;
import static melodia.TestSupport.findAll;
import static melodia.TestSupport.onEdt;
import static melodia.TestSupport.openFrame;
import static melodia.TestSupport.song;
import static melodia.TestSupport.tip;
import static melodia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.media.Player;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import melodia.TestSupport;
import melodia.player.PlayerManager;
import melodia.player.Song;

import org.junit.After;
import org.junit.Test;

public class MainFrameTest {

    private MainFrame frame;

    /**
     * Runs after every test, including failed ones; frame stays null when a test fails before its
     * window opens, hence the check.
     */
    @After
    public void hideFrame() throws Exception {
        if (frame != null) {
            TestSupport.hideFrame(frame);
        }
    }

    /**
     * Collects the icons of all buttons and labels under root and fails if any ImageIcon has not
     * finished loading. The icon's description, which other tests match against image file names,
     * serves as the failure message. Null icons and icons that are not ImageIcons are skipped.
     */
    private static void assertIconsLoaded(Container root) {
        List<Icon> icons = new ArrayList<Icon>();
        for (AbstractButton b : findAll(root, AbstractButton.class)) {
            icons.add(b.getIcon());
        }
        for (JLabel l : findAll(root, JLabel.class)) {
            icons.add(l.getIcon());
        }
        for (Icon icon : icons) {
            if (icon instanceof ImageIcon) {
                assertEquals(((ImageIcon) icon).getDescription(), MediaTracker.COMPLETE,
                        ((ImageIcon) icon).getImageLoadStatus());
            }
        }
    }

    /**
     * Adding songs makes the frame create song buttons, so the adds run on the event thread;
     * song() turns each name into a file.
     */
    private void addSongs(final String... names) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                for (String name : names) {
                    frame.getPlaylistManager().addSong(new Song(song(name)));
                }
                return null;
            }
        });
    }

    private Callable<Boolean> label(String text) {
        return TestSupport.shows(frame, text);
    }

    /**
     * Condition for waitFor: true once the named song is current, playing and past the given
     * second. The time bound asks for real progress: playing("Test Tone", 0.2) needs at least 0.2
     * s played, not just a started player.
     */
    private Callable<Boolean> playing(final String title, final double after) {
        return new Callable<Boolean>() {
            public Boolean call() {
                PlayerManager player = frame.getPlayerManager();
                return player.isPlaying() && player.getCurrentSong().getMetadata().getTitle().equals(title)
                        && player.getCurrentTime() > after;
            }
        };
    }

    /**
     * Title of the current song, or null when no song is current, read on the event thread.
     */
    private String current() throws Exception {
        return onEdt(new Callable<String>() {
            public String call() {
                Song song = frame.getPlayerManager().getCurrentSong();
                return song == null ? null : song.getMetadata().getTitle();
            }
        });
    }

    private double time() throws Exception {
        return onEdt(new Callable<Double>() {
            public Double call() {
                return frame.getPlayerManager().getCurrentTime();
            }
        });
    }

    /**
     * An argument ending in ".png" is taken as an icon file name and anything else as a tooltip.
     * For example, click("controls-pause.png") finds the pause button by its image, and
     * click("Next song") finds its button by tooltip.
     */
    private void click(final String tooltipOrIcon) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                AbstractButton b = tooltipOrIcon.endsWith(".png") ? button(frame.getContentPane(), tooltipOrIcon)
                        : tip(frame.getContentPane(), tooltipOrIcon);
                b.doClick();
                return null;
            }
        });
    }

    /**
     * Sliders are told apart by their maximum: these tests use 500 for the progress slider and 100
     * for volume. Every slider with that maximum gets the value.
     */
    private void setSlider(final int maximum, final int value) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                for (JSlider s : findAll(frame.getContentPane(), JSlider.class)) {
                    if (s.getMaximum() == maximum) {
                        s.setValue(value);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Runs the progress timer's tick now, on the event thread, by calling its first action
     * listener with a null event, so the tick must not need its event. This works whether or not
     * the timer is running, which lets a paused player be ticked.
     */
    private void progressTimerTicks(final int count) throws Exception {
        Field field = MainFrame.class.getDeclaredField("progressTimer");
        field.setAccessible(true);
        final Timer timer = (Timer) field.get(frame);
        onEdt(new Callable<Void>() {
            public Void call() {
                for (int i = 0; i < count; i++) {
                    timer.getActionListeners()[0].actionPerformed(null);
                }
                return null;
            }
        });
    }

    /**
     * Must run on the event thread; every caller wraps it in onEdt.
     */
    private List<SongButton> songButtons() {
        return findAll(frame.getContentPane(), SongButton.class);
    }

    @Test
    public void startOpensTheWindowWithEveryIconLoaded() throws Exception {
        // Starts through main rather than openFrame, so the window is looked up with visibleFrame,
        // for up to 20 s.
        MainFrame.main(new String[0]);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.visibleFrame() != null;
            }
        }, 20000));
        frame = TestSupport.visibleFrame();
        onEdt(new Callable<Void>() {
            public Void call() {
                Container root = frame.getContentPane();
                assertIconsLoaded(root);
                // the icons whose names are built at run time
                tip(root, "Straight playthrough").doClick();
                for (int i = 0; i < 3; i++) {
                    // The earlier click on "Straight playthrough" makes the mode button show
                    // arrow-switch.png, which the last assert checks. Here the names follow the
                    // order in which each click cycles the loop mode, so every lookup finds the
                    // button the previous click changed, and three clicks bring it back to the
                    // first image.
                    button(root, "arrow-" + new String[] { "turn", "repeat", "repeat-once" }[i] + ".png").doClick();
                    assertIconsLoaded(root);
                }
                // Index 1 is the volume slider, as in SettingsSession. Each level is set and the
                // icons are checked again, so an image picked by level that failed to load is
                // caught.
                for (int volume : new int[] { 0, 20, 50, 100 }) {
                    findAll(root, JSlider.class).get(1).setValue(volume);
                    assertIconsLoaded(root);
                }
                // Each server status call is followed by a check, for the images it shows.
                frame.serverInfo("info");
                assertIconsLoaded(root);
                frame.serverLoading("loading");
                assertIconsLoaded(root);
                frame.serverError("error");
                assertIconsLoaded(root);
                assertEquals("Shuffle playlist", button(root, "arrow-switch.png").getToolTipText());
                return null;
            }
        });
    }

    @Test
    public void addedSongsGetButtonsAndTheFirstPlays() throws Exception {
        // The first added song starts by itself; no play button is clicked.
        frame = openFrame();
        addSongs("tagged.mp3", "untagged.mp3");
        assertTrue(waitFor(playing("Test Tone", 0.2), 10000));
        List<SongButton> buttons = onEdt(new Callable<List<SongButton>>() {
            public List<SongButton> call() {
                return songButtons();
            }
        });
        assertEquals(2, buttons.size());
        // The untagged song is labelled by its file name, since its title falls back to it.
        assertTrue(waitFor(label("Test Artist"), 1000));
        assertTrue(waitFor(label("untagged.mp3"), 1000));
        // Song buttons keep the order in which the songs were added.
        assertEquals("Test Tone", buttons.get(0).getSong().getMetadata().getTitle());
    }

    @Test
    public void statusLineShowsTheSongAndCyclesItsDetails() throws Exception {
        frame = openFrame();
        addSongs("long.mp3");
        // loop single keeps the song current while the status line cycles
        click("Play once");
        click("Loop playlist");
        // Waits up to 10 s for the status line to appear, then up to 6 s for each later detail,
        // since the line shows one detail at a time.
        assertTrue(waitFor(label("Now playing"), 10000));
        assertTrue(waitFor(label("Long Tone"), 1000));
        assertTrue(waitFor(label("From: Long Album"), 6000));
        assertTrue(waitFor(label("By: Long Artist"), 6000));
    }

    @Test
    public void playPauseSeekNextAndPreviousOrRewind() throws Exception {
        frame = openFrame();
        addSongs("tagged.mp3", "long.mp3");
        assertTrue(waitFor(playing("Test Tone", 0.5), 10000));
        assertTrue(waitFor(label("00:03"), 2000));
        click("controls-pause.png");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !frame.getPlayerManager().isPlaying();
            }
        }, 3000));
        // Once paused, the time must stay within 0.1 s of this value over 0.8 s.
        double paused = time();
        Thread.sleep(800);
        assertEquals(paused, time(), 0.1);
        click("controls-play.png");
        // Resuming must carry on from the paused time, reaching at least 0.3 s past it.
        assertTrue(waitFor(playing("Test Tone", paused + 0.3), 5000));

        click("Next song");
        assertTrue(waitFor(playing("Long Tone", 0.2), 10000));
        // Found by its image before the seek changes that image; the reference stays valid
        // afterwards.
        final AbstractButton previous = button(frame.getContentPane(), "control-stop-180.png");
        // paused first, so the song can't end during the checks; a pause also stops the progress
        // timer, so its tick is run by hand
        click("controls-pause.png");
        // 440 of the progress slider's 500 steps puts the long song past 10 s, as the next line
        // asserts. One tick then switches the button's image to control-double-180.png.
        setSlider(500, 440);
        assertTrue(time() > 10);
        progressTimerTicks(1);
        assertTrue(((ImageIcon) previous.getIcon()).getDescription().endsWith("control-double-180.png"));
        // after 10 s it rewinds the song
        TestSupport.doClick(previous);
        // Checked at once, without waitFor: the rewind takes effect within the click.
        assertEquals("Long Tone", current());
        assertTrue(time() < 1);
        // before 10 s it goes to the previous song
        TestSupport.doClick(previous);
        assertTrue(waitFor(playing("Test Tone", 0.2), 10000));
    }

    @Test
    public void aSeekAfterATickThatLeftTheSliderAloneStillMovesPlayback() throws Exception {
        frame = openFrame();
        addSongs("long.mp3");
        // Waits until 2 s in, so the later seek to 0 has a visible effect.
        assertTrue(waitFor(playing("Long Tone", 2.0), 10000));
        click("controls-pause.png");
        // the second tick finds the slider where the first left it
        progressTimerTicks(2);
        // Setting the progress slider to 0 after the ticks must still count as a seek, bringing
        // playback back below 1 s.
        setSlider(500, 0);
        assertTrue(time() < 1);
    }

    @Test
    public void songEndFollowsTheLoopMode() throws Exception {
        frame = openFrame();
        addSongs("tagged.mp3", "untagged.mp3");
        // play once: the next song, then stop after the last
        assertTrue(waitFor(playing("untagged.mp3", 0.2), 15000));
        // After the last song ends in play once, no song is current.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frame.getPlayerManager().getCurrentSong() == null;
            }
        }, 10000));
        // loop playlist: the first song follows the last
        click("Play once");
        onEdt(new Callable<Void>() {
            public Void call() {
                // Starts the second and last song, so that its end shows the wrap to the first.
                songButtons().get(1).doClick();
                return null;
            }
        });
        assertTrue(waitFor(playing("untagged.mp3", 0.2), 10000));
        assertTrue(waitFor(playing("Test Tone", 0.2), 15000));
        // loop single: the song starts again
        click("Loop playlist");
        // Waits 2 s into Test Tone. The later drop below 1 s shows the song restarted rather than
        // moved on, and the last wait confirms it is still the same song.
        assertTrue(waitFor(playing("Test Tone", 2.0), 10000));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frame.getPlayerManager().getCurrentTime() < 1.0;
            }
        }, 10000));
        assertTrue(waitFor(playing("Test Tone", 0.2), 10000));
    }

    @Test
    public void volumeSliderSetsTheGainAndTheSpeakerMutes() throws Exception {
        frame = openFrame();
        addSongs("long.mp3");
        assertTrue(waitFor(playing("Long Tone", 0.2), 10000));
        // The private player field is read by reflection. The gain level is the volume slider
        // value over 100, so 20 gives 0.2.
        Field field = PlayerManager.class.getDeclaredField("player");
        field.setAccessible(true);
        final Player player = (Player) field.get(frame.getPlayerManager());
        setSlider(100, 20);
        assertEquals(0.2, player.getGainControl().getLevel(), 0.01);
        // The button with tooltip "Volume" is the speaker. One click mutes the gain to 0 and shows
        // the mute image; a second click unmutes.
        click("Volume");
        assertEquals(0, player.getGainControl().getLevel(), 0.01);
        assertTrue(button(frame.getContentPane(), "speaker-volume-control-mute.png") != null);
        click("Volume");
        assertEquals(0.3, player.getGainControl().getLevel(), 0.01);
    }

    @Test
    public void songButtonsSwitchRemoveAndClear() throws Exception {
        frame = openFrame();
        addSongs("tagged.mp3", "untagged.mp3", "long.mp3");
        assertTrue(waitFor(playing("Test Tone", 0.2), 10000));
        onEdt(new Callable<Void>() {
            public Void call() {
                // Clicking a song's button makes that song current.
                songButtons().get(1).doClick();
                return null;
            }
        });
        assertTrue(waitFor(playing("untagged.mp3", 0.2), 10000));
        // removing the playing song moves the player on
        onEdt(new Callable<Void>() {
            public Void call() {
                // Removes the playing song, the second of three. The next one, Long Tone, becomes
                // current at once (checked without waitFor), and the count drops to 2.
                songButtons().get(1).getRemoveButton().doClick();
                return null;
            }
        });
        assertEquals("Long Tone", current());
        assertEquals(2, frame.getPlaylistManager().getNumberOfSongs());
        assertEquals(2, onEdt(new Callable<Integer>() {
            public Integer call() {
                return songButtons().size();
            }
        }).intValue());
        // Clearing leaves no current song, no songs and no song buttons.
        click("Clear current playlist");
        assertNull(current());
        assertEquals(0, frame.getPlaylistManager().getNumberOfSongs());
        assertTrue(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                return songButtons().isEmpty();
            }
        }));
    }

    /**
     * Screen point at the middle of c, read on the event thread, since Robot works in screen
     * coordinates.
     */
    private Point centre(final JComponent c) throws Exception {
        return onEdt(new Callable<Point>() {
            public Point call() {
                Point p = c.getLocationOnScreen();
                return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
            }
        });
    }

    private Rectangle bounds() throws Exception {
        return onEdt(new Callable<Rectangle>() {
            public Rectangle call() {
                return frame.getBounds();
            }
        });
    }

    /**
     * Presses, moves in five steps using integer division (dx 60 gives 12, 24, 36, 48, 60), then
     * releases. Listeners thus see several drag events ending exactly on the target. waitForIdle
     * lets the event queue settle before the caller reads the bounds.
     */
    private static void drag(Robot robot, Point from, int dx, int dy) {
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 5; i++) {
            robot.mouseMove(from.x + dx * i / 5, from.y + dy * i / 5);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /**
     * Opens the menu behind plus-circle.png and searches every window, since the popup need not
     * live inside the frame. Only showing items match, so hidden ones are skipped, and the result
     * is null if none matches.
     */
    private JMenuItem menuItem(final String text) throws Exception {
        click("plus-circle.png");
        return onEdt(new Callable<JMenuItem>() {
            public JMenuItem call() {
                for (Window w : Window.getWindows()) {
                    for (JMenuItem item : findAll(w, JMenuItem.class)) {
                        if (text.equals(item.getText()) && item.isShowing()) {
                            return item;
                        }
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void windowMovesResizesMinimisesAndFollowsTheMenuAndToggles() throws Exception {
        frame = openFrame();
        // A Robot with 20 ms between events makes real mouse drags on the screen.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        robot.waitForIdle();
        Rectangle before = bounds();
        // The title label, found by its text, is the handle for moving the window.
        JLabel title = onEdt(new Callable<JLabel>() {
            public JLabel call() {
                for (JLabel l : findAll(frame.getContentPane(), JLabel.class)) {
                    if ("Melodia".equals(l.getText())) {
                        return l;
                    }
                }
                return null;
            }
        });
        drag(robot, centre(title), 60, 40);
        Rectangle moved = bounds();
        // The window moves by exactly the drag distance.
        assertEquals(before.x + 60, moved.x);
        assertEquals(before.y + 40, moved.y);
        // the resize corner moves the top-left corner, the bottom-right one stays
        JLabel corner = onEdt(new Callable<JLabel>() {
            public JLabel call() {
                for (JLabel l : findAll(frame.getContentPane(), JLabel.class)) {
                    if (l.getIcon() != null && ((ImageIcon) l.getIcon()).getDescription().endsWith("border-up.png")) {
                        return l;
                    }
                }
                return null;
            }
        });
        // Dragging the corner up and left by 30 and 20 grows the window by that much.
        drag(robot, centre(corner), -30, -20);
        Rectangle resized = bounds();
        assertEquals(moved.width + 30, resized.width);
        assertEquals(moved.height + 20, resized.height);
        assertEquals(moved.x + moved.width, resized.x + resized.width);

        // navigation-270.png minimises the window. The state is read and the window restored in
        // one event-thread step, so the rest of the test works on a visible window.
        click("navigation-270.png");
        assertEquals(Frame.ICONIFIED, (int) onEdt(new Callable<Integer>() {
            public Integer call() {
                int state = frame.getState();
                frame.setState(Frame.NORMAL);
                return state;
            }
        }));

        // Each menuItem call opens the menu anew before looking up the item.
        final JMenuItem onTop = menuItem("Always on top");
        TestSupport.doClick(onTop);
        assertTrue(frame.isAlwaysOnTop());

        final JMenuItem mini = menuItem("Mini Mode");
        final JTable table = findAll(frame.getContentPane(), JTable.class).get(0);
        TestSupport.doClick(mini);
        // Mini mode hides the table and makes the window lower than it was after the resize.
        assertTrue(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                return !table.isShowing() && frame.getHeight() < resized.height;
            }
        }));
        final JMenuItem expanded = menuItem("Expanded Mode");
        TestSupport.doClick(expanded);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.isShowing();
            }
        }, 2000));
        // the server panel toggle hides and shows the server panel
        click("Server panel");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !table.isShowing();
            }
        }, 2000));
        click("Server panel");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return table.isShowing();
            }
        }, 2000));

        final JMenuItem about = menuItem("About");
        // The About click goes through invokeLater rather than onEdt, so the test thread does not
        // wait for the click's handler and can poll for the dialog meanwhile. The poll disposes
        // the dialog once it finds it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                about.doClick();
            }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible() && "About Melodia".equals(((JDialog) w).getTitle())) {
                        w.dispose();
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
    }
}
