/*
 * Installs and uninstalls a downloaded language pack. Install empties or creates a staging folder
 * for the language, then copies the language list files from assets. It unzips the pack into
 * staging, unwrapping each .mp3 entry that is itself a zip, and moves the files into the native
 * data directory. It then copies the PNGs that help pages reference, writes a metadata file
 * listing the deployed files, registers the language with the core and deletes the pack.
 * extractedFileList and deployedFileList carry state between steps, so extractFiles must run
 * before moveExtractedFiles, which must run before copyHelpFileResources and createMetadataFile.
 * Uninstall reads the metadata file back, keeps every .zkb.le file that another language's
 * metadata lists, deletes the rest and unregisters the language.
 */
package com.solnelio.android.langpack;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Installer
{
    /**
     * 20 KiB (20480 bytes), used for the byte arrays in copy and extractFiles and for most of the
     * buffered stream wrappers.
     */
    private static final int BUFFER_SIZE = 20 * 1024;

    /**
     * Captures the quoted text ending in .png, stopping at the first closing quote; for example,
     * the line <img src="keys/a.png"> yields keys/a.png.
     */
    private static final String PNG_SEARCH_PATTERN_STRING = "\"([^\"]+?\\.png)\"";

    /**
     * Pack entries with this extension are opened as a zip archive. If it holds an entry, that
     * entry's data is unpacked; otherwise the file is only renamed. In both cases the name loses
     * this extension.
     */
    private static final String COMPRESSION_FILE_EXTENSION = ".mp3";

    private static final String HTML_HELP_EXTENSION = ".htm";
    
    /**
     * Relative to the data directory; the constructor appends the language name, so language fr
     * stages into NATIVE_DATA_FILE_DIR + "/langugageDownload/fr/".
     */
    private static final String STAGING_FOLDER = "langugageDownload/";
    /**
     * Marks an entry that this install did not deploy because a file of that name was already in
     * assets or in the data directory. getAllZkbs strips it before collecting ZKB names.
     */
    private static final String REQUIRES_TAG = "[REQ]";

    /**
     * Each install copies these from the assets files/ folder into the data directory, but only
     * when a copy is not already there.
     */
    private final String languageListFiles[] = { "helplanguages.lst", "languages.lst"};
    
    private String stagingFolderName;

    private String languagePackFileName;

    /**
     * Filled by extractFiles with full staging paths of written files, or with [REQ]-tagged raw
     * entry names for entries it skipped.
     */
    private final List<String> extractedFileList;
    /**
     * Filled by moveExtractedFiles with full data-directory paths, tagged or not. The metadata
     * file records exactly this list, and copyHelpFileResources scans it.
     */
    private List<String> deployedFileList;
    private String languageName;
    
    private AssetManager assetManager;
    private SwypeApplication swypeApplication;
    private SwypeCore core;

    /**
     * Full path of <language>.mdf in the data directory; uninstall reads it and getAllZkbs skips
     * it.
     */
    String metadataFileName;

    static final String LANGUAGE_METADATA_FILE_EXT = ".mdf";

    /**
     * getApplicationContext() must return a SwypeApplication or the cast throws
     * ClassCastException. All paths are derived once here from the language name.
     */
    public Installer( String languageName, Context context )
    {
        this.languageName = languageName;
        extractedFileList = new LinkedList<String>();
        deployedFileList = new LinkedList<String>();
        stagingFolderName = CanonicalizeFileName( STAGING_FOLDER + languageName ) + "/";
        metadataFileName = CanonicalizeFileName( languageName +  LANGUAGE_METADATA_FILE_EXT );
        assetManager = context.getAssets();
        swypeApplication = (SwypeApplication) context.getApplicationContext();
        core = swypeApplication.getSwypeCore();
    }

    /**
     * Existing copies are never overwritten, so an updated list in assets is not picked up once a
     * file exists.
     */
    protected void copyLanguageConfigFiles() throws IOException
    {
        // Make sure the language list files are installed
        for(String str : languageListFiles)
        {
            File f = new File(str);
            String source = "files/" + str;
            String destination = SwypeApplication.NATIVE_DATA_FILE_DIR + "/" + f.getName();
            
            if(false == fileExists(destination))
            {
                copyAssetTo(source, destination);
            }
        }
    }
    
    /**
     * A missing or unreadable metadata file is swallowed and leaves the list empty; only the
     * metadata deletion and config removal then take effect. The results of the individual deletes
     * are ignored.
     */
    public synchronized void uninstall() throws Exception
    {
        List<String> filesToDelete = new LinkedList<String>();

        try
        {
            filesToDelete = readMetadataFile();
        }
        catch(Exception e)
        {
        }

        // Filter out files that are in use (like ZKBs)
        filterConflictingFiles(filesToDelete);

        // Delete the rest of the files orphaned by this language
        for(String file : filesToDelete)
        {
            deleteFile(file);
        }

        // Remove the metadata file
        deleteFile(metadataFileName);

        // Remove language name entry from config file
        removeLanguageFromConfigFile();
    }

    private boolean deleteFile(String fileName)
    {
        File file = new File(fileName);

        // File.delete returns false instead of throwing when the file is missing or is a non-empty
        // directory.
        return(file.delete());
    }

    /**
     * List.remove(Object) drops only the first equal entry per ZKB name. Matching is exact,
     * case-sensitive string equality against the full paths stored in metadata files.
     */
    private void filterConflictingFiles(List<String> filesToDelete)
            throws IOException
    {
        // Keep the ZKB files that other installed languages still list
        List<String> allZKBs = getAllZkbs();
        for (String zkb : allZKBs)
        {
            filesToDelete.remove(zkb);
        }
    }

    /**
     * Collects entries from every other language's .mdf whose lowercased name ends in .zkb.le,
     * with any [REQ] prefix removed; "[REQ]/d/en.zkb.le" adds "/d/en.zkb.le". Duplicates across
     * languages are kept.
     */
    protected List<String> getAllZkbs() throws IOException
    {
        File rootDir = new File(SwypeApplication.NATIVE_DATA_FILE_DIR);

        FilenameFilter filter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return(name.endsWith(LANGUAGE_METADATA_FILE_EXT));
            }
        };

        String[] metadataFiles = rootDir.list(filter);
        
        List<String> allZKBs = new LinkedList<String>();
        
        for (String mdfFile : metadataFiles)
        {
            // list() returns bare names, so the data directory is prefixed both to compare with
            // metadataFileName and to open the file.
            String metafile = CanonicalizeFileName(mdfFile);

            if(false == metadataFileName.equals(metafile))
            {
                List<String> fileList = readMetadataFile(metafile);
                for (String file : fileList)
                {
                    if (file.toLowerCase().endsWith(".zkb.le"))
                    {
                        if (file.startsWith(REQUIRES_TAG))
                        {
                            allZKBs.add(file.substring(REQUIRES_TAG.length()));
                        }
                        else
                        {
                            allZKBs.add(file);
                        }
                    }
                }
            }
        }
        
        return(allZKBs);
    }
    
    /**
     * Each line becomes one entry as is, with no trimming, so a blank line yields an empty string.
     * A missing file throws FileNotFoundException, and the reader is closed in finally.
     */
    protected List<String> readMetadataFile(String fileName) throws IOException
    {
        BufferedReader reader = null; 
        List<String> fileList = new LinkedList<String>();
        String file;

        try
        {
            reader = new BufferedReader(new FileReader(fileName), 8192);

            while((file = reader.readLine()) != null)
            {
                fileList.add(file);
            }
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        
        return (fileList);
    }
    
    protected List<String> readMetadataFile() throws IOException
    {
        return(readMetadataFile(metadataFileName));
    }

    /**
     * Each later step runs only if the earlier one reported success. The config files are copied
     * whatever the staging state. An exception from any step propagates, and the staging folder is
     * removed only when every step returns normally.
     */
    public void install(String languagePackFileName) throws Exception
    {
        boolean stagingFolderReady;
        
        this.languagePackFileName = languagePackFileName;
        
        // An existing folder is emptied of leftovers from an earlier run. If emptying or mkdirs
        // reports false, nothing is extracted.
        if (fileExists(stagingFolderName))
        {
            stagingFolderReady = deleteAllFiles(stagingFolderName);
        }
        else
        {
            stagingFolderReady = makeStagingFolder();
        }
        
        // Make sure the language list files are installed
        copyLanguageConfigFiles();
        
        if (stagingFolderReady)
        {
            // Extract files from language pack to staging folder
            boolean isExtracted = extractFiles();
            if (isExtracted)
            {
                // Move extracted files to appropriate location
                boolean isMoved = moveExtractedFiles();
                if (isMoved)
                {
                    // copy pngs from asset folder
                    copyHelpFileResources();
                    
                    // Create language description meta data file
                    createMetadataFile();
                    
                    // Add language name to configuration data file
                    addLanguageToConfigFile();
                    
                    // Delete language pack file
                    deleteDownloadedFile();
                }
            }
            
            // Delete staging folder
            deleteStagingFolder();
        }
    }

    /**
     * Runs after moveExtractedFiles, because it reads deployed paths. A PNG is copied only when it
     * is not already in the data directory and it exists in assets.
     */
    private void copyHelpFileResources() throws IOException
    {
        for (String fileName : deployedFileList) 
        {
            if (fileName.endsWith(HTML_HELP_EXTENSION)) 
            {
                List<String> pngFiles = getHelpResourcesFromFile(fileName);

                if (pngFiles.size() > 0) 
                {
                    for (String file : pngFiles) 
                    {
                        // The PNG reference is used as a path relative to both the data directory
                        // and the assets files/ folder.
                        String filePath = SwypeApplication.NATIVE_DATA_FILE_DIR + "/" + file;
                        if(false == fileExists(filePath) && assetExists(file))
                        {
                            // copy it over to the local folder
                            String assetPath = "files/" + file;
                            copyAssetTo(assetPath, filePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * find() is called once per line, so only the first PNG reference on a line is kept; repeats
     * across lines are dropped by the contains check. Any exception, including a missing file,
     * returns what was collected so far. closeStream is set only after the reader is built, so
     * close is never called on null.
     */
    public List<String> getHelpResourcesFromFile(String fileName)
    {
        List<String> resources = new LinkedList<String>();
        boolean closeStream = false;
        BufferedReader reader = null; 
        
        try
        {
            reader = new BufferedReader(new FileReader(fileName));
            closeStream = true;
            
            String line;
            Pattern pattern = Pattern.compile(PNG_SEARCH_PATTERN_STRING);
            while ((line = reader.readLine()) != null)
            {
                Matcher match = pattern.matcher(line);
                if (match.find())
                {
                    String resource = match.group(1);
                    if (null != resource && !resources.contains(resource))
                    {
                        resources.add(resource);
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(closeStream)
            {
                try
                {
                    reader.close();
                }
                catch(Exception ee)
                {
                }
            }
        }
        
        return resources;
    }

    /**
     * Returns the core's result; install ignores it.
     */
    private boolean addLanguageToConfigFile()
    {
        return core.addLanguageToConfigFile(languageName);
    }

    private boolean removeLanguageFromConfigFile()
    {
        return core.removeLanguageFromConfigFile(languageName);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private void deleteStagingFolder() throws IOException
    {
        deleteAllFiles(stagingFolderName);

        File folder = new File(stagingFolderName);
        folder.delete();
    }

    /**
     * Called only when the folder is absent; mkdirs also creates missing parents such as the
     * langugageDownload folder.
     */
    private boolean makeStagingFolder()
    {
        File folder = new File(stagingFolderName);
        
        return(folder.mkdirs());
    }

    /**
     * Untagged files are renamed from staging into the data directory under their base name alone,
     * so staged sub/x.dat lands as data/x.dat. Tagged entries are not moved; they get the
     * data-directory prefix and keep the tag, so "[REQ]en.zkb.le" becomes "[REQ]" + dir +
     * "/en.zkb.le". The first failed rename stops the loop and returns false. Files moved before
     * it stay in place and stay listed.
     */
    private boolean moveExtractedFiles()
    {
        boolean success = true;
        
        for (String fileName : extractedFileList)
        {
            if (fileName.startsWith(REQUIRES_TAG))
            {
                String actualFileName = fileName.substring(REQUIRES_TAG.length());
                String moveTo = CanonicalizeFileName(actualFileName);
                deployedFileList.add(REQUIRES_TAG + moveTo);
            }
            else
            {
                File file = new File(fileName);
                String moveTo = CanonicalizeFileName(file.getName());
                File newPath = new File(moveTo);
                success = file.renameTo(newPath);
                if (!success)
                {
                    break;
                }
                deployedFileList.add(moveTo);
            }
        }
        
        return(success);
    }

    /**
     * Deletes direct children only and stops at the first failure; a child that is a non-empty
     * directory makes delete return false.
     */
    private boolean deleteAllFiles(String folderName) throws IOException
    {
        boolean success = false;
        
        File folder = new File(folderName);
        
        String[] fileList = folder.list();
        
        // list() returns null for a missing path or a non-directory, so both cases count as
        // success here.
        if(null == fileList || 0 == fileList.length)
        {
            // Nothing to delete in an empty or missing folder; report success.
            return true;
        }
        
        for (String fileName : fileList)
        {
            File file = new File(folder, fileName);
            success = file.delete();
            if(!success)
            {
                break;
            }
        }
        
        return success;
    }

    /**
     * Writes one entry per line with \n and overwrites any existing file. If a write fails, the
     * IOException propagates after the writer is closed.
     */
    protected boolean createMetadataFile() throws IOException
    {
        Log.d( "Swype", "Creating metadata file" );
        
        Writer writer = null;
        boolean isReady = false;
        
        try
        {
            writer = new BufferedWriter(new FileWriter(metadataFileName));
            
            for(String fileName : deployedFileList)
            {
                Log.d( "Swype", "Metadata file name: " + fileName );
                
                writer.write(fileName);
                writer.write("\n");
            }

            isReady = true;
        }
        finally
        {
            if(writer != null)
            {
                writer.close();
            }
        }
        
        return(isReady);
    }

    /**
     * Streams each entry once. Directory entries are skipped, and parent folders are created for
     * nested names. An entry found in assets under files/ or already at its data-directory path is
     * not written and is recorded with the tag instead. Returns true only after the whole archive
     * is read.
     */
    protected boolean extractFiles() throws IOException
    {
        ZipInputStream languagePackZipInputStream = null;
        boolean isExtracted = false;
        
        try
        {
            InputStream languagePackInputStream = new FileInputStream(languagePackFileName);

            languagePackZipInputStream = new ZipInputStream(new BufferedInputStream(languagePackInputStream, BUFFER_SIZE));
            
            ZipEntry languageResourceZipEntry;
            byte[] fileDataBuffer = new byte[BUFFER_SIZE];

            while ((languageResourceZipEntry = languagePackZipInputStream.getNextEntry()) != null)
            {
                if (languageResourceZipEntry.isDirectory())
                {
                    continue;
                }
                String languageResourceFileName = languageResourceZipEntry.getName();
                String outputFileName = getStagingFolder() + languageResourceFileName;
                // Canonical paths resolve .. segments, so an entry named ../../x resolves above
                // staging and throws, aborting the install.
                if (!isInsideFolder(getStagingFolder(), outputFileName))
                {
                    throw new IOException("Language pack entry outside staging folder: " + languageResourceFileName);
                }
                String deployPath = CanonicalizeFileName(languageResourceFileName);
                    
                if (!assetExists(languageResourceFileName) && !fileExists(deployPath) )
                {
                    new File(outputFileName).getParentFile().mkdirs();
                    FileOutputStream languageResourceOutputStream = new FileOutputStream(outputFileName);
    
                    OutputStream out = new BufferedOutputStream(languageResourceOutputStream, BUFFER_SIZE);
                    int bytesRead;
                    try
                    {
                        // On a ZipInputStream, -1 marks the end of the current entry, not of the
                        // archive, so the outer loop continues with the next entry.
                        while ((bytesRead = languagePackZipInputStream.read(fileDataBuffer)) != -1)
                        {
                            out.write(fileDataBuffer, 0, bytesRead);
                        }
                    }
                    finally
                    {
                        out.close();
                    }
    
                    // For staging/fr/voice.mp3, unzipFileName is staging/fr/voice. Only the first
                    // inner entry is unpacked, and the .mp3 stays in staging until
                    // deleteStagingFolder removes it.
                    if (outputFileName.endsWith(COMPRESSION_FILE_EXTENSION))
                    {
                        // if the .mp3 file is a zip archive, uncompress it in the staging folder
                        String unzipFileName = outputFileName.substring(0, outputFileName.length() - COMPRESSION_FILE_EXTENSION.length());
                        InputStream ins = new FileInputStream(outputFileName);
                        ZipInputStream in = new ZipInputStream(ins);
    
                        try
                        {
                        if ( in.getNextEntry() != null )
                        {
                            BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
                            FileOutputStream unzipFileStream = new FileOutputStream(unzipFileName);
                            OutputStream bos = new BufferedOutputStream(unzipFileStream, BUFFER_SIZE);
                            boolean success;
                            try
                            {
                                success = copy(bis, bos);
                            }
                            finally
                            {
                                bos.close();
                            }
    
                            bis.close();
    
                            Log.d( "Swype", "Uncompressed file: " + outputFileName + " Success: " + success );
                        }
                        else
                        {
                            // file is not compressed
                            in.close();

                            File file = new File(outputFileName);
                            File newFile = new File(unzipFileName);
                            file.renameTo(newFile);
    
                            Log.d( "Swype", "Renaming file: " + outputFileName );
                        }
                        }
                        finally
                        {
                            in.close();
                        }
    
                        // record the name of extracted file. the extracted file will be renamed.
                        outputFileName = unzipFileName;
                    }
    
                    // This staged path is what moveExtractedFiles renames into the data directory.
                    extractedFileList.add(outputFileName);
                }
                else
                {
                    // Uses the raw entry name, not the staging path, because nothing was written
                    // for it.
                    extractedFileList.add(REQUIRES_TAG + languageResourceFileName);
                }
            }
            isExtracted = true;
        }
        finally
        {
            if(languagePackZipInputStream != null)
            {
                languagePackZipInputStream.close();
            }
        }

        return(isExtracted);
    }

    /**
     * The separator appended to the folder path stops a sibling such as staging fr2 from matching
     * the prefix of fr.
     */
    private boolean isInsideFolder(String folderName, String fileName) throws IOException
    {
        String folderPath = new File(folderName).getCanonicalPath() + File.separator;
        String filePath = new File(fileName).getCanonicalPath();
        return filePath.startsWith(folderPath);
    }

    /**
     * Uses the same files/ prefix that copyAssetTo reads from.
     */
    private boolean assetExists(String assetName)
    {
        return swypeApplication.isInAssets("files/" + assetName);
    }
    
    /**
     * Deletes the pack path passed to install; returns false if it is already gone.
     */
    protected boolean deleteDownloadedFile()
    {
        File downloadedFile = new File(languagePackFileName);
        return(downloadedFile.delete());
    }

    /**
     * A SecurityException is logged and treated as absent.
     */
    protected boolean fileExists(String name)
    {
        boolean isThere = false;
        
        try
        {
            File file = new File(name);
            isThere = file.exists();
        }
        catch(SecurityException ex)
        {
            Log.e( "Swype", "Security exception in file.exists(): " + ex );
        }
        
        return (isThere);
    }

    public String getStagingFolder()
    {
        return stagingFolderName;
    }

    /**
     * Reads until end of stream and always returns true; failures surface only as IOException. It
     * does not close either stream.
     */
    protected boolean copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] fileDataBuffer = new byte[BUFFER_SIZE];
        
        int bytesRead;
        
        while ((bytesRead = in.read(fileDataBuffer)) != -1)
        {
            out.write(fileDataBuffer, 0, bytesRead);
        }
        
        return true;
    }

    /**
     * Overwrites the destination. The output stream is closed before the input, each in its own
     * finally block.
     */
    private boolean copyAssetTo ( String asset, String destinationPath ) throws IOException
    {
        InputStream in = assetManager.open(asset);
        BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
        boolean success;
        try
        {
            OutputStream out = new FileOutputStream(destinationPath);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            try
            {
                success = copy(bis, bos);
            }
            finally
            {
                bos.close();
            }
        }
        finally
        {
            bis.close();
        }
        return success;
    }
    
    /**
     * Only prefixes the data directory and a slash, with no normalization; "fr.mdf" becomes
     * NATIVE_DATA_FILE_DIR + "/fr.mdf".
     */
    private String CanonicalizeFileName(String name)
    {
        return(SwypeApplication.NATIVE_DATA_FILE_DIR + "/" + name);
    }
}
