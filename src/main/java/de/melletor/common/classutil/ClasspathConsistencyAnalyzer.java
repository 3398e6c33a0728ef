package de.melletor.common.classutil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Checks that all classes with same name in all class path elements contain equal java byte code  
 */
public class ClasspathConsistencyAnalyzer
{

  private static final Log LOGGER = LogFactory.getLog(ClasspathConsistencyAnalyzer.class);

  private final Set<String> _classpathElements;
  private final Map<String, Set<String>> _consistencyProblemsByClassName;

  /**
   * Default behavior:
   * <ul>
   *   <li>ignore class files are completely identical</li>
   *   <li>compare at Java byte code level</li>
   *   <li>ignore different class versions and compilations from</li>
   * </ul>
   * 
   * @throws IOException
   */
  public ClasspathConsistencyAnalyzer() throws IOException
  {
    // Defaults: ignore equal classes, compare disassembled byte code, and ignore every
    // ByteCodeItem.
    this(true, true, ByteCodeItem.values());
  }

  /**
   * <p>
   * Sets up the analyzer for the current java class loader, using the given settings.
   * Afterwards all results calculated on the basis of this setting can be requested
   * to analyze certain classes or jar files and inspect the results. All analyzing and comparing
   * happens in the constructor.
   * </p><p>
   * If the constructor does not throw an exception it does NOT mean that there are no classpath
   * consistency problems! One must explicitly test if there are such problems for the classes 
   * and/or jars of interest.
   * </p>
   * 
   * @param ignoreEqualClasses            boolean indicating whether to ignore class files which are the same in all locations
   * @param compareByteCode               boolean indicating whether byte code comparisons should be used
   * @param ignorableByteCodeDifferences  byte code differences that should be ignored (e.g., both class file version and compile from)
   * 
   * @throws IOException  
   */
  public ClasspathConsistencyAnalyzer(final boolean ignoreEqualClasses, 
                                      final boolean compareByteCode, 
                                      final ByteCodeItem... ignorableByteCodeDifferences) throws IOException
  {
    
    /* Log what we are about to do */
    
    LOGGER.info("Analyzer settings:");
    
    if (ignoreEqualClasses)
    {
      LOGGER.info("    Equal classes will be ignored");
      
      if(compareByteCode)
      {
        LOGGER.info("    Class comparision will be done on Java Byte Code");
        
        if(ignorableByteCodeDifferences.length > 0)
        {
          LOGGER.info("    Java Byte Code differences that will be ignored: " + Arrays.toString(ignorableByteCodeDifferences));
        }
      }
      else
      {
        LOGGER.info("    Class comparision will be done as bynary compare of class file contents");
      }
    }
    else
    {
      LOGGER.info("    Equal classes will be counted");
    }
    
    /* Worker to retrieve all class names from the given classpath */
    
    final Worker worker = new Worker();
    
    // Elements come from the running JVM's java.class.path; Worker keeps them sorted.
    _classpathElements = worker.getClassPathElements();
    _consistencyProblemsByClassName = new TreeMap<>();
    
    LOGGER.info("Analyze classes in the following " + _classpathElements.size() + " classpath elements:");
    
    for(final String classpathElement : _classpathElements)
    {
      LOGGER.info("    " + classpathElement);
    }

    /* Get all classes that occur multiple times */
    
    final Map<String, Set<String>> resourceNamesTwiceInClasspath = worker.getResourceNamesTwiceInClasspath(_classpathElements, true);
    
    final Set<ByteCodeItem> ignorableByteCodeDifferencesSet = new HashSet<>(Arrays.asList(ignorableByteCodeDifferences));
    
    final Set<Long> checkSums = new HashSet<>();
    
    /* We have to check all classes that are multiple times in the classpath */
    for( final String className : resourceNamesTwiceInClasspath.keySet() )
    {
    	final Set<String> classpathElements = resourceNamesTwiceInClasspath.get(className);
    	
    	if ( ignoreEqualClasses )
      {
      	// The set is shared across classes and must be emptied so each class is compared only
      	// against its own copies.
      	checkSums.clear();
        
      	/* Calculate check sums for all class files and remind the different ones */
      	
        for(final String classpathElement: classpathElements) 
        {
          final byte[] classFileContent =  
          getClassFileContent( className, classpathElement );
          Long checkSum;
          
          if( compareByteCode )
          {
            // The checksum is taken over the textual disassembly, not the raw bytes, so items left
            // out of that text cannot make two copies differ.
            String byteCode = getByteCode(classFileContent, ignorableByteCodeDifferencesSet);
            
            try 
            (
              InputStream inputStream = new ByteArrayInputStream(byteCode.getBytes());
            )
            {
              checkSum = calculateCheckSum(inputStream);
            }
          }
          else
          {
            try
            (
              ByteArrayInputStream inputStream = new ByteArrayInputStream(classFileContent);
            )
            {
              checkSum = calculateCheckSum(inputStream);
            }
          }
                    
        	// Equal CRC32 values count as equal content; a single entry after the loop means all
        	// copies of the class matched.
        	checkSums.add( checkSum );
        }
      }
    	
    	/* Only remind those classes if the class file are not the same in all locations */
    	
      if(!ignoreEqualClasses || checkSums.size() > 1)
      {
      	_consistencyProblemsByClassName.put(className, classpathElements);
      	
      	LOGGER.info("Found " + className + " in " + classpathElements.size() + " classpath elements:");
      	
      	for(final String classpathElement: classpathElements)
        { 
      	  LOGGER.info("    " + classpathElement);
        }
                  
      	// The logged dumps are built with no ignorable items, so they show version and source even
      	// where the comparison ignored them.
      	if(compareByteCode)
      	{
      	  for(final String classpathElement : classpathElements)
          { 
            LOGGER.info("Byte code of class " + className + " in " + classpathElement + ":\n" + getByteCode(className, classpathElement));
          }
      	}
      }
    }
  }

