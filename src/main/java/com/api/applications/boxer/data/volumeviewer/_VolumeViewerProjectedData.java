package com.api.applications.boxer.data.volumeviewer;

import java.util.HashMap;

/**
 * _VolumeViewerProjectedData
 * Class representing a HashMap of channel indices to 2D arrays of projected data.
 * 
 */
class _VolumeViewerProjectedData extends HashMap<Integer,short[][]> { }
