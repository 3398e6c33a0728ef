package de.melletor.common.applinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.util.Collections;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads manifest and JAR entry information for a given class.
 */
public class ApplInfoReader {
	private static final Log LOGGER = LogFactory.getLog(ApplInfoReader.class);

	/**
	 * Class for which the information will be loaded
	 */
	private Class clazz = null;
	/**
	 * Filled on the first successful read. A null result is not kept, so every later call tries
	 * all readers again.
	 */
	private Manifest manifest = null;

	/**
	 * Creates a wrapper. Only use this instance to read information right
	 *  after instantiation.
	 * @param clazz    Class for which the information will be loaded
	 */
	public ApplInfoReader(Class clazz){
		super();
		this.clazz = clazz;
	}

	/**
	 * @return  Class for which the information will be loaded
	 */
	public Class getClazz(){
		return this.clazz;
	}

	/**
	 * Retrieve code source of the given class
	 * @return  CodeSource information of the given class or <code>null</code>
	 * 			if not available.
	 * @throws SecurityException in case of missing rights
	 */
	public CodeSource getCodeSource() throws SecurityException{
		// May return null, for example for classes without a code source. Callers inside this
		// class turn the resulting exception into a null result.
		return clazz.getProtectionDomain().getCodeSource();
	}


	/**
	 * Checks if a manifest file could be located for the given file.
	 * @return true if there IS manifest information, false otherwise
	 * @throws SecurityException in case of missing rights
	 */
	public boolean isInformationAvailable()	throws SecurityException{
		return (getManifest()!=null);
	}


	/**
	 * @return  Set of attributes names in main section of the loaded manifest.
	 * @throws SecurityException in case of missing rights
	 */
	public Set getMainAttributeNames() throws SecurityException{
		Set result = Collections.EMPTY_SET;
		Manifest mf = getManifest();

		if (mf!=null){
		    Attributes attr = mf.getMainAttributes();
		    // Read-only view of the manifest's live key set. The elements are Attributes.Name
		    // objects, not Strings.
		    result = Collections.unmodifiableSet(attr.keySet());
		}
		return result;
	}


	/**
	 * @param key  key of the attribute
	 * @return  main attribute value of the loaded manifest
	 * @throws SecurityException in case of missing rights
	 */
	public String getMainAttribute(String key) throws SecurityException{
		String result = null;
		Manifest mf = getManifest();

		if (mf!=null){
		    Attributes attr = mf.getMainAttributes();
		    // The key must be a valid attribute name. Otherwise Attributes throws, and that
		    // exception is not caught here.
		    result = attr.getValue(key);
		}
		return result;
	}


	/**
	 * @return  Set of attributes names in given section of the loaded manifest.
	 * @param section Section in manifest file.
	 * @throws SecurityException in case of missing rights
	 */
	public Set getAttributeNames(String section)
		throws SecurityException{

	    Set result = Collections.EMPTY_SET;
	    Manifest mf = getManifest();

	    if (mf!=null){
			Attributes attr = mf.getAttributes(section);
			if (attr!=null){
			    result = Collections.unmodifiableSet(attr.keySet());
			}
	    }

	    return result;
	}


	/**
	 * @param section Section in manifest file.
	 * @param key Key of attribute to retrieve
	 * @return  attribute value in given section of the loaded manifest.
	 * @throws SecurityException in case of missing rights
	 */
	public String getAttribute(String section, String key)
		throws SecurityException {
		String result = null;
	    Manifest mf = getManifest();
	    if (mf!=null){
			Attributes attr = mf.getAttributes(section);
			if (attr!=null){
			    result = attr.getValue(key);
			}
	    }

	    return result;
	}


	/**
	 * @return  manifest information or <code>null</code> in case of errors
	 * @throws SecurityException in case of missing rights
	 */
	protected Manifest getManifest()
		throws SecurityException{
		
		if (this.manifest==null){
			this.manifest = this.readManifest();
		}

		return this.manifest;
	}


	/**
	 * @return  manifest information or <code>null</code> in case of errors
	 * @throws SecurityException in case of missing rights
	 */
	protected Manifest readManifest()
		throws SecurityException{
	    // Order of attempts: JAR URL connection, then the location's raw stream, then an exploded
	    // directory. Every exception is swallowed, so failure always ends as null.
	    Manifest result = null;
	    try{
			CodeSource codeSource = getCodeSource();
			result = readManifestFromJar(codeSource);
			if (result==null) {
				result = readManifestFromJarInputStream(codeSource);
			}

			if (result==null) {
				result = readManifestFromFileSystem(codeSource);
			}

	    } catch (Exception e) {
	    }

	    return result;
	}

