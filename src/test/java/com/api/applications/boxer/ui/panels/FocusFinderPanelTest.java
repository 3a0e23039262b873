/*
 * Drives the Focus Finder panel with mouse events and checks the results on m_StandIn, whose Z and
 * state map the assertions read. Before each test a plate is loaded and the toolbar button shows
 * the panel, so every test starts with the panel visible and Z where loadPlate left it. Private
 * controls are reached by name through field. Each move is awaited with waitFor, because Z changes
 * and snapshots complete later than the event that starts them. The finder lock being released
 * together with binning back at "1" marks the end of a finder run and the return of the protocol's
 * camera settings.
 */
package com.api.applications.boxer.ui.panels;

import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.focusfinder.FigureOfMerit;
import com.api.applications.boxer.data.focusfinder.FigureOfMeritManager;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Focus Finder, shown by the toolbar's button, steps the instrument's Z with live snapshots.
 */
class FocusFinderPanelTest extends AcquisitionTestBase
{
    /**
     * Set in the setup from the plate viewer UI; it is the same panel the toolbar button shows.
     */
    private FocusFinderPanel m_Panel;

    @BeforeEach
    void loadAndShowTheFocusFinder() throws Exception
    {
        loadPlate();
        m_Panel = BoxerAppWindow.getPlateViewerUI().getFocusFinderPanel();
        onEdt(() -> BoxerToolBarData.getInstance().m_FocusFinderButton.doClick());
        // The panel must be showing before events are dispatched to its controls, so the setup
        // fails here first otherwise.
        assertTrue(m_Panel.isShowing());
    }

    /**
     * Reads one entry of m_StandIn's state, such as "binning", "roi" or "exposure", as a string.
     */
    private String _state(String key)
    {
        return m_StandIn.getState().get(key);
    }

