/*
 * Checks ClasspathConsistencyAnalyzer, which takes its elements from the java.class.path system
 * property. Before each test the property is replaced by a class folder, a JAR and a JAR laid out
 * as a repository artifact; after each test it is restored. The folder and b.jar share three
 * classes: one equal, one with different code, and one whose class version alone differs. These
 * three cases let the constructor settings be told apart by which class names each reports.
 */
package de.melletor.common.classutil;

import static de.melletor.common.TestFiles.classFile;
import static de.melletor.common.TestFiles.entries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melletor.common.TestFiles;
import de.melletor.common.classutil.ClasspathConsistencyAnalyzer.ByteCodeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

public class ClasspathConsistencyAnalyzerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Read when the test instance is created, before the setup overwrites the property, so
     * restoreClassPath can put the original back.
     */
    private final String classPath = System.getProperty("java.class.path");
    private String folder;
    private String jar;
    private String artifact;

    /**
     * p.Same is equal in both elements, p.Diff differs in its byte code, p.Version in its class
     * version only.
     */
    @Before
    public void arrangeClassPath() throws Exception {
        folder = TestFiles.folder(temp.newFolder("classes"), entries(
                "p/Same.class", classFile("p.Same", Opcodes.V1_8, 1),
                "p/Diff.class", classFile("p.Diff", Opcodes.V1_8, 1),
                "p/Version.class", classFile("p.Version", Opcodes.V1_8, 1))).getPath();
        jar = TestFiles.zip(new File(temp.getRoot(), "b.jar"), null, entries(
                "p/Same.class", classFile("p.Same", Opcodes.V1_8, 1),
                "p/Diff.class", classFile("p.Diff", Opcodes.V1_8, 2),
                "p/Version.class", classFile("p.Version", Opcodes.V1_7, 1))).getPath();
        // The path has the layout of artifact foo in version 1.0 under a repository folder; the
        // analyzer finds this element by the name foo.
        artifact = TestFiles.zip(new File(temp.getRoot(), "repo/foo/1.0/foo-1.0.jar"), null,
                entries("q/Other.class", classFile("q.Other", Opcodes.V1_8, 1))).getPath();
        // Elements are joined with the platform's path separator, as in a real class path, and are
        // the only ones the analyzer sees.
        System.setProperty("java.class.path", folder + File.pathSeparator + jar + File.pathSeparator + artifact);
    }

    @After
    public void restoreClassPath() {
        System.setProperty("java.class.path", classPath);
    }

    private static List<String> problems(ClasspathConsistencyAnalyzer analyzer) {
        return new ArrayList<>(analyzer.getClassesInMultipleClasspathElements());
    }

    @Test
    public void reportsClassesThatDiffer() throws Exception {
        ClasspathConsistencyAnalyzer analyzer = new ClasspathConsistencyAnalyzer();
        // All three elements are counted, including the artifact that shares no class with the
        // others.
        assertEquals(3, analyzer.getAllClasspathElements().size());
        // With the default settings, p.Same and p.Version are not reported; only p.Diff, whose
        // code differs, is.
        assertEquals(Arrays.asList("p.Diff"), problems(analyzer));
        // elements are kept sorted
        assertEquals(Arrays.asList(jar, folder), new ArrayList<>(analyzer.getClasspathElements("p.Diff")));
    }

    @Test
    public void comparisonSettings() throws Exception {
        // (true, true) also reports p.Version, whose class version differs. Naming
        // ByteCodeItem.ClassVersion as an extra argument drops it again, so the listed items are
        // left out of the comparison.
        assertEquals(Arrays.asList("p.Diff", "p.Version"), problems(new ClasspathConsistencyAnalyzer(true, true)));
        assertEquals(Arrays.asList("p.Diff"),
                problems(new ClasspathConsistencyAnalyzer(true, true, ByteCodeItem.ClassVersion)));
        // (true, false) gives the same result as (true, true) for these three classes.
        assertEquals(Arrays.asList("p.Diff", "p.Version"), problems(new ClasspathConsistencyAnalyzer(true, false)));
        // (false, true) also reports p.Same, which is equal in both elements, so with a false
        // first flag every class in two elements is reported, whether or not it differs.
        assertEquals(Arrays.asList("p.Diff", "p.Same", "p.Version"),
                problems(new ClasspathConsistencyAnalyzer(false, true)));
    }

    @Test
    public void findsElementsByPatternAndArtifact() throws Exception {
        ClasspathConsistencyAnalyzer analyzer = new ClasspathConsistencyAnalyzer();
        // The pattern is matched against the whole path and must select exactly one element.
        assertEquals(jar, analyzer.getClasspathElementForPattern(".*/b\\.jar"));
        assertEquals(artifact, analyzer.getClasspathElementForArtifact("foo"));
        // Both no match and more than one match throw IllegalArgumentException; .*\.jar matches
        // both b.jar and foo-1.0.jar.
        assertThrows(IllegalArgumentException.class, () -> analyzer.getClasspathElementForPattern(".*/none\\.jar"));
        assertThrows(IllegalArgumentException.class, () -> analyzer.getClasspathElementForPattern(".*\\.jar"));
    }

    @Test
    public void dumpsByteCode() throws Exception {
        ClasspathConsistencyAnalyzer analyzer = new ClasspathConsistencyAnalyzer();
        // Class version 52.0 is what Opcodes.V1_8 writes, and Source.java is the source name that
        // TestFiles.classFile sets.
        String dump = analyzer.getByteCode("p.Version", folder);
        assertTrue(dump, dump.contains("class version 52.0") && dump.contains("compiled from: Source.java"));
        // The JAR's copy of p.Version was written with V1_7, so its dump differs from the
        // folder's.
        assertNotEquals(dump, analyzer.getByteCode("p.Version", jar));
    }
}
