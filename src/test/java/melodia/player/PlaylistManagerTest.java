/*
 * Checks how PlaylistManager picks the song after or before a given one, over three songs added in
 * the order a, b, c. The integer argument is the loop mode and the boolean turns shuffle on. The
 * asserts fix mode 0 as stopping at either end, mode 1 as wrapping round and mode 2 as returning
 * the given song itself.
 */
package melodia.player;

import static melodia.TestSupport.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class PlaylistManagerTest {

    private PlaylistManager manager;
    private Song a, b, c;

    /**
     * Runs before each test, so every test starts from a fresh manager holding a, b, c in that
     * order.
     */
    @Before
    public void threeSongs() throws Exception {
        manager = new PlaylistManager();
        a = new Song(song("tagged.mp3"));
        b = new Song(song("untagged.mp3"));
        c = new Song(song("long.mp3"));
        manager.addSong(a);
        manager.addSong(b);
        manager.addSong(c);
    }

    @Test
    public void straightOrderFollowsTheLoopMode() {
        assertSame(b, manager.getNextSong(a, 0, false));
        assertNull(manager.getNextSong(c, 0, false));
        assertSame(a, manager.getNextSong(c, 1, false));
        assertSame(b, manager.getNextSong(b, 2, false));

        assertSame(a, manager.getPreviousSong(b, 0, false));
        assertNull(manager.getPreviousSong(a, 0, false));
        assertSame(c, manager.getPreviousSong(a, 1, false));
        assertSame(a, manager.getPreviousSong(a, 2, false));
    }

    @Test
    public void shuffledOrderVisitsEverySongOnceAndPreviousUndoesNext() {
        Set<Song> seen = new HashSet<Song>();
        Song song = a;
        // Three steps from a over three songs. The asserts require the shuffled order to be one
        // cycle through every song that ends back at a, with previous walking it backwards.
        for (int i = 0; i < 3; i++) {
            Song next = manager.getNextSong(song, 1, true);
            assertSame(song, manager.getPreviousSong(next, 1, true));
            seen.add(next);
            song = next;
        }
        assertEquals(3, seen.size());
        assertSame(a, song);
    }

    @Test
    public void emptyListUnknownSongAndNoSongGiveNone() throws Exception {
        assertNull(manager.getNextSong(null, 1, false));
        // This is a new Song for the same file as a. Mode 1 wraps for any listed song, so the null
        // shows it is not matched to a by its file.
        assertNull(manager.getPreviousSong(new Song(song("tagged.mp3")), 1, false));
        manager.removeSong(a);
        assertNull(manager.getNextSong(a, 1, true));
        manager.clearPlaylist();
        assertNull(manager.getNextSong(b, 1, false));
        assertNull(manager.getPreviousSong(b, 2, true));
    }
}