  /**
   * Just return all class path elements.
   * 
   * @return
   */
  public Collection<String> getAllClasspathElements()
  {
    // The stored set is returned directly.
    return _classpathElements;
  }

  /**
   * Just like {@link #getClasspathElementForPattern(String)} but with an implicit
   * ".*&#47;[artifactId]&#47;[artifactVersion]&#47;[artifactId]-[artifactVersion].jar$" pattern.
   */
  public String getClasspathElementForArtifact(final String artifactId)
  {
    // artifactId is inserted into the regex unquoted, so a '.' in it matches any character.
    // Example: "foo" matches "/repo/foo/1.2/foo-1.2.jar".
    return getClasspathElementForPattern(".*/" + artifactId + "/[^/]*/" + artifactId + "-[^/]*\\.jar$");
  }

  /**
   * Checks the occurrence of the given pattern in all classpath elements and returns
   * the one that matches the pattern or throws an exception if either no element
   * matches or more than one element matches the pattern.
   * 
   * @param pattern  Pattern to be used via {@link String#matches(String)}
   * 
   * @throws IllegalArgumentException  If no or more than one element matches the pattern.
   *
   * @return
   */
  public String getClasspathElementForPattern(final String pattern) throws IllegalArgumentException
  {
    // matches() requires the pattern to cover the whole path, not a substring.
    final Pattern compiledPattern = Pattern.compile(pattern);
    final Set<String> matchingElements = new HashSet<>();
    
    for(final String classpathElement : _classpathElements)
    {
      if(compiledPattern.matcher(classpathElement).matches())
      {
        matchingElements.add(classpathElement);
      }
    }
    
    if(matchingElements.isEmpty())
    {
      throw new IllegalArgumentException("Did not find classpath element for pattern " + pattern);
    }
    if(matchingElements.size() > 1)
    {
      throw new IllegalArgumentException("Found " + matchingElements.size() + " classpath elements for pattern " + pattern + ": " + 
                                         Arrays.toString(matchingElements.toArray()));
    }
    
    return matchingElements.iterator().next();
  }

  /**
   * Return all classes that appear in more than one classpath element and were
   * recorded as consistency problems.
   * 
   * @return  Collection of all classes that require further analyzing.
   */
  public Collection<String> getClassesInMultipleClasspathElements()
  {
    return _consistencyProblemsByClassName.keySet();
  }

  /**
   * Returns all elements of the class path that contain the given class.
   * 
   * @param className  The class name to return all class path elements for
   * 
   * @return Collection of all class path elements that contain the given class,
   *         or null if the class was not recorded as a consistency problem.
   */
  public Collection<String> getClasspathElements(final String className)
  {
    // The stored set is returned directly.
    return _consistencyProblemsByClassName.get(className);
  }

  /**
   * Get a String representation of the class with the given name.
   * 
   * @param className         The name of the class for which a String representation is returned. 
   * @param classpathElement  A classpath element that contains the respective class. 
   * 
   * @return
   * @throws IOException
   */
  public String getByteCode(String className, String classpathElement) throws IOException 
  {
    final byte[] classFileContent = 
    getClassFileContent(className, classpathElement);
    final Set<ByteCodeItem> ignorableByteCodeDifferences = Collections.emptySet();
    return getByteCode(classFileContent, ignorableByteCodeDifferences);
  }

  /**
   * ClassHelperWorker that returns sorted sets and maps 
   */
  private class Worker extends ClassHelperWorker 
  {
    /**
     * Tree collections keep class names and elements sorted in results and log output.
     */
    @Override
    public Set<String> createEmptyStringSet() 
    {
      return new TreeSet<>();
    }

    @Override
    public Set<Class<?>> createEmptyClassesSet() 
    {
      return new TreeSet<>();
    }

