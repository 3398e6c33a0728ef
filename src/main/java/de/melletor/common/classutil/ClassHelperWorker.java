package de.melletor.common.classutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds class and resource names in class path elements (directories, JAR and ZIP files). The
 * collection type of each result comes from the createEmpty* methods, so subclasses change
 * ordering by overriding only those.
 */
public class ClassHelperWorker implements ClassHelperWorkerItf
{
  private static final Log logger = LogFactory.getLog(ClassHelperWorker.class);
  private static final String JAR_POSTFIX = ".jar";
  private static final String ZIP_POSTFIX = ".zip";
  private static final String CLASS_POSTFIX = ".class";

  /**
   * converts the given classNames String to Class objects
   */
  @Override
  public Set<Class<?>> getClasses( Set<String> classNames )
  {
    Set<Class<?>> result = createEmptyClassesSet();
    Iterator<String> iter = classNames.iterator();
    while ( iter.hasNext() )
    {
      try
      {
        // Class.forName also initializes the class, so static initializers of each named class run
        // here. Only ClassNotFoundException is skipped; errors such as NoClassDefFoundError reach
        // the caller.
        result.add( Class.forName( iter.next() ) );
      }
      catch ( ClassNotFoundException e )
      {
        // Classes that cannot be loaded are skipped.
      }
    }
    return result;
  }


  /**
   * returns all "class path elements" (directories or jar files) of the
   * current class path as a set of Strings.
   */
  @Override
  public Set<String> getClassPathElements() 
                 throws SecurityException
  {
    Set<String> result = createEmptyStringSet();
    String classPath = System.getProperty( "java.class.path" );
    String pathSep = System.getProperty( "path.separator" );
    // StringTokenizer yields no empty tokens, e.g. "a.jar::b" gives {a.jar, b}.
    StringTokenizer tok = new StringTokenizer( classPath, pathSep );
    while ( tok.hasMoreTokens() )
    {
      result.add( tok.nextToken() );
    }
    return result;
  }


  /**
   * returns all resource names for every given classPathElement. 
   * Calls {@link #getResourceNames(String, boolean)}
   * for each String in the given classPathElements Set. 
   */
  @Override
  public Set<String> getResourceNames( Set<String> classPathElements,
                                       boolean    onlyClasses)
  {
    // A TreeSet, not a factory set, so this result is always sorted, and a name found in several
    // elements appears once.
    Set<String> result = new TreeSet<>();
    Iterator<String> iter = classPathElements.iterator();
    while ( iter.hasNext() )
    {
      String classPathElement = iter.next();
      try
      {
        result.addAll( getResourceNames(classPathElement,onlyClasses ) );
      }
      catch (Exception e)
      {
        logger.info("Exception occurred during reading class names from "
                   +classPathElement, e );
      }
    }//while
    return result;
  }


