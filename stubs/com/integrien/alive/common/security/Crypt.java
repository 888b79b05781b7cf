// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts short secrets (passwords) with AES/GCM from the JDK. The key is derived
 * (SHA-256) from the secret in the system property {@value #KEY_PROPERTY} or, when that is not
 * set, the environment variable {@value #KEY_ENV}. Encrypted text is Base64 of the 12-byte IV
 * followed by the cipher text and tag.
 */
public class Crypt {

    public static final String KEY_PROPERTY = "persistence.crypt.key";
    public static final String KEY_ENV = "PERSISTENCE_CRYPT_KEY";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static volatile Crypt defaultCrypt;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public Crypt(String secret) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("crypt secret is empty");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The Crypt keyed by the configured secret; fails when no secret is configured. */
    public static Crypt getDefaultCrypt() {
        Crypt c = defaultCrypt;
        if (c == null) {
            synchronized (Crypt.class) {
                c = defaultCrypt;
                if (c == null) {
                    String secret = System.getProperty(KEY_PROPERTY);
                    if (secret == null || secret.isEmpty()) {
                        secret = System.getenv(KEY_ENV);
                    }
                    if (secret == null || secret.isEmpty()) {
                        throw new IllegalStateException("no encryption key configured: set system property "
                                + KEY_PROPERTY + " or environment variable " + KEY_ENV);
                    }
                    c = new Crypt(secret);
                    defaultCrypt = c;
                }
            }
        }
        return c;
    }

    /** Encrypts the text; null gives null. */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("encryption failed", ex);
        }
    }

    /** Decrypts text made by {@link #encrypt}; null gives null. Fails on text it did not make. */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        byte[] in;
        try {
            in = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("not an encrypted value", ex);
        }
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("decryption failed", ex);
        }
    }
}
