/*
 * STAND-IN for the demultiplexer of JMF's MP3 plug-in, which can't be had here (see Handler). It
 * decodes an MP3 file through the served mp3spi to one track of 16-bit little-endian signed PCM.
 * Seeking reopens the file and decodes up to the target.
 */
package media.content.audio.mpeg;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.media.Buffer;
import javax.media.Demultiplexer;
import javax.media.Format;
import javax.media.IncompatibleSourceException;
import javax.media.Time;
import javax.media.Track;
import javax.media.TrackListener;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Mp3Demultiplexer implements Demultiplexer, Track {

    private File file;
    private AudioInputStream pcm;
    private javax.sound.sampled.AudioFormat pcmFormat;
    private AudioFormat format;
    private long durationNanos = -1;
    /** PCM bytes decoded since the start of the song. */
    private long position;
    private long sequence;
    private boolean enabled = true;
    /** The duration stays unknown until realize asks for the tracks (see getDuration). */
    private boolean tracksGiven;

    public ContentDescriptor[] getSupportedInputContentDescriptors() {
        return new ContentDescriptor[] { new ContentDescriptor("audio.mpeg") };
    }

    /**
     * JMF hands over an unescaped file locator, so its remainder is the path as it is.
     */
    public void setSource(DataSource source) throws IOException, IncompatibleSourceException {
        // Only file locators are accepted, and the file is then opened straight from its path, so
        // the DataSource's own streams are never read. JMF's built-in parsers read through those
        // streams instead, so they also accept other protocols such as http.
        if (source.getLocator() == null || !"file".equals(source.getLocator().getProtocol())) {
            throw new IncompatibleSourceException("Only files are supported");
        }
        file = new File(source.getLocator().getRemainder());
        try {
            AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
            Map<String, Object> properties = fileFormat.properties();
            Object micros = properties.get("duration");
            if (micros instanceof Long) {
                durationNanos = (Long) micros * 1000;
            }
            openStream();
        } catch (UnsupportedAudioFileException ex) {
            throw new IncompatibleSourceException("Not an MP3 file: " + file);
        }
        format = new AudioFormat(AudioFormat.LINEAR, pcmFormat.getSampleRate(), 16, pcmFormat.getChannels(),
                AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, pcmFormat.getFrameSize() * 8,
                pcmFormat.getSampleRate(), Format.byteArray);
    }

    private void openStream() throws IOException, UnsupportedAudioFileException {
        if (pcm != null) {
            pcm.close();
        }
        AudioInputStream mp3 = AudioSystem.getAudioInputStream(file);
        javax.sound.sampled.AudioFormat in = mp3.getFormat();
        pcmFormat = new javax.sound.sampled.AudioFormat(javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED,
                in.getSampleRate(), 16, in.getChannels(), in.getChannels() * 2, in.getSampleRate(), false);
        pcm = AudioSystem.getAudioInputStream(pcmFormat, mp3);
        position = 0;
    }

    private long bytesToNanos(long bytes) {
        return (long) (bytes / (double) pcmFormat.getFrameSize() / pcmFormat.getSampleRate() * 1e9);
    }

    public Track[] getTracks() {
        tracksGiven = true;
        return new Track[] { this };
    }

    public Time getDuration() {
        return (tracksGiven && durationNanos >= 0) ? new Time(durationNanos) : DURATION_UNKNOWN;
    }

    public synchronized Time getMediaTime() {
        return new Time(bytesToNanos(position));
    }

    /**
     * The decoded stream's skip counts MP3 bytes, not PCM, so the target is reached by decoding.
     */
    public synchronized Time setPosition(Time where, int rounding) {
        long target = (long) (where.getSeconds() * pcmFormat.getSampleRate()) * pcmFormat.getFrameSize();
        try {
            if (target < position) {
                openStream();
            }
            byte[] skip = new byte[8192];
            while (position < target) {
                int n = pcm.read(skip, 0, (int) Math.min(skip.length, target - position));
                if (n < 0) {
                    break;
                }
                position += n;
            }
        } catch (Exception ex) {
            System.err.println("MP3 seek failed: " + ex);
        }
        return getMediaTime();
    }

    /**
     * Fills the buffer with about 50 ms of PCM, or marks the end of the media.
     */
    public synchronized void readFrame(Buffer buffer) {
        int frameSize = pcmFormat.getFrameSize();
        byte[] data = new byte[Math.max(1, (int) (pcmFormat.getSampleRate() / 20)) * frameSize];
        int length = 0;
        try {
            while (length < data.length) {
                int n = pcm.read(data, length, data.length - length);
                if (n < 0) {
                    break;
                }
                length += n;
            }
        } catch (IOException ex) {
            buffer.setDiscard(true);
            return;
        }
        length -= length % frameSize;
        buffer.setFormat(format);
        buffer.setData(data);
        buffer.setOffset(0);
        buffer.setLength(length);
        buffer.setTimeStamp(bytesToNanos(position));
        buffer.setDuration(bytesToNanos(length));
        buffer.setSequenceNumber(sequence++);
        buffer.setFlags(length == 0 ? Buffer.FLAG_EOM : 0);
        position += length;
    }

    public Format getFormat() {
        return format;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Time getStartTime() {
        return new Time(0);
    }

    public int mapTimeToFrame(Time time) {
        return FRAME_UNKNOWN;
    }

    public Time mapFrameToTime(int frame) {
        return TIME_UNKNOWN;
    }

    public void setTrackListener(TrackListener listener) {
    }

    public boolean isPositionable() {
        return true;
    }

    public boolean isRandomAccess() {
        return true;
    }

    /**
     * Start and stop do nothing in this stub, because it never uses the DataSource's streams.
     * JMF's built-in pull parsers start and stop their source here.
     */
    public void start() {
    }

    public void stop() {
    }

    public String getName() {
        return "MP3 demultiplexer (stand-in)";
    }

    public void open() {
    }

    public void close() {
        try {
            if (pcm != null) {
                pcm.close();
            }
        } catch (IOException ex) {
            // nothing left to release
        }
    }

    public void reset() {
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String type) {
        return null;
    }
}
