/*
 * Builds the protocol editor as a list of card titles on the left and a CardLayout panel on the
 * right, with one card per entry of s_CardNames in that order; the liquid-handling card is added
 * only when the application may have liquid handling. Every card reads from and writes to the
 * current protocol: updateGuiInfoFromProtocol pushes the protocol into all cards and reapplies
 * access, retrieveProtocolInfoFromGui pulls all cards back into it, and switching cards pulls
 * first. Lock-state events from EventNotifier lock or unlock every card when the main frame's
 * access state changes.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LockStateModifiedEvent;
import com.api.applications.boxer.listeners.LockStateModifiedListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.AutofocusCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.DescriptionCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ObjectiveCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.ProtocolEditorWizardCard;

import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.ChannelSetupInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * The protocol editor wizard of the assay-development view: a list of its cards beside the card
 * shown. It fills the cards from the current protocol and locks them while the user may not change
 * it.
 */
@SuppressWarnings("serial")
public class ProtocolEditorWizard extends JPanel implements IProtocolEditorWizardUI, LockStateModifiedListener
{
    private BoxerAppWindow m_MainFrame;
    private List<ProtocolEditorWizardCard> m_Cards = new ArrayList<>();
    private CardLayout m_CardLayout = new CardLayout();
    private JPanel m_CardPanel = new JPanel(m_CardLayout);
    /**
     * Holds whether the cards were last unlocked; it starts true, so a first non-forced event that
     * finds access unrestricted returns without touching the cards.
     */
    private boolean m_IsUnlocked = true;
    private AutofocusCardPanel m_AutofocusCardPanel;
    private ObjectiveCardPanel m_ObjectiveCardPanel;
    private MicroscopyCardPanel m_MicroscopyCardPanel;
    private DescriptionCardPanel m_DescriptionCardPanel;

    public ProtocolEditorWizard(BoxerAppWindow mainFrame)
    {
        super(new BorderLayout());
        m_MainFrame = mainFrame;
        m_DescriptionCardPanel = new DescriptionCardPanel(mainFrame, this, s_CardNames[0]);
        // The same role is passed for both permissions, and only the description card receives
        // role permissions here.
        m_DescriptionCardPanel.setRolePermissions(mainFrame.getRole(), mainFrame.getRole());
        _addCard(m_DescriptionCardPanel);
        m_ObjectiveCardPanel = new ObjectiveCardPanel(mainFrame, this, s_CardNames[1]);
        _addCard(m_ObjectiveCardPanel);
        m_MicroscopyCardPanel = new MicroscopyCardPanel(mainFrame, this, s_CardNames[2]);
        _addCard(m_MicroscopyCardPanel);
        m_AutofocusCardPanel = new AutofocusCardPanel(mainFrame, this, s_CardNames[3]);
        _addCard(m_AutofocusCardPanel);
        // The fifth title is used only here, so without liquid handling the list holds four titles
        // and s_CardNames[4] never becomes a card.
        if (BaseApplication.getInstance().mayHaveLiquidHandling())
        {
            _addCard(new LiquidHandingCardPanel(mainFrame, this, s_CardNames[4]));
        }

        // The list shows the cards' own titles, and _addCard registers each card in the CardLayout
        // under that same title, so a selected value can be passed straight to show.
        JList<String> cardList = new JList<>(m_Cards.stream().map(ProtocolEditorWizardCard::getTitle).toArray(String[]::new));
        cardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        cardList.setSelectedIndex(0);
        // The editor opens on the start page of the preferences; the Dashboard keeps the first card.
        cardList.setSelectedValue(PreferenceConfigInfo.getSharedInstance().getUserStartPage(), false);
        cardList.addListSelectionListener(e ->
        {
            // Intermediate events while the selection is still adjusting are skipped, and so is a
            // cleared selection, so the card switch runs once per choice.
            if (!e.getValueIsAdjusting() && cardList.getSelectedValue() != null)
            {
                // Every card's values are stored in the current protocol before another card is
                // shown, so edits made on the card being left are not lost.
                retrieveProtocolInfoFromGui();
                m_CardLayout.show(m_CardPanel, cardList.getSelectedValue());
            }
        });
        cardList.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(cardList, BorderLayout.WEST);
        add(m_CardPanel, BorderLayout.CENTER);
        // The selection above was made before the listener existed, so the matching card has to be
        // shown explicitly here.
        m_CardLayout.show(m_CardPanel, cardList.getSelectedValue());
        // Registered last, so a lock-state event cannot reach _applyAccess before all cards exist.
        EventNotifier.addPropertyListener(EventNotifier.LOCK_STATE_PROPERTY, this);
    }

