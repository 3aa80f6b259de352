/*
 * STAND-IN for the lyrics web service that melodia.player.Lyrics asks for a missing .lrc file; the
 * real one can't be reached here. It is an HTTP server that answers the two requests the player
 * makes, from a folder of .lrc files, matching the title and artist asked for against each file's
 * [ti:] and [ar:] tags (case-insensitive). Each file's id is derived from its file name, so it
 * stays the same across runs.
 *   /x?op=12&count=1&title=TITLE$$ARTIST$$$$  ->  one line with <lrcid>N</lrcid>, N = 0 if none
 *   /bdlrc/N/100/N.lrc                        ->  the file with id N (N/100 is integer division)
 * The player reaches it through the JVM's proxy settings:
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 *
 * Run: java stubs/LyricsService.java PORT FOLDER
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LyricsService {

    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/x", LyricsService::search);
        server.createContext("/bdlrc/", LyricsService::download);
        server.start();
        System.out.println("Lyrics service stand-in on port " + args[0] + ", folder " + folder);
    }

    private static int id(File file) {
        return (file.getName().hashCode() & 0x7fffffff) % 999999 + 1;
    }

    private static File[] lrcFiles() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".lrc"));
        return files == null ? new File[0] : files;
    }

    private static String tag(String text, String name) {
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("[" + name + ":") && line.endsWith("]")) {
                return line.substring(name.length() + 2, line.length() - 1).trim();
            }
        }
        return null;
    }

    private static void search(HttpExchange exchange) throws IOException {
        String title = "", artist = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("title=")) {
                String[] parts = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8).split("\\$\\$", -1);
                title = parts[0];
                artist = parts.length > 1 ? parts[1] : "";
            }
        }
        int found = 0;
        for (File file : lrcFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (title.equalsIgnoreCase(tag(text, "ti")) && artist.equalsIgnoreCase(tag(text, "ar"))) {
                found = id(file);
                break;
            }
        }
        reply(exchange, 200, ("<result><count>" + (found == 0 ? 0 : 1) + "</count><lrcid>" + found
                + "</lrcid></result>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        for (File file : lrcFiles()) {
            int id = id(file);
            if (parts.length == 4 && parts[2].equals(String.valueOf(id / 100)) && parts[3].equals(id + ".lrc")) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        reply(exchange, 404, "Not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
