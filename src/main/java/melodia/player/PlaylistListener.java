package melodia.player;

/**
 * Listens to changes in a playlist.
 *
 */
public interface PlaylistListener {

    public void songAdded(Song s);
    public void songRemoved(Song s);
    public void playlistCleared();
    public void playlistAdded(Playlist pl);
    public void playlistRemoved(Playlist pl);
}
