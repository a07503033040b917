/*
 * Static helpers for files on local disk: writing byte arrays or streams into new temporary files,
 * making a temporary directory, recursive deletion, owner-only permission changes, and creating or
 * reading a whole file. The temp-file writers and readFile hand the stream work to StreamUtils
 * (copy and getBytesFromStream), and no method keeps state between calls.
 */
package com.soltator.util.io;

import com.soltator.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Uses the suffix ".tmp"; naming and failure wrapping are as in the three-argument form.
     */
    public static File makeTempFileOnDisk(String name, byte[] bytes) throws IOException {
        return makeTempFileOnDisk(name, ".tmp", bytes);
    }

    public static File makeTempFileOnDisk(String name, String suffix, byte[] bytes) throws IOException {
        try {
            // The fixed prefix keeps the prefix at the three or more characters
            // File.createTempFile requires, even when name is empty.
            File tempFileOnDisk = File.createTempFile("monterey-file-" + name, suffix);
            // Only this byte-array variant registers the file for removal when the JVM exits.
            tempFileOnDisk.deleteOnExit();
            
            FileOutputStream fos = new FileOutputStream(tempFileOnDisk);
            try {
                fos.write(bytes);
                fos.flush();
                return tempFileOnDisk;
                
            } catch (IOException e) {
                // A write failure is wrapped here and then wrapped again by the outer catch, so
                // the caller sees the "creating temp file" message with this one as its cause.
                throw new IOException("IO Exception writing file "+tempFileOnDisk, e);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw new IOException("IO Exception creating temp file "+name, e);
        }
    }
    
    public static File makeTempFileOnDisk(String name, InputStream in) throws IOException {
        // Passes "xyz" as the suffix, so file names end in xyz with no dot before it.
        return makeTempFileOnDisk(name, "xyz", in);
    }
    
    public static File makeTempFileOnDisk(String name, String suffix, InputStream in) throws IOException {
        try {
            File tempFileOnDisk = File.createTempFile("monterey-file-" + name, suffix);
            
            FileOutputStream fos = new FileOutputStream(tempFileOnDisk);
            try {
                // Copies until the input reports end of stream; only the file stream is closed
                // here, and the input stays open for the caller.
                StreamUtils.copy(in, fos);
                return tempFileOnDisk;
                
            } catch (IOException e) {
                throw new IOException("IO Exception writing file "+tempFileOnDisk, e);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw new IOException("IO Exception creating temp file "+name, e);
        }
    }

    public static File makeTempDirOnDisk(String prefix) throws IOException {
        File tmpdir = new File(System.getProperty("java.io.tmpdir"));
        File result = new File(tmpdir, prefix + StringUtils.makeRandomId(8));
        // mkdir returns false if the name is already taken or the temp directory is missing, and
        // there is no retry with another id.
        boolean created = result.mkdir();
        if (!created) {
            throw new IOException("Failed to create temporary directory " + result);
        }
        return result;
    }
    
    public static void deleteRecursively(File f) {
        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                // Children are deleted first so the directory is empty when its own delete runs;
                // the results of delete are not checked.
                for (File child : f.listFiles()) {
                    deleteRecursively(child);
                }
            }
            f.delete();
        }
    }
    
    public static void chmod0600(File file) {
        // Clearing the bit for everyone before granting it to the owner leaves owner-only access,
        // because in the reverse order the clearing call would also remove the owner's bit. The
        // result is owner read and write with no execute for anyone.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
    }
    
    public static void chmod0700(File file) {
        // Same owner-only sequence as chmod0600, with owner execute granted at the end.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
        file.setExecutable(true, true);
    }

    public static File createFile(File file, byte[] bytes) throws IOException {
        // Refuses an existing file instead of overwriting it.
        if (file.exists()) throw new IllegalArgumentException("File must not exist when trying to create: "+file);

        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(bytes);
            return file;
        } finally {
            output.close();
        }
    }
    
    public static byte[] readFile(File file) throws IOException {
        // The whole file is loaded into memory, and the stream is closed even if reading fails.
        FileInputStream s = new FileInputStream(file);
        try {
            return StreamUtils.getBytesFromStream(s);
        } finally {
            s.close();
        }
    }
}
