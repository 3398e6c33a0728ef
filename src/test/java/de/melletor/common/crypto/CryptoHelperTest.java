/*
 * Checks the password-based encryption round trip of CryptoHelper and the value equality of
 * EncryptedMessage. A helper is built from a salt, given either as a string with a charset or as
 * bytes. encrypt either makes its own initialization vector or takes one, and decrypt needs the
 * same password.
 */
package de.melletor.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class CryptoHelperTest {

    private static final byte[] CONTENT = "a secret message".getBytes();
    private static final char[] PASSWORD = "password".toCharArray();
    /**
     * A fixed 16-byte vector passed to encrypt makes its output repeatable, so messages can be
     * compared.
     */
    private static final byte[] IV = new byte[16];

    @Test
    public void decryptsWhatItEncrypted() throws Exception {
        CryptoHelper helper = new CryptoHelper("salt", "UTF-8");
        EncryptedMessage message = helper.encrypt(CONTENT, PASSWORD);
        // Without a given vector, the helper makes one of 16 bytes and stores it in the message
        // for decryption.
        assertEquals(16, message.getInitializationVector().length);
        assertArrayEquals(CONTENT, helper.decrypt(message, PASSWORD));
    }

    @Test
    public void givenIvGivesTheSameCipherText() throws Exception {
        CryptoHelper helper = new CryptoHelper("salt".getBytes());
        helper.setKeyLength(256);
        EncryptedMessage message = helper.encrypt(CONTENT, PASSWORD, IV);
        // The same salt, key length, password, vector and content give equal messages and equal
        // hash codes.
        assertEquals(message, helper.encrypt(CONTENT, PASSWORD, IV));
        assertEquals(message.hashCode(), helper.encrypt(CONTENT, PASSWORD, IV).hashCode());
        assertArrayEquals(IV, message.getInitializationVector());
        assertArrayEquals(CONTENT, helper.decrypt(message, PASSWORD));
        // With the same salt, password and vector, a helper left at its default key length
        // produces a message different from the one made with a key length of 256.
        assertFalse(new CryptoHelper("salt".getBytes()).encrypt(CONTENT, PASSWORD, IV).equals(message));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        CryptoHelper helper = new CryptoHelper("salt".getBytes());
        EncryptedMessage message = helper.encrypt(CONTENT, PASSWORD, IV);
        // A wrong password must fail with a GeneralSecurityException rather than return altered
        // bytes.
        assertThrows(GeneralSecurityException.class, () -> helper.decrypt(message, "wrong".toCharArray()));
    }

    @Test
    public void messagesAreEqualByContent() {
        // Equality compares the contents of both arrays, not their identity. A null array is
        // allowed, and two messages with both arrays null are equal.
        EncryptedMessage message = new EncryptedMessage(new byte[] {1}, new byte[] {2});
        assertEquals(message, new EncryptedMessage(new byte[] {1}, new byte[] {2}));
        assertNotEquals(message, new EncryptedMessage(new byte[] {1}, new byte[] {3}));
        assertNotEquals(message, new EncryptedMessage(null, new byte[] {2}));
        assertEquals(new EncryptedMessage(null, null), new EncryptedMessage(null, null));
    }
}
