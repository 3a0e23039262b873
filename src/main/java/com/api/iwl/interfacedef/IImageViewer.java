package com.api.iwl.interfacedef;

/**
 * A view that shows the instrument's images or the plate; its toolbars are built for it.
 */
public interface IImageViewer
{
}
