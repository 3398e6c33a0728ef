package de.melletor.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper Class for AES Encryption (CBC, PKCS5 padding) with a key derived by PBKDF2.
 * 
 * For decryption you have to provide the same salt, key length and password as you have encrypted the message with.
 * The {@link EncryptedMessage} simply contains the message and the used Initialization Vector (IV).
 * 
 */
public class CryptoHelper
{
    private final static String SECRET_KEY_SPEC_ALGORITHM = "AES";
    private final static String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private final static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final static int DEFAULT_KEY_LENGTH = 128;

    private byte[] salt;
    private int keyLength = DEFAULT_KEY_LENGTH;

    /**
     * creates a crypto helper instance with given salt string.
     * 
     * @param salt nonce for key generation
     * @param encoding pass text representation encoding
     * @throws UnsupportedEncodingException
     */
    public CryptoHelper( String salt, String encoding ) throws UnsupportedEncodingException
    {
        this( salt.getBytes( encoding ) );
    }


    /**
     * creates a crypto helper instance with given salt Byte Array.
     * 
     * @param salt nonce for key generation
     */
    public CryptoHelper( byte[] salt )
    {
        this.salt = salt;
    }


    /**
     * {@link #keyLength}.
     * 
     * @return actual number of key length parameter
     */
    public int getKeyLength()
    {
        return keyLength;
    }


    /**
     * sets the key Length Parameter.
     * 
     * Caution: the key length used for decryption has to be identical to the one used for encryption.
     * 
     * @param keyLength
     */
    public void setKeyLength( int keyLength )
    {
        this.keyLength = keyLength;
    }


    /**
     * PBKDF2 with 1024 rounds; keyLength is in bits, so the default 128 yields a 16-byte AES-128
     * key. Only 128, 192 or 256 are valid AES sizes, and cipher init fails on others.
     */
    private SecretKey createKey( byte[] salt, char[] password ) throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance( KEY_ALGORITHM );
        KeySpec spec = new PBEKeySpec( password, salt, 1024, getKeyLength() );
        return new SecretKeySpec( factory.generateSecret( spec ).getEncoded(), SECRET_KEY_SPEC_ALGORITHM );
    }


    /**
     * Invoke this function to get the encrypted message
     * 
     * @return the encrypted content together with the generated initialization vector
     * @throws Exception
     */
    public EncryptedMessage encrypt( byte[] content, char[] password ) throws Exception
    {
        return encrypt( content, password, null );
    }


    /**
     * With a given IV the same content, password and salt always give the same ciphertext. Without
     * one, a fresh IV is made and returned inside the message.
     */
    public EncryptedMessage encrypt( byte[] content, char[] password, byte[] iv ) throws Exception
    {
        byte[] usedIv = iv;
        SecretKey secret = createKey( salt, password );
        Cipher cipher = Cipher.getInstance( CIPHER_TRANSFORMATION );
        if ( usedIv != null )
        {
            cipher.init( Cipher.ENCRYPT_MODE, secret, new IvParameterSpec( usedIv ) );
        }
        else
        {
            // No IV is passed, so the provider generates one. It must be read back from the
            // parameters, or the message could not be decrypted.
            cipher.init( Cipher.ENCRYPT_MODE, secret );
            AlgorithmParameters params = cipher.getParameters();
            usedIv = params.getParameterSpec( IvParameterSpec.class ).getIV();
        }
        return new EncryptedMessage( usedIv, cipher.doFinal( content ) );
    }


    /**
     * Salt, key length and password must match those used for encryption. A mismatch usually ends
     * in a padding error from doFinal.
     */
    public byte[] decrypt( EncryptedMessage message, char[] password ) throws Exception
    {
        SecretKey secret = createKey( salt, password );
        Cipher cipher = Cipher.getInstance( CIPHER_TRANSFORMATION );
        cipher.init( Cipher.DECRYPT_MODE, secret, new IvParameterSpec( message.getInitializationVector() ) );
        return cipher.doFinal( message.getMessage() );
    }


}
