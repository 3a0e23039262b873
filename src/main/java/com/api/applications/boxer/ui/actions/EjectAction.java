/*
 * Loads or ejects the scanner's plate or slide from a Swing action, choosing by whether the
 * scanner reports its door open. actionPerformed posts a wait message, the wait cursor and request
 * 32 to the main frame, then runs execute on a SwingWorker thread so the stage moves stay off the
 * event thread. execute either ejects, or loads at the A01 well centre and may run laser
 * autofocus, using askAutofocus to block the worker until the user answers. A failure is reported
 * on the event thread and handed to ScanManager for recovery, and done always clears the cursor
 * and sends request 33.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * <code>EjectAction</code> ejects the plate/slide, or loads it when the door is open.
 * On load it moves to the position of the first well and, if laser autofocus is
 * present, may perform a laser autofocus.
 */
public class EjectAction extends AbstractAction {

  public void actionPerformed(ActionEvent event) {
    final String DEF_WAIT_MESSAGE;

    // invoke waiting cursor and message at main application
    if (ICScanner.getSharedInstance().getLoadStatus().isDoorOpen()) {
      DEF_WAIT_MESSAGE = "Loading plate/slide...";
    }
    else {
      DEF_WAIT_MESSAGE = "Ejecting plate/slide...";
    }
    EventNotifier.notifyMainFrameRequest(2, DEF_WAIT_MESSAGE, null);
    EventNotifier.notifyMainFrameRequest(1, Cursors.WAIT_CURSOR, null);
    EventNotifier.notifyMainFrameRequest(32, 0, null);

    new SwingWorker<Void, Void>()
    {
      // Set only on the worker thread when execute throws; done runs after doInBackground returns,
      // so it can read this to skip the completion message.
      boolean failed = false;

      protected Void doInBackground() throws Exception
      {
        Thread.currentThread().setName("EjectBThread");
        try {
         EjectAction.this.execute();
        } catch (final Exception exception) {
          failed = true;
          
          // The exception travels through RunnableWithArgs and is read back from getArgs()[0]; its
          // message is shown in request 2 joined with " : " and in request 4 joined with a line
          // break.
          SwingUtilities.invokeLater(new RunnableWithArgs(exception) {
            public void run() {
              Exception exception = (Exception)getArgs()[0];
              String errorMessage = "Unable to load or eject plate/slide";
              String haltReason = exception.getMessage();
              Debug.warn(this, errorMessage, exception);
              EventNotifier.notifyMainFrameRequest(2, errorMessage + " : " + haltReason,null);
              EventNotifier.notifyMainFrameRequest(4,errorMessage + "\n" + haltReason,null);
              ScanManager.getSharedInstance().recoverFromException(exception);
            }
          });
        }
        return null;
      }

      protected void done()
      {
        // This runnable is queued after any error runnable from doInBackground, so the error text
        // appears first, then the cursor is cleared and the completed message is skipped.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            EventNotifier.notifyMainFrameRequest(1, null, null);
            if (!failed) {
              EventNotifier.notifyMainFrameRequest(2, "Load/unload completed.", null);
            }
            EventNotifier.notifyMainFrameRequest(33, 0, null);
          }
        });
      }
    }.execute();
  }

  public void execute() throws Exception {
    // Only two states come out of this check, open as DOOR_OPEN_UNLOCKED and closed as
    // DOOR_CLOSED_UNLOCKED; the locked label below just shares the eject branch.
    BoxerConfigConstants.DoorState doorState = (ICScanner.getSharedInstance().getLoadStatus().isDoorOpen() ? BoxerConfigConstants.DoorState.DOOR_OPEN_UNLOCKED : BoxerConfigConstants.DoorState.DOOR_CLOSED_UNLOCKED);

    switch (doorState) {
      case DOOR_CLOSED_UNLOCKED:
      case DOOR_CLOSED_LOCKED:
        // eject the plate
        ScanManager.getSharedInstance().eject();
        break;

      case DOOR_OPEN_UNLOCKED:
        // move to the first well
        WellInfo wellInfo = (WellInfo)(ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().get("A01"));
        if (wellInfo != null) {
          double firstWellXPosition_eu = wellInfo.getCenterPositionX_um();
          double firstWellYPosition_eu = wellInfo.getCenterPositionY_um();
          // retract Z
          double retractZ_eu = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_sc();

          // perform load of scanner
          ScanManager.getSharedInstance().load(firstWellXPosition_eu, firstWellYPosition_eu, retractZ_eu);
          // attempt laser autofocus if present; no autofocus while robotics is active.
          // lenses with a working distance above 1000um autofocus without asking.

          if ( BaseApplication.getInstance().hasLaserAF() && !RoboticsServerSocketManager.isActive() ) {
            boolean doAutofocus = false;
            // The test is strictly greater than 1000 µm, so 1500 µm autofocuses directly, while
            // exactly 1000 µm, or 800 µm shown as 0.80 mm, asks the user.
            if (  ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um() > 1000) {
              doAutofocus = true;
            }
            else {
              // ask the user (working distance shown in mm)
              int userChoice = askAutofocus(String.format("<HTML>The current objective lens has a short working-distance (%.2f mm).<BR><BR>Perform laser autofocus?",ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um()/ 1000.0D));
              // set
              doAutofocus = (userChoice == JOptionPane.YES_OPTION);
            }
            if (doAutofocus) {
              ScanManager.getSharedInstance().performLaserAutoFocus(ProtocolConfig.getCurrentProtocol(), true);
            }
          }
        }
        break;
    }
  }

  // the confirm box is shown on the event thread; a worker waits for the answer
  private static int askAutofocus(final String message) throws Exception {
    // A one-element array lets the lambda store the answer, because a lambda can only capture
    // effectively final locals.
    final int[] choice = new int[1];
    Runnable ask = () -> choice[0] = JOptionPane.showConfirmDialog(null, message, "Autofocus During Load?", JOptionPane.YES_NO_OPTION);
    // invokeAndWait cannot be called from the event thread itself, so there the dialog runs
    // directly; from the worker thread the call blocks until the user closes the dialog.
    if (SwingUtilities.isEventDispatchThread()) {
      ask.run();
    } else {
      SwingUtilities.invokeAndWait(ask);
    }
    return choice[0];
  }

}
