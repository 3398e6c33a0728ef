/*
 * Copies bytes from one stream to another in fixed-size chunks. The copy runs either directly
 * through copyData or on a thread through run, which logs an IOException instead of rethrowing it.
 * Neither stream is closed here.
 */
package de.melletor.common.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamCopier implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(StreamCopier.class);

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private InputStream inStream;
    private OutputStream outStream;
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    public StreamCopier(InputStream in, OutputStream out) {
        inStream = in;
        outStream = out;
    }

    /**
     * A negative size makes copyData fail when it allocates the buffer.
     */
    public StreamCopier(InputStream in, OutputStream out, int bufferSize) {
        this(in, out);
        this.bufferSize = bufferSize;
    }

    @Override
    public void run() {
        try {
            copyData();
        } catch (IOException ioe) {
            LOGGER.error("Error copying data.", ioe);
        }
    }

    /**
     * Loops until read returns -1 at end of stream. With a null output stream, the input is still
     * read to its end and the bytes are thrown away.
     */
    public void copyData() throws IOException {
        byte[] cache = new byte[bufferSize];
        int length = -1;
        while ((length = inStream.read(cache)) > 0) {
            if (outStream != null) {
                outStream.write(cache, 0, length);
            }
        }
    }
}
