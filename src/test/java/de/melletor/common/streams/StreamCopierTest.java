/*
 * Checks that StreamCopier copies every byte of a ten-byte input to its output, once through
 * copyData with a third constructor argument of 3 and once through run with the two-argument
 * constructor.
 */
package de.melletor.common.streams;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class StreamCopierTest {

    private static final byte[] DATA = "0123456789".getBytes();

    @Test
    public void copiesAllBytes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StreamCopier(new ByteArrayInputStream(DATA), out, 3).copyData();
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    public void copiesWhenRun() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // run is called from a test method that declares no exception, so it throws no checked
        // exception.
        new StreamCopier(new ByteArrayInputStream(DATA), out).run();
        assertArrayEquals(DATA, out.toByteArray());
    }
}
