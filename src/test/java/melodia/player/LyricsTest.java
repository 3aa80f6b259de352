/*
 * Tests of LRC lyrics parsing and of the placeholder used when no lyrics exist. Others cover
 * fetching missing lyrics over HTTP and saving them beside the song. The last checks how the
 * window highlights and centres the current line. Files are written as UTF-8 in temporary
 * locations. Both network tests bind their server to the port named by the http.proxyPort system
 * property, so that property must be set when they run.
 */
package melodia.player;

import static melodia.TestSupport.copySong;
import static melodia.TestSupport.findAll;
import static melodia.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import melodia.TestSupport;
import melodia.player.gui.MainFrame;

import org.junit.Test;

public class LyricsTest {

    /**
     * Writes the text as UTF-8, replacing any existing content, and returns the same file so calls
     * can be chained.
     */
    private static File write(File file, String text) throws Exception {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        writer.write(text);
        writer.close();
        return file;
    }

    private static File lrc(String text) throws Exception {
        return write(File.createTempFile("melodia", ".lrc"), text);
    }

    @Test
    public void parsesTagsOffsetSharedTimestampsAndSortsTheLines() throws Exception {
        // Rules exercised here: ti, ar and al tags set the title, artist and album, even with
        // surrounding spaces. offset:500 adds 0.5 s only to lines after it, so 00:10 becomes 10.5
        // while 00:05.00 stays 5.0. Two timestamps on one line give two lines with the same text.
        // A line without a tag is dropped, and the result is sorted by time.
        Lyrics lyrics = new Lyrics(lrc("[ti:Title]\n[ar:Artist]\n[00:05.00]second\n[00:01.50]first\n"
                + "[offset:500]\n[00:10][00:20.00]chorus\n  [al:Album]  \nnot a lyric line\n"));
        assertEquals("Title", lyrics.getTitle());
        assertEquals("Artist", lyrics.getArtist());
        assertEquals("Album", lyrics.getAlbum());
        List<Lyrics.Line> lines = lyrics.getLines();
        assertEquals(4, lines.size());
        String[] texts = { "first", "second", "chorus", "chorus" };
        double[] times = { 1.5, 5.0, 10.5, 20.5 };
        // A line's length is the gap to the next line: 5.0 - 1.5 = 3.5, 10.5 - 5.0 = 5.5, 20.5 -
        // 10.5 = 10.0. The last line's length is not checked.
        double[] lengths = { 3.5, 5.5, 10.0 };
        for (int i = 0; i < 4; i++) {
            assertEquals(texts[i], lines.get(i).lyrics);
            assertEquals(times[i], lines.get(i).time, 1e-9);
            if (i < 3) {
                assertEquals(lengths[i], lines.get(i).length, 1e-9);
            }
        }
        // The index is that of the last line starting at or before the time, or -1 before the
        // first line. So 0.5 gives -1, 1.5 gives 0 (the boundary counts), 7 gives 1 and 100 gives
        // 3.
        assertEquals(-1, lyrics.getLineIndexFromTime(0.5));
        assertEquals(0, lyrics.getLineIndexFromTime(1.5));
        assertEquals(1, lyrics.getLineIndexFromTime(7));
        assertEquals(3, lyrics.getLineIndexFromTime(100));
    }

    @Test
    public void missingOrEmptyFileGivesLyricsNotAvailable() throws Exception {
        // A missing file and an empty one both give a single placeholder line, rather than
        // throwing or giving no lines.
        for (Lyrics lyrics : new Lyrics[] { new Lyrics(new File("no-such-file.lrc")), new Lyrics(lrc("")) }) {
            assertEquals(1, lyrics.getLines().size());
            assertEquals("Lyrics not available", lyrics.getLines().get(0).lyrics);
        }
    }

    @Test
    public void missingLrcIsFetchedFromTheServiceAndSavedBesideTheSong() throws Exception {
        File folder = Files.createTempDirectory("lrc").toFile();
        // The lyrics service stub serves the files in this folder. This one carries the title Test
        // Tone, which matches the tags of tagged.mp3.
        write(new File(folder, "tone.lrc"), "[ti:Test Tone]\n[ar:Test Artist]\n[00:01.00]fetched line\n");
        Process service = TestSupport.startStub("LyricsService",
                Integer.parseInt(System.getProperty("http.proxyPort")), folder);
        try {
            File found = copySong("tagged.mp3", "found.mp3");
            Lyrics lyrics = Lyrics.findLyricsFromSongFile(found);
            assertEquals("fetched line", lyrics.getLines().get(0).lyrics);
            // A fetched file is saved beside the song under the song's base name, found.lrc.
            assertTrue(new File(found.getParentFile(), "found.lrc").isFile());

            // For the untagged song nothing is found, so the placeholder is returned and no .lrc
            // is written.
            File unknown = copySong("untagged.mp3", "unknown.mp3");
            lyrics = Lyrics.findLyricsFromSongFile(unknown);
            assertEquals("Lyrics not available", lyrics.getLines().get(0).lyrics);
            assertFalse(new File(unknown.getParentFile(), "unknown.lrc").exists());
        } finally {
            service.destroy();
            // Waiting for the process to exit frees its port before another test binds the same
            // one.
            service.waitFor();
        }
    }

    @Test
    public void anAnswerWithoutAnIdGivesLyricsNotAvailable() throws Exception {
        // A one-element array, so the handler can read the body that the loop below keeps
        // changing.
        final String[] answer = { "" };
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
        service.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpExchange to send no body at all.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        service.start();
        try {
            File song = copySong("tagged.mp3", "song.mp3");
            // An empty answer, an unclosed lrcid tag and a non-numeric id must each give the
            // placeholder.
            for (String body : new String[] { "", "<lrcid>12", "<lrcid>twelve</lrcid>" }) {
                answer[0] = body;
                assertEquals("Lyrics not available", Lyrics.findLyricsFromSongFile(song).getLines().get(0).lyrics);
            }
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void theWindowMarksTheCurrentLineInTheMiddleOfThePanel() throws Exception {
        final File song = copySong("tagged.mp3", "song.mp3");
        write(new File(song.getParentFile(), "song.lrc"), "[00:00.00]zero\n[00:00.80]one\n[00:01.60]two\n");
        final MainFrame frame = TestSupport.openFrame();
        try {
            onEdt(new Callable<Void>() {
                public Void call() {
                    frame.getPlaylistManager().addSong(new Song(song));
                    return null;
                }
            });
            assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    int marked = 0;
                    JLabel current = null;
                    for (JLabel label : findAll(frame.getContentPane(), JLabel.class)) {
                        // The current line is drawn in black, and exactly one lyric label may be.
                        // String.valueOf keeps a label with null text from throwing.
                        if (String.valueOf(label.getText()).matches("zero|one|two") && Color.BLACK.equals(label.getForeground())) {
                            marked++;
                            current = label;
                        }
                    }
                    if (marked != 1 || !current.getText().equals("two")) {
                        return false;
                    }
                    JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, current);
                    // Passes when the scroll pane's vertical middle falls within the current
                    // label, with 2 pixels of slack on each side.
                    int middle = scroll.getLocationOnScreen().y + scroll.getHeight() / 2;
                    int top = current.getLocationOnScreen().y;
                    return middle >= top - 2 && middle <= top + current.getHeight() + 2;
                }
            }, 10000));
        } finally {
            TestSupport.hideFrame(frame);
        }
    }
}
