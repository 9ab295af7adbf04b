package com.landeria.onepassword.mgr;

import com.landeria.onepassword.support.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for local files and streams.
 */
public class FileMgr {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes data to file, replacing it, and sets its modification time to lastModified (ms).
     * Missing parent folders are created.
     */
    public static void byteArrayToLocalFile(byte[] data, File file, long lastModified) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(data);
        } finally {
            os.close();
        }
        file.setLastModified(lastModified);
    }

    public static byte[] localFileToByteArray(File file) throws IOException {
        return inputStreamToBa(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] inputStreamToBa(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        return new String(inputStreamToBa(is), StandardCharsets.UTF_8);
    }

    /**
     * Copies src over dst; missing parent folders of dst are created.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream is = new FileInputStream(src);
        try {
            OutputStream os = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Deletes the folder with all its contents. A missing folder is not an error; a file or folder
     * that cannot be deleted throws.
     */
    public static void deleteDirectory(File dir) throws IOException {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    throw new IOException("cannot delete file " + child.getAbsolutePath());
                }
            }
        }
        if (!dir.delete()) {
            throw new IOException("cannot delete directory " + dir.getAbsolutePath());
        }
        LogUtils.logMsg("deleted directory " + dir.getAbsolutePath());
    }
}