    /**
     * The order of these calls sets the list order and the order in which cards are updated and
     * read back.
     */
    private void _addCard(ProtocolEditorWizardCard card)
    {
        m_Cards.add(card);
        m_CardPanel.add(card, card.getTitle());
    }

    /**
     * Shows the current protocol on every card, locked unless the user may change it.
     */
    public void updateGuiInfoFromProtocol()
    {
        for (ProtocolEditorWizardCard card : m_Cards)
        {
            card.updateGuiInfoFromProtocol();
        }
        // Forced so the lock state is applied to the freshly updated cards even when access has
        // not changed since the last call.
        _applyAccess(true);
    }

    /**
     * Copies every card's values into the current protocol, as before a save.
     */
    public void retrieveProtocolInfoFromGui()
    {
        for (ProtocolEditorWizardCard card : m_Cards)
        {
            card.retrieveProtocolInfoFromGui();
        }
    }

    public ObjectiveCardPanel getObjectiveCardPanel()
    {
        return m_ObjectiveCardPanel;
    }

    public MicroscopyCardPanel getMicroscopyCardPanel()
    {
        return m_MicroscopyCardPanel;
    }

    /**
     * @return what the instrument needs to image each of the current protocol's channels.
     */
    public Vector<ChannelSetupInfo> getChannelSetupInfoList()
    {
        Vector<ChannelSetupInfo> list = new Vector<>();
        // The wavelength count is read from the current protocol on each pass and one entry is
        // built per wavelength, in wavelength order; a protocol with no wavelengths gives an empty
        // vector.
        for (int i = 0; i < ProtocolConfig.getCurrentProtocol().getWavelengths().size(); i++)
        {
            list.add(getChannelSetupInfo(i));
        }
        return list;
    }

    public AutofocusCardPanel getAutofocusCardPanel()
    {
        return m_AutofocusCardPanel;
    }

    /**
     * @return what the instrument needs to image the current protocol's channel of the index.
     */
    public ChannelSetupInfo getChannelSetupInfo(int index)
    {
        // The index goes straight to the wavelength list, so an index outside it throws from
        // List.get.
        Wavelength channel = ProtocolConfig.getCurrentProtocol().getWavelengths().get(index);
        // The emission filter name comes before the excitation name, then the exposure in seconds;
        // the z offset in micrometres and the aperture rows are set afterwards.
        ChannelSetupInfo info = new ChannelSetupInfo(channel.getEmFilterName(), channel.getExFilterName(), channel.getExposure_sec());
        info.setZOffset(channel.getFocusOffset_um());
        info.setApertureRows(channel.getAperture_rows());
        return info;
    }

    @Override
    public void setProtocolFingerprint(AcquisitionProtocol protocol, boolean lockedByAdmin)
    {
        protocol.setLockedByAdmin(lockedByAdmin);
    }

    @Override
    public void lockStateModified(LockStateModifiedEvent event)
    {
        _applyAccess(false);
    }

    /**
     * Locks or unlocks the cards; unless forced, only when the access changed, since unlocking
     * shows the protocol's password again.
     */
    private void _applyAccess(boolean force)
    {
        boolean unrestricted = m_MainFrame.getAccessState().isUnrestricted();
        // Lock-state events arrive unforced and return early when the access state matches what
        // was last applied, so cards are not locked or unlocked again for nothing.
        if (!force && unrestricted == m_IsUnlocked)
        {
            return;
        }
        // Recorded before the loop so the next event compares against the state being applied now.
        m_IsUnlocked = unrestricted;
        for (ProtocolEditorWizardCard card : m_Cards)
        {
            if (unrestricted)
            {
                card.unlockUI();
            }
            else
            {
                card.lockUI();
            }
        }
        // The program, not the user, filled the password fields.
        m_DescriptionCardPanel.resetFieldsModified();
    }
}
