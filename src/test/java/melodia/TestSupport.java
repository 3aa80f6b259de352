/*
 * Helpers shared by the GUI and network tests. They locate test songs on the classpath and copy
 * them into fresh temporary folders. They run code on the Swing event dispatch thread and poll
 * conditions there. They find components in the window by type, icon file name or tooltip, and
 * they launch stub servers as separate Java processes. waitFor, doClick, openFrame and hideFrame
 * all send their work through onEdt, so Swing state is read and changed on the event dispatch
 * thread.
 */
package melodia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import melodia.player.gui.MainFrame;

/** Shared steps of the tests: test songs, the stand-ins, the window's components. */
public class TestSupport {

    public static File song(String name) throws Exception {
        // The resource is turned into a File through its URI, so the songs folder must be a plain
        // directory on the classpath. A jar: URI is rejected by the File constructor, and an
        // unknown name makes getResource return null.
        return new File(TestSupport.class.getResource("/songs/" + name).toURI());
    }

    /** Copies a test song into a new folder, so that files written beside it stay there. */
    public static File copySong(String name, String as) throws Exception {
        // Each call creates its own temporary directory, so copies never collide. A file written
        // next to the copy, such as its .lrc, belongs to that copy alone.
        File dir = Files.createTempDirectory("melodia").toFile();
        File copy = new File(dir, as);
        Files.copy(song(name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    public static <T> T onEdt(final Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // The checked exception is wrapped because run() cannot throw it.
                    // invokeAndWait then reports the failure to the caller as an
                    // InvocationTargetException.
                    result.set(task.call());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // Safe to read here, because invokeAndWait returns only after the task has finished.
        return result.get();
    }

    /** Polls the condition on the event dispatch thread until it holds or the time is up. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition)) {
                return true;
            }
            // Checks every 100 ms, so a timeout of 1000 gives about ten checks.
            Thread.sleep(100);
        }
        // One last check after the deadline. A condition that became true during the final sleep
        // still passes, and a timeout of 0 still checks once.
        return onEdt(condition);
    }

    /** Opens the window as MainFrame.main does. */
    public static MainFrame openFrame() throws Exception {
        return onEdt(new Callable<MainFrame>() {
            public MainFrame call() {
                MainFrame frame = new MainFrame();
                frame.setVisible(true);
                return frame;
            }
        });
    }

    /** Stops the player and hides the window; dispose() would save the settings and exit. */
    public static void hideFrame(final MainFrame frame) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                frame.getPlayerManager().dispose();
                frame.setVisible(false);
                return null;
            }
        });
    }

    public static MainFrame visibleFrame() {
        // Returns the first visible MainFrame in the order Frame.getFrames gives, or null if none
        // is visible.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainFrame && frame.isVisible()) {
                return (MainFrame) frame;
            }
        }
        return null;
    }

    public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Searches depth first, a parent before its children. A matching container is both
        // collected and searched.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    public static void doClick(final AbstractButton button) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                button.doClick();
                return null;
            }
        });
    }

    /** Whether a label in the window shows the text. */
    public static Callable<Boolean> shows(final MainFrame frame, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (JLabel label : findAll(frame.getContentPane(), JLabel.class)) {
                    if (text.equals(label.getText())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** The button showing the named icon, as its ImageIcon(URL) describes it. */
    public static AbstractButton button(Container root, String iconName) {
        for (AbstractButton button : findAll(root, AbstractButton.class)) {
            // Matches on "/" plus the name, so "control.png" does not match a path ending in
            // "xcontrol.png". String.valueOf turns a null description into "null", which never
            // matches.
            if (button.getIcon() instanceof ImageIcon
                    && String.valueOf(((ImageIcon) button.getIcon()).getDescription()).endsWith("/" + iconName)) {
                return button;
            }
        }
        return null;
    }

    public static AbstractButton tip(Container root, String tooltip) {
        for (AbstractButton button : findAll(root, AbstractButton.class)) {
            // The tooltip must match exactly, and the first such button wins; null is returned
            // when none matches.
            if (tooltip.equals(button.getToolTipText())) {
                return button;
            }
        }
        return null;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the operating system choose a free port. The socket is closed right away so
        // the stub can bind that port itself.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts a stand-in from stubs/ as the README does: java stubs/NAME.java PORT FOLDER. */
    public static Process startStub(String name, int port, File folder) throws Exception {
        // The path is resolved against the basedir system property when it is set, and otherwise
        // against the working directory.
        File stub = new File(System.getProperty("basedir", "."), "stubs/" + name + ".java");
        // Runs the source file with the same java that runs the tests, passing the port and folder
        // as arguments. inheritIO sends the stub's output to the test console.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                stub.getPath(), String.valueOf(port), folder.getPath()).inheritIO().start();
        // Tries to connect every 200 ms for up to 60 seconds. The first accepted connection means
        // the stub is ready.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                new Socket("127.0.0.1", port).close();
                return process;
            } catch (Exception ex) {
                Thread.sleep(200);
            }
        }
        // On timeout the process is killed so it does not outlive the test.
        process.destroy();
        throw new IllegalStateException(name + " did not start");
    }
}
