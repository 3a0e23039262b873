package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * The program's own color scheme, drawn by Nimbus.
 */
@SuppressWarnings("serial")
public class INCellLookAndFeel extends NimbusLookAndFeel
{
}
