/*
 * Redeclares clone as public, since Object.clone is protected.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A protocol parameter that can be copied into another protocol.
 */
public interface IProtocolParameter extends Cloneable
{
    Object clone();
}
