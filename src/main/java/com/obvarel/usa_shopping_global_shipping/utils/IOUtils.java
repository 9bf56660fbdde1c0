/*
 * Static file helpers for local files. removeLocalImageFile deletes the file behind a file value,
 * but only when the value holds a local path. unzip extracts an archive into a folder and rejects
 * any entry whose resolved path leaves that folder. unzip passes one 8 KB buffer to copy, which
 * reuses it for every entry.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.net.Uri;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.ui.view.SFileValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

public class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();

    /**
     * Deletes the app's local copy behind a file value. Empty values and remote (http/https) paths
     * are left alone; a "file://" path is turned into a plain one.
     */
    public static void removeLocalImageFile(SFileValue value) {
        if (value == null || value.isEmpty() || StringUtils.isBlank(value.getPath())) {
            return;
        }
        String path = value.getPath();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return;
        }
        if (path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        File file = new File(path);
        // A file that is already gone is not an error; only a failed delete of an existing file is
        // logged.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "Could not delete " + path);
        }
    }

    /**
     * Extracts every entry of the archive into destDir, creating folders. An entry that would land
     * outside destDir (a ".." path) fails the whole extraction.
     */
    public static void unzip(File zip, File destDir) throws IOException {
        // The trailing separator keeps the prefix check exact. For destDir "/data/out", an entry
        // resolving to "/data/outside/x" would match "/data/out" but fails against "/data/out/".
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // Canonical paths resolve "..", so "../x" under /data/out becomes "/data/x" and
                // throws. Entries extracted before it stay on disk.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Archives may hold a file without an entry for its folder, so the parents are
                    // created here.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        copy(in, os, buffer);
                    } finally {
                        os.close();
                    }
                }
                in.closeEntry();
            }
        } finally {
            in.close();
        }
    }

    /**
     * ZipInputStream returns -1 at the end of the current entry, not of the archive, so this
     * copies exactly one entry.
     */
    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
