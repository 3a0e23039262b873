package com.api.tools.cellcounting;

/**
 * The cell outlines counted in an image, drawn by a CellCountingOverlayRenderer. A single-channel
 * viewer creates an empty one for its overlay; its members come with the counting that fills it.
 */
public class CellCountingModel
{
}
