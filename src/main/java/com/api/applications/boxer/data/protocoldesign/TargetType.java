/*
 * Fixed list of names for what a channel's probe stains; the first entry is the default that new
 * channels get.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * What a channel's fluorescent probe is expected to stain, by name.
 */
public class TargetType
{
    /**
     * The target types a channel may have, the default first.
     */
    public static final String[] TARGET_TYPES = { "Nuclei", "Cells", "Cytoplasm", "Membrane", "Organelles", "Granules", "Other" };

    /**
     * @return the target type of a new channel.
     */
    public static String getDefaultTargetType()
    {
        // Returns "Nuclei"; reordering the array changes the default of every new channel.
        return TARGET_TYPES[0];
    }
}
