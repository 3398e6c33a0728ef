/*
 * Pairs an encrypted byte message with its initialization vector and compares by array contents,
 * so two instances holding equal bytes are equal and hash alike. The arrays are kept and returned
 * exactly as passed in.
 */
package de.melletor.common.crypto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds an encrypted message together with its initialization vector.
 */
public class EncryptedMessage implements Serializable
{
    private static final long serialVersionUID = 1L;
    private byte[] initializationVector;
    private byte[] message;


    public EncryptedMessage( byte[] initializationVector, byte[] message )
    {
        this.initializationVector = initializationVector;
        this.message = message;
    }


    public byte[] getInitializationVector()
    {
        return initializationVector;
    }


    public byte[] getMessage()
    {
        return message;
    }


    @Override
    public boolean equals( Object obj )
    {
        boolean result = ( obj == this );

        if ( !result && !( obj == null ) && ( obj.getClass() == getClass() ) )
        {
            // Both IVs must be null or both non-null before contents are compared, so null matches
            // null but not an empty array.
            result = ( initializationVector != null ) == ( ( ( EncryptedMessage ) obj ).initializationVector != null );

            if ( result && initializationVector != null )
            {
                result &= Arrays.equals( initializationVector, ( ( EncryptedMessage ) obj ).initializationVector );
            }

            // Using &= keeps a failed IV check false while the message goes through the same null
            // and content test.
            result &= ( message != null ) == ( ( ( EncryptedMessage ) obj ).message != null );

            if ( result && message != null )
            {
                result &= Arrays.equals( message, ( ( EncryptedMessage ) obj ).message );
            }
        }

        return result;
    }


    @Override
    public int hashCode()
    {
        int result = 17;
        int hasher = 59;
        // The start value mixes in the identity hash of the Class object, which is stable only
        // within one run.
        result *= hasher + getClass().hashCode();
        if ( initializationVector != null )
        {
            // Each non-null array multiplies in 59 plus its content hash, matching equals; a null
            // array leaves the value unchanged.
            result *= hasher + Arrays.hashCode( initializationVector );
        }
        if ( message != null )
        {
            result *= hasher + Arrays.hashCode( message );
        }
        return result;
    }

}
