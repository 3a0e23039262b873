/*
 * Opens the liquid-handling dialog from the toolbar and presses its buttons. It then checks the
 * exact command strings m_StandIn records, its bottle state, and the volumes the panel shows. The
 * helpers build on one another: _open finds the panel, _field reaches its private controls by
 * name, _type commits spinner text, _click presses a button and waits for the expected commands,
 * and _answer clicks through the dialogs an action raises. Each check compares the commands that
 * arrived after a count taken before the action, so earlier traffic never affects it. Spinner
 * volumes go out multiplied by 1000 (300 becomes 300000) and come back divided by 1000 and
 * rounded.
 */
package com.api.applications.boxer.ui.panels;

import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The liquid-handling console the toolbar button opens, working the stand-in's bottles.
 */
class LiquidHandlingPanelTest extends AcquisitionTestBase
{
    /**
     * Assigned by _open, which every other helper depends on, so _open must run first in each
     * test.
     */
    private LiquidHandlingPanel m_Panel;

    private void _open() throws Exception
    {
        onEdt(() -> BoxerToolBarData.getInstance().m_LiquidHandlingButton.doClick());
        // Waits for the dialog by its title, then searches its content pane for the panel.
        m_Panel = find(waitForDialog("Liquid Handling").getContentPane(), LiquidHandlingPanel.class, null);
    }

