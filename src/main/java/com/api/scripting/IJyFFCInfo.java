package com.api.scripting;

/**
 * The flat-field correction of an image as scripts see it.
 */
public interface IJyFFCInfo
{
}
