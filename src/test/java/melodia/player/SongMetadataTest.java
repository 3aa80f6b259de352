/*
 * Reads the tag fields and the embedded picture of the tagged fixture. It then checks the
 * fallbacks for a file without tags: its file name as title, empty strings for the other fields
 * and the shared default cover.
 */
package melodia.player;

import static melodia.TestSupport.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import melodia.util.ResourcePreloader;

import org.junit.Test;

public class SongMetadataTest {

    @Test
    public void readsEveryTagAndThePicture() throws Exception {
        SongMetadata data = new SongMetadata(song("tagged.mp3"));
        assertEquals("Test Tone", data.getTitle());
        assertEquals("Test Artist", data.getArtist());
        assertEquals("Test Album", data.getAlbum());
        // Year and track number come back as strings, not numbers.
        assertEquals("2021", data.getYear());
        assertEquals("3", data.getTrackNumber());
        assertEquals("Pop", data.getGenre());
        // The cover is a different object from the default one, so the picture came from the file.
        assertNotSame(ResourcePreloader.getDefaultCoverArt(), data.getCoverArt());
        // the embedded picture is plain red
        assertEquals(0xffff0000, ((BufferedImage) data.getCoverArt()).getRGB(10, 10));
    }

    @Test
    public void untaggedFileIsNamedByItsFileAndGetsTheDefaultCover() throws Exception {
        SongMetadata data = new SongMetadata(song("untagged.mp3"));
        assertEquals("untagged.mp3", data.getTitle());
        assertEquals("", data.getArtist());
        assertEquals("", data.getAlbum());
        assertEquals("", data.getGenre());
        // assertSame: the untagged song gets the very same default image object, not an equal one.
        assertSame(ResourcePreloader.getDefaultCoverArt(), data.getCoverArt());
    }
}
