package melodia.player;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import melodia.util.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages a playlist, known songs and saved playlist.
 * Allows retrieval of the next and previous songs given a certain playback mode.
 * Configuration is also handled here, when config is stored the saved
 * playlists and the current songs are saved.
 */
public class PlaylistManager {

    /**
     * songs and randomizedSongs always hold the same elements. Only their order differs.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    private ArrayList<Song> randomizedSongs = new ArrayList<Song>();
    PlaylistListener listener;
    private ArrayList<Playlist> playlists = new ArrayList<Playlist>();

    public PlaylistManager() {
    }

    public PlaylistManager(PlaylistListener listener) {
        this();
        this.listener = listener;
    }

    public void clearPlaylist() {
        songs.clear();
        randomizedSongs.clear();
        if (listener != null) {
            listener.playlistCleared();
        }
    }

    /**
     * Saves the current playlist with name "[New Playlist]"
     */
    public void savePlaylist() {
        ArrayList<File> files = new ArrayList<File>();

        for (Song song : songs) {
            // Don't store temp songs
            if (song.isTemporary()) {
                continue;
            }
            files.add(song.getFile());
        }

        // Temporary songs were left out above. The placeholder name is then replaced through the
        // button's rename.
        Playlist pl = new Playlist("[New Playlist]", files);
        addSavedPlaylist(pl);
        renameSavedPlaylist(pl);
    }

    /**
     * Called on start of program to load the settings from configuration file
     */
    public void loadSavedPlaylists() {
        Config config = Config.getInstance();

        JSONObject co = config.getConfigObject();

        try {
            // Playlists and last-played songs are read in separate blocks, so a missing or broken
            // key in one does not stop the other. A bad entry aborts only the rest of its own
            // loop.
            JSONArray pla = co.getJSONArray("playlists");

            for (int i = 0; i < pla.length(); i++) {
                JSONObject plobj = pla.getJSONObject(i);
                addSavedPlaylist(new Playlist(plobj.getString("name"), plobj.getJSONArray("files")));
            }
        } catch (JSONException ex) {
            System.err.println("Error reading playlists");
        }

        try {
            JSONArray lap = co.getJSONArray("last-played-songs");

            for (int i = 0; i < lap.length(); i++) {
                addSong(new Song(new File(lap.getString(i))));
            }
        } catch (JSONException ex) {
            System.err.println("Error reading last played songs");
        }
    }

    public void addSavedPlaylist(Playlist playlist) {
        playlists.add(playlist);
        if (listener != null) {
            listener.playlistAdded(playlist);
        }
    }

    public void appendSavedPlaylist(Playlist playlist) {
        for (File file : playlist.getFiles()) {
            addSong(new Song(file));
        }
    }

    public void playSavedPlaylist(Playlist playlist) {
        clearPlaylist();
        appendSavedPlaylist(playlist);
    }

    public void removeSavedPlaylist(Playlist playlist) {
        playlists.remove(playlist);
        if (listener != null) {
            listener.playlistRemoved(playlist);
        }
    }

    public void renameSavedPlaylist(Playlist playlist) {
        playlist.getButton().performRename();
    }

    public Song getSong(int i) {
        return songs.get(i);
    }

    public int getNumberOfSongs() {
        return songs.size();
    }

    public void addSong(Song song) {
        songs.add(song);
        randomizedSongs.add(song);
        // The whole shuffle order is redrawn on every add, so the random sequence changes each
        // time a song is added.
        Collections.shuffle(randomizedSongs);
        // listener may be null when the no-argument constructor was used.
        if (listener != null) {
            listener.songAdded(song);
        }
    }

    public void removeSong(Song song) {
        // remove matches with equals and drops only the first occurrence from each list.
        songs.remove(song);
        randomizedSongs.remove(song);

        if (listener != null) {
            listener.songRemoved(song);
        }
    }

    /**
     * Gets the next song from either the normal ordered list or the 'randomized'
     * list, depending on check of the param.
     * @param song the current song
     * @param loopMode loop none, all (1), or single (2)
     * @param rand true if to grab from randomized list, false grabs from normal list
     * @return the song after 'song'. Returns null if no song found.
     */
    public Song getNextSong(Song song, int loopMode, boolean rand) {
        // loopMode 1 loops all, 2 loops one song, and any other value stops at the end of the
        // list.
        ArrayList<Song> songList = rand ? randomizedSongs : songs;
        if (song == null || songList.isEmpty()) {
            return null;
        }

        // If loop single, no need to search list, just return same song.
        if (loopMode == 2) {
            return song;
        }

        Iterator<Song> it = songList.iterator();

        while (it.hasNext()) {
            // Songs match by identity, so the argument must be the same instance held in the list.
            // With duplicates, the first occurrence wins.
            if (song == it.next()) {
                if (it.hasNext()) {
                    return it.next();
                } else {
                    // if loop all, return first song, it's the next song!
                    return loopMode == 1 ? songList.get(0) : null;
                }
            }
        }

        return null;
    }

    /**
     * Gets the previous song of a song, in either the normal list or the 'randomized'
     * list, depending on param.
     * @param currentSong the current song
     * @param loopMode loop none, all (1), or single (2)
     * @param rand true to use randomized list, false to use normal list
     * @return the song before 'currentSong'. Returns null if no song found
     */
    public Song getPreviousSong(Song currentSong, int loopMode, boolean rand) {
        ArrayList<Song> songList = rand ? randomizedSongs : songs;
        if (currentSong == null || songList.isEmpty()) {
            return null;
        }

        // If loop single, no need to search list, just return same song.
        if (loopMode == 2) {
            return currentSong;
        }

        // If loop all, the song before the first one is the last one.
        Song lastSong = (loopMode == 1) ? songList.get(songList.size() - 1) : null;

        // Before the loop, lastSong is the list's last song when looping all and null otherwise,
        // so the first song wraps around only in loop-all mode.
        for (Song song : songList) {
            if (currentSong == song) {
                return lastSong;
            }
            lastSong = song;
        }

        return null;
    }

    public void storeConfig() {
        try {
            JSONArray ja = new JSONArray();

            for (Playlist playlist : playlists) {
                JSONObject jo = new JSONObject();
                jo.put("name", playlist.getName());
                jo.put("files", playlist.getJSONArray());
                ja.put(jo);
            }

            // This only replaces keys in the shared config object, not the rest of its contents.
            Config.getInstance().getConfigObject().put("playlists", ja);
        } catch (JSONException ex) {
            System.err.println("Error storing playlists");
        }

        try {
            JSONArray ja = new JSONArray();

            for (Song song : songs) {
                // Temporary songs are left out, so downloaded-and-played files do not reappear
                // after a restart.
                if (song.isTemporary()) {
                    continue;
                }
                ja.put(song.getFile().getAbsolutePath());
            }

            Config.getInstance().getConfigObject().put("last-played-songs", ja);
        } catch (JSONException ex) {
            System.err.println("Error storing last played songs");
        }
    }
}
