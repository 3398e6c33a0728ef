/*
 * Static facade shaped like ClassHelper but backed by one shared ClassHelperWorkerSorted instance.
 * It offers only the class-name variants: each method passes true to the worker's name and
 * duplicate lookups, and unlike ClassHelper there are no methods passing false.
 */
package de.melletor.common.classutil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Helper to get sorted lists of available classes of the whole classpath.
 */
public class ClassHelperSorted {
	/**
	 * Created once when the class is initialized and used by every call.
	 */
	private static final ClassHelperWorkerItf _worker = new ClassHelperWorkerSorted();

    /**
     * Private so the class is used only through its static methods.
     */
    private ClassHelperSorted(){}


	/**	
	 * @see ClassHelperWorkerSorted#getClasses(java.util.Set)
	 */
	public static Set<Class<?>> getClasses(Set<String> classNames){
		return _worker.getClasses(classNames);
	}

	public static Set<String> getClassPathElements() throws SecurityException{
		return _worker.getClassPathElements();
	}

	public static Set<String> getClassNames(Set<String> classPathElements){
		// true limits the worker's listing to class names.
		return _worker.getResourceNames(classPathElements,true);
	}
	
	/**
	 * @see ClassHelperWorkerSorted#getResourceNamesTwiceInClasspath(Set, boolean)
	 */
	public static Map<String,Set<String>> getClassNamesTwiceInClasspath(Set<String> classPathElements){
		return _worker.getResourceNamesTwiceInClasspath(classPathElements,true);
	}

	/**
	 * @see ClassHelperWorkerSorted#getResourceNames(String, boolean)
	 */
	public static Set<String> getClassNames(String classPathElement)
		throws IOException, SecurityException, ZipException{
		return _worker.getResourceNames(classPathElement,true);
	}


	/**
	 * @see ClassHelperWorkerSorted#getResourceNames(File, File, boolean)
	 */
	public static Set<String> getClassNames(File dir, File rootDir)
		throws IllegalStateException, SecurityException, NullPointerException{
        return _worker.getResourceNames(dir,rootDir,true);
	}


	/**
	 * @see ClassHelperWorkerSorted#getResourceNames(ZipFile, boolean)
	 */
	public static Set<String> getClassNames(ZipFile zipFile) throws IllegalStateException{
		return _worker.getResourceNames(zipFile,true);
	}
}
