package melodia.player;

/**
 * Interface for monitoring the state of a playing song.
 *
 */
public interface PlayerListener {

    /**
     * Called with the new song, which may be null, before its player is created.
     */
    public void beforeNewPlayerCreated(Song song);

    public void oldPlayerDisposed(Song song);

    public void playerStopped();

    public void playerStarted();

    public void durationUpdated();

    public void endOfMediaReached(Song song);
}
