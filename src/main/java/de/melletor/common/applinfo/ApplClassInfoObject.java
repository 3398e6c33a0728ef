/*
 * Holds what was gathered for one class, keyed by its fully qualified name, which is fixed at
 * construction and has no setter. The other fields start unset and are filled in by
 * ApplClassInfoCreator, which writes ERROR into the three version fields when a class cannot be
 * inspected.
 */
package de.melletor.common.applinfo;

import java.util.Date;

public class ApplClassInfoObject {
	private String className = null;
	private String manifestImplVersion = null;
	private String manifestSpecVersion = null;
	/**
	 * Milliseconds since the epoch, taken from a jar entry's time; 0 means no time was found.
	 */
	private long classFileTimestamp;
	/**
	 * Implementation-Version of one named manifest section, as distinct from the main-section
	 * value.
	 */
	private String manifestFirstEntryImplVersion = null;
	private String classFileLocation = null;

	public ApplClassInfoObject(String className){
		this.className = className;
	}

	public String getManifestImplVersion() {
		return manifestImplVersion;
	}

	public void setManifestImplVersion(String manifestImplVersion) {
		this.manifestImplVersion = manifestImplVersion;
	}

	public String getManifestSpecVersion() {
		return manifestSpecVersion;
	}

	public void setManifestSpecVersion(String manifestSpecVersion) {
		this.manifestSpecVersion = manifestSpecVersion;
	}

	public long getClassFileTimestamp() {
		return classFileTimestamp;
	}

	public void setClassFileTimestamp(long classFileTimestamp) {
		this.classFileTimestamp = classFileTimestamp;
	}

	public String getClassName() {
		return className;
	}

	public String getManifestFirstEntryImplVersion() {
		return manifestFirstEntryImplVersion;
	}

	public void setManifestFirstEntryImplVersion(String manifestFirstEntryImplVersion) {
		this.manifestFirstEntryImplVersion = manifestFirstEntryImplVersion;
	}

	public void setClassFileLocation(String classFileLocation) {
		this.classFileLocation = classFileLocation;
	}

	public String getClassFileLocation() {
		return classFileLocation;
	}

	@Override
	public String toString() {
		// Null fields print as empty strings and a zero timestamp prints nothing, so an object
		// with only the name "a.B" set gives "a.B Manifest Impl:  Manifest Spec: " and so on, with
		// every value blank.
		return className + " Manifest Impl: " + (manifestImplVersion == null ? "" : manifestImplVersion)
				+ " Manifest Spec: " + (manifestSpecVersion == null ? "" : manifestSpecVersion)
				+ " Impl version of first entry: " + (manifestFirstEntryImplVersion == null ? "" : manifestFirstEntryImplVersion)
				+ " Location of class file: " + (classFileLocation == null ? "" : classFileLocation)
				+ " File time: " + (classFileTimestamp == 0 ? "" : new Date(classFileTimestamp).toString());
	}


}
