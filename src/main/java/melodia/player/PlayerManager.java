package melodia.player;

import java.io.IOException;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.swing.SwingUtilities;

/**
 * Handles the playing of a song.
 *
 */
public class PlayerManager {

    private Player player;
    private double duration = 0;
    private PlayerListener listener;
    private Song currentSong;

    /**
     * Minutes are not wrapped into hours. 125.7 gives "02:05", and 3700 gives "61:40".
     */
    public static String formatTime(double time) {
        return String.format("%02d:%02d", (int) (time / 60.0), (int) (time % 60));
    }

    public PlayerManager(PlayerListener pl) {
        listener = pl;
        currentSong = null;
    }

    /**
     * Checks if the player is currently playing a song.
     */
    public boolean isPlaying() {
        return player != null && player.getState() == Player.Started;
    }

    /**
     * Stops and releases the current player, if any.
     */
    public void dispose() {
        if (player != null) {
            // The player is stopped before its resources are released and it is closed, which ends
            // its media threads. The listener is told with the old song before currentSong is
            // cleared.
            player.stop();
            player.deallocate();
            player.close();

            listener.oldPlayerDisposed(currentSong);

            currentSong = null;
            player = null;
        }
    }

    public void setVolume(double gain) {
        if (player != null) {
            player.getGainControl().setLevel((float) gain);
        }
    }

    public double getDuration() {
        return duration;
    }

    public double getCurrentTime() {
        return (player == null) ? 0 : player.getMediaTime().getSeconds();
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void setProgress(double perc) {
        if (player != null) {
            // perc is a fraction of the duration. 0.5 with a duration of 200 seeks to 100 s. Until
            // the duration is known, every seek goes to 0.
            player.setMediaTime(new Time(perc * duration));
        }
    }

    public double getProgress() {
        // This returns 0 until a DurationUpdateEvent arrives, which avoids dividing by zero.
        return (duration == 0) ? 0 : getCurrentTime() / duration;
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Switches the currently playing song to the one given, and starts it
     * immediately from the beginning.
     */
    public void switchSong(Song song) {
        try {
            // The old player is released first, so oldPlayerDisposed always fires before
            // beforeNewPlayerCreated.
            dispose();

            listener.beforeNewPlayerCreated(song);

            currentSong = song;

            // A null song leaves no player, so this call also works as stop.
            if (song == null) {
                return;
            }

            // Create the new player
            player = Manager.createPlayer(song.getFile().toURI().toURL());

            // Add our control listener, handles playing events
            player.addControllerListener(new ControllerListener() {

                // Player events arrive on a media thread. Forwarding them through invokeLater
                // keeps listener callbacks on the event dispatch thread.
                public void controllerUpdate(final ControllerEvent ce) {

                    // Call back to the listener on the event dispatching thread
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            PlayerManager.this.controllerUpdate(ce);
                        }
                    });
                }
            });

            // The previous song's duration is cleared until this player reports its own.
            duration = 0;

            player.start();

        } catch (IOException ex) {
            // On failure currentSong stays set to the new song while player remains null.
            System.out.println("FILE NOT FOUND!!!");
        } catch (NoPlayerException ex) {
            System.out.println("WTF NOPLAYER EXCEPTION???");
        }
    }

    /**
     * Handles changes to the state of the player, also stores the new duration
     * when it changes.
     */
    private void controllerUpdate(ControllerEvent ce) {
        // EndOfMediaEvent is a kind of StopEvent, so it has to be tested first or end of media
        // would be reported as a plain stop.
        if (ce instanceof EndOfMediaEvent) {
            listener.playerStopped();
            listener.endOfMediaReached(currentSong);
        } else if (ce instanceof StopEvent) {
            listener.playerStopped();
        } else if (ce instanceof StartEvent) {
            listener.playerStarted();
        } else if (ce instanceof DurationUpdateEvent) {
            duration = ((DurationUpdateEvent) ce).getDuration().getSeconds();
            listener.durationUpdated();
        }
    }
}