    private <T> T _field(String name, Class<T> type)
    {
        try
        {
            // Wraps field's checked exception in an unchecked one, so callers need no try block,
            // even inside lambdas.
            return field(m_Panel, name, type);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clicks the panel's button and waits until the stand-in has the commands it should send.
     */
    private void _click(String button, String... commands) throws Exception
    {
        // Counted first, so that only commands caused by this click are compared.
        int before = m_StandIn.getLiquidHandlingCommands().size();
        AbstractButton pressed = _field(button, AbstractButton.class);
        // Buttons are disabled while an earlier action runs, and doClick on a disabled button
        // sends nothing.
        waitFor(pressed::isEnabled);
        onEdt(pressed::doClick);
        // The button being enabled again marks the end of the action. So this also waits for the
        // last command, such as the closing LHGETVOLUME, to be handled.
        waitFor(() -> m_StandIn.getLiquidHandlingCommands().size() >= before + commands.length && pressed.isEnabled());
        List<String> all = m_StandIn.getLiquidHandlingCommands();
        // Compared for exact equality, so an extra, missing or reordered command fails the check.
        assertEquals(List.of(commands), all.subList(before, all.size()));
    }

    /**
     * Clicks the button of the option dialog once it has shown: the dialog forgets an answer
     * given before its component-shown event is handled.
     */
    private void _answer(String title, String button) throws Exception
    {
        JDialog dialog = waitForDialog(title);
        // The pause lets the dialog appear. The empty task then waits for events already queued
        // ahead of it.
        Thread.sleep(100);
        onEdt(() -> { });
        onEdt(() -> find(dialog.getContentPane(), JButton.class, button).doClick());
    }

    private void _type(String spinner, String text) throws Exception
    {
        BoxerSpinnerNumberEditor editor = (BoxerSpinnerNumberEditor) _field(spinner, BoxerNumberSpinner.class).getEditor();
        // Commits the text as if it were typed, so the spinner's own limits apply; the last test
        // shows out-of-range text being clamped.
        onEdt(() -> editor.commitValue(text));
    }

    private String _text(String field)
    {
        return _field(field, JTextField.class).getText();
    }

    @Test
    void washBottleSetRefillPrimeAndPumpFollowTheStandIn() throws Exception
    {
        _open();
        // The wash bottle reads 500 when the panel opens.
        assertEquals("500", _text("m_WashBottleCurrentVolumeTextField"));

        _type("m_WashBottleInitialVolumeSpinner", "300");
        // Typing 300 sends 300 × 1000 = 300000, then reads the volume back so the field shows 300.
        _click("m_WashBottleSetButton", "LHSETVOLUME 0 300000", "LHGETVOLUME 0");
        assertEquals("300000", m_StandIn.getState().get("wash"));
        assertEquals("300", _text("m_WashBottleCurrentVolumeTextField"));

        // Prime and pump both go to the flush position, act with a volume argument of 0, return to
        // the safe position and read the volume back.
        _click("m_WashBottlePrimeButton", "LHMOVEFLUSH", "LHPRIME 0 0", "LHMOVESAFE", "LHGETVOLUME 0");
        _click("m_WashBottlePumpButton", "LHMOVEFLUSH", "LHPUMP 0 0", "LHMOVESAFE", "LHGETVOLUME 0");
        // Prime and pump together took 2500 from 300000.
        assertEquals("297500", m_StandIn.getState().get("wash"));
        // Progress is the current volume over the 300 that was set: 297.5 / 300 ≈ 99.2%, shown as
        // 99.
        waitFor(() -> _field("m_WashBottleProgressBar", JProgressBar.class).getValue() == 99);
        // 297500 / 1000 = 297.5, shown rounded up to 298.
        assertEquals("298", _text("m_WashBottleCurrentVolumeTextField"));
        // Reading the volume back leaves the initial-volume spinner unchanged.
        assertEquals(300, _field("m_WashBottleInitialVolumeSpinner", BoxerNumberSpinner.class).getValue());

        // Refill sends 500000 although the spinner still holds 300, so refill fills to 500 rather
        // than to the spinner's value.
        _click("m_WashBottleRefillButton", "LHSETVOLUME 0 500000", "LHGETVOLUME 0");
        assertEquals("500", _text("m_WashBottleCurrentVolumeTextField"));
        assertEquals(100, _field("m_WashBottleProgressBar", JProgressBar.class).getValue());
    }

    @Test
    void sanitizeWashTipAndImmersionSendTheirCommandsInOrder() throws Exception
    {
        // Set before the panel opens. With this lens the immersion buttons below are enabled,
        // unlike in the last test.
        ScanManager.getSharedInstance().setLens(12162, true);
        _open();
        // A sanitize volume of 2 goes out as 2000 in each prime.
        _type("m_SanitizeVolumeSpinner", "2");
        int before = m_StandIn.getLiquidHandlingCommands().size();
        // Clicked without _click because the action raises two dialogs, which must be answered
        // before all its commands arrive.
        onEdt(() -> _field("m_WashBottleSanitizeButton", AbstractButton.class).doClick());
        _answer("Confirmation", "Yes");
        _answer("Air Dry", "OK");
        // Sanitize sends seven commands: a prime pass that ends at the safe position, then a
        // second prime pass that reads the volume without moving back to safe.
        waitFor(() -> m_StandIn.getLiquidHandlingCommands().size() == before + 7);
        assertEquals(List.of("LHMOVEFLUSH", "LHPRIME 0 2000", "LHMOVESAFE", "LHGETVOLUME 0", "LHMOVEFLUSH", "LHPRIME 0 2000", "LHGETVOLUME 0"),
            m_StandIn.getLiquidHandlingCommands().subList(before, before + 7));
        // The field updates only after the last volume reading, so it is awaited rather than read
        // at once.
        waitFor(() -> "492".equals(_text("m_WashBottleCurrentVolumeTextField")));

        _type("m_TipWashVolumeSpinner", "3");
        // Tip wash goes to the wash position instead of the flush position and primes 3 × 1000 =
        // 3000.
        _click("m_WashBottleTipWashButton", "LHMOVEWASH", "LHPRIME 0 3000", "LHMOVESAFE", "LHGETVOLUME 0");

        // Both immersion commands end at the safe position and read back bottle 0.
        _click("m_ApplyImmersionButton", "LHAPPLYIMMERSION 0 50", "LHMOVESAFE", "LHGETVOLUME 0");
        assertEquals("50", m_StandIn.getState().get("immersion"));
        _click("m_RemoveImmersionButton", "LHREMOVEIMMERSION 60", "LHMOVESAFE", "LHGETVOLUME 0");
        assertEquals("0", m_StandIn.getState().get("immersion"));
        // Each counter is zero-padded to three digits, so one application shows "001".
        assertEquals("001", _field("m_NumApplicationsLabel", JLabel.class).getText());
        assertEquals("001", _field("m_NumRemovalsLabel", JLabel.class).getText());
        // The wash volume left after sanitize, tip wash and the two immersion steps.
        assertEquals("486950", m_StandIn.getState().get("wash"));
    }

    @Test
    void reagentBottleSetRefillPrimeAndPump() throws Exception
    {
        _open();
        _type("m_CompoundBottleInitialVolumeSpinner", "100");
        // The reagent bottle is index 1, so 100 goes out as "LHSETVOLUME 1 100000".
        _click("m_CompoundBottleSetButton", "LHSETVOLUME 1 100000", "LHGETVOLUME 1");
        _click("m_CompoundBottlePrimeButton", "LHMOVEFLUSH", "LHPRIME 1 0", "LHMOVESAFE", "LHGETVOLUME 1");
        _click("m_CompoundBottlePumpButton", "LHMOVEFLUSH", "LHPUMP 1 0", "LHMOVESAFE", "LHGETVOLUME 1");
        // Prime and pump took 3000 from 100000.
        assertEquals("97000", m_StandIn.getState().get("reagent"));
        waitFor(() -> "97".equals(_text("m_CompoundBottleCurrentVolumeTextField")));
        // Progress is 97 / 100 = 97%.
        assertEquals(97, _field("m_CompoundBottleProgressBar", JProgressBar.class).getValue());

        // Refill fills the reagent bottle to 250000, shown as 250, whatever value was set before.
        _click("m_CompoundBottleRefillButton", "LHSETVOLUME 1 250000", "LHGETVOLUME 1");
        assertEquals("250", _text("m_CompoundBottleCurrentVolumeTextField"));
        // Reagent actions leave the wash bottle at the 500000 it opened with.
        assertEquals("500000", m_StandIn.getState().get("wash"));
    }

    @Test
    void volumesAreHeldToTheSpinnersAndButtonsAreSilentWithoutLiquidHandling() throws Exception
    {
        _open();
        _type("m_WashBottleInitialVolumeSpinner", "20000");
        _type("m_TipWashVolumeSpinner", "0");
        _type("m_ImmersionVolumeSpinner", "500");
        // Out-of-range entries are clamped: 20000 to the maximum of 10000, 0 to the minimum of 1,
        // and 500 to 100.
        assertEquals(10000, _field("m_WashBottleInitialVolumeSpinner", BoxerNumberSpinner.class).getValue());
        assertEquals(1, _field("m_TipWashVolumeSpinner", BoxerNumberSpinner.class).getValue());
        assertEquals(100, _field("m_ImmersionVolumeSpinner", BoxerNumberSpinner.class).getValue());
        // With the lens left as the setup has it, applying immersion stays disabled.
        assertFalse(_field("m_ApplyImmersionButton", AbstractButton.class).isEnabled(), "the lens is not a water lens");

        // Liquid handling is turned off after the panel opens; from then on every button must send
        // nothing.
        ICScanner.getSharedInstance().getICLiquidHandling().setHasLiquidHandling(false);
        int before = m_StandIn.getLiquidHandlingCommands().size();
        for (String button : new String[] { "m_WashBottleSetButton", "m_WashBottleRefillButton", "m_WashBottlePrimeButton",
            "m_WashBottlePumpButton", "m_WashBottleSanitizeButton", "m_WashBottleTipWashButton", "m_CompoundBottleSetButton",
            "m_CompoundBottleRefillButton", "m_CompoundBottlePrimeButton", "m_CompoundBottlePumpButton" })
        {
            // Clicked directly, because _click would wait for commands that must never arrive.
            onEdt(() -> _field(button, AbstractButton.class).doClick());
        }
        // Nothing signals that no work was done, so a fixed 300 ms pause gives any stray action
        // time to send before the count is compared.
        Thread.sleep(300);
        assertEquals(before, m_StandIn.getLiquidHandlingCommands().size());
    }
}
