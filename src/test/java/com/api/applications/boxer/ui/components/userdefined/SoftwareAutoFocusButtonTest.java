package com.api.applications.boxer.ui.components.userdefined;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.ui.components.BoxerToolBarData;

import org.junit.jupiter.api.Test;

/**
 * The software autofocus, from the Focus Finder's button and from the toolbar's Soft Focus.
 */
class SoftwareAutoFocusButtonTest extends AcquisitionTestBase
{
    @Test
    void bothButtonsMoveZToTheBestFocusNearby() throws Exception
    {
        loadPlate();
        // 2400 is 125 below the focus at 2525.
        onEdt(() -> NonProtocolModel.getInstance().setZPosition_cc(2400));
        waitFor(() -> standInZ() == 2400);
        SoftwareAutoFocusButton button = find(m_Window.getContentPane(), SoftwareAutoFocusButton.class, null);
        onEdt(button::doClick);
        // The button is disabled while focusing, so the wait also requires it to be enabled again.
        waitFor(() -> standInZ() == 2525 && button.isEnabled());

        // 2620 is 95 above, so the toolbar button must search downwards.
        onEdt(() -> NonProtocolModel.getInstance().setZPosition_cc(2620));
        waitFor(() -> standInZ() == 2620);
        onEdt(() -> BoxerToolBarData.getInstance().m_SoftFocusButton.doClick());
        waitFor(() -> standInZ() == 2525 && NonProtocolModel.getInstance().getZPosition_cc() == 2525);
    }
}
