/*
 * Exercises the protocol editor's liquid-handling card in a running program. Buttons add aspirate
 * and wash events, values are typed into the cards' spinners, and the events are saved, cleared
 * with New and loaded back into the card's tree. Boxer has the card and Lynx does not. Cards and
 * spinners are reached by type, button text and private field name through TestStarts, and every
 * change runs on the Swing event thread; stop shuts the program after each test.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.Lynx;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventAspirateCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventWashCard;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The protocol editor's liquid-handling card: aspirate and wash events added, edited, saved and
 * opened again.
 */
class LiquidHandingCardPanelTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    /**
     * Commits the text through the spinner's own number editor, as if it were typed, so the
     * spinner's step and limits apply. For example, 47 becomes 50, 30000 becomes 25000, and a
     * delay of 5 stays 5.
     */
    private static void _type(Object card, String spinner, String text) throws Exception
    {
        BoxerSpinnerNumberEditor editor = (BoxerSpinnerNumberEditor) field(card, spinner, BoxerNumberSpinner.class).getEditor();
        onEdt(() -> editor.commitValue(text));
    }

    @Test
    void aspirateAndWashEventsAreSavedAndComeBackOnOpen() throws Exception
    {
        BoxerAppWindow window = start(Boxer::new, m_Dir);
        LiquidHandingCardPanel card = find(window.getContentPane(), LiquidHandingCardPanel.class, null);
        EventAspirateCard aspirateCard = find(card, EventAspirateCard.class, null);
        EventWashCard washCard = find(card, EventWashCard.class, null);

        // Adding an event shows its card, and the events list keeps the order of adding: aspirate
        // at 0 and wash at 1.
        onEdt(() -> find(card, JButton.class, "Add Aspirate").doClick());
        assertTrue(aspirateCard.isVisible());
        _type(aspirateCard, "m_VolumeSpinner", "47");
        _type(aspirateCard, "m_DelaySpinner", "5");
        onEdt(() -> find(card, JButton.class, "Add Wash").doClick());
        assertTrue(washCard.isVisible());
        _type(washCard, "m_VolumeSpinner", "30000");

        // The typed values are already in the protocol's events, with no separate copy from the
        // card.
        List<ProtocolLiquidHandlingEvent> events = ProtocolConfig.getCurrentProtocol().getLiquidHandlingEvents();
        assertEquals(50, ((LiquidHandlingAspirateEvent) events.get(0)).getVolume_ul(), "rounded to the 10 \u00b5l step");
        assertEquals(25000, ((LiquidHandlingWashEvent) events.get(1)).getVolume_ul(), "held to the 25000 \u00b5l maximum");

        File file = m_Dir.resolve("events.xaqp").toFile();
        ProtocolConfig.saveFile(ProtocolConfig.getCurrentProtocol(), file);
        // New must leave an empty tree, so the two rows after loading come from the file and not
        // from the earlier events.
        onEdt(() -> find(window.getContentPane(), JButton.class, "New").doClick());
        JTree tree = find(card, JTree.class, null);
        assertEquals(0, tree.getRowCount());
        // After loading with true, getCurrentProtocol gives the file's events and the tree is
        // rebuilt from them.
        onEdt(() -> ProtocolConfig.loadFile(file, true));

        assertEquals(2, tree.getRowCount());
        assertEquals("1. Aspirate", tree.getPathForRow(0).getLastPathComponent().toString());
        // Selecting a row shows that event's card with its saved values.
        onEdt(() -> tree.setSelectionRow(0));
        assertTrue(aspirateCard.isVisible());
        assertEquals(50, field(aspirateCard, "m_VolumeSpinner", BoxerNumberSpinner.class).getValue());
        assertEquals(5, field(aspirateCard, "m_DelaySpinner", BoxerNumberSpinner.class).getValue());
        LiquidHandlingAspirateEvent aspirate = (LiquidHandlingAspirateEvent) ProtocolConfig.getCurrentProtocol().getLiquidHandlingEvents().get(0);
        // This test never sets the flow rate of 90 or the compound plate, so these are the
        // aspirate event's starting values, and they are kept through the save and the load.
        assertEquals(90, aspirate.getFlowRate());
        assertTrue(aspirate.isCompoundPlateSelected());
        onEdt(() -> tree.setSelectionRow(1));
        assertEquals(25000, field(washCard, "m_VolumeSpinner", BoxerNumberSpinner.class).getValue());
    }

    @Test
    void theAspirateCardShowsItsFlowRate() throws Exception
    {
        BoxerAppWindow window = start(Boxer::new, m_Dir);
        LiquidHandingCardPanel card = find(window.getContentPane(), LiquidHandingCardPanel.class, null);
        EventAspirateCard aspirateCard = find(card, EventAspirateCard.class, null);
        onEdt(() -> find(card, JButton.class, "Add Aspirate").doClick());
        // The spinner is taken from the card's field. It must also sit inside the card's component
        // tree to be seen there.
        BoxerNumberSpinner flowRate = field(aspirateCard, "m_FlowRateSpinner", BoxerNumberSpinner.class);
        assertTrue(SwingUtilities.isDescendingFrom(flowRate, aspirateCard), "the flow rate is on the card");
    }

    @Test
    void theCardIsOnlyWhereTheProgramMayHaveLiquidHandling() throws Exception
    {
        // Lynx builds no LiquidHandingCardPanel, so find gives null.
        BoxerAppWindow window = start(Lynx::new, m_Dir);
        assertNull(find(window.getContentPane(), LiquidHandingCardPanel.class, null));
    }
}
