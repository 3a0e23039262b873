/*
 * Holds two restriction flags for the current protocol, set once in the constructor. The protocol
 * counts as unrestricted only when neither the administrator lock nor the password applies, and
 * either flag alone restricts it.
 */
package com.api.applications.boxer.data;

/**
 * What keeps the user from changing the current protocol: an administrator's lock, a password,
 * or nothing.
 */
public class AccessState
{
    private boolean m_AdminLockRestricted;
    private boolean m_PasswordRestricted;

    public AccessState(boolean adminLockRestricted, boolean passwordRestricted)
    {
        m_AdminLockRestricted = adminLockRestricted;
        m_PasswordRestricted = passwordRestricted;
    }

    public boolean isAdminLockRestricted()
    {
        return m_AdminLockRestricted;
    }

    public boolean isPasswordRestricted()
    {
        return m_PasswordRestricted;
    }

    public boolean isUnrestricted()
    {
        return !m_AdminLockRestricted && !m_PasswordRestricted;
    }
}