    @Override
    public Map<String,Set<String>> createEmptyMapOfSets()
    {
      return new TreeMap<>();
    }

    /**
     * Unlike the base class, Class-Path entries of the manifest are not followed.
     */
    @Override
    public Set<String> getAllResourceNames(final ZipFile zipFile) throws IllegalStateException 
    {
      Set<String> result = createEmptyStringSet();
      Enumeration<? extends ZipEntry> files = zipFile.entries();

      while (files.hasMoreElements()) 
      {
        ZipEntry zipEntry = files.nextElement();
        String lowerEntryName = zipEntry.getName().toLowerCase();
        
        if (!lowerEntryName.equals("meta-inf/manifest.mf")) 
        {
          if (!zipEntry.isDirectory()) 
          {
            result.add(zipEntry.getName());
          }
        }
      }
      return result;
    }
  }

  /**
   * Get the byte array of the class file content, from a directory or from a jar or zip file.
   */
  private static byte[] getClassFileContent(String className, String classpathElement) throws IOException 
  {
    // Turns a dotted name into an entry path, e.g. "a.b.C" gives "a/b/C.class"; zip entries always
    // use '/'.
    String classFilePath = className.replace('.', '/') + ".class";

    File classpathFile = new File(classpathElement);
    if (classpathFile.isDirectory()) {
        return Files.readAllBytes(new File(classpathFile, classFilePath).toPath());
    }

    // Anything that is not a directory is opened as a zip; ZipFile throws if it is missing or not
    // a zip.
    try (ZipFile zipFile = new ZipFile(classpathElement)) 
    {    
      ZipEntry zipEntry = zipFile.getEntry(classFilePath);
      
      if (zipEntry != null)
      {
        try
        ( 
          InputStream inputStream = zipFile.getInputStream(zipEntry);
        )
        {
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int len;
          while ((len = inputStream.read(buffer)) != -1) {
              os.write(buffer, 0, len);
          }
          return os.toByteArray();
        }
      }
      else
      {
        System.err.println(className + " not found in " + classpathElement);
      }
    }
    return null;
  }

  /**
   * Get a String representation of the byte code that can be used in diff-like tools for debugging purposes.
   * 
   * @param classFileContent              The class binary data (class file content).
   * @param ignorableByteCodeDifferences  Byte code items to leave out of the representation.
   * 
   * @return  A String representation of the class that can be used in diff-like tools.
   * @throws IOException
   */
  private static String getByteCode(final byte[] classFileContent, final Set<ByteCodeItem> ignorableByteCodeDifferences) throws IOException 
  {
      StringWriter stringWriter = new StringWriter();
      // When ClassVersion is ignored, every version is printed as 0. When CompiledFrom is ignored,
      // the whole source visit, including any debug extension, is dropped. Either way two copies
      // differing only there give identical text.
      TraceClassVisitor traceClassVisitor = new TraceClassVisitor(null, new Textifier(Opcodes.ASM6)
      {
          @Override
          public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
          {
              super.visit(ignorableByteCodeDifferences.contains(ByteCodeItem.ClassVersion) ? 0 : version, access, name, signature, superName, interfaces);
          }

          @Override
          public void visitSource(String file, String debug)
          {
              if ( ! ignorableByteCodeDifferences.contains(ByteCodeItem.CompiledFrom) )
              {
                  super.visitSource(file, debug);
              }
          }
      }, new PrintWriter(stringWriter));

      // Flags 0 parse everything, including debug info, so differing line numbers or local
      // variable names still make the copies differ.
      new ClassReader(new ByteArrayInputStream(classFileContent)).accept(traceClassVisitor, 0);
      return stringWriter.toString();
  }

  /** 
   * Calculate checksum for given stream.
   * 
   * @param inputStream InputStream 
   * @return checksum for inputStream 
   * @throws IOException 
   */
  private static Long calculateCheckSum(InputStream inputStream) throws IOException 
  {
    Long checkSum;
    try 
    (
      CheckedInputStream check = 
        new CheckedInputStream(inputStream, 
    	new CRC32());
      BufferedInputStream in = new BufferedInputStream(check);
    )
    {
    	// Every byte has to pass through the CheckedInputStream for the CRC to cover the whole
    	// stream.
    	while (in.read() != -1) 
    	{
        // Read all bytes to get proper checksum
      }
      // CRC32 yields an unsigned 32-bit value held in a long.
      checkSum = check.getChecksum().getValue();
    }
    return checkSum;
  }

  /**
   * Different items that can be ignored when comparing Java byte code.
   */
  public enum ByteCodeItem 
  {
    /** The class version at the beginning of the class file (reflecting the source / target Java version, e.g. 1.8) */
    ClassVersion,
    
    /** The "Compiled from" note, the class file itself has about the name of source file from which the class was compiled */
    CompiledFrom
  }
}
