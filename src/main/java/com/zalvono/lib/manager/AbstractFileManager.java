/*
 * Manages files in one folder whose path is the root folder's string followed by a prefix. Every
 * name-based operation (create, remove, read, real path) goes through getFileRealPath, which
 * appends the subclass's encodeFilePath result to that base path. clearFiles and getLatestFilename
 * create the folder when it is missing, and otherwise respectively empty it or return its most
 * recently modified entry. getMd5Hash is a static helper that produces a 32-character hex MD5
 * string.
 */
package com.zalvono.lib.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public abstract class AbstractFileManager {
    //set by subclass
    protected String mPrefixFolderName = "";

    protected File mRootFolder = null;

    public AbstractFileManager(String prefixFolderName, File rootFolder) {
        mPrefixFolderName = prefixFolderName;
        mRootFolder = rootFolder;
    }

    //get folder root + prefix
    public final String getBaseFolderName() {
        // This is plain concatenation with no separator added: root "/data" plus prefix "/cache/"
        // gives "/data/cache/". The prefix therefore has to supply the separators.
        return mRootFolder + mPrefixFolderName;
    }

    //clean all files under the base folder
    public final void clearFiles() {
        String folderName = mRootFolder + mPrefixFolderName;
        File dir = new File(folderName);

        if (!dir.exists()) {
            // mkdir creates only the last path level, and its failure result is ignored.
            dir.mkdir();
        } else {
            File[] files = new File(folderName).listFiles();

            for (File temp : files) {
                // Only direct entries are deleted. Deleting a non-empty subfolder fails, and that
                // failure is ignored.
                temp.delete();
            }
        }
    }

    protected final String getLatestFilename() {
        String folderName = getBaseFolderName();
        File dir = new File(folderName);

        if (!dir.exists()) {
            dir.mkdir();
        } else {
            File[] files = new File(folderName).listFiles();

            if (files.length > 0) {
                // The comparator sorts by descending modification time: files with times 100, 300
                // and 200 end up ordered 300, 200, 100, so files[0] is the newest.
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });

                return files[0].getAbsolutePath();
            }
        }

        // Null is returned when the folder was missing (it has just been created) or when it is
        // empty.
        return null;
    }

    //create file into the base folder
    protected boolean createFile(String filename, String content) {
        String filePath = getFileRealPath(filename);
        return createFile(new File(filePath), content);
    }

    protected boolean createFile(File file, String content) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter truncates existing content, so the file ends up holding exactly content.
            FileWriter fstream = new FileWriter(file);
            try {
                fstream.write(content);
            } finally {
                // The writer is closed even if write throws. Any IOException, including a failure
                // to create the file, turns into false.
                fstream.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    //remove file if there is any
    public boolean removeFile(String filename) {
        String filePath = getFileRealPath(filename);
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        // Returns false both when the file is missing and when delete fails.
        return false;
    }

    public String getFileRealPath(String filename) {
        // No separator is inserted, so encodeFilePath or the prefix must provide one.
        return getBaseFolderName() + encodeFilePath(filename);
    }

    protected BufferedReader readFile(String filename) throws FileNotFoundException {
        String filePath = getFileRealPath(filename);
        return readFile(new File(filePath));
    }

    protected BufferedReader readFile(File input) throws FileNotFoundException {
        // FileReader uses the platform default charset, and the caller must close the returned
        // reader.
        return new BufferedReader(new FileReader(input));
    }

    public static String getMd5Hash(String input) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            byte[] data = input.getBytes();
            m.update(data, 0, data.length);
            // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a digest
            // beginning 0x0a gives 31 characters and the loop prepends one "0".
            BigInteger digest = new BigInteger(1, m.digest());
            String hash = digest.toString(16);

            while (32 > hash.length()) {
                hash = "0" + hash;
            }

            return hash;
        } catch (NoSuchAlgorithmException e) {
            // When MD5 is unavailable, the input is returned unchanged instead of a hash.
            return input;
        }
    }

    /**
     * Maps a logical file name to the part appended to the base folder path.
     */
    abstract protected String encodeFilePath(String filename);
}
