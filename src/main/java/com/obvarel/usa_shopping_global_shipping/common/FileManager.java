package com.obvarel.usa_shopping_global_shipping.common;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Owns two directories: the image cache dir shared with the image loader's disk cache, and an app
 * storage dir named after the package.
 */
public class FileManager
{
    private static final String TAG = FileManager.class.getSimpleName();

    private final Md5FileNameGenerator fileNameGenerator;

    private File cacheDir;
    private File fileStorageDir;

    public FileManager(Context context)
    {
        fileNameGenerator = new Md5FileNameGenerator();

        // createDirectory returns the directory even if mkdirs fails. forbidMediaScanning then
        // does nothing for a missing directory.
        cacheDir = createDirectory(StorageUtils.getCacheDirectory(context));
        forbidMediaScanning(cacheDir);

        String packageName = SnappiiApplication.getInstance().getPackageName();
        this.fileStorageDir = createDirectory(StorageUtils.getOwnCacheDirectory(context, packageName));
        forbidMediaScanning(this.fileStorageDir);
    }

    public FileNameGenerator getFileNameGenerator()
    {
        return fileNameGenerator;
    }

    public File getFile(String url)
    {
        return getFile(url, null);
    }

    public File getFile(String url, String ext)
    {
        // This is the same MD5 name the image disk cache uses. ext is appended as-is, so it must
        // carry its own dot, e.g. ".jpg".
        String filename = getFileNameGenerator().generate(url);
        if (ext != null)
        {
            filename += ext;
        }
        File f = new File(cacheDir, filename);
        return f;
    }

    public void clearCacheDirectory()
    {
        clearDirectory(cacheDir);
    }

    /**
     * Empties the directory recursively but keeps the directory itself. Failed deletes are
     * ignored, and a null listing does nothing.
     */
    public void clearDirectory(File directory)
    {
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    // Children go first because File.delete fails on a non-empty directory.
                    clearDirectory(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Always closes both streams, including the caller's input stream. Copy errors are only
     * logged, so a partly written file may remain.
     */
    public void writeStreamToFile(InputStream is, File file)
    {
        OutputStream os = null;
        try
        {
            try
            {
                os = new FileOutputStream(file);
                IoUtils.copyStream(is, os, null);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        finally
        {
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(os);
        }
    }

    /**
     * Creates directory if it doesn't exist
     *
     * @param dir Directory object representing the path on the filesystem.
     * @return {@link java.io.File}
     */
    public static File createDirectory(File dir)
    {
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * create file .nomedia, forbidding the display of pictures in the gallery application
     *
     * @param dir Directory to determine file path.
     */
    public static void forbidMediaScanning(File dir)
    {
        try
        {
            if (dir.exists() && dir.isDirectory())
            {
                File nomedia = new File(dir.getPath() + File.separator + ".nomedia");
                if (!nomedia.exists())
                {
                    nomedia.createNewFile();
                }
            }
        }
        catch (IOException e)
        {
            Log.v(TAG, e.getMessage());
        }
    }

    public File getCacheDir()
    {
        return cacheDir;
    }

    public File getFileStorageDir()
    {
        return fileStorageDir;
    }

    /**
     * Returns new file from app file storage
     * @param dir File directories names delimited by File.separator
     * @param name File name
     * @param ext File extension
     * @return {@link java.io.File} Returns new file from app file storage
     * @throws IOException
     */
    public File fileToStorage(String dir, String name, String ext) throws IOException
    {
        // The single dir string is joined unchanged, so it may already contain separators.
        return fileToStorage(new String[]{dir}, name, ext);
    }

    /**
     * Returns new file from app file storage
     * @param dir File directories names
     * @param name File name
     * @param ext File extension
     * @return {@link java.io.File} Returns new file from app file storage
     * @throws IOException
     */
    public File fileToStorage(String[] dir, String name, String ext) throws IOException
    {
        // Layout is storage/appDbId/dirs/name.ext. For example, dirs {"img","x"}, name "p", ext
        // "png" and appDbId 42 give storage/42/img/x/p.png. Only the parent directories are
        // created, not the file.
        Integer appDbId = SnappiiApplication.getConfig().getAppDbId();

        String path = getFileStorageDir() + File.separator + appDbId + File.separator
                + StringUtils.join(dir, File.separator) + File.separator + name + "." + ext;

        File file = new File(path);
        Files.createParentDirs(file);
        return file;
    }

    /**
     * Returns initialName unchanged if no such file exists. If "/d/a.txt" exists, it tries
     * "/d/a(1).txt", then "/d/a(2).txt", and so on, returning the first free name.
     */
    public static String getNearestAvailableName(String initialName)
    {
        String result = initialName;

        String path = new File(initialName).getParent();
        String fileBaseName = Files.getNameWithoutExtension(initialName);
        String extension = Files.getFileExtension(initialName);

        File file = new File(initialName);
        int number = 1;
        while(file.exists())
        {
            result = path + File.separator + fileBaseName + "(" + number + ")" + (StringUtils.isNotEmpty(extension) ? "." + extension : "");
            file = new File(result);
            number++;
        }

        return result;
    }
}
