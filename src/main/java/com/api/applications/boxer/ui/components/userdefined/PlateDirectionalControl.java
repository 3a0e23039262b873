/*
 * Builds a panel of four arrow buttons. Each click moves the stage one camera field from the
 * camera's current position. One field is the camera's width in pixels times its pixel size,
 * divided by the current lens's magnification. Locking or unlocking the panel turns all four
 * buttons off or on together.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Arrows that move the stage by one camera field left, right, up or down.
 */
@SuppressWarnings("serial")
public class PlateDirectionalControl extends JPanel
{
    /**
     * Kept so setEnabled can reach every arrow, since the panel does not pass enabling on to its
     * children.
     */
    private JButton[] m_Buttons;

    public PlateDirectionalControl()
    {
        super(new FlowLayout(FlowLayout.LEFT, 1, 0));
        setOpaque(false);
        // Steps per click: left is -1 in x, right +1, up -1 in y, down +1.
        m_Buttons = new JButton[] { _arrow("left", "\u2190", -1, 0), _arrow("right", "\u2192", 1, 0), _arrow("up", "\u2191", 0, -1),
            _arrow("down", "\u2193", 0, 1) };
    }

    private JButton _arrow(String direction, String arrow, int dx, int dy)
    {
        // The arrow character shows as text beside an icon whose resource path is built from the
        // direction name.
        JButton button = new JButton(arrow, SimpleImageIcon.loadImageIcon("/images/play_" + direction + ".png"));
        button.setName(direction);
        button.setToolTipText("Move the stage one field " + direction);
        button.addActionListener(e -> _move(dx, dy));
        add(button);
        return button;
    }

    /**
     * Moves by the width of the camera's field through the current lens.
     */
    private void _move(int dx, int dy)
    {
        ICCamera camera = ICScanner.getSharedInstance().getCamera();
        ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
        // Example: 1000 columns of 6 um pixels through a 10x lens give 600 um; with no lens, or a
        // magnification of 0 or less, it divides by 1 and gives 6000.
        double field_um = camera.getColumns() * camera.getCCDPixelSizeX_um() / ((lens != null && lens.getMagnification() > 0) ? lens.getMagnification() : 1);
        // The new target is the camera's current position plus one field along the chosen axis;
        // the other axis stays where it is.
        ICSController.getSharedInstance().moveToXY(camera.getCameraPositionX_cc() + dx * field_um, camera.getCameraPositionY_cc() + dy * field_um);
    }

    public void lockUI()
    {
        setEnabled(false);
    }

    public void unlockUI()
    {
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // JPanel does not enable or disable its children, so each button is set as well.
        super.setEnabled(enabled);
        for (JButton button : m_Buttons)
        {
            button.setEnabled(enabled);
        }
    }
}
