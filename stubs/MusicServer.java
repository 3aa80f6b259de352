/*
 * STAND-IN for the music server that the player's server panel talks to; the real one can't be
 * had here. It speaks the protocol of melodia.network (DataOutputStream/DataInputStream, one
 * request a connection, files as an 8-byte length then the bytes, length 0 for none) and keeps its
 * songs in a folder, created if missing: each song is TITLE#ARTIST#ALBUM.mp3 (each part
 * URL-encoded) with its lyrics beside it as TITLE#ARTIST#ALBUM.lrc. Copying files named that way
 * into the folder seeds it.
 *
 * Run: java stubs/MusicServer.java PORT FOLDER
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicServer {

    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[1]);
        folder.mkdirs();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Music server stand-in on port " + args[0] + ", folder " + folder);
        while (true) {
            Socket socket = server.accept();
            try {
                handle(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
            } catch (IOException ex) {
                System.err.println("Request failed: " + ex);
            } finally {
                socket.close();
            }
        }
    }

    private static void handle(DataInputStream in, DataOutputStream out) throws IOException {
        String command = in.readUTF();
        if (command.equals("list")) {
            list(in.readUTF(), in.readInt(), in.readInt(), out);
        } else if (command.equals("download")) {
            String name = name(in.readUTF(), in.readUTF(), in.readUTF());
            sendFile(new File(folder, name + ".mp3"), out);
            sendFile(new File(folder, name + ".lrc"), out);
        } else if (command.equals("upload")) {
            String name = name(in.readUTF(), in.readUTF(), in.readUTF());
            File song = new File(folder, name + ".mp3");
            File tmpSong = File.createTempFile("upload", ".mp3", folder);
            File tmpLyrics = File.createTempFile("upload", ".lrc", folder);
            receiveFile(tmpSong, in);
            receiveFile(tmpLyrics, in);
            boolean stored = !song.exists();
            if (stored) {
                tmpLyrics.renameTo(new File(folder, name + ".lrc"));
                tmpSong.renameTo(song);
            }
            tmpSong.delete();
            tmpLyrics.delete();
            out.writeBoolean(stored);
        } else {
            System.err.println("Unknown request: " + command);
        }
        out.flush();
    }

    /** Replies total, from, to (1-based, inclusive), then one title#artist#album line a song. */
    private static void list(String query, int offset, int count, DataOutputStream out) throws IOException {
        List<String> matches = new ArrayList<String>();
        String[] names = folder.list();
        java.util.Arrays.sort(names);
        String q = query.toLowerCase(Locale.ROOT);
        for (String file : names) {
            String[] parts = file.endsWith(".mp3") ? file.substring(0, file.length() - 4).split("#", -1) : null;
            if (parts == null || parts.length != 3) {
                continue;
            }
            String line = decode(parts[0]) + "#" + decode(parts[1]) + "#" + decode(parts[2]);
            if (line.toLowerCase(Locale.ROOT).contains(q)) {
                matches.add(line);
            }
        }
        int from = Math.max(offset, 1);
        int to = Math.min(from + count - 1, matches.size());
        out.writeInt(matches.size());
        out.writeInt(from);
        out.writeInt(Math.max(to, from - 1));
        for (int i = from; i <= to; i++) {
            out.writeUTF(matches.get(i - 1));
        }
    }

    private static String name(String title, String artist, String album) throws IOException {
        return URLEncoder.encode(title, "UTF-8") + "#" + URLEncoder.encode(artist, "UTF-8") + "#"
                + URLEncoder.encode(album, "UTF-8");
    }

    private static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    private static void sendFile(File file, DataOutputStream out) throws IOException {
        if (!file.isFile()) {
            out.writeLong(0);
            return;
        }
        out.writeLong(file.length());
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(out);
        }
    }

    private static void receiveFile(File file, DataInputStream in) throws IOException {
        long size = in.readLong();
        byte[] buf = new byte[8192];
        try (OutputStream out = new FileOutputStream(file)) {
            while (size > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, size));
                if (n < 0) {
                    throw new IOException("Unexpected end of stream");
                }
                out.write(buf, 0, n);
                size -= n;
            }
        }
    }
}
