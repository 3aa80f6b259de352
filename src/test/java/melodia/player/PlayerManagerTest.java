/*
 * Tests of PlayerManager playback on real test files: seeking, pausing, resuming and reaching the
 * end. They also check that switching songs releases the old media threads and that a non-MP3 file
 * does not hang the player. A listener records each callback as a string in a
 * CopyOnWriteArrayList, so the polling thread can read the list while callbacks add to it. Tests
 * poll either that list or the current time. After each test the player is disposed on the event
 * dispatch thread.
 */
package melodia.player;

import static melodia.TestSupport.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import melodia.TestSupport;

import org.junit.After;
import org.junit.Test;

public class PlayerManagerTest {

    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final PlayerManager player = new PlayerManager(new PlayerListener() {
        public void beforeNewPlayerCreated(Song song) {
            events.add("before");
        }

        public void oldPlayerDisposed(Song song) {
            events.add("disposed");
        }

        public void playerStopped() {
            events.add("stopped");
        }

        public void playerStarted() {
            events.add("started");
        }

        public void durationUpdated() {
            events.add("duration");
        }

        public void endOfMediaReached(Song song) {
            // The end event carries the song's tag title, so a test can tell which song finished.
            events.add("end " + song.getMetadata().getTitle());
        }
    });

    private boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        return TestSupport.waitFor(condition, millis);
    }

    private Callable<Boolean> event(final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(name);
            }
        };
    }

    private Callable<Boolean> timePast(final double seconds) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The comparison is strict, so a time equal to the bound does not count yet.
                return player.getCurrentTime() > seconds;
            }
        };
    }

    @After
    public void dispose() throws Exception {
        TestSupport.onEdt(new Callable<Void>() {
            public Void call() {
                player.dispose();
                return null;
            }
        });
    }

    @Test
    public void playsSeeksPausesResumesAndReachesTheEnd() throws Exception {
        player.switchSong(new Song(song("long.mp3")));
        assertTrue(waitFor(event("duration"), 10000));
        // long.mp3 lasts about twelve seconds, with 0.3 s of tolerance.
        assertEquals(12.0, player.getDuration(), 0.3);
        assertTrue(waitFor(event("started"), 5000));
        assertTrue(waitFor(timePast(0.5), 5000));

        // setProgress takes a fraction of the duration: 0.5 of about 12 s lands near 6 s, checked
        // at once.
        player.setProgress(0.5);
        assertEquals(6.0, player.getCurrentTime(), 0.5);
        player.stop();
        assertTrue(waitFor(event("stopped"), 3000));
        assertFalse(player.isPlaying());
        // While stopped, the time must hold: two reads 0.8 s apart may differ by at most 0.1 s.
        double paused = player.getCurrentTime();
        Thread.sleep(800);
        assertEquals(paused, player.getCurrentTime(), 0.1);

        player.start();
        assertTrue(waitFor(timePast(paused + 0.3), 5000));
        // Seeking to 0.9 of about 12 s leaves roughly 1.2 s of play, well within the eight-second
        // wait for the end event titled "Long Tone".
        player.setProgress(0.9);
        assertTrue(waitFor(event("end Long Tone"), 8000));
    }

    private static int mediaThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts the threads whose names start with these two prefixes.
            if (thread.getName().startsWith("JMF thread") || thread.getName().startsWith("Loop thread")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void switchingSongsEndsTheOldPlayersThreads() throws Exception {
        // The baseline is taken before any song is loaded. After three switches and a dispose, the
        // count must fall back to it or below.
        final int before = mediaThreads();
        for (int i = 0; i < 3; i++) {
            player.switchSong(new Song(song("long.mp3")));
            assertTrue(waitFor(timePast(0.2), 5000));
        }
        player.dispose();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mediaThreads() <= before;
            }
        }, 5000));
    }

    @Test(timeout = 30000)
    public void aFileThatIsNotAnMp3DoesNotHang() throws Exception {
        // A text file with an .mp3 name. The 30-second timeout fails the test if switchSong or the
        // later dispose blocks.
        File text = File.createTempFile("melodia", ".mp3");
        FileWriter writer = new FileWriter(text);
        writer.write("this is not music\n");
        writer.close();
        player.switchSong(new Song(text));
        Thread.sleep(3000);
        assertFalse(player.isPlaying());
    }
}