  /**
   * Checks all given class path elements for resources.
   * Calls {@link #getResourceNames(String, boolean)}
   * for each String in the given classPathElements Set. 
   * Resources that are found more than once are returned as a map of sets
   * of class path elements per resource name.
   */
  @Override
  public Map<String,Set<String>> getResourceNamesTwiceInClasspath( Set<String> classPathElements,
                                                                   boolean    onlyClasses )
  {
		// Maps each resource name to every element containing it. A name is counted once per
		// element because each element's names come as a set.
		Map<String,Set<String>> allClassNames = createEmptyMapOfSets(); 
    for
    (
      String classPathElement : classPathElements
    )
    {
      try
      {
     		final Set<String> resourceNames = getResourceNames( classPathElement, onlyClasses );
     		for( String resourceName : resourceNames ) 
     		{
     			Set<String> cpElementsInResult =
         	 allClassNames.get( resourceName );
     			if ( cpElementsInResult == null )
     			{
     				 cpElementsInResult = createEmptyStringSet();
     			}
     			cpElementsInResult.add(classPathElement);
     			allClassNames.put(resourceName, cpElementsInResult);
     		} 
      }
      catch (Exception e)
      {
        logger.info("Exception occurred during reading class names from "
                   +classPathElement, e );
      }
    }
    Map<String, Set<String>> result = createEmptyMapOfSets();
    for
    (
      Map.Entry<String, Set<String>> resultEntry : allClassNames.entrySet()
    )
    {
    	// Keeps names seen in more than one element, e.g. a.B in x.jar and y.jar gives
    	// {a.B=[x.jar, y.jar]}.
    	if ( resultEntry.getValue().size() > 1 )
    	{
    		result.put( resultEntry.getKey(), resultEntry.getValue() );
    	}
    }
    return result;
  }


  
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
   */
  @Override
  public Set<String> getResourceNames( String classPathElement,
                                       boolean    onlyClasses)
                 throws IOException,
                        SecurityException,
                        ZipException
  {
    Set<String> result = createEmptyStringSet();
    File cpeFile = new File( classPathElement );
    // A missing path, or a file not ending in .jar or .zip (any case), gives an empty set and no
    // exception.
    if ( cpeFile.exists() )
    {
      if ( cpeFile.isDirectory() )
      {
        // The directory is passed as both dir and rootDir, so names are relative to it.
        result.addAll( getResourceNames( cpeFile, cpeFile, onlyClasses ) );
      }
      else
      {
        String lowerCPE = classPathElement.toLowerCase();
        if ( lowerCPE.endsWith( JAR_POSTFIX )||
             lowerCPE.endsWith( ZIP_POSTFIX ) )
        {
          final ZipFile zippo = new ZipFile( cpeFile, ZipFile.OPEN_READ );
          result.addAll( getResourceNames( zippo, onlyClasses ) );
          zippo.close();
        }
      }
    }
    return result;
  }

  
  /**
   * returns a set with all resource names for the given class path element. The
   * given path can either be a directory or a jar file or a ZIP file.
   * If the given class path element does not exist, an empty set will be
   * returned.
   * @param classPathElement can be a directory or a JAR or a ZIP file.
   *                         If the given String is a ZIP or JAR file,
   *                         all files in the ZIP will also be checked
   *                         for resources. 
   * @return
   */
  public Set<String> getResourceNames( String classPathElement )
                 throws IOException,
                        SecurityException,
                        ZipException
  {
    // Unlike the overload with onlyClasses, names are returned raw: no class filter and no
    // conversion to dotted names. Manifest Class-Path entries use this form.
    final Set<String> result = createEmptyStringSet();
    final File cpeFile = new File( classPathElement );
    if ( cpeFile.exists() )
    {
      if ( cpeFile.isDirectory() )
      {
        result.addAll( getAllResourceNames( cpeFile, cpeFile ) );
      }
      else
      {
        final String lowerCPE = classPathElement.toLowerCase();
        if ( lowerCPE.endsWith( JAR_POSTFIX )||
             lowerCPE.endsWith( ZIP_POSTFIX ) )
        {
          final ZipFile zippo = new ZipFile( cpeFile, ZipFile.OPEN_READ );
          result.addAll( getAllResourceNames( zippo ) );
          zippo.close();
        }
      }
    }
    return result;
  }

  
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
  @Override
  public Set<String> getResourceNames( File dir, 
                                  File rootDir,
                                  boolean onlyClasses)
               throws IllegalStateException,
                    SecurityException,
                    NullPointerException 
  {
    final Set<String> result = createEmptyStringSet();
    final Set<String> allResourceNames = getAllResourceNames( dir, rootDir );
    for(String resourceName : allResourceNames )
    {
      if ( onlyClasses )
      {
        if ( isClassResource( resourceName ) )
        {
          result.add( convertToClassName( resourceName ) );
        }
      }
      else
      {
        if ( ! isClassResource( resourceName ) )
        {
          result.add( resourceName );
        }
      }
    }
    return result;
  }

  
  /**
   * Returns all resource names within dir and its subfolders.
   * The result will also contain class files and other resources, but
   * no manifest files. The result does not contain any directory as
   * resource. Class-Path entries of a manifest in rootDir/META-INF are
   * followed and their resources are added as well.
   * IMPORTANT: The resource names that are returned here are RELATIVE
   *            to the ROOT DIRECTORY!
   * @param dir The dir to search for resources.
   * @param rootDir The rootDir must be a parent directory of dir.
   * @return
   * @throws IllegalStateException If dir is not a child of rootDir.
   * @throws SecurityException, NullPointerException
   */
  public Set<String> getAllResourceNames( File dir, 
                                          File rootDir)
               throws IllegalStateException,
                      SecurityException,
                      NullPointerException 
  {
    Set<String> result = createEmptyStringSet();
    // dir must lie under rootDir, checked as a prefix of the absolute path strings.
    if ( ! dir.getAbsolutePath().startsWith( rootDir.getAbsolutePath() ) )
    {
      throw new IllegalStateException("dir has to be a child of rootDir!");
    }
    try
    {
      if (dir.isDirectory() )
      {
        // listFiles returns null for an unreadable directory; the resulting exception is caught
        // below and only logged.
        File[] files = dir.listFiles();
        for ( int i = files.length-1; i >= 0; i-- )
        {
          if ( files[i].isDirectory() )
          {
            result.addAll( getAllResourceNames( files[i], rootDir ) );
          }
          else
          {
            String lowerFileName = files[i].getName().toLowerCase();
            if ( isManifestFile( lowerFileName ) )
            {
              // Only a manifest directly in rootDir/META-INF is read. Any file whose name ends in
              // "manifest.mf" is left out of the result, wherever it lies.
              if ( files[i].getParentFile().equals( new File( rootDir, "META-INF" ) ))
              {
                // found manifest file in META-INF folder.
       			  	FileInputStream in = null;
       				  try
       				  {
       				  	in = new FileInputStream( files[i] );
       				  	final Manifest m = new Manifest( in );
  			   	  	final String internalClassPath = m.getMainAttributes().getValue("Class-Path");
  			   	  	if ( internalClassPath != null && 
  			   	  			 internalClassPath.length()>0 )
  			   	  	{
  			   	  		// Class-Path holds space-separated entries. Example: rootDir /app/classes
  			   	  		// with entry lib/x.jar reads /app/lib/x.jar.
  			   	  		final StringTokenizer tok = new StringTokenizer( internalClassPath, " ");
  			   	  		while ( tok.hasMoreTokens() )
  			   	  		{
           	         	final String classPathEntry = tok.nextToken(); 
           	         	// classPathEntry is resolved against the parent
           	          // directory of rootDir.
           	         	final String classpathEntryAbsolutePath = new File( rootDir.getParent(),
           	         			classPathEntry ).getAbsolutePath();
           	         	// The classPath element is either an jar, zip or a directory
           	         	result.addAll( getResourceNames( classpathEntryAbsolutePath ) );
           	      	}
           	     	}       				  	
       				  }
       				  catch ( IOException ioe )
       				  {
       				  	logger.warn( "Could not read manifest of class path element "+
       				  								rootDir.getAbsolutePath(),
       				  								ioe );
       				  }
       				  finally
       				  {
       				  	if ( in != null )
       				  	{
       				  		try
       				  		{
       				  			in.close();
       				  		}
       				  		catch (Exception e) 
       				  		{
       				  			// ignore
       				  		} 
       				  	} 
       				  }               
              }//if
            }
            else
            {
              // We take only a file path relative to rootDir, as in a
             // class loader.
              String fileName = files[i].getPath().substring( rootDir.getPath().length()+1 );
              result.add( fileName );
            }
          }
        }
      }
    }
    catch ( Exception e )
    {
      // Only the directory path is logged; names gathered before the failure are still returned.
      logger.info( "Error during access of directory " + 
                   dir.getPath() );
    }
    return result;
  }


