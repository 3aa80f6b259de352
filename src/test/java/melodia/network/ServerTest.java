/*
 * Integration tests of the network client against a MusicServer stub running as a separate
 * process. Class setup starts the server on a free port and opens the main window. It then points
 * the window's port field at the server and uploads the same tagged song twelve times, as "Song
 * 01" to "Song 12", with a lyrics file beside it. All tests share this server, including whatever
 * earlier tests uploaded. Their assertions therefore rely on search terms, or on totals read while
 * the test runs. Each request runs through a RequestHandler bound to the window's table model,
 * which is how the table and status label get updated.
 */
package melodia.network;

import static melodia.TestSupport.button;
import static melodia.TestSupport.copySong;
import static melodia.TestSupport.findAll;
import static melodia.TestSupport.onEdt;
import static melodia.TestSupport.tip;
import static melodia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import melodia.TestSupport;
import melodia.player.Song;
import melodia.player.gui.MainFrame;
import melodia.util.Config;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {

    /**
     * Shared by all tests and set once in the class setup.
     */
    private static Process server;
    private static int port;
    private static MainFrame frame;
    private static JTable table;
    private static File song;

    @BeforeClass
    public static void startServerAndUploadTwelveSongs() throws Exception {
        port = TestSupport.freePort();
        server = TestSupport.startStub("MusicServer", port, Files.createTempDirectory("server").toFile());
        frame = TestSupport.openFrame();
        // The window's first JTable is the result table; the handlers write listed rows into its
        // model.
        table = findAll(frame.getContentPane(), JTable.class).get(0);
        setPort(port);
        song = copySong("tagged.mp3", "upload.mp3");
        // The lyrics file has the song's base name, upload.lrc. The download test expects it to
        // come back with every uploaded copy.
        FileWriter lyrics = new FileWriter(new File(song.getParentFile(), "upload.lrc"));
        lyrics.write("[00:01.00]uploaded line\n");
        lyrics.close();
        // Twelve songs make one full page of ten and a second page of two, which the paging
        // assertions depend on.
        for (int i = 1; i <= 12; i++) {
            // %02d pads the number, giving titles such as "Song 05" that the search and download
            // tests use verbatim.
            assertTrue(request(new UploadRequest(song, String.format("Song %02d", i), "Artist", "Album")));
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.destroy();
        TestSupport.hideFrame(frame);
    }

    private static void setPort(final int port) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                // The window's first JFormattedTextField is used as the server port field that the
                // connect button reads.
                findAll(frame.getContentPane(), JFormattedTextField.class).get(0).setText(String.valueOf(port));
                return null;
            }
        });
    }

    /** Runs the request as the panel does, and returns its result once the view is updated. */
    private static <T> T request(Request<T> request) throws Exception {
        // The constructor already opens the connection, so an unreachable port fails here with an
        // IOException (see refusedConnectionIsReported).
        RequestHandler<T> handler = new RequestHandler<T>(frame, table.getModel(), request, "127.0.0.1", port);
        final CountDownLatch updated = new CountDownLatch(1);
        // the DONE state is announced on the event dispatch thread after done() has run
        handler.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getNewValue() == SwingWorker.StateValue.DONE) {
                    updated.countDown();
                }
            }
        });
        handler.execute();
        // A request that hangs fails this assertion after ten seconds instead of blocking the
        // whole suite.
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        // get rethrows any failure of the request as an ExecutionException.
        return handler.get();
    }

    private static Callable<Boolean> status(String text) {
        return TestSupport.shows(frame, text);
    }

    private static Callable<Boolean> enabled(final String tooltip, final boolean enabled) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The button is looked up on every poll, so state changes after a reconnect are
                // still seen.
                return tip(frame.getContentPane(), tooltip).isEnabled() == enabled;
            }
        };
    }

    @Test
    public void uploadStoresTheSongOnceAndTheListShowsIt() throws Exception {
        // The first upload returns true. The same title, artist and album a second time returns
        // false and sets the duplicate status.
        assertTrue(request(new UploadRequest(song, "Uploaded", "Someone", "Somewhere")));
        // Rows are ordered title, artist, album, so column 1 holds the artist.
        assertEquals("Someone", request(new ListRequest("uploaded")).list[0][1]);
        assertFalse(request(new UploadRequest(song, "Uploaded", "Someone", "Somewhere")));
        assertTrue(waitFor(status("Song already on server."), 1000));
    }

    @Test
    public void listPagesAndSearches() throws Exception {
        // Starting at row 11 with a page size of 10, only Song 11 and Song 12 remain. So from is
        // 11, to is 12 and the table holds two rows. The total of 12 holds only while no other
        // upload's title contains "song".
        ListResponse page = request(new ListRequest("song", 11, 10));
        assertEquals(12, page.total);
        assertEquals(11, page.from);
        assertEquals(12, page.to);
        assertArrayEquals(new String[] { "Song 12", "Artist", "Album" }, page.list[1]);
        assertEquals(2, table.getRowCount());
        assertTrue(waitFor(status("Displaying 11 - 12 of 12 results"), 1000));

        // The search ignores case, so "SONG 05" matches exactly one title.
        page = request(new ListRequest("SONG 05"));
        assertEquals(1, page.total);
        assertEquals("Song 05", page.list[0][0]);
        // No match gives an empty array, not null.
        assertEquals(0, request(new ListRequest("nothing like this")).list.length);
    }

    @Test
    public void downloadWritesTheSongAndItsLyrics() throws Exception {
        File dest = new File(Files.createTempDirectory("download").toFile(), "got.mp3");
        // The lyrics must land beside dest under the same base name, got.lrc.
        request(new DownloadRequest(dest, "Song 05", "Artist", "Album"));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(dest.toPath()));
        assertEquals("[00:01.00]uploaded line\n",
                new String(Files.readAllBytes(new File(dest.getParentFile(), "got.lrc").toPath()), "UTF-8"));
        assertTrue(waitFor(status("Download complete: got.mp3"), 1000));
    }

    @Test
    public void songWithEmptyArtistAndAlbumListsAndDownloadsByItsRow() throws Exception {
        // An empty artist and album must survive upload and listing. The download then uses the
        // listed row's own values.
        assertTrue(request(new UploadRequest(song, "plain tone.mp3", "", "")));
        String[] row = request(new ListRequest("plain tone")).list[0];
        assertArrayEquals(new String[] { "plain tone.mp3", "", "" }, row);
        File dest = new File(Files.createTempDirectory("download").toFile(), "plain.mp3");
        request(new DownloadRequest(dest, row[0], row[1], row[2]));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void panelConnectsPagesPlaysAndDisconnects() throws Exception {
        // The total is read first because other tests may already have added songs. The
        // second-page status below assumes it lies between 11 and 20.
        int total = request(new ListRequest()).total;
        // The plug-disconnect.png button connects and lists the first page. The
        // plug-disconnect-slash.png button disconnects.
        TestSupport.doClick(button(frame.getContentPane(), "plug-disconnect.png"));
        assertTrue(waitFor(status("Displaying 1 - 10 of " + total + " results"), 5000));
        // On the first page only Next is enabled; on the last page only Previous is.
        assertTrue(waitFor(enabled("Next page", true), 1000));
        assertTrue(waitFor(enabled("Previous page", false), 1000));
        TestSupport.doClick(tip(frame.getContentPane(), "Next page"));
        assertTrue(waitFor(status("Displaying 11 - " + total + " of " + total + " results"), 5000));
        assertTrue(waitFor(enabled("Next page", false), 1000));
        assertTrue(waitFor(enabled("Previous page", true), 1000));
        TestSupport.doClick(button(frame.getContentPane(), "plug-disconnect-slash.png"));
        for (String tooltip : new String[] { "Previous page", "Next page", "Download" }) {
            assertTrue(waitFor(enabled(tooltip, false), 1000));
        }
        TestSupport.doClick(button(frame.getContentPane(), "plug-disconnect.png"));
        assertTrue(waitFor(status("Displaying 1 - 10 of " + total + " results"), 5000));

        // nothing selected
        TestSupport.doClick(tip(frame.getContentPane(), "Download"));
        assertTrue(waitFor(status("No song selected."), 1000));
        // The control.png button plays the selected row. With no selection it reports the same
        // status as Download.
        TestSupport.doClick(button(frame.getContentPane(), "control.png"));
        assertTrue(waitFor(status("No song selected."), 1000));

        // play: downloaded to a temporary file, shown in blue, left out of the settings
        onEdt(new Callable<Void>() {
            public Void call() {
                // The fourth JTextField, index 3, is used as the search field. Its text alone
                // triggers a new listing, with no button click.
                findAll(frame.getContentPane(), JTextField.class).get(3).setText("song 05");
                return null;
            }
        });
        assertTrue(waitFor(status("Displaying 1 - 1 of 1 results"), 5000));
        onEdt(new Callable<Void>() {
            public Void call() {
                // Selecting the row and clicking play happen in one event dispatch task, so
                // nothing can change the table in between.
                table.setRowSelectionInterval(0, 0);
                button(frame.getContentPane(), "control.png").doClick();
                return null;
            }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Song current = frame.getPlayerManager().getCurrentSong();
                // The song must be a temporary download that is already playing, and its tags must
                // still read "Test Tone", the title of tagged.mp3.
                return current != null && current.isTemporary() && frame.getPlayerManager().isPlaying()
                        && current.getMetadata().getTitle().equals("Test Tone");
            }
        }, 10000));
        assertTrue(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                for (JLabel label : findAll(frame.getPlayerManager().getCurrentSong().getButton(), JLabel.class)) {
                    // Only labels showing the title are checked; any one of them that is not blue
                    // fails the check.
                    if ("Test Tone".equals(label.getText()) && !Color.BLUE.equals(label.getForeground())) {
                        return false;
                    }
                }
                // The settings are stored while the temporary song is current. The next assertion
                // expects last-played-songs to stay empty.
                frame.getPlaylistManager().storeConfig();
                return true;
            }
        }));
        assertEquals(0, Config.getInstance().getConfigObject().getJSONArray("last-played-songs").length());

        // Leaves the panel disconnected for the tests that follow.
        TestSupport.doClick(button(frame.getContentPane(), "plug-disconnect-slash.png"));
    }

    @Test
    public void aConnectionClosedWithoutAnAnswerIsReportedAsAnError() throws Exception {
        // A local server that accepts one connection and closes it at once, without sending an
        // answer.
        final ServerSocket dropping = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    // The IOException comes from accept when the finally block closes the socket
                    // before any connection arrives.
                    dropping.accept().close();
                } catch (IOException ex) {
                }
            }
        }.start();
        try {
            File dest = new File(Files.createTempDirectory("download").toFile(), "dropped.mp3");
            // The handler is not waited on through request(); only the status message is checked.
            new RequestHandler<Void>(frame, table.getModel(), new DownloadRequest(dest, "Song 05", "Artist", "Album"),
                    "127.0.0.1", dropping.getLocalPort()).execute();
            assertTrue(waitFor(status("Request error."), 5000));
        } finally {
            dropping.close();
        }
    }

    @Test
    public void refusedConnectionIsReported() throws Exception {
        int closed = TestSupport.freePort();
        try {
            // Constructing a handler for a closed port throws an IOException straight away.
            new RequestHandler<ListResponse>(frame, table.getModel(), new ListRequest(), "127.0.0.1", closed);
            fail("connected to a closed port");
        } catch (IOException expected) {
        }
        // Pointing the panel at the closed port makes its connect button fail. The finally block
        // restores the server port for the other tests.
        setPort(closed);
        try {
            TestSupport.doClick(button(frame.getContentPane(), "plug-disconnect.png"));
            assertTrue(waitFor(status("Cannot connect to server."), 3000));
            assertTrue(waitFor(enabled("Download", false), 1000));
        } finally {
            setPort(port);
        }
    }
}
