package com.api.ui.panels;

import javax.swing.JPanel;

/**
 * A panel about a five-dimensional image. The image-stack properties dialog keeps a field of this
 * type without using it yet; members come with the first caller that shows one.
 */
@SuppressWarnings("serial")
public class FiveDInfoPanel extends JPanel
{
}