 	private boolean isManifestFile( String fileName )
 	{
 		return 
 			fileName.endsWith( "manifest.mf" );
 	}


  /**
   * Same filtering as the directory variant; raw names from manifest Class-Path entries pass the
   * same filter.
   */
  @Override
	public Set<String> getResourceNames(  ZipFile zipFile,
															         boolean onlyClasses)
      				throws IllegalStateException
  {
  	final Set<String> allResources = getAllResourceNames( zipFile );
  	final Set<String> result = createEmptyStringSet();
  	for( String currentResource : allResources )
  	{
      if ( onlyClasses )
      {
        if ( isClassResource( currentResource ) )
        {
          result.add( convertToClassName( currentResource ) );
        }
      }
      else
      {
        if ( ! isClassResource( currentResource ) )
        {
          result.add( currentResource );
        }
      }
  	}
		return result;
	}


	private boolean isClassResource( final String currentResource )
  {
    // Case-sensitive: "A.CLASS" is not a class resource.
    return currentResource.endsWith( CLASS_POSTFIX );
  }


	public Set<String> getAllResourceNames(	ZipFile zipFile )
      				throws IllegalStateException
  {
    Set<String> result = createEmptyStringSet();
    Enumeration<?extends ZipEntry> files = zipFile.entries();
    while ( files.hasMoreElements() )
    {
      ZipEntry entry = files.nextElement();
      String lowerEntryName = entry.getName().toLowerCase();
      // Only the top-level manifest matches (any case). It is read, never listed; other entries
      // named manifest.mf are listed.
      if ( lowerEntryName.equals( "meta-inf/manifest.mf" ) )
      {
        InputStream in = null;
        try
        {
          in = zipFile.getInputStream( entry );
          final Manifest m = new Manifest( in );
          final String internalClassPath = m.getMainAttributes().getValue("Class-Path");
          if ( internalClassPath != null && 
               internalClassPath.length()>0 )
          {
            final StringTokenizer tok = new StringTokenizer( internalClassPath, " ");
            while ( tok.hasMoreTokens() )
            {
              final String classPathEntry = tok.nextToken(); 
              // classPathEntry can be either relative to the current jar
              // or an absolute path.
              final String absolutePath =
               getAbsolutePathForClasspathEntry( zipFile, classPathEntry );
              if ( logger.isDebugEnabled() )
              {
                logger.debug( "Add resource name for classpath entry \'"+classPathEntry+
                            "\': "+absolutePath );  
              }
              // Followed entries are added raw and unfiltered; onlyClasses is applied later by the
              // caller.
              result.addAll( getResourceNames( absolutePath ) );
                }
          }           
        }
        catch ( IOException ioe )
        {
          logger.warn( "Could not read manifest of zip file "+
                       zipFile.getName(),
                       ioe );
        }
        finally
        {
          if ( in != null )
          {
            try
            {
              in.close();
            }
            catch (Exception e) 
            {
              // ignore
            } 
          } 
        }               
      }
      else
      {
        // directory entries are not added
        if ( ! entry.isDirectory() )
        {
          result.add( entry.getName() ); 
        }
      }
    }
    return result;
  }


