package de.melletor.common.classutil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/* package*/ interface ClassHelperWorkerItf
{
	/**
	 * returns a set with resource names for the given ZIP or JAR file.
	 * @param zipFile The ZIP or JAR file to check for resources.
	 * @param onlyClasses If TRUE, only classes will be added to the result set.
	 *                    If FALSE, only non-class resources will be added to
	 *                    the result set.
	 * @return
	 */
	Set<String> getResourceNames( ZipFile zipFile, 
															  boolean onlyClasses)
				throws IllegalStateException;


	/**
	 * @param dir
	 * @param rootDir
	 * @param onlyClasses If TRUE, only classes will be added to the result set.
	 *                    If FALSE, only non-class resources will be added to
	 *                    the result set. The contained class names for a class
	 *                    resource will be converted from '\'. This can be, for
	 *                    example "de/melletor/common/classutil/AnyTest.class" 
	 *                    into "de.melletor.common.classutil.AnyTest".
	 * @return
	 * @throws IllegalStateException If dir is not a child of rootDir.
	 * @throws SecurityException, NullPointerException
	 */
	Set<String> getResourceNames( File dir, 
															  File rootDir,
															  boolean onlyClasses)
				throws IllegalStateException,
							 SecurityException,
							 NullPointerException;


	/**
	 * returns a set with resource names for the given class path element. The
	 * given path can either be a directory or a jar file or a ZIP file.
	 * If the given class path element does not exist, an empty set will be
	 * returned.
	 * @param classPathElement can be a directory or a JAR or a ZIP file.
	 *                         If the given String is a ZIP or JAR file,
	 *                         all files in the ZIP will also be checked
	 *                         for resources. 
	 * @param onlyClasses If TRUE, only classes will be added to the result set.
	 *                    If FALSE, only non-class resources will be added to
	 *                    the result set. The contained class names for a class
	 *                    resource will be converted from '\'. This can be, for
	 *                    example "de/melletor/common/classutil/AnyTest.class" 
	 *                    into "de.melletor.common.classutil.AnyTest".
	 * @return
	 * @throws IOException 
	 * @throws ZipException 
	 * @throws SecurityException 
	 */
	Set<String> getResourceNames( String classPathElement, 
															  boolean onlyClasses)
				throws IOException,
							 SecurityException,
							 ZipException;


	/**
	 * Checks all given class path elements for resources.
	 * Calls {@link #getResourceNames(String, boolean)}
	 * for each String in the given classPathElements Set. 
	 * Resources that are found more than once are returned as a map of sets
	 * of class path elements per resource name.
	 *  
	 * @param onlyClasses If TRUE, only class names will be added to the
	 *                    result set.
	 */
	Map<String, Set<String>> getResourceNamesTwiceInClasspath( Set<String> classPathElements,
																													boolean    onlyClasses );


	/**
	 * returns all resource names for every given classPathElement. 
	 * Calls {@link #getResourceNames(String, boolean)}
	 * for each String in the given classPathElements Set. 
	 * @param onlyClasses If TRUE, only class names will be added to the
	 *                    result set.
	 */
	Set<String> getResourceNames( Set<String> classPathElements,
																boolean onlyClasses );


	/**
	 * returns all "class path elements" (directories or jar files) of the
	 * current class path as a set of Strings.
	 */
	Set<String> getClassPathElements() throws SecurityException;


	/**
	 * Names that cannot be loaded are left out, so the result can be smaller than the input.
	 */
	Set<Class<?>> getClasses( Set<String> classNames );
	
	
	/**
	 * Each call must return a new, empty, mutable collection, because callers fill it. These
	 * factories decide ordering for every result.
	 */
	Set<Class<?>> createEmptyClassesSet();
	
	
	/**
	 * Each call must return a new, empty, mutable set; results built from it take its ordering.
	 */
	Set<String> createEmptyStringSet();


 	/**
 	 * Each call must return a new, empty, mutable map, since callers add an entry per resource
 	 * name.
 	 */
 	Map<String,Set<String>> createEmptyMapOfSets();
}
