/*
 * Wraps a UTF-8 BufferedReader over a single file. readLine and readAll consume the same stream,
 * so after readAll any further readLine returns null, and close releases the file.
 */
package melodia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a UTF-8 text file line by line or whole. A missing file throws FileNotFoundException from
 * the constructor.
 */
public class TextFileReader {

    private BufferedReader reader;

    public TextFileReader(File file) throws FileNotFoundException {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * Returns the next line without its line terminator, or null at the end of the file.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * Returns the rest of the file, lines joined with '\n'.
     */
    public String readAll() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line gets a '\n', the last one included. So "a\nb" and "a\nb\n" both give
            // "a\nb\n", and an empty file gives "".
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public void close() throws IOException {
        reader.close();
    }
}
