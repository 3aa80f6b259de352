package melodia.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melodia.util.TextFileReader;

public class Lyrics {

    /**
     * Ordered by time only, so lines with equal times compare as equal whatever their text.
     */
    public class Line implements Comparable<Line> {

        public String lyrics;
        public double time;
        public double length;

        public Line(String actualLyrics, double timeStamp) {
            this.lyrics = actualLyrics;
            this.time = timeStamp;
        }

        /**
         * This compares instead of subtracting, because casting a fractional difference such as
         * 0.4 to int would give 0.
         */
        public int compareTo(Line t) {
            // return the sign of the difference between the two times
            if (time < t.time) {
                return -1;
            } else if (time > t.time) {
                return 1;
            }

            return 0;
        }
    }
    private ArrayList<Line> lines;
    private HashMap<String, String> idMap;
    private double offset = 0;

    public Lyrics() {
        this.lines = new ArrayList<Line>();
    }

    public Lyrics(File lrcFile) {
        // initialize instance variables

        TextFileReader reader = null;

        try {
            lines = new ArrayList<Line>();
            idMap = new HashMap<String, String>();

            reader = new TextFileReader(lrcFile);

            String line = null;

            // parse all the lines
            while ((line = reader.readLine()) != null) {
                parseLine(line);
            }

            // Sorting must happen before lengths are computed and before getLineIndexFromTime,
            // which binary searches this list.
            Collections.sort(lines);

            // This guarantees at least one line, so callers always have something to show.
            if (lines.isEmpty()) {
                lines.add(new Line("Lyrics not available", 0));
            }

            reader.close();
        } catch (FileNotFoundException ex) {
            lines.add(new Line("Lyrics not available", 0));
            System.err.println("Lyrics file not found: " + lrcFile);
        } catch (IOException ex) {
            lines.add(new Line("Error loading lyrics", 0));
            try {
                reader.close();
            } catch (IOException closeEx) {
                // nothing more to release
            }
        }

        // set the length of each line
        for (int i = 0; i < lines.size(); i++) {
            // Length is the next line's time minus this one's. For example, lines at 10 and 12.5
            // seconds give the first a length of 2.5.
            lines.get(i).length = ((i + 1 == lines.size()) ? 1.0E100 : lines.get(i + 1).time) - lines.get(i).time;
        }
    }

    /**
     * Finds the corresponding counterpart to the given file
     * @param musicFile, in the format of <name>.<ext>
     * @return <name>.lrc, or <musicFile>.lrc if the name has no extension.
     * Returned in same directory as musicFile
     */
    public static File findLyricsFileFromSongFile(File musicFile) {
        // Only the last dot counts. a.b.mp3 gives a.b.lrc, and a name with no dot gets .lrc
        // appended.
        int lastDot = musicFile.getName().lastIndexOf(".");

        String lrcFilename = null;

        if (lastDot == -1) {
            lrcFilename = musicFile.getName() + ".lrc";
        } else {
            lrcFilename = musicFile.getName().substring(0, lastDot) + ".lrc";
        }

        // When the song file has no parent directory, getParent is null and the result is resolved
        // against the working directory.
        return new File(musicFile.getParent(), lrcFilename);
    }

