package com.symerix.web.cli.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Encrypts passwords so they need not be written in clear text, and decrypts them at run time. An
 * encrypted value has the form ENC(base64 of IV and AES/GCM cipher text); any other value is clear
 * text.
 */
public final class PasswordCryptor {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String KEY_PHRASE = "com.symerix.web.cli.encrypt.PasswordCryptor";

    private PasswordCryptor() {
    }

    /**
     * Encrypts a clear text password into its ENC(...) form.
     */
    public static String encrypt(final String clearText) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        final byte[] joined = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
        return PREFIX + Base64.getEncoder().encodeToString(joined) + SUFFIX;
    }

    /**
     * Returns the clear text of an ENC(...) value, any other value unchanged, and null for null.
     *
     * @throws IllegalArgumentException if an ENC(...) value cannot be decrypted
     */
    public static String decrypt(final String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            final byte[] joined = Base64.getDecoder().decode(StringUtils.substringBetween(value, PREFIX, SUFFIX));
            final byte[] clearText = cipher(Cipher.DECRYPT_MODE, joined).doFinal(joined, IV_LENGTH, joined.length - IV_LENGTH);
            return new String(clearText, StandardCharsets.UTF_8);
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Encrypted password could not be decrypted", e);
        }
    }

    private static boolean isEncrypted(final String value) {
        return Strings.CS.startsWith(value, PREFIX) && Strings.CS.endsWith(value, SUFFIX);
    }

    private static Cipher cipher(final int mode, final byte[] iv) throws GeneralSecurityException {
        final byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv, 0, IV_LENGTH));
        return cipher;
    }
}
