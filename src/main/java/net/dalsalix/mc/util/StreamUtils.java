/*
 * Copies an input stream to an output stream in 1024-byte chunks and reads a whole stream into
 * memory; neither method closes a stream.
 */
package net.dalsalix.mc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Under the InputStream contract, a nonempty buffer yields at least one byte or -1, so the
        // loop runs until the end of the stream.
        while ((bytesRead = in.read(buffer))>0) {
            out.write(buffer, 0, bytesRead);
        }
    }

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

}
