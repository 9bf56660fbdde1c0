package com.obvarel.usa_shopping_global_shipping.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses gzip data that is preceded by a 4-byte header
 *
 */
public class Decompressor {

    /**
     * Decompress the stream
     *
     * @param strSource input stream
     * @return decompressed string
     */
    private static String decompressStream(InputStream strSource) throws java.io.IOException {
        // Skip the 4-byte header in front of the gzip data
        strSource.skip(4);

        GZIPInputStream gzis;

        gzis = new GZIPInputStream(strSource, 2048);

        StringBuilder string = new StringBuilder();

        byte[] data = new byte[2048];

        int bytesRead;
        while ((bytesRead = gzis.read(data)) != -1) {
            string.append(new String(data, 0, bytesRead, "UTF-8"));
        }

        gzis.close();

        strSource.close();

        return string.toString();
    }

    /**
     * @param compressed compressed byte array
     * @return decompressed string
     */
    public static String decompress(byte[] compressed) throws java.io.IOException {
        InputStream compressedStream = new ByteArrayInputStream(compressed, 0, compressed.length);

        return decompressStream(compressedStream);
    }
}
