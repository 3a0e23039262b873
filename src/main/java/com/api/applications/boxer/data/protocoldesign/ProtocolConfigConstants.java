/*
 * Fixed values for acquisition protocols: the names a protocol may not take, the protocol file
 * extension, and the DIC intensity modulation modes, each mode carrying a display string.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.List;

/**
 * Constants of acquisition protocols.
 */
public class ProtocolConfigConstants
{
    /**
     * Names a user may not give a protocol: the name of a new, unsaved protocol.
     */
    public static final List<String> RESERVED_NAMES = List.of("Untitled");

    /**
     * The file name extension of acquisition protocols.
     */
    public static final String PROTOCOL_FILE_EXTENSION = ".xaqp";

    /**
     * How the DIC image intensity is modulated.
     */
    public enum DICIntensityModulation
    {
        /**
         * Each constant keeps its own display text, which text() returns, so the shown text need
         * not match the constant's name.
         */
        DISABLED("Disabled"), STANDARD("Standard"), SCALED("Scaled");

        private final String m_Text;

        DICIntensityModulation(String text)
        {
            m_Text = text;
        }

        public String text()
        {
            return m_Text;
        }
    }
}
