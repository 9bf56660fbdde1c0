/*
 * Writes every listed file into a new zip file, one entry each, streaming the contents through a
 * fixed buffer. Errors end the work and are logged, not thrown.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files, each under its own name, into one zip file.
 */
public class Compress {
    private final static String TAG = Compress.class.getName();
    /**
     * Number of bytes read and written per pass.
     */
    private static final int BUFFER = 2048;

    private final String[] files;
    private final String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                byte[] data = new byte[BUFFER];
                for (String file : files) {
                    // Only the base name is used, so two paths ending in the same name give a
                    // duplicate entry name, which ZipOutputStream rejects with an exception.
                    out.putNextEntry(new ZipEntry(new File(file).getName()));
                    InputStream in = new FileInputStream(file);
                    try {
                        int count;
                        while ((count = in.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        // Each input is closed even when a read or write fails.
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                // Closing also writes the zip's central directory, so the archive is only complete
                // once this runs.
                out.close();
            }
        } catch (IOException e) {
            // zip returns normally either way; a failure shows only in the log and may leave a
            // partial file.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
