/*
 * Fills in version, location and timestamp data for a caller-supplied list of ApplClassInfoObject
 * entries, changing them in place. For each entry it loads the class by name, reads its manifest
 * through an ApplInfoReader and writes the results back onto the same object. A failure for one
 * entry marks its version fields and moves on to the next.
 */
package de.melletor.common.applinfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplClassInfoCreator {
	private static final Log LOGGER = LogFactory.getLog(ApplClassInfoCreator.class);

	/**
	 * Stored as given, not copied, so the caller sees the filled-in objects through its own list.
	 */
	private List applClassInfoObjectList = null;

	public ApplClassInfoCreator(List applClassInfoObjectList){
		this.applClassInfoObjectList = applClassInfoObjectList;
	}

	public void fillClassInfo(){
		Iterator iter = applClassInfoObjectList.iterator();
		while(iter.hasNext()){
			ApplClassInfoObject acio = (ApplClassInfoObject)iter.next();
			try {
				// Class.forName loads and initializes the class with this class's loader, and a
				// name it cannot resolve throws into the catch below. The reader caches the
				// manifest after the first read.
				ApplInfoReader air = new ApplInfoReader(Class.forName(acio.getClassName()));
				acio.setManifestImplVersion(air.getMainAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString()));
				acio.setManifestSpecVersion(air.getMainAttribute(Attributes.Name.SPECIFICATION_VERSION.toString()));
				Manifest manifest = air.getManifest();
				//get first value from manifest
				if (manifest != null){
					if (manifest.getEntries() != null){
						Map manifestEntryMap = manifest.getEntries();
						Iterator entryIter = manifestEntryMap.keySet().iterator();
						if (entryIter.hasNext()){
							Attributes atts = (Attributes)manifestEntryMap.get(entryIter.next());
							// Takes the Implementation-Version of whichever named section the
							// map's iterator yields first; with no named sections the field stays
							// null.
							acio.setManifestFirstEntryImplVersion(atts.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
						}
					}
				}

				// get timestamp and location of the classfile on the local machine
				acio.setClassFileLocation(air.getCodeSource().getLocation().toExternalForm());
				// A class outside any jar yields no entry, so the timestamp stays 0, which
				// toString shows as empty.
				JarEntry classJarEntry = air.getClassJarEntry();
				if (classJarEntry != null){
					acio.setClassFileTimestamp(classJarEntry.getTime());
				}

			} catch (Exception e) {
				// just go on, we simply can't retrieve any information from this class!
				LOGGER.warn("Could not retrieve information about class: " + acio.getClassName() + " reason: ",e);
				// Location and timestamp keep whatever was set before the failure.
				acio.setManifestImplVersion("ERROR");
				acio.setManifestSpecVersion("ERROR");
				acio.setManifestFirstEntryImplVersion("ERROR");
			}
		}
	}
}
