/*
 * Static facade over one shared ClassHelperWorker, reached through the ClassHelperWorkerItf
 * interface. Each public method forwards straight to the worker. The class-name and resource-name
 * variants call the same worker method and differ only in the boolean they pass: true for the
 * class-name methods, false for the resource-name methods. Input may be a set of class path
 * elements, one element as a string, a directory with its root, or an open zip file.
 */
package de.melletor.common.classutil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Helper to get lists of available classes, files
 */
public class ClassHelper {
	/**
	 * Created once when the class is initialized, so every call from any thread goes through this
	 * one instance.
	 */
	private static final ClassHelperWorkerItf _worker = new ClassHelperWorker();

    /**
     * Private so the class is used only through its static methods.
     */
    private ClassHelper(){}


	/**	
	 * @see ClassHelperWorker#getClasses(java.util.Set)
	 */
	public static Set<Class<?>> getClasses(Set<String> classNames){
		return _worker.getClasses(classNames);
	}

	public static Set<String> getClassPathElements() throws SecurityException{
		return _worker.getClassPathElements();
	}

	public static Set<String> getClassNames(Set<String> classPathElements){
		// Same worker call as getResourceNames below, with true instead of false.
		return _worker.getResourceNames(classPathElements,true);
	}
	
	public static Set<String> getResourceNames(Set<String> classPathElements){
		return _worker.getResourceNames(classPathElements,false);
	}


	/**	
	 * @see ClassHelperWorker#getResourceNamesTwiceInClasspath(Set, boolean)
	 */
	public static Map<String,Set<String>> getClassNamesTwiceInClasspath(Set<String> classPathElements){
		// Same pairing for the duplicate lookup: true here, false in the resource variant below.
		return _worker.getResourceNamesTwiceInClasspath(classPathElements,true);
	}

	public static Map<String,Set<String>> getResourceNamesTwiceInClasspath(Set<String> classPathElements){
		return _worker.getResourceNamesTwiceInClasspath(classPathElements,false);
	}

	/**
	 * @see ClassHelperWorker#getResourceNames(String, boolean)
	 */
	public static Set<String> getClassNames(String classPathElement)
		throws IOException, SecurityException, ZipException{
		return _worker.getResourceNames(classPathElement,true);
	}

	/**
	 * @see ClassHelperWorker#getResourceNames(String, boolean)
	 */
	public static Set<String> getResourceNames(String classPathElement)
		throws IOException, SecurityException, ZipException{
		return _worker.getResourceNames(classPathElement,false);
	}


	/**
	 * @see ClassHelperWorker#getResourceNames(File, File, boolean)
	 */
	public static Set<String> getClassNames(File dir, File rootDir)
		throws IllegalStateException, SecurityException, NullPointerException{
        // The worker gets both the directory and its root; the declared exceptions come from the
        // worker.
        return _worker.getResourceNames(dir,rootDir,true);
	}

	public static Set<String> getResourceNames(File dir, File rootDir)
		throws IllegalStateException, SecurityException, NullPointerException{
        return _worker.getResourceNames(dir,rootDir,false);
	}


	/**
	 * @see ClassHelperWorker#getResourceNames(ZipFile, boolean)
	 */
	public static Set<String> getClassNames(ZipFile zipFile) throws IllegalStateException{
		return _worker.getResourceNames(zipFile,true);
	}

	public static Set<String> getResourceNames(ZipFile zipFile) throws IllegalStateException{
		return _worker.getResourceNames(zipFile,false);
	}
}
