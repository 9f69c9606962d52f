/*
 * AES helpers that keep both the key and the ciphertext in the default SharedPreferences. A caller
 * generates a key, stores its Base64 form under a key name with setSecretKey, and then encrypts
 * with encryptMsg, which saves the bytes under a second name. decryptMsg takes the ciphertext
 * bytes but finds the key only by name, so the name must match the one used in setSecretKey. The
 * constructor ignores its context.
 */
package com.zennonex.targetone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionClass {
    public EncryptionClass(Context context) {
    }

    public SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // A 256-bit key is 32 bytes long.
        keyGen.init(256);
        SecretKey secret = keyGen.generateKey();
        return secret;
    }

    public byte[] encryptMsg(Context context, String message, SecretKey secret, String prefkey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        // PKCS5 padding rounds up to the next 16-byte block and always adds padding: a 20-byte
        // message gives 32 bytes, and a 16-byte message also gives 32.
        byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Saved as Arrays.toString text, for example "[12, -3, 88]", which CustomerProfile's
        // readers split and parse back into bytes.
        editor.putString(prefkey, Arrays.toString(cipherText));
        editor.apply();
        return cipherText;
    }

    public String decryptMsg(byte[] cipherText, Context context, String prefkey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        String decryptString = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key is read from prefkey, not passed in.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context, prefkey));
            decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
            return decryptString;
        } catch (Exception e) {
            // Any failure, such as a missing key, a different key or bad padding, returns "" here,
            // so in practice none of the declared exceptions is thrown.
            return decryptString;
        }
    }

    public void setSecretKey(SecretKey secret, Context context, String prefkey) {
        try {
            String str = Base64.encodeToString(secret.getEncoded(), Base64.DEFAULT);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(prefkey, str);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public SecretKey getSecretKey(Context context, String prefkey) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing entry yields "", which decodes to an empty array. SecretKeySpec rejects an
            // empty key, and the catch below returns null.
            String str = pref.getString(prefkey, "");
            byte[] seckey = Base64.decode(str, Base64.DEFAULT);
            SecretKey secret = new SecretKeySpec(seckey, 0, seckey.length, "AES");
            return secret;
        } catch (Exception e) {
            return null;
        }
    }
}
