/*
 * Copies a file across a data stream in a length-prefixed format: an 8-byte size from writeLong
 * followed by exactly that many raw bytes, written by fileToDataOutputStream and read back by
 * dataInputStreamToFile.
 */
package melodia.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRedirector {

    public static void fileToDataOutputStream(File src, DataOutputStream os) throws IOException {
        if (!src.canRead()) {
            // An unreadable source still sends a size of 0, so the receiver writes an empty file
            // and the stream stays in step.
            os.writeLong(0);
            return;
        }

        long size = src.length();
        os.writeLong(size);

        FileInputStream fis = new FileInputStream(src);
        try {
            byte[] buf = new byte[8192];
            while (size != 0) {
                int bytesRead = fis.read(buf);
                size -= bytesRead;
                os.write(buf, 0, bytesRead);
            }
        } finally {
            fis.close();
        }
    }

    public static void dataInputStreamToFile(File dst, DataInputStream is) throws IOException {
        long size = is.readLong();
        if (size < 0) {
            throw new IOException("Invalid file size: " + size);
        }

        FileOutputStream fos = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            while (size > 0) {
                // Each read is capped at the bytes still owed, so data after the file in the
                // stream is left unread; for size 10000 this reads 8192 then 1808.
                int bytesRead = is.read(buf, 0, (int) Math.min(buf.length, size));
                if (bytesRead < 0) {
                    throw new EOFException("Unexpected end of stream");
                }
                size -= bytesRead;
                fos.write(buf, 0, bytesRead);
            }
        } finally {
            fos.close();
        }
    }
}
