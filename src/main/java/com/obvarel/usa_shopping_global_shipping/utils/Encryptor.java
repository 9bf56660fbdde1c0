/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using the static s_key and s_iv
 * arrays on every call. It also loads a device-specific encrypted config file from the assets.
 * Encrypt and decrypt exchange ciphertext as Base64 text, while DecryptFromBytes takes raw
 * ciphertext as read by DecryptConfig. Failures are reported differently per method: an exception
 * message, an empty string, or null.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.obvarel.usa_shopping_global_shipping.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class Encryptor {

    private final static String TAG = Encryptor.class.getName();

    public static final byte[] s_key = new byte[]{(byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00};

    public static final byte[] s_iv = new byte[]{(byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            , (byte) 0x00, (byte) 0x00};

    /**
     * On any failure, such as a wrong-length input or bad padding, the exception's message is
     * returned in place of plaintext, so callers cannot tell the two apart by type. Decrypted
     * bytes are decoded with the platform default charset.
     */
    public static String DecryptFromBytes(byte[] input) {
        String result;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(s_key, "AES");
            IvParameterSpec param = new IvParameterSpec(s_iv);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, param);

            byte[] results = cipher.doFinal(input);

            result = new String(results);

        } catch (Exception ex) {
            result = ex.getMessage();
        }

        return result;
    }

    public static String Encrypt(String text) {
        String result = "";

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(s_key, "AES");
            IvParameterSpec param = new IvParameterSpec(s_iv);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, param);

            // Plaintext is encoded with the platform default charset, and the Base64 output is the
            // form decrypt expects back. If anything throws, the empty string set above is
            // returned.
            byte[] results = cipher.doFinal(text.getBytes());

            result = BaseEncoding.base64().encode(results);

        } catch (Exception ex) {
        }

        return result;
    }

    public static String decryptToString(String text) {
        // decrypt returns null on failure, and the String constructor rejects null with a
        // NullPointerException.
        return new String(decrypt(text));
    }

    public static byte[] decrypt(String text) {
        byte[] result;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(s_key, "AES");
            IvParameterSpec param = new IvParameterSpec(s_iv);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, param);

            final byte[] data = BaseEncoding.base64().decode(text);

            result = cipher.doFinal(data);

        } catch (Exception ex) {
            Log.e(TAG, "decryptToString error." + text);
            result = null;
        }

        return result;
    }

    public static String DecryptConfig(AssetManager assets) {
        String result = "";

        try {
            // The device type selects a file name from Config.configFiles. When that name is not
            // among the files in the assets' config folder, the entry for 0 is used instead.
            final int deviceType = Utils.getDeviceType();
            final String configFileName = Config.configFiles.get(deviceType);

            final String[] configs = assets.list("config");

            String fileToShow = Config.configFiles.get(0);
            if (ArrayUtils.contains(configs, configFileName)) {
                fileToShow = configFileName;
            }

            final InputStream myInput = assets.open("config/" + fileToShow);

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            final byte[] data = new byte[1024 * 16]; // Read buffer

            int nRead;
            // Copies the whole asset into memory in 16 KB chunks, because DecryptFromBytes takes
            // the complete ciphertext as one array.
            while ((nRead = myInput.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            result = DecryptFromBytes(buffer.toByteArray());

        } catch (Exception ex) {
            Log.e(TAG, "decryptToString config error", ex);
        }

        return result;
    }
}
