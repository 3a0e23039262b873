/*
 * Base panel for the protocol editor wizard's cards, in a BorderLayout: a header label in the
 * north and, in the center, controls that each subclass adds. A subclass sets m_Description and
 * then calls updateTitleAndDescription, because the constructor leaves the header empty.
 * Subclasses copy values between the current protocol and their controls through the retrieve and
 * update pair, and enable or disable those controls through lockUI and unlockUI.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A card of the protocol editor wizard: a title and description on top, and the card's controls,
 * which copy the current protocol's values in and out.
 */
@SuppressWarnings("serial")
public abstract class ProtocolEditorWizardCard extends JPanel
{
    /**
     * The size of a card's description area.
     */
    protected static final Dimension PROTOCOL_DESC_DIMENSIONS = new Dimension(400, 120);

    protected BoxerAppWindow m_MainFrame;
    protected IProtocolEditorWizardUI m_ParentInternalFrame;
    protected String m_Title;
    /**
     * Empty by default, so the header shows only the title until a subclass sets a description and
     * calls updateTitleAndDescription again.
     */
    protected String m_Description = "";

    /**
     * Has no text until updateTitleAndDescription runs; the constructor only places it and gives
     * it its border.
     */
    private JLabel m_Header = new JLabel();

    public ProtocolEditorWizardCard(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(new BorderLayout());
        m_MainFrame = mainFrame;
        m_ParentInternalFrame = parentInternalFrame;
        m_Title = title;
        m_Header.setBorder(BorderFactory.createEmptyBorder(6, 6, 10, 6));
        // Taking the north region leaves the center free; ObjectiveCardPanel, for one, adds its
        // content there.
        add(m_Header, BorderLayout.NORTH);
    }

    /**
     * @return the card's title, as the wizard lists it.
     */
    public String getTitle()
    {
        return m_Title;
    }

    /**
     * Shows the card's title and description.
     */
    protected void updateTitleAndDescription()
    {
        // The HTML form lets one label show the title in bold with the description on a second
        // line; the text is built only here, so later changes to m_Title or m_Description appear
        // only after another call.
        m_Header.setText("<HTML><B>" + m_Title + "</B><BR>" + m_Description);
    }

    /**
     * Copies the card's values into the current protocol.
     */
    public abstract void retrieveProtocolInfoFromGui();

    /**
     * Shows the current protocol's values.
     */
    public abstract void updateGuiInfoFromProtocol();

    /**
     * Keeps the user from changing the protocol.
     */
    public abstract void lockUI();

    /**
     * Lets the user change the protocol.
     */
    public abstract void unlockUI();
}