	/**
	 * Returns the absolute path to a classPathEntry. If the given 
	 * classPathEntry is already absolute, the given classPathEntry is
	 * returned as-is. A relative classPathEntry will be related to the
	 * parent dir of the given ZipFile.
	 * @param zipFile
	 * @param classPathEntry
	 * @return
	 */
	protected String getAbsolutePathForClasspathEntry( ZipFile zipFile,
																									   	 String  classPathEntry )
	{
		// Example: zip /app/lib/a.jar with entry b.jar gives /app/lib/b.jar; an absolute
		// /opt/c.jar is returned unchanged.
		final String zipFileName = zipFile.getName();
		final File classPathEntryFile = new File( classPathEntry );
		final String absolutePath;
		if ( classPathEntryFile.isAbsolute() )
		{
		  // The classpath element is absolute.
		  absolutePath =
		    classPathEntry; 
		}
		else
		{
		  // The classPathEntry is relative to the zip containing the
		  // manifest file.
		  absolutePath =
		    new File( new File( zipFileName ).getParent(),
		              classPathEntry )
		    .getAbsolutePath();
		}
		return absolutePath;
	}
  
  
  /**
   * Requires a name ending in ".class". Example: "/a/b/C.class" or "a\b\C.class" gives "a.b.C",
   * and "a/B$1.class" gives "a.B$1".
   */
  private String convertToClassName(String classFileName)
  {
    String result = null;
    String lowerCFN = classFileName.toLowerCase();
    if ( isClassResource( lowerCFN ) )
    {
      result = classFileName.substring(0,
                     classFileName.length()-CLASS_POSTFIX.length());
    }
    // Only one leading separator is removed.
    if (result.startsWith("\\") || result.startsWith("/") )
    {
      result = result.substring(1);
    }
    result = result.replace('\\','.');
    result = result.replace('/','.');
    return result;
  }

  /**
   * Hash collections give no ordering; subclasses override these for sorted or insertion order.
   */
  @Override
	public Set<Class<?>> createEmptyClassesSet()
	{
		return new HashSet<>();
	}

  @Override
	public Set<String> createEmptyStringSet()
	{
		return new HashSet<>();
	}

  @Override
	public Map<String, Set<String>> createEmptyMapOfSets()
	{
		return new HashMap<>();
	}
}
