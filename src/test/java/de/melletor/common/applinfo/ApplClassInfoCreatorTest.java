/*
 * Checks that ApplClassInfoCreator fills each ApplClassInfoObject in the list it is given with the
 * manifest versions, code source location and file time of the named class. A class that cannot be
 * loaded gets ERROR in place of all three versions, and an empty location and file time in its
 * toString.
 */
package de.melletor.common.applinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.junit.Test;

public class ApplClassInfoCreatorTest {

    @Test
    public void fillsClassInfoAndMarksUnknownClasses() {
        ApplClassInfoObject log = new ApplClassInfoObject(Log.class.getName());
        ApplClassInfoObject unknown = new ApplClassInfoObject("no.such.Class");
        new ApplClassInfoCreator(Arrays.asList(log, unknown)).fillClassInfo();

        // Log comes from the commons-logging JAR on the class path
        Package logPackage = Log.class.getPackage();
        // The comparisons below would also pass if both sides were null, so the JAR must be shown
        // to declare an implementation version first.
        assertNotNull(logPackage.getImplementationVersion());
        assertEquals(logPackage.getImplementationVersion(), log.getManifestImplVersion());
        assertEquals(logPackage.getSpecificationVersion(), log.getManifestSpecVersion());
        String location = Log.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
        assertTrue(location.endsWith(".jar"));
        assertEquals(location, log.getClassFileLocation());
        // A positive timestamp shows that a file time was actually read for the JAR.
        assertTrue(log.getClassFileTimestamp() > 0);
        // The expected text has nothing after "Impl version of first entry:", so for this class
        // that part is left empty rather than filled or marked ERROR.
        assertEquals(Log.class.getName() + " Manifest Impl: " + log.getManifestImplVersion() + " Manifest Spec: "
                + log.getManifestSpecVersion() + " Impl version of first entry: " + " Location of class file: "
                + location + " File time: " + new Date(log.getClassFileTimestamp()), log.toString());

        assertEquals("no.such.Class Manifest Impl: ERROR Manifest Spec: ERROR Impl version of first entry: ERROR"
                + " Location of class file:  File time: ", unknown.toString());
    }
}
