/*
 * Checks ApplInfoReader against a generated class, demo.Marker, placed in three ways: in a JAR
 * with a manifest, in a class folder with a manifest file, and in a class folder without one. Each
 * reader starts from a class loaded through its own URLClassLoader over a single element, so the
 * manifest it reads must be the one this test wrote.
 */
package de.melletor.common.applinfo;

import static de.melletor.common.TestFiles.classFile;
import static de.melletor.common.TestFiles.entries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.melletor.common.TestFiles;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

public class ApplInfoReaderTest {

    private static final Attributes.Name IMPLEMENTATION_VERSION = Attributes.Name.IMPLEMENTATION_VERSION;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** demo.Marker, loaded from the class path element alone. */
    private static ApplInfoReader reader(File classPathElement) throws Exception {
        // The null parent keeps the application class path out of the lookup, so demo.Marker can
        // only come from the given element; false skips class initialization.
        URLClassLoader loader = new URLClassLoader(new URL[] {classPathElement.toURI().toURL()}, null);
        return new ApplInfoReader(Class.forName("demo.Marker", false, loader));
    }

    @Test
    public void readsManifestAndEntryOfAJar() throws Exception {
        // The main section says 2.1 and the per-entry section for demo/ says 2.2, so the main and
        // per-entry lookups below can be told apart.
        Manifest manifest = TestFiles.manifest("Implementation-Version", "2.1");
        Attributes section = new Attributes();
        section.put(IMPLEMENTATION_VERSION, "2.2");
        manifest.getEntries().put("demo/", section);
        File jar = TestFiles.zip(new File(temp.getRoot(), "demo.jar"), manifest,
                entries("demo/Marker.class", classFile("demo.Marker", Opcodes.V1_8, 1)));

        ApplInfoReader reader = reader(jar);
        assertTrue(reader.isInformationAvailable());
        assertEquals("2.1", reader.getMainAttribute("Implementation-Version"));
        assertTrue(reader.getMainAttributeNames().contains(IMPLEMENTATION_VERSION));
        assertEquals("2.2", reader.getAttribute("demo/", "Implementation-Version"));
        // The demo/ section holds only Implementation-Version; Manifest-Version exists only among
        // the main attributes.
        assertEquals(Collections.singleton(IMPLEMENTATION_VERSION), reader.getAttributeNames("demo/"));
        // For a JAR, the reader also finds the entry of the class file itself.
        assertEquals("demo/Marker.class", reader.getClassJarEntry().getName());
    }

    @Test
    public void readsManifestOfAClassFolder() throws Exception {
        // The manifest is written as a plain text file under META-INF, where a class folder keeps
        // it.
        File folder = TestFiles.folder(temp.newFolder("classes"), entries(
                "demo/Marker.class", classFile("demo.Marker", Opcodes.V1_8, 1),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Version: 3.0\n"));

        ApplInfoReader reader = reader(folder);
        assertEquals("3.0", reader.getMainAttribute("Implementation-Version"));
        // The folder's manifest has no demo/ section, and a folder has no JAR entries, so both
        // lookups give null.
        assertNull(reader.getAttribute("demo/", "Implementation-Version"));
        assertNull(reader.getClassJarEntry());
    }

    @Test
    public void withoutManifestNothingIsAvailable() throws Exception {
        File folder = TestFiles.folder(temp.newFolder("classes"),
                entries("demo/Marker.class", classFile("demo.Marker", Opcodes.V1_8, 1)));

        ApplInfoReader reader = reader(folder);
        // Without a manifest, the reader reports no information and answers with empty name sets
        // and null values rather than failing.
        assertFalse(reader.isInformationAvailable());
        assertTrue(reader.getMainAttributeNames().isEmpty());
        assertTrue(reader.getAttributeNames("demo/").isEmpty());
        assertNull(reader.getMainAttribute("Implementation-Version"));
    }
}