	/**
	 * Tries to load the JarFile corresponding to the
	 *  Codesource and load the JarEntry matching the class file.
	 * @return the corresponding JarEntry or <code>null</code> if not available
	 * @throws SecurityException in case of missing rights
	 */
	public JarEntry getClassJarEntry() throws SecurityException{
		JarEntry result = null;
		try{
			CodeSource codeSource = getCodeSource();
			// The entry name is built from the class name, e.g. de.melletor.Foo becomes
			// de/melletor/Foo.class and Outer$Inner becomes Outer$Inner.class.
			JarURLConnection jarCon = this.createJarConnection(codeSource, getClazz());
		    if (jarCon!=null){
		    	result = jarCon.getJarEntry();
		    }
	    } catch (Exception e) {
	    	// nothing to do here - simply return null
	    }
		return result;
	}
	

	protected JarURLConnection createJarConnection(CodeSource codeSource){
		// Without an entry name the URL points at the JAR root "!/", which is what the manifest
		// lookup needs.
		return this.createJarConnection(codeSource,(String)null);
	}

	protected JarURLConnection createJarConnection(CodeSource codeSource, Class clazzToGetAsEntry){
		String className = null;
		if (clazzToGetAsEntry!=null){
					className = clazzToGetAsEntry.getName();
					// build entry name
					className = className.replaceAll("\\.", "/");
					className = className + ".class";
		}
		return this.createJarConnection(codeSource, className);
	}
	
	protected JarURLConnection createJarConnection(CodeSource codeSource, String jarEntryName){
		JarURLConnection result = null;
		try{
		    String jarName = codeSource.getLocation().toString();
		    // A location of file:/app/x.jar becomes jar:file:/app/x.jar!/. A location already in
		    // jar: form is used as it is.
		    if (!jarName.startsWith("jar:")){
		        jarName = "jar:" + jarName + "!/";
		    }

		    if (jarEntryName!=null){
		    	jarName = jarName + jarEntryName;
		    }

	        LOGGER.debug("URL of JAR file we're trying to load: " + jarName);
		    URL localJarFileURL = new URL(jarName);

		    // openConnection does not connect yet. A location that is not a JAR fails later, in
		    // getManifest or getJarEntry, where the callers catch it.
		    result = (JarURLConnection)localJarFileURL.openConnection();
	    } catch (Exception e) {
	        LOGGER.debug("Could not create connection to JAR file!",e);
	    }		
		return result;
	}
	
	protected Manifest readManifestFromJar(CodeSource codeSource){
		Manifest result = null;
	    try{
	    	JarURLConnection localJarFile = this.createJarConnection(codeSource);
	        // If no connection could be created, the resulting NullPointerException is caught
	        // below and null is returned.
	        result = localJarFile.getManifest();
	    } catch (Exception e) {
	        LOGGER.debug("Could not load manifest from JAR file!",e);
	    }
	    return result;
	}


	protected Manifest readManifestFromJarInputStream(CodeSource codeSource){
		Manifest result = null;
	    InputStream jarStream = null;
	    try{
	    	jarStream = codeSource.getLocation().openStream();
	    	// The location's stream is read as a JAR. A stream that is no JAR gives no manifest.
	    	JarInputStream jarIn = new JarInputStream(jarStream);
			result = jarIn.getManifest();
		} catch (Exception e) {
	        LOGGER.debug("Could not load manifest from JAR by stream!",e);
		} finally {
			// Closes the stream even when the read failed.
			if (jarStream!=null){
				try {
					jarStream.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	protected Manifest readManifestFromFileSystem(CodeSource codeSource){
	    Manifest result = null;
	    InputStream in = null;
	    try{
	    	URL rootFolderURL = codeSource.getLocation();
	    	// Only file: URLs convert to a File, and escapes such as %20 are decoded by the URI.
	    	// Other schemes throw and give null.
	    	File rootFolder = new File(new URI(rootFolderURL.toExternalForm()));

	    	// Expects an exploded class directory, i.e. <root>/META-INF/MANIFEST.MF.
	    	File mfFile = new File(new File(rootFolder,"META-INF"),"MANIFEST.MF");
	    	if (mfFile.exists()){
	    		in = new FileInputStream(mfFile);
	    		result = new Manifest(in);
	    	}
	    } catch (Exception e) {
	        LOGGER.debug("Could not load manifest from file system!",e);
	    } finally {
	    	if (in!=null){
	    		try {
	    			in.close();
	    		} catch (Exception e) {

	    		}
	    	}
	    }
	    return result;
	}
}
