/*
 * Holds a resource that may start as a file, a URL or bytes, and turns it into any of the three on
 * demand, caching each form once it is built. Only the bytes are serialized, through custom
 * writeObject and readObject, so a copy on another host starts from bytes and builds a temp file
 * and file URL when asked. The getters depend on one another: getAsBytes reads from getAsStream,
 * which opens getAsUrl, which is derived from getAsFile, which writes the bytes to a temp file.
 * Each constructor supplies one form, so this chain ends.
 */
package com.soltator.util.io;

import com.soltator.util.Loggers;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a resource as an array of bytes. Allows for serialisation to other hosts, but
 * lazy representation as a File or URL.
 */
public class VirtualResource implements Serializable {

    private static final long serialVersionUID = 2714077690790798104L;
    
    private static final Logger LOG = Loggers.getLogger(VirtualResource.class);
    
    /**
     * Transient, so after deserialization both are null and are built again from bytes.
     */
    private transient File file;
    private transient URL url;
    private byte[] bytes;
    
    @SuppressWarnings("unused")
    private VirtualResource() { // For serialisation
    }
    
    /**
     * For use on source machine, when all other representations will be lost.
     */
    public VirtualResource(File file) {
        if (file == null) throw new NullPointerException("File must not be null");
        this.file = file;
    }
    
    /**
     * For use on source machine, when all other representations will be lost.
     */
    public VirtualResource(URL url) {
        if (url == null) throw new NullPointerException("URL must not be null");
        this.url = url;
    }
    
    /**
     * For serialisation to other host
     */
    public VirtualResource(byte[] bytes) {
        if (bytes == null) throw new NullPointerException("Bytes must not be null");
        this.bytes = bytes;
    }
    
    public byte[] getAsBytes() throws IOException {
        if (bytes == null) {
            // For a File-based instance this goes through getAsUrl, built from the file, and then
            // opens that URL; the result is cached.
            try (InputStream in = getAsStream()) {
                bytes = StreamUtils.getBytesFromStream(in);
            }
        }
        return bytes;
    }
    
    public InputStream getAsStream() throws IOException {
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        } else {
            return getAsUrl().openStream();
        }
    }
    
    public File getAsFile() throws IOException {
        if (file == null) {
            // The temp file is written once and reused, and an empty name works because FileUtils
            // adds a fixed prefix.
            file = FileUtils.makeTempFileOnDisk("", ".xyz", getAsBytes());
        }
        return file;
    }
    
    public URL getAsUrl() throws IOException {
        if (url == null) {
            url = getAsFile().toURI().toURL();
        }
        return url;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        byte[] towrite = getAsBytes();
        // The format is a four-byte length followed by the raw bytes, and readObject depends on
        // that order.
        out.writeInt(towrite.length);
        out.write(towrite);
    }
    
    private void readObject(ObjectInputStream ois) throws IOException { 
        int size = ois.readInt(); 
        int toread = size;
        
        bytes = new byte[size]; 
        // Loops because a read may return fewer bytes than requested, and size - toread is the
        // offset already filled. With size 10 and a first read of 6, the next read starts at
        // offset 6 for 4 bytes.
        while (toread > 0) {
            int read = ois.read(bytes, size-toread, toread);
            if (read < 0) {
                throw new EOFException("Insufficient bytes read before stream closed: expected="+size+"; remaining="+toread);
            }
            toread -= read;
        }
    }
    
    @Override
    public String toString() {
        if (file != null) {
            return file.toString();
        } else if (url != null) {
            return url.toString();
        } else {
            // Only reached when bytes are set, since each public constructor and readObject supply
            // one form.
            return ("<serialized resource, size="+bytes.length+"B>");
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        try {
            // Forces the bytes to load, so hashing a file or URL instance reads the resource; on
            // failure the hash falls back to 1.
            result = prime * result + Arrays.hashCode(getAsBytes());
        } catch (IOException e) {
            LOG.log(Level.INFO, "Failed to get bytes for resource", e);
        }
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        VirtualResource other = (VirtualResource) obj;
        try {
            // Compares content only, so a file-based and a byte-based instance with the same bytes
            // are equal.
            if (Arrays.equals(getAsBytes(), other.getAsBytes())) return true;
        } catch (IOException e) {
            throw new RuntimeException("Error determining equality on virtual resources", e);
        }
        return false;
    }
}
