package com.api.applications.boxer.data.volumeviewer;

import java.util.HashMap;

/**
 * _VolumeViewerChannelData
 * Class representing a HashMap of channel indices to 3D arrays of channel data.
 * 
 */
class _VolumeViewerChannelData extends HashMap<Integer,short[][][]> { }
