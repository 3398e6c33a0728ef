/*
 * Checks three things in FileUtil: ZIP writing of a folder tree, that a failing output stream
 * surfaces as an IOException, and the normalizing of entry names. Each archive test makes a folder
 * through createTempDir and removes it through deleteDirectoryStructure.
 */
package de.melletor.common.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melletor.common.streams.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void zipsAFolderTree() throws Exception {
        File dir = FileUtil.createTempDir("zip");
        try {
            assertTrue(dir.isDirectory());
            Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
            // An empty nested folder forces the archive to hold entries for folders too, not only
            // for files.
            new File(dir, "sub/empty").mkdirs();
            Files.write(new File(dir, "sub/b.txt").toPath(), "B".getBytes());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Entry names are relative to dir, and folders get a trailing slash and no content, as
            // the expected map below shows.
            FileUtil.zipAll(dir, out);

            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // ZipInputStream signals end of data at the end of the current entry, so each
                    // copy holds one entry's content only.
                    new StreamCopier(in, content).copyData();
                    entries.put(entry.getName(), content.toString());
                }
            }
            Map<String, String> expected = new HashMap<>();
            expected.put("a.txt", "A");
            expected.put("sub/", "");
            expected.put("sub/empty/", "");
            expected.put("sub/b.txt", "B");
            assertEquals(expected, entries);
        } finally {
            // Deleting in finally also asserts that removal succeeded, and the check after the
            // block shows the folder is gone.
            assertTrue(FileUtil.deleteDirectoryStructure(dir));
        }
        assertFalse(dir.exists());
    }

    @Test
    public void aFailingWriteOfTheArchiveIsThrown() throws Exception {
        File dir = FileUtil.createTempDir("zip");
        try {
            Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // A first run into memory gives the full archive size used as the limit below.
            FileUtil.zipAll(dir, whole);
            // a disk that is full one byte before the end of the archive
            final int room = whole.size() - 1;
            // With room one byte short of the full size, writing fails only at the very last byte,
            // so an error that late must still reach the caller.
            assertThrows(IOException.class, () -> FileUtil.zipAll(dir, new OutputStream() {
                private int written;

                @Override
                public void write(int b) throws IOException {
                    // Only the single-byte write is overridden; OutputStream's array writes go
                    // through it, so every byte is counted.
                    if (++written > room) {
                        throw new IOException("disk full");
                    }
                }
            }));
        } finally {
            FileUtil.deleteDirectoryStructure(dir);
        }
    }

    @Test
    public void fixesEntryNames() {
        // Backslashes become slashes and leading separators are dropped; a folder name also gets a
        // trailing slash.
        assertEquals("docs/a.txt", FileUtil.fixZipEntryName("\\\\docs\\a.txt"));
        assertEquals("docs/", FileUtil.fixZipDirName("/docs"));
        // An empty folder name stays empty rather than becoming a lone slash.
        assertEquals("", FileUtil.fixZipDirName(""));
    }
}