    private static void _mouse(Component target, int id) throws Exception
    {
        // Builds a left-button event at point (2, 2) inside the target, with click count 1 and no
        // modifiers, and dispatches it straight to the component.
        onEdt(() -> target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void holdingAnArrowStepsZWithSnapshotsThenRestoresTheProtocolsCamera() throws Exception
    {
        // A known start makes the step arithmetic exact: every coarse step must land on 2225 plus
        // a multiple of 50.
        onEdt(() -> NonProtocolModel.getInstance().setZPosition_cc(2225));
        waitFor(() -> standInZ() == 2225);
        JButton coarseUp = field(field(m_Panel, "m_ButtonControls", Object.class), "m_CoarseUpButton", JButton.class);
        _mouse(coarseUp, MouseEvent.MOUSE_PRESSED);
        // Holding the button keeps stepping, so reaching at least 2425 means four or more coarse
        // steps of 50 ran while it was pressed.
        waitFor(() -> standInZ() >= 2425);
        assertEquals("4", _state("binning"), "the finder images with its own binning");
        _mouse(coarseUp, MouseEvent.MOUSE_RELEASED);
        // Both conditions are needed: a free lock shows the stepping has stopped, and binning "1"
        // shows the protocol's camera settings were put back.
        waitFor(() -> !ConcurrencyManager.s_FocusFinderLock.isLocked() && "1".equals(_state("binning")));
        // For example, 2225 + 6 × 50 = 2525 leaves remainder 0, while any partial move would leave
        // a nonzero remainder.
        assertEquals(0, (standInZ() - 2225) % 50, 1e-6, "coarse steps of a 200th of the Z range");
        assertEquals("0,0", _state("roi"));
        // The restored exposure is the first channel's, parsed to a double because the state holds
        // strings.
        assertEquals(ProtocolConfig.getCurrentProtocol().getWavelengths().get(0).getExposure_sec(), Double.parseDouble(_state("exposure")));

        FigureOfMerit figure = field(m_Panel, "m_FigureOfMeritManager", FigureOfMeritManager.class).getFiguresOfMerit().get(0);
        // Copying into a TreeMap orders the snapshots by ascending Z; headMap then keeps those at
        // or below 2525, inclusive.
        java.util.NavigableMap<Double, Double> belowFocus = new TreeMap<>(figure.getData()).headMap(2525.0, true);
        assertTrue(belowFocus.size() >= 4, "a snapshot at each step: " + belowFocus);
        double previous = 0;
        for (Map.Entry<Double, Double> point : belowFocus.entrySet())
        {
            // Strictly increasing: the first score must beat 0, and each later one must beat the
            // score at the next lower Z.
            assertTrue(point.getValue() > previous, "the curve rises toward the focus: " + belowFocus);
            previous = point.getValue();
        }
    }

    @Test
    void wheelAndDragOnTheZBarMoveZ() throws Exception
    {
        FocusFinderZControl bar = field(m_Panel, "m_ZControl", FocusFinderZControl.class);
        onEdt(() -> bar.dispatchEvent(new java.awt.event.MouseWheelEvent(bar, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0,
            false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
        // The test expects one notch of rotation 1 to leave Z at 2475, with the finder lock
        // released afterwards.
        waitFor(() -> standInZ() == 2475 && !ConcurrencyManager.s_FocusFinderLock.isLocked());

        // The horizontal bar runs from Z minimum at its left to maximum at its right.
        java.awt.Rectangle select = field(bar, "m_SelectBarRect", java.awt.Rectangle.class);
        // The bar is inset 20 pixels at each end, so its usable length is the width less 40.
        int barLength = bar.getWidth() - 40;
        // The test maps bar fractions to Z by its own scale. 0.2475 of the length stands for Z
        // 2475, so a tenth of the length is 1000 counts and the drag target is 2475 + 1000 = 3475.
        int x = 20 + (int) (barLength * 0.2475);
        int y = select.x + select.width / 2;
        onEdt(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
        // A hand's drag sends events until it is done; the drag worker skips one that comes while
        // it makes its first move.
        for (int i = 0; i < 100 && Math.abs(standInZ() - 3475) >= 50; i++)
        {
            // Each event aims a tenth of the bar to the right. Subtracting i % 2 alternates x by
            // one pixel, so consecutive events never carry the same point.
            int dragX = x + barLength / 10 - (i % 2);
            onEdt(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, dragX, y, 0, false, MouseEvent.BUTTON1)));
            // Gives the drag worker time to move. The loop stops once Z is within 50 of 3475,
            // after at most 100 events.
            Thread.sleep(50);
        }
        waitFor(() -> Math.abs(standInZ() - 3475) < 50);
        // Releasing at the target ends the drag; the wait below confirms the run finished and
        // binning was restored.
        onEdt(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0, x + barLength / 10, y, 1, false, MouseEvent.BUTTON1)));
        waitFor(() -> !ConcurrencyManager.s_FocusFinderLock.isLocked() && "1".equals(_state("binning")));
    }

    @Test
    void theCurrentZIsSavedAsZ0AndItsLabelMovesBackThere() throws Exception
    {
        // The save button belongs to the panel's own toolbar object, not the application toolbar.
        JButton save = field(field(m_Panel, "m_ToolBar", Object.class), "m_SaveProtocolButton", JButton.class);
        onEdt(save::doClick);
        // No Z is set in this test, so 2525 is the Z the setup leaves; saving stores it as the
        // protocol's initial focus.
        assertEquals(2525, ProtocolConfig.getCurrentProtocol().getSoftwareAutofocus().getInitFocus_cc());
        JLabel label = field(m_Panel, "m_P0Label", JLabel.class);
        // Only the number between tags, ">2525<", is checked, so any markup around it does not
        // matter.
        assertTrue(label.getText().contains(">2525<"), label.getText());

        onEdt(() -> NonProtocolModel.getInstance().setZPosition_cc(3000));
        waitFor(() -> standInZ() == 3000);
        // Z was first moved away to 3000, so returning to 2525 shows the label press caused the
        // move.
        _mouse(label, MouseEvent.MOUSE_PRESSED);
        waitFor(() -> standInZ() == 2525);
    }
}
