/*
 * A toolbar run-action button that acts as Eject or Load depending on whether the scanner's loader
 * door is open, with EjectAction doing the work. Its state comes from ICScanner's load status. The
 * constructor asks ScanManager to load that status, then _update sets the text and tooltip, and
 * scanner events with id 15 refresh them. _background colours the button green while the door is
 * open and red while it is closed. Main-frame requests with id 32 disable and highlight the
 * button, and id 33 undoes both.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.ui.actions.EjectAction;
import com.api.applications.boxer.ui.components.BoxerToolBarRunActionButton;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.icsconnector.hardware.ICLoadStatus;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Color;

import javax.swing.ImageIcon;

public class EjectButton extends BoxerToolBarRunActionButton implements ICScannerListener, MainFrameListener {
    public static final ImageIcon EJECT_ICON = SimpleImageIcon.loadImageIcon("/images/r_eject20.png");

    public static final ImageIcon LOAD_ICON = SimpleImageIcon.loadImageIcon("/images/r_load20.png");

    public static final String EJECT_TEXT = "Eject";

    public static final String LOAD_TEXT = "Load";

    public static final String SCANNER_DOOR_IS_OPEN = "Load the plate/slide";

    public static final String SCANNER_DOOR_IS_CLOSED = "Eject the plate/slide";

    public EjectButton() {
        super(EJECT_TEXT);
        ICScanner.getSharedInstance().addScannerEventListener(this);
        addActionListener(new EjectAction());

        // Need to initialize the loader's door state when we first start up
        ScanManager.getSharedInstance().loadStatus();

        // Sets the label and tooltip before any scanner event arrives.
        _update();

        EventNotifier.addPropertyListener("mainframe.request", this);
    }

    @Override
    public void mainFrameRequest(MainFrameEvent event) {
        // While disabled, _background returns the disabled colour even though the button is
        // highlighted.
        if (event.getId() == 32) {
            setEnabled(false);
            highlight(true);
        } else if (event.getId() == 33) {
            highlight(false);
            setEnabled(true);
        }
    }

    @Override
    public void ScannerStatusChanged(ICScannerEvent scannerEvent) {
        // Other scanner event ids are ignored, so only this one changes the text; _background
        // reads the live door state each time it is called.
        if (scannerEvent.getEventID() == 15) {
            _update();
        }
    }

    @Override
    protected Color _background() {
        // A disabled button ignores the door state.
        if (!isEnabled()) {
            return disabledBackground;
        }

        if (ICScanner.getSharedInstance().getLoadStatus().isDoorOpen()) {
            return activeBackground_green;
        } else {
            return activeBackground_red;
        }
    }

    private void _update() {
        ICLoadStatus loadStatus = ICScanner.getSharedInstance().getLoadStatus();

        // An open door maps to Load with the load tooltip, and a closed door maps to Eject.
        BoxerConfigConstants.DoorState state = loadStatus.isDoorOpen()
                ? BoxerConfigConstants.DoorState.DOOR_OPEN_UNLOCKED
                : BoxerConfigConstants.DoorState.DOOR_CLOSED_UNLOCKED;
        switch (state) {
            case DOOR_OPEN_UNLOCKED:
                setToolTipText(SCANNER_DOOR_IS_OPEN);
                setText(LOAD_TEXT);
                break;
            case DOOR_CLOSED_LOCKED:
            case DOOR_CLOSED_UNLOCKED:
                setToolTipText(SCANNER_DOOR_IS_CLOSED);
                setText(EJECT_TEXT);
                break;
            default:
                break;
        }
    }
}
