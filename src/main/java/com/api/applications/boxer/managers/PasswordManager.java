/*
 * Turns a protocol password into a SHA-256 hex fingerprint through one shared instance, and tells
 * from a stored fingerprint whether a protocol has a password.
 */
package com.api.applications.boxer.managers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Protocol passwords: a protocol keeps only the fingerprint of its password, never the password.
 */
public class PasswordManager
{
    private static PasswordManager s_Instance = new PasswordManager();

    public static PasswordManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the SHA-256 fingerprint of the password, in hexadecimal.
     */
    public String getProtocolPasswordFingerPrint(String password)
    {
        try
        {
            // UTF-8 bytes make the same password give the same fingerprint on every platform; a
            // null password throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            // Lowercase hex, two characters per byte: 32 digest bytes give 64 characters.
            return HexFormat.of().formatHex(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true when the protocol's stored fingerprint says it has a password.
     */
    public boolean protocolPasswordExists(String encryptedPassword)
    {
        return encryptedPassword != null && !encryptedPassword.isEmpty();
    }
}
