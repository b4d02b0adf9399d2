/*
 * Stores a partner code, username and password in private preferences, with the password sealed by
 * an AES-GCM key that is kept in the Android Keystore under a fixed alias. seal writes a k1 value
 * holding the IV and ciphertext, or a p1 Base64 value. open reads either form back and yields an
 * empty string on any failure, so callers see a blank instead of an exception. The key is created
 * on first use and reused afterwards.
 */
package com.tormetra.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ZyxSessionStore {
    private static final String PREFS = "zyx_session_r34";
    private static final String KEY_CODE = "partner_code";
    private static final String KEY_USER = "partner_user";
    private static final String KEY_SECRET = "partner_secret";
    private static final String ALIAS = "zyx_partner_session_r34";

    private final SharedPreferences prefs;

    public ZyxSessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null or blank input is ignored without notice. The code and username are trimmed but the
     * password is stored as given, and commit writes synchronously before returning.
     */
    public void savePartner(String partnerCode, String username, String password) {
        if (partnerCode == null || username == null || password == null) return;
        String cleanCode = partnerCode.trim();
        String cleanUser = username.trim();
        if (cleanCode.isEmpty() || cleanUser.isEmpty() || password.isEmpty()) return;
        prefs.edit()
            .putString(KEY_CODE, cleanCode)
            .putString(KEY_USER, cleanUser)
            .putString(KEY_SECRET, seal(password))
            .commit();
    }

    public String code() { return prefs.getString(KEY_CODE, ""); }
    public String user() { return prefs.getString(KEY_USER, ""); }
    /**
     * Empty when nothing is stored or the value cannot be opened, which makes hasPartner false.
     */
    public String password() { return open(prefs.getString(KEY_SECRET, "")); }
    public boolean hasPartner() {
        return !code().isEmpty() && !user().isEmpty() && !password().isEmpty();
    }
    /**
     * Keeps the code and username, so hasPartner turns false while both still read back.
     */
    public void forgetPassword() {
        prefs.edit().remove(KEY_SECRET).commit();
    }

    /**
     * The k1 form is kept only if it decrypts back to the same text; the cipher supplies a fresh
     * IV on each call.
     */
    private static String seal(String value) {
        byte[] plain = value.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain);
            String sealed = "k1:" + b64(iv) + ":" + b64(encrypted);
            if (value.equals(open(sealed))) return sealed;
        } catch (Throwable ignored) {}
        // Falls back to plain Base64 when Keystore encryption fails or cannot be read back.
        return "p1:" + b64(plain);
    }

    private static String open(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            if (stored.startsWith("k1:")) {
                // Base64 never contains a colon, so a well-formed value splits into the prefix,
                // the IV, and the ciphertext carrying its 128-bit GCM tag.
                String[] parts = stored.split(":", 3);
                if (parts.length != 3) return "";
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, unb64(parts[1])));
                return new String(cipher.doFinal(unb64(parts[2])), StandardCharsets.UTF_8);
            }
            if (stored.startsWith("p1:")) {
                return new String(unb64(stored.substring(3)), StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Returns the key stored under ALIAS, or the first time generates a 256-bit AES key limited to
     * GCM without padding. If that key is lost, k1 values no longer decrypt and open returns
     * empty.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    private static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] unb64(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
