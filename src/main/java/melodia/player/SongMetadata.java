/*
 * Reads an MP3 file's ID3 tags once, in the constructor, into text fields and a cover image that
 * no method changes afterwards; the getters only return them. The ID3v2 tag is used when present,
 * otherwise ID3v1. Every failure from mp3agic is caught and logged to standard error, so
 * construction never throws for a bad file. Fields filled before a failure stay, and the rest keep
 * their defaults. In every case an empty title is replaced by the file name.
 */
package melodia.player;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import melodia.util.ResourcePreloader;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * The ID3 tags of a song file. No text is ever null: a file without tags gets its file name as
 * title and empty texts, and a file without a picture gets the default cover art.
 */
public class SongMetadata {

    /**
     * These empty defaults are what a missing tag or a failed read leaves. The title is replaced
     * by the file name at the end of the constructor.
     */
    private String title = "", artist = "", album = "", year = "", trackNumber = "", genre = "";
    private Image coverArt = ResourcePreloader.getDefaultCoverArt();

    public SongMetadata(File file) {
        try {
            Mp3File mp3 = new Mp3File(file.getPath());
            // The ID3v2 tag is preferred; ID3v1 has no picture.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            // Both tags can be absent, which leaves every text empty.
            if (tag != null) {
                title = text(tag.getTitle());
                artist = text(tag.getArtist());
                album = text(tag.getAlbum());
                year = text(tag.getYear());
                trackNumber = text(tag.getTrack());
                genre = text(tag.getGenreDescription());
            }
            // Only a v2 tag can carry a picture. If ImageIO cannot decode the bytes, read returns
            // null and the default art stays.
            if (tag instanceof ID3v2 && ((ID3v2) tag).getAlbumImage() != null) {
                Image image = ImageIO.read(new ByteArrayInputStream(((ID3v2) tag).getAlbumImage()));
                if (image != null) {
                    coverArt = image;
                }
            }
        } catch (IOException ex) {
            System.err.println("Error reading tags: " + file);
        } catch (UnsupportedTagException ex) {
            System.err.println("Unsupported tags: " + file);
        } catch (InvalidDataException ex) {
            System.err.println("Not an MP3 file: " + file);
        } catch (RuntimeException ex) {
            // mp3agic fails this way on files shorter than an ID3v1 tag
            System.err.println("Not an MP3 file: " + file);
        }
        // This check sits outside the try, so it also covers failed reads. A tagless "track.mp3",
        // or one whose title is blank, gets "track.mp3" as its title.
        if (title.isEmpty()) {
            title = file.getName();
        }
    }

    /**
     * Turns null into an empty text and trims whitespace. A title of "  " therefore counts as
     * empty and falls back to the file name.
     */
    private static String text(String s) {
        return (s == null) ? "" : s.trim();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public String getGenre() {
        return genre;
    }

    public Image getCoverArt() {
        return coverArt;
    }
}
