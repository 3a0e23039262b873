/*
 * Build identification strings; as compile-time constants they are inlined into every reader, so a
 * change needs readers recompiled.
 */
package com.api.applications.boxer;

/**
 * Build information.
 */

public interface BuildInfo
{
    public static final String APP_VERSION        = "7.1";
    public static final String APP_BUILD_NUMBER   = "16402";
    public static final String APP_CREATE_DATE    = "November 15, 2017";
    public static final String APP_CODE_BASE	= "incell/branches/incell_v7.1_16231";
}
