/*
 * Checks PasswordCryptor in both directions: encrypted text decrypts back, and decrypt returns
 * unchanged anything not in the ENC(...) form, null included.
 */
package com.symerix.web.cli.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PasswordCryptorTest {

    @Test
    void clearTextPassesAndEncryptedTextIsDecrypted() throws Exception {
        final String encrypted = PasswordCryptor.encrypt("päss word");

        // Encrypting the same text twice must give different output.
        assertNotEquals(encrypted, PasswordCryptor.encrypt("päss word"));
        assertEquals("päss word", PasswordCryptor.decrypt(encrypted));
        assertEquals("plain", PasswordCryptor.decrypt("plain"));
        assertEquals("ENC(", PasswordCryptor.decrypt("ENC("));
        assertNull(PasswordCryptor.decrypt(null));
    }

    @Test
    void damagedEncryptedTextIsRefused() throws Exception {
        final String encrypted = PasswordCryptor.encrypt("secret");
        // Replaces the character at index 10 with 'A', or with 'B' if it already was 'A', so
        // exactly one character changes.
        final String damaged = encrypted.substring(0, 10) + (encrypted.charAt(10) == 'A' ? 'B' : 'A') + encrypted.substring(11);

        assertThrows(IllegalArgumentException.class, () -> PasswordCryptor.decrypt(damaged));
        // Unlike the bare "ENC(" above, a closed wrapper with an undecodable body is refused
        // instead of passed through.
        assertThrows(IllegalArgumentException.class, () -> PasswordCryptor.decrypt("ENC(abc)"));
    }
}
