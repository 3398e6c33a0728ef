package de.melletor.common.file;

import de.melletor.common.streams.StreamCopier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil
{
    /**
     * Backslash and slash as chars, used to turn Windows paths into zip entry names.
     */
    private final static char dosFileSeparator = 0x5C;  // \
    private final static char unixFileSeparator = 0x2F; // slash


    private FileUtil()
    {
    }


    /**
     * @param path
     * @return true = Verzeichnis konnte gelöscht werden, false = Verzeichnis konnte nicht gelöscht werden
     */
    public static boolean deleteDirectoryStructure( File path )
    {

        if ( path.isDirectory() )
        {
            // Children are removed first because File.delete fails on a non-empty directory.
            // Failures below the top are ignored; only the result for path itself is returned. A
            // plain file is deleted directly.
            File[] files = path.listFiles();

            for ( int i = 0; i < files.length; i++ )
            {
                if ( files[i].isDirectory() )
                {
                    deleteDirectoryStructure( files[i] );
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return ( path.delete() );
    }


    public static File createTempDir( String tempDirPrefix ) throws IOException
    {
        // The temp file only reserves a unique name. It is deleted and replaced by a directory
        // under that name.
        File tempFile = File.createTempFile( tempDirPrefix, "" );
        String tempFileName = tempFile.getAbsolutePath();
        tempFile.delete();
        File tempDir = new File( tempFileName );
        tempDir.mkdirs();
        return tempDir;
    }


    /**
     * Packt das übergebene Verzeichnis Rekursiv als ZIP-Strom in den Strom gzippedOut.
     * 
     * @param dirToZip
     * @param gzippedOut
     * @throws IOException, FileNotFoundException
     */
    public static void zipAll( File dirToZip, OutputStream gzippedOut ) throws IOException
    {
        ZipOutputStream zipStream = null;
        try
        {
            // Only the contents are packed, so entries are relative to dirToZip and it has no
            // entry of its own.
            File[] dirlist = dirToZip.listFiles();
            zipStream = new ZipOutputStream( gzippedOut );

            for ( int i = 0; i < dirlist.length; i++ )
            {
                zip( dirlist[i], "", zipStream );
            }
            // Writes the central directory, so that an error there is thrown, not dropped below.
            zipStream.finish();
            zipStream.flush();
        }
        finally
        {
            try
            {
                // Closing the zip stream also closes gzippedOut; errors on that close are dropped.
                zipStream.close();
            }
            catch ( Exception ignore )
            {

            }
        }
    }


    /**
     * Packt @param fileToZip und wenn dies ein Verzeichnis ist IN der ZIP-Strom @param zipStream.
     * Die entsprechenden Entries erhalten den Pfad @param zipRootDirName
     * 
     * @param fileToZip
     * @param zipRootDirName
     * @param zipStream
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void zip( File fileToZip, String zipRootDirName, ZipOutputStream zipStream )
            throws IOException
    {
        // With root "" the name is just "a.txt". Under root "docs" it becomes "docs/a.txt".
        String zipEntryName = fixZipDirName( zipRootDirName ) + fileToZip.getName();

        if ( !fileToZip.isDirectory() )
        {
            zip( new BufferedInputStream( new FileInputStream( fileToZip ) ), zipEntryName, zipStream );
        }
        else
        {
            // The directory gets its own "name/" entry, even when empty, before its children are
            // added under it.
            zip( zipEntryName, zipStream );
            File[] dirlist = fileToZip.listFiles();
            for ( int i = 0; i < dirlist.length; i++ )
            {
                zip( dirlist[i], zipEntryName, zipStream );
            }
        }
    }


    /**
     * Example: "\\docs\\a.txt" becomes "docs/a.txt". Zip names use slashes and must not start with
     * one.
     */
    public static String fixZipEntryName( String zipEntryName )
    {
        String result = zipEntryName.replace( dosFileSeparator, unixFileSeparator );
        while ( result.length() > 0 && result.charAt( 0 ) == unixFileSeparator )
        {
            result = result.substring( 1 );
        }
        return result;
    }


    /**
     * "docs" becomes "docs/", and "" stays "" so top-level entries get no prefix.
     */
    public static String fixZipDirName( String zipDirName )
    {
        String result = fixZipEntryName( zipDirName );

        if ( ( result != null ) && ( result.length() > 0 ) && ( result.charAt( result.length() - 1 ) != unixFileSeparator ) )
        {
            result += unixFileSeparator;
        }
        return result;
    }


    public static void zip( String zipDirectoryName, ZipOutputStream zipStream ) throws IOException
    {
        // An entry with no data whose name ends in a slash, which ZipEntry treats as a directory.
        zip( ( InputStream ) null, fixZipDirName( zipDirectoryName ), zipStream );
    }


    public static void zip( InputStream in, String zipEntryName, ZipOutputStream zipStream ) throws IOException
    {
        zip( in, zipEntryName, zipStream, true );
    }


    /**
     * Only the entry is closed, never zipStream. The input is closed only when closeInputStream is
     * true, and errors on that close are ignored.
     */
    public static void zip( InputStream in, String zipEntryName, ZipOutputStream zipStream, boolean closeInputStream ) throws IOException
    {
        zipStream.putNextEntry( new ZipEntry( fixZipEntryName( zipEntryName ) ) );
        if ( in != null )
        {
            StreamCopier copier = new StreamCopier( in, zipStream );
            copier.copyData();
            zipStream.flush();
            if ( closeInputStream )
            {
                try
                {
                    in.close();
                }
                catch ( Exception ignore )
                {

                }
            }
        }
        zipStream.closeEntry();
    }
}
