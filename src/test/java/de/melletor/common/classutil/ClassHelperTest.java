/*
 * Checks how ClassHelper lists class and resource names over class folders, JARs and ZIPs. This
 * includes classes reached through a manifest Class-Path, and names found in more than one
 * element. Before each test the setup writes the same elements into a fresh temporary folder;
 * ClassHelperSorted is checked for keeping the order in which names and elements were found.
 */
package de.melletor.common.classutil;

import static de.melletor.common.TestFiles.classFile;
import static de.melletor.common.TestFiles.entries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melletor.common.TestFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

public class ClassHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Paths of the class path elements written by the setup, kept as strings because the helpers
     * take string paths.
     */
    private String folder;
    private String jar;
    private String zip;

    /**
     * Only the class name matters in these tests, so each generated class gets the same version
     * and return value.
     */
    private static byte[] classFile(String className) {
        return TestFiles.classFile(className, Opcodes.V1_8, 1);
    }

    private static Set<String> set(String... elements) {
        return new HashSet<>(Arrays.asList(elements));
    }

    /**
     * A class folder and a JAR that both name lib/dep.jar in their manifest's Class-Path, and a ZIP.
     */
    @Before
    public void writeClassPathElements() throws Exception {
        // dep.jar holds d.D, which the folder and the JAR never contain themselves and list only
        // through their Class-Path entry.
        TestFiles.zip(new File(temp.getRoot(), "lib/dep.jar"), null, entries("d/D.class", classFile("d.D")));
        folder = TestFiles.folder(temp.newFolder("classes"), entries("a/b/C.class", classFile("a.b.C"),
                "a/res.txt", "text", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nClass-Path: lib/dep.jar\n")).getPath();
        jar = TestFiles.zip(new File(temp.getRoot(), "app.jar"), TestFiles.manifest("Class-Path", "lib/dep.jar"),
                entries("a/b/C.class", classFile("a.b.C"), "x/X.class", classFile("x.X"), "a/res.txt", "text")).getPath();
        zip = TestFiles.zip(new File(temp.getRoot(), "res.zip"), null,
                entries("r/R.class", classFile("r.R"), "z.txt", "text")).getPath();
    }

    @Test
    public void namesOfFolderJarAndZip() throws Exception {
        // d.D counts for the folder and the JAR because of their Class-Path. Class files and the
        // folder's manifest are not counted as resources. The ZIP has no manifest, so only its own
        // entries count.
        assertEquals(set("a.b.C", "d.D"), ClassHelper.getClassNames(folder));
        assertEquals(set("a/res.txt"), ClassHelper.getResourceNames(folder));
        assertEquals(set("a.b.C", "x.X", "d.D"), ClassHelper.getClassNames(jar));
        assertEquals(set("a/res.txt"), ClassHelper.getResourceNames(jar));
        assertEquals(set("r.R"), ClassHelper.getClassNames(zip));
        assertEquals(set("z.txt"), ClassHelper.getResourceNames(zip));
        // A path that does not exist gives an empty set rather than an error.
        assertTrue(ClassHelper.getClassNames(new File(temp.getRoot(), "missing.jar").getPath()).isEmpty());
        // Passing a folder together with a folder nested inside it is rejected with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> ClassHelper.getClassNames(new File(folder), new File(folder, "a")));
    }

    @Test
    public void namesOverSeveralElements() {
        Set<String> elements = set(folder, jar, zip);
        // The combined class names come back in sorted order, as the list comparison shows, and
        // a.b.C, found in two elements, appears once.
        assertEquals(Arrays.asList("a.b.C", "d.D", "r.R", "x.X"), new ArrayList<>(ClassHelper.getClassNames(elements)));
        assertEquals(set("a/res.txt", "z.txt"), ClassHelper.getResourceNames(elements));

        // a.b.C and d.D are reached from both the folder and the JAR, so each maps to those two
        // paths. r.R and x.X occur in one element only and are left out.
        Map<String, Set<String>> twice = new HashMap<>();
        twice.put("a.b.C", set(folder, jar));
        twice.put("d.D", set(folder, jar));
        assertEquals(twice, ClassHelper.getClassNamesTwiceInClasspath(elements));
        assertEquals(Collections.singletonMap("a/res.txt", set(folder, jar)),
                ClassHelper.getResourceNamesTwiceInClasspath(elements));
    }

    @Test
    public void loadsClassesByName() {
        // A name that cannot be loaded is dropped from the result instead of causing an error.
        assertEquals(Collections.singleton(String.class), ClassHelper.getClasses(set("java.lang.String", "no.Such")));
    }

    @Test
    public void sortedHelperKeepsTheOrderFound() throws Exception {
        // Entries are written in the order z, a, m, so a sorted result would differ from the order
        // found.
        String ordered = TestFiles.zip(new File(temp.getRoot(), "ordered.jar"), null, entries("z/Z.class",
                classFile("z.Z"), "a/A.class", classFile("a.A"), "m/M.class", classFile("m.M"))).getPath();
        assertEquals(Arrays.asList("z.Z", "a.A", "m.M"), new ArrayList<>(ClassHelperSorted.getClassNames(ordered)));

        // The LinkedHashSet passes the JAR before the folder, and the sorted helper reports the
        // elements holding a.b.C in that same order.
        Set<String> elements = new LinkedHashSet<>(Arrays.asList(jar, folder));
        assertEquals(Arrays.asList(jar, folder),
                new ArrayList<>(ClassHelperSorted.getClassNamesTwiceInClasspath(elements).get("a.b.C")));
    }
}