    /**
     * Finds the corresponding lrc file given song music file. If not exist, downloads
     * lrc. If still not exists, returns an empty lyric.
     * @param musicFile <name>.<ext>
     * @return a nonnull Lyrics object representing <name>.lrc
     */
    public static Lyrics findLyricsFromSongFile(File musicFile) {
        // Every path that returns below goes through new Lyrics(lyricsFile), so a missing file
        // yields the "Lyrics not available" placeholder.
        File lyricsFile = findLyricsFileFromSongFile(musicFile);

        // lyrics file found
        if (lyricsFile.exists()) {
            return new Lyrics(lyricsFile);
        }

        // lyrics file not found, try to download it

        SongMetadata data = new SongMetadata(musicFile);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(String.format("http://box.zhangmen.baidu.com/x?op=12&count=1&title=%s$$%s$$$$", URLEncoder.encode(data.getTitle(), "UTF-8"), URLEncoder.encode(data.getArtist(), "UTF-8"))).openStream()));

            String result;
            try {
                result = reader.readLine();
            } finally {
                reader.close();
            }

            // An empty body gives a null line, which counts as no tag.
            int lstart = (result == null) ? -1 : result.indexOf("<lrcid>");
            int lend = (result == null) ? -1 : result.indexOf("</lrcid>");

            if (lstart < 0 || lend < lstart) { // Not found, lrcid tag not found or not closed
                return new Lyrics(lyricsFile);
            }

            // The 7 skips the length of "<lrcid>".
            int lrcid = Integer.parseInt(result.substring(lstart + 7, lend));

            if (lrcid == 0) { // Lyrcis not found
                return new Lyrics(lyricsFile);
            }

            // The path holds lrcid/100 and then lrcid. For example, 12345 gives 123/12345.lrc.
            InputStream is = new URL(String.format("http://box.zhangmen.baidu.com/bdlrc/%d/%d.lrc", lrcid/100, lrcid)).openStream();
            try {
                OutputStream os = new FileOutputStream(lyricsFile);
                try {
                    byte[] buf = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buf)) > 0) {
                        os.write(buf, 0, bytesRead);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }

            return new Lyrics(lyricsFile);
        } catch (IOException | NumberFormatException ex) {
            // A partly written file would be taken as the lyrics next time, so it is removed.
            lyricsFile.delete();
            return new Lyrics(lyricsFile);
        }
    }
    /**
     * The whole trimmed line must be one tag, such as [ar:Name]. The key is stored without the
     * colon.
     */
    private static final Pattern idPattern = Pattern.compile("\\[(ar|au|al|by|ti|re|ve):([^\\]]*)\\]");
    /**
     * Only non-negative whole milliseconds match. A signed offset falls through and is ignored.
     */
    private static final Pattern offsetPattern = Pattern.compile("\\[offset:(\\d+)\\]");
    /**
     * Several timestamps may prefix one text. "[00:10][01:20]chorus" yields two Lines that share
     * the text.
     */
    private static final Pattern lyricLinePattern = Pattern.compile("((?:\\[\\d+:\\d\\d?(?:\\.\\d+)?\\])+)(.*)");
    private static final Pattern lyricTimestampPattern = Pattern.compile("\\[(\\d+):(\\d\\d?(?:\\.\\d+)?)\\]");

    protected final void parseLine(String line) {
        line = line.trim();

        // check for ID line
        Matcher idMatcher = idPattern.matcher(line);
        if (idMatcher.matches()) {
            idMap.put(idMatcher.group(1), idMatcher.group(2));
            return;
        }

        // check for offset line
        Matcher offsetMatcher = offsetPattern.matcher(line);
        if (offsetMatcher.matches()) {
            // The offset applies only to timestamps parsed after this tag. [offset:500] adds 0.5
            // s.
            offset = Integer.parseInt(offsetMatcher.group(1)) / 1000.0;
            return;
        }

        // check for lyric line
        Matcher lyricLineMatcher = lyricLinePattern.matcher(line);
        if (lyricLineMatcher.matches()) {
            String timestamps = lyricLineMatcher.group(1);
            String lyrics = lyricLineMatcher.group(2);

            // add a new lyric element for each time stamp
            Matcher lyricTSMatcher = lyricTimestampPattern.matcher(timestamps);

            while (lyricTSMatcher.find()) {
                // Minutes times 60 plus seconds. [01:02.50] gives 62.5 plus the current offset.
                lines.add(new Line(lyrics, Double.parseDouble(lyricTSMatcher.group(2)) + (60 * Integer.parseInt(lyricTSMatcher.group(1))) + offset));
            }
        }
    }

    /**
     * The internal list is returned, so callers that reorder it break getLineIndexFromTime.
     */
    public ArrayList<Line> getLines() {
        return lines;
    }

    public String getAuthor() {
        return idMap.get("au");
    }

    public String getAlbum() {
        return idMap.get("al");
    }

    public String getArtist() {
        return idMap.get("ar");
    }

    public String getTitle() {
        return idMap.get("ti");
    }

    public String getMadeBy() {
        return idMap.get("by");
    }

    public String getSoftware() {
        return idMap.get("re");
    }

    public String getVersion() {
        return idMap.get("ve");
    }

    /**
     * For times 0, 5 and 10, a query of 7 returns 1, and a query before the first line returns -1.
     */
    public int getLineIndexFromTime(double time) {
        int index = Collections.binarySearch(lines, new Line("", time));
        if (index >= 0) {
            return index;
        } else {
            // index of the last line starting before the given time
            return -index - 2;
        }
    }
}
