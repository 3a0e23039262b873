/*
 * Builds a Swing panel that drives the liquid-handling hardware. It has controls for a wash
 * bottle, addressed as bottle 0, and a reagent bottle, addressed as bottle 1. An immersion-fluid
 * section for the objective lens is laid out only when the hardware reports immersion access. Set
 * and Refill handlers send a set-volume and get-volume pair straight from the event thread. Pump,
 * prime, sanitize, tip-wash and immersion handlers each start a LiquidHandlingOpHandler worker.
 * The worker runs the command sequence on a background thread, disables the controls through
 * setScannerBusy, and re-enables them through setScannerAvailable in done. Each sequence ends with
 * a volume request; the scanner event it triggers reaches ScannerStatusChanged, which refreshes
 * the spinners, text fields and fill-level bars from the shared hardware model.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.icsconnector.hardware.ICLiquidHandling;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.framework.util.Cursors;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Implements ICScannerListener so that ScannerStatusChanged can be registered at the end of _init.
 * After construction, that callback is the only code in the panel that writes the displayed
 * initial and current volumes and the fill-level bars.
 */
public class LiquidHandlingPanel extends JPanel
   implements ICScannerListener {

   /**
    * Owning window. It is used for status-line messages through displayStatus and as the route to
    * the scan manager's command object for every hardware call this panel makes.
    */
   private BoxerAppWindow m_MainFrame = null;


   //  The spinner to set the initial volume of the wash bottle
   private BoxerNumberSpinner m_WashBottleInitialVolumeSpinner = null;


   //  The spinner to set the volume to use when sanitizing the tubes and needle
   private BoxerNumberSpinner m_SanitizeVolumeSpinner = null;

   //  The spinner to select the number of microliters to remove from the wash bottle for immersion
   private BoxerNumberSpinner m_ImmersionVolumeSpinner = null;

   //  The spinner to select the number of ml of fluid to use when washing the tip
   private BoxerNumberSpinner m_TipWashVolumeSpinner = null;


   //  The spinner to set the initial volume of the compound bottle
   private BoxerNumberSpinner m_CompoundBottleInitialVolumeSpinner = null;

   //  The text field with the volume of the wash bottle
   private JTextField m_WashBottleCurrentVolumeTextField = null;

   //  The text field with the volume of the compound bottle
   private JTextField m_CompoundBottleCurrentVolumeTextField = null;

   //  The button to set the volume of the wash bottle
   private ActionButton m_WashBottleSetButton = null;

   //  The button to reset the wash bottle volume to the standard
   private ActionButton m_WashBottleRefillButton = null;

   //  The button to pump fluid from the wash bottle
   private ActionButton m_WashBottlePumpButton = null;

   //  The button to prime the fluid flow from the wash bottle
   private ActionButton m_WashBottlePrimeButton = null;

   //  The button to sanitize the tubes and needle
   private ActionButton m_WashBottleSanitizeButton = null;

   //  The button to apply fluid from the wash bottle to the objective lens
   private ActionButton m_ApplyImmersionButton = null;

   //  The button to remove fluid from objective lens
   private ActionButton m_RemoveImmersionButton = null;

   //  The number of times fluid has been applied
   private int m_NumApplications = 0;

   //  The number of times fluid has been removed
   private int m_NumRemovals = 0;

   //  The label with the number of times fluid has been applied to the objective lens
   private JLabel m_NumApplicationsLabel = null;

   //  The label with the number of times fluid has been removed from the objective lens
   private JLabel m_NumRemovalsLabel = null;

   //  The button to set the volume of the compound bottle
   private ActionButton m_CompoundBottleSetButton = null;

   //  The button to reset the compound bottle volume to the standard
   private ActionButton m_CompoundBottleRefillButton = null;

   //  The button to pump fluid from the compound bottle
   private ActionButton m_CompoundBottlePumpButton = null;

   //  The button to prime the fluid flow from the compound bottle
   private ActionButton m_CompoundBottlePrimeButton = null;

   //  The button to flush the tip with the wash bottle
   private ActionButton m_WashBottleTipWashButton = null;

   //  The status bar in the wash bottle indicating visually wash fluid remaining
   private JProgressBar m_WashBottleProgressBar = null;

   //  The status bar in the compound bottle indicating visually compound fluid remaining
   private JProgressBar m_CompoundBottleProgressBar = null;

   /**
    * Shared hardware model fetched in _init. Every button handler checks hasLiquidHandling on it
    * before doing anything. Its bottle volumes are in microliters, so the panel divides them by
    * 1000 for the ml widgets.
    */
   private ICLiquidHandling m_ICLiquidHandling = null;
   /**
    * Used as the tooltip of the sanitize spinner and the sanitize button, and also set on the
    * immersion volume spinner.
    */
   private String m_SanitizeToolTip = "<HTML>Sanitize the tubes and needle by pumping fluid from the wash bottle to the waste port."
      +"<BR>Recommendation: flush with 15ml of isopropanol to remove air bubbles and optimize pump performance.";
   private String m_TipWashToolTip = "<HTML>Clean the tip by moving the needle to the wash station and then pumping the requested amount of fluid from the wash bottle.";
   /**
    * Upper limit of the wash bottle initial-volume spinner, which works in ml, so the spinner
    * accepts 0 to 10000.
    */
   public static final int WASH_BOTTLE_MAX_VOLUME = 10*1000;
   /**
    * Upper limit of the reagent bottle initial-volume spinner, also in that spinner's ml units.
    */
   public static final int REAGENT_BOTTLE_MAX_VOLUME = 10*1000;
   public static final int MAX_PROGRESS_BAR_VALUE = 100;

   /**
    * Progress steps a worker publishes from its background thread; process turns each one into a
    * status-line or busy-state change on the event thread.
    */
   private enum BackgroundOpStatus {START_OP, NOTIFY_ERROR_OP, FINISH_OP};

   /**
    * Base worker for one hardware sequence; subclasses override doCommands. Because exceptions
    * from doCommands are caught and only logged, doInBackground always returns normally and done
    * always runs. A SwingWorker can be executed only once, so each button click creates a fresh
    * instance.
    */
   public class LiquidHandlingOpHandler extends SwingWorker<Void, BackgroundOpStatus> {
      private String m_StartMsg;
      private String m_FinishMsg;
      private String m_ErrorMsg;
      private String m_ThreadName;

      public LiquidHandlingOpHandler(String threadName,
         String startMsg,
         String finishMsg,
         String errorMsg) {
         // All four strings are fixed per subclass: the worker thread name, then the status texts
         // for start, success and failure.
         m_ThreadName = threadName;
         m_StartMsg = startMsg;
         m_FinishMsg = finishMsg;
         m_ErrorMsg = errorMsg;
      }

      //  Overridden by subclasses to run the operation's commands.
      protected void doCommands()
         throws Exception {
      }

      /**
       * Runs on a SwingWorker background thread. The null return carries no result, and no code in
       * this panel calls get on the worker.
       */
      @Override
      protected Void doInBackground()
         throws Exception {
         // Gives the worker thread the subclass's name, so thread listings show which
         // liquid-handling sequence is running.
         Thread.currentThread().setName(m_ThreadName);
         // Published before any command is sent, so the event thread disables the controls and
         // shows the wait cursor while the hardware works. A short sequence may deliver START_OP
         // and FINISH_OP to process in one batch; the loop there still handles them in order.
         publish(BackgroundOpStatus.START_OP);

         // An exception from any command stops the rest of the sequence, including the closing
         // volume request, and the failure status is published instead of FINISH_OP.
         try {
            doCommands();
            publish(BackgroundOpStatus.FINISH_OP);
         } catch(Exception anyException) {
            publish(BackgroundOpStatus.NOTIFY_ERROR_OP);
            Debug.warn(this, "Error performing LH operation: "+anyException.getMessage());
         }

         return null;
      }

      /**
       * Runs on the event thread with the statuses published by doInBackground, so the Swing calls
       * below happen on the correct thread.
       */
      @Override
      protected void process(List<BackgroundOpStatus> statusList) {
         // SwingWorker may coalesce several publish calls into one list, so every status in it is
         // handled in arrival order.
         for(BackgroundOpStatus opStatus: statusList) {
            switch(opStatus) {
               case START_OP:
               // Disables every button and every spinner except the immersion volume spinner, so a
               // second sequence cannot be started from this panel while one is running.
               setScannerBusy();
               // Passes the wait cursor to the main frame through the event notifier. done sends
               // the same request with null in that position.
               EventNotifier.notifyMainFrameRequest(1, Cursors.WAIT_CURSOR, null);
               setCursor(Cursors.WAIT_CURSOR);
               m_MainFrame.displayStatus(m_StartMsg);
               break;

               case NOTIFY_ERROR_OP:
               // Shows the subclass's failure text together with "Error". The exception message
               // itself goes only to the debug log written in doInBackground.
               m_MainFrame.displayStatus("Error", m_ErrorMsg);
               break;

               case FINISH_OP:
               m_MainFrame.displayStatus(m_FinishMsg);
               break;

               default:
               break;
            }
         }
      }

      /**
       * Runs on the event thread once doInBackground has returned, after success and failure
       * alike, and undoes the cursor and busy state set on START_OP. If robotics server control is
       * active, setScannerAvailable returns early and the controls stay disabled.
       */
      @Override
      public void done() {
         EventNotifier.notifyMainFrameRequest(1, null, null);
         setCursor(Cursors.DEFAULT_CURSOR);
         setScannerAvailable();
      }
   }

   /**
    * Wash bottle pump. Moves the needle to the flush position, pumps bottle 0 with zero as the
    * second argument, parks the needle at the safe position, then requests the volume so that
    * ScannerStatusChanged refreshes the wash bottle widgets.
    */
   class PumpingOpHandler extends LiquidHandlingOpHandler {
      public PumpingOpHandler() {
         super("LiquidHandlingInitBThread",
            "Pumping fluid from the wash bottle...",
            "Finished pumping fluid from the wash bottle.",
            "Pump failed");
      }

      @Override
      protected void doCommands()
         throws Exception {
         // The order matters: the needle is at the flush position while fluid moves, and it is
         // parked before the volume is read back.
         m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush();
         m_MainFrame.getScanManager().getICCommands().liquidHandlingPump(0, 0);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();
         
         //  Requesting the volume causes an event to be broadcast so that new volumes will appear on screen
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
      }
   }

   /**
    * Same sequence as the wash pump, with a prime command on bottle 0 in place of the pump
    * command.
    */
   public class PrimingOpHandler extends LiquidHandlingOpHandler {
      PrimingOpHandler() {
         super("LiquidHandlingWashThread",
            "Priming the wash bottle fluid flow...",
            "Finished priming the wash bottle fluid flow.",
            "Priming failed");
      }

      @Override
      protected void doCommands()
         throws Exception {
         m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush();
         m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, 0);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();
         
         //  Requesting the volume causes an event to be broadcast so that new volumes will appear on screen
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
      }
   }

   /**
    * Primes bottle 0 with the sanitize spinner volume. It then asks whether to air-dry the tubing;
    * after a Yes and an OK, it primes again with the same volume.
    */
   class SanitizingOpHandler extends LiquidHandlingOpHandler {
      public SanitizingOpHandler() {
         super("LiquidHandlingSanitizeThread",
            "Flushing tubes and needle with fluid from the wash bottle. Please wait...",
            "Sanitization complete.",
            "Sanitize failed");
      }

      @Override
      protected void doCommands()
         throws Exception {
         int numUls = 0;
         // The sanitize spinner holds whole ml from 0 to 16. For example, 15 ml becomes 15000
         // microliters on the next line, and 0 ml sends 0.
         int numMLs = (Integer)(m_SanitizeVolumeSpinner.getValue());
         int numMicroLiters = numMLs * 1000;

         // Needle to the flush position, prime, then back to the safe position before the volume
         // is read, as in the plain prime sequence.
         m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush();
         m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, numMicroLiters);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();
     
         //  Update the screen
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);

         //  Ask whether we should also air dry the wash bottle tubing; the questions are shown on
         //  the event thread while this worker waits for the answer
         final int[] yesNo = new int[1];
         // invokeAndWait shows the modal dialog on the event thread and blocks this worker until
         // it is answered. The one-element array carries the answer out, because a lambda can only
         // capture effectively final locals.
         SwingUtilities.invokeAndWait(() -> yesNo[0] = JOptionPane.showConfirmDialog(LiquidHandlingPanel.this, "Air dry wash bottle tubing?", "Confirmation", JOptionPane.YES_NO_OPTION));

         // Only an explicit Yes continues. No, or closing the dialog, which returns CLOSED_OPTION,
         // ends the sequence with the needle already parked.
         if(yesNo[0] == JOptionPane.YES_OPTION) {
            //  Ask user to disconnect the tube
            SwingUtilities.invokeAndWait(() -> yesNo[0] =  JOptionPane.showConfirmDialog(LiquidHandlingPanel.this, "<HTML>Disconnect wash bottle tube from wash bottle.<BR>Press OK to continue.",
               "Air Dry", JOptionPane.OK_CANCEL_OPTION)); 
            // The second dialog reuses the same holder. Only OK starts the air-dry prime, which
            // repeats the microliter count of the sanitize prime; Cancel or closing the dialog
            // skips it.
            if(yesNo[0] == JOptionPane.OK_OPTION) {
               m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush();
               m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, numMicroLiters);
               //  Update the screen with the new volume
               m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
            }
         }
      }
   }
 
   /**
    * Tip wash. Unlike the other wash bottle sequences, it moves the needle to the wash station
    * instead of the flush position, then primes bottle 0 with the tip-wash volume and parks the
    * needle.
    */
   class WashOpHandler extends LiquidHandlingOpHandler {
      public WashOpHandler() {
         super("LiquidHandlingTipWashThread",
            "Cleaning the tip with fluid from the wash bottle. Please wait...",
            "Tip wash complete.",
            "Tip Washing Failed");
      }

      @Override
      protected void doCommands()
         throws Exception {
         // The tip-wash spinner's lower limit is 1 ml, so at least 1000 microliters are requested.
         // For example, 3 ml gives 3000.
         int numMLs = (Integer)(m_TipWashVolumeSpinner.getValue());
         int numMicroLiters = numMLs * 1000;

         m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveWash();
         m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, numMicroLiters);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();
     
         //  run volume query to update before the command thread has completed
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
      }
   }

   /**
    * Applies immersion fluid from bottle 0 using the immersion spinner volume, then counts the
    * application in the label shown next to the Apply button.
    */
   class ApplyImmersionOpHandler extends LiquidHandlingOpHandler {
      public ApplyImmersionOpHandler() {
         super("LiquidHandlingApplyImmersionThread",
            "Applying immersion fluid to the objective lens from the wash bottle...",
            "Immersion fluid applied.",
            "Immersion fluid not applied.");
      }

      @Override
      protected void doCommands()
         throws Exception {
         // No ml conversion here: the immersion spinner already holds microliters, from 10 to 100
         // in steps of 10.
         int numMicroLiters = (Integer)(m_ImmersionVolumeSpinner.getValue());

         // The apply command positions the needle itself, without a separate move call before it;
         // the needle is parked afterwards.
         m_MainFrame.getScanManager().getICCommands().liquidHandlingApplyImmersion(0,numMicroLiters);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();

         // Reached only if both commands returned without throwing, so a failed application is not
         // counted.
         m_NumApplications++;
         // Zero-padded to three digits: a count of 7 shows as "007", and counts of 1000 or more
         // show all their digits.
         m_NumApplicationsLabel.setText(String.format("%03d",m_NumApplications));

         //  run volume query to update before the command thread has completed
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
      }
   }

   /**
    * Removes immersion fluid using 1.2 times the immersion spinner volume, then counts the
    * removal. The remove command takes no bottle argument.
    */
   class RemoveImmersionOpHandler extends LiquidHandlingOpHandler {
      public RemoveImmersionOpHandler() {
         super("LiquidHandlingRemoveImmersionThread",
            "Removing immersion fluid from the objective lens...",
            "Immersion fluid removed.",
            "Immersion fluid not removed.");
      }

      @Override
      protected void doCommands()
         throws Exception {
         int numUls = (Integer)(m_ImmersionVolumeSpinner.getValue());
         // The compound assignment multiplies as double and narrows back to int by truncation. For
         // example, 50 becomes 60 and 100 becomes 120.
         numUls *= 1.2;  //  extra for overhydration

         m_MainFrame.getScanManager().getICCommands().liquidHandlingRemoveImmersion(numUls);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();

         // Like the apply counter, this is incremented only after both commands succeed. The
         // labels let the user compare how often fluid went on and came off.
         m_NumRemovals++;
         m_NumRemovalsLabel.setText(String.format("%03d",m_NumRemovals));

         //  run volume query to update before the command thread has completed
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
      }
   }

   /**
    * Reagent bottle version of the pump sequence, addressing bottle 1 in both the pump command and
    * the volume request.
    */
   class PumpingCompoundOpHandler extends LiquidHandlingOpHandler {
      PumpingCompoundOpHandler() {
         super("LiquidHandlingCompoundBottlePumpThread",
            "Pumping fluid from the reagent bottle...",
            "Finished pumping fluid from the reagent bottle.",
            "Pump failed");
      }

      @Override
      protected void doCommands()
         throws Exception {
         //  Move the needle to the flush position
         m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush();

         // Bottle 1 selects the reagent bottle. The zero second argument matches the wash bottle
         // pump.
         m_MainFrame.getScanManager().getICCommands().liquidHandlingPump(1,0);

         //  Return the needle to a safe position
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();

         //  run volume query to update before the command thread has completed
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true);
      }
   }

   /**
    * Reagent bottle version of the prime sequence on bottle 1. The volume request for bottle 1
    * refreshes the reagent widgets through ScannerStatusChanged.
    */
   class PrimingCompoundOpHandler extends LiquidHandlingOpHandler {
      PrimingCompoundOpHandler() {
         super("LiquidHandlingCompoundBottlePrimeThread",
            "Priming the fluid flow from the reagent bottle...",
            "Finished priming fluid flow from the reagent bottle.",
            "Priming failed");
      }

      @Override
      protected void doCommands()
         throws Exception {
         //  Move the needle to the flush position
         m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush();
         m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(1, 0);
         m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition();
     
         //  Update the screen
         m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true);
      }
   }

   /**
    * Stores the window before _init runs, because the handlers and workers built there read
    * m_MainFrame whenever they send commands.
    */
   public LiquidHandlingPanel(BoxerAppWindow mainFrame) {
      m_MainFrame = mainFrame;
      _init();
   }

   private void _init() {
      // Fetched first, because every later step of _init reads volumes or capabilities from it.
      m_ICLiquidHandling = ICScanner.getSharedInstance().getICLiquidHandling();

      setBorder(GuiUtil.etchedBorder);
      setLayout(new BorderLayout());

      //  Create the number spinners, etc.
      int initialVol = 0;
      // The device volume is in microliters and the spinner in ml. For example, 2500 microliters
      // gives 2.5, which Math.round turns into 3. A negative stored volume is shown as 0.
      initialVol = Math.round(m_ICLiquidHandling.getWashBottleInitialVol_ul()/1000.0F);
      if(initialVol < 0) {
         initialVol = 0;
      }

      //  Create a spinner model that uses integers and which has different upper and lower limits
      BoxerSpinnerNumberModel newModel = new BoxerSpinnerNumberModel(initialVol,  //  initial value
         0,                   //  lower limit
         WASH_BOTTLE_MAX_VOLUME, //  upper limit
         1);                  //  step

      m_WashBottleInitialVolumeSpinner = new BoxerNumberSpinner(newModel);
      m_WashBottleInitialVolumeSpinner.enforceLimits(true);
      // One fixed size, 80 pixels wide at the UI default widget height, is shared by all five
      // spinners.
      Dimension prefSize = new Dimension(80, UIUtility.getDefaultWidgetHeight());
      m_WashBottleInitialVolumeSpinner.setMaximumSize(prefSize);
      m_WashBottleInitialVolumeSpinner.setMinimumSize(prefSize);
      m_WashBottleInitialVolumeSpinner.setPreferredSize(prefSize);
      m_WashBottleInitialVolumeSpinner.setToolTipText("Initial volume of the wash source bottle in ml.");

      // Sanitize volume in ml, from 0 to 16, starting at 0.
      BoxerSpinnerNumberModel sanitizeModel = new BoxerSpinnerNumberModel(
         0,                   //  initial value
         0,                   //  lower limit
         16,                  //  upper limit
         1);                  //  step

      m_SanitizeVolumeSpinner = new BoxerNumberSpinner(sanitizeModel);
      m_SanitizeVolumeSpinner.enforceLimits(true);
      m_SanitizeVolumeSpinner.setMaximumSize(prefSize);
      m_SanitizeVolumeSpinner.setMinimumSize(prefSize);
      m_SanitizeVolumeSpinner.setPreferredSize(prefSize);
      m_SanitizeVolumeSpinner.setToolTipText(m_SanitizeToolTip);

      // Immersion volume in microliters, from 10 to 100 in steps of 10, starting at 50. The remove
      // sequence takes 1.2 times this value.
      BoxerSpinnerNumberModel immersionModel = new BoxerSpinnerNumberModel(
         50,                   //  initial value
         10,                   //  lower limit
         100,                  //  upper limit
         10);                  //  step

      m_ImmersionVolumeSpinner = new BoxerNumberSpinner(immersionModel);
      m_ImmersionVolumeSpinner.enforceLimits(true);
      m_ImmersionVolumeSpinner.setMaximumSize(prefSize);
      m_ImmersionVolumeSpinner.setMinimumSize(prefSize);
      m_ImmersionVolumeSpinner.setPreferredSize(prefSize);
      m_ImmersionVolumeSpinner.setToolTipText(m_SanitizeToolTip);

      // Tip-wash volume in ml, from 1 to 25, starting at 1.
      BoxerSpinnerNumberModel tipWashModel = new BoxerSpinnerNumberModel(
         1,                   //  initial value
         1,                   //  lower limit
         25,                  //  upper limit
         1);                  //  step

      m_TipWashVolumeSpinner = new BoxerNumberSpinner(tipWashModel);
      m_TipWashVolumeSpinner.enforceLimits(true);
      m_TipWashVolumeSpinner.setMaximumSize(prefSize);
      m_TipWashVolumeSpinner.setMinimumSize(prefSize);
      m_TipWashVolumeSpinner.setPreferredSize(prefSize);
      m_TipWashVolumeSpinner.setToolTipText(m_TipWashToolTip);

      // Same microliter-to-ml rounding and clamp as for the wash bottle, applied to the reagent
      // bottle's stored initial volume.
      initialVol = Math.round(m_ICLiquidHandling.getReagentBottleInitialVol_ul()/1000.0F);
      if(initialVol < 0) {
         initialVol = 0;
      }
      //  Create a spinner model that uses integers and which has different upper and lower limits
      newModel = new BoxerSpinnerNumberModel(initialVol,              //  initial value
         0,                   //  lower limit
         REAGENT_BOTTLE_MAX_VOLUME, //  upper limit
         1);                  //  step

      m_CompoundBottleInitialVolumeSpinner = new BoxerNumberSpinner(newModel);
      m_CompoundBottleInitialVolumeSpinner.enforceLimits(true);
      m_CompoundBottleInitialVolumeSpinner.setMaximumSize(prefSize);
      m_CompoundBottleInitialVolumeSpinner.setMinimumSize(prefSize);
      m_CompoundBottleInitialVolumeSpinner.setPreferredSize(prefSize);
      m_CompoundBottleInitialVolumeSpinner.setToolTipText("Initial volume of the compound source bottle in ml.");

      // Current volume is rounded to whole ml and clamped at 0 in the same way, for the read-only
      // text field.
      int currentVol = Math.round(m_ICLiquidHandling.getWashBottleCurrentVol_ul()/1000.0F);
      if(currentVol < 0) {
         currentVol = 0;
      }

      // The anonymous subclass fixes the insets at 18 pixels on the right and none elsewhere, so
      // the right-aligned number sits clear of the field's right edge.
      m_WashBottleCurrentVolumeTextField = new JTextField(Integer.toString(currentVol)) {
         private Insets inset = new Insets(0,0,0,18);
         public Insets getInsets() {
            return inset;
         }
      };
      m_WashBottleCurrentVolumeTextField.setHorizontalAlignment(JTextField.RIGHT);
      // Disabled so the user cannot type into it; after construction only ScannerStatusChanged
      // changes its text.
      m_WashBottleCurrentVolumeTextField.setEnabled(false);
      m_WashBottleCurrentVolumeTextField.setToolTipText("Current volume of the wash source bottle in ml.");

      currentVol = Math.round(m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/1000.0F);
      if(currentVol < 0) {
         currentVol = 0;
      }

      // Same fixed-inset read-only field as the wash bottle's, for the reagent bottle's current
      // volume.
      m_CompoundBottleCurrentVolumeTextField = new JTextField(Integer.toString(currentVol)) {
         private Insets inset = new Insets(0,0,0,18);
         public Insets getInsets() {
            return inset;
         }
      };
      m_CompoundBottleCurrentVolumeTextField.setHorizontalAlignment(JTextField.RIGHT);
      m_CompoundBottleCurrentVolumeTextField.setEnabled(false);
      m_CompoundBottleCurrentVolumeTextField.setToolTipText("Current volume of the compound source bottle in ml.");

      //----------------------------------------------------------------
      //  Create the buttons and define the event handlers
      //----------------------------------------------------------------
      m_WashBottleSetButton = new ActionButton("Set");
      m_WashBottleSetButton.setToolTipText("Set the current volume of fluid in the wash bottle.");
      m_WashBottleSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               // Without liquid-handling hardware the click is ignored. Every button handler in
               // the panel starts with this guard.
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               Object value = m_WashBottleInitialVolumeSpinner.getValue();

               // A null spinner value sends nothing. Otherwise the whole ml are converted to
               // microliters: 7 ml is sent as 7000.
               if(value != null) {
                  //  Convert from ml to ul
                  int numUls = ((Integer)value).intValue() * 1000;

                  //  Change the value
                  try {
                     // Unlike the pump and prime buttons, this runs directly in the listener on
                     // the event thread, without a worker, and without disabling the controls. A
                     // failure is only logged, and the displayed value changes only when a volume
                     // event arrives.
                     m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(0, numUls);
                     //  Request the updated volume
                     m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
                  } catch(Exception anyException) {
                     Debug.warn(this, "Unable to set wash bottle volume: "+anyException.getMessage());
                  }
               }
            }
         });

      m_WashBottleRefillButton = new ActionButton("Refill");
      m_WashBottleRefillButton.setToolTipText("Reset the volume of the wash bottle to the standard volume.");
      m_WashBottleRefillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               try {
                  // The outer try covers reading the configuration; the inner one covers the two
                  // hardware commands, so the log message tells which of the two failed.
                  BoxerConfigEngine bce = BoxerConfigEngine.getSharedInstance();

                  // The standard volume from the configuration is in ml and may be fractional. For
                  // example, 9.5 ml gives 9500 microliters after rounding.
                  int numUls = Math.round(bce.getBoxerApplicationConfigInfo().getWashBottleVol_ml()*1000);

                  try {
                     m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(0, numUls);
                     //  Request the updated volume
                     m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true);
                  } catch(Exception anyException) {
                     Debug.warn(this, "Unable to reset wash bottle volume: "+anyException.getMessage());
                  }
               } catch(Exception anyException) {
                  Debug.warn(this, "Unable to run wash bottle refill: "+anyException.getMessage());
               }
            }
         });

      m_WashBottlePumpButton = new ActionButton("Pump");
      m_WashBottlePumpButton.setToolTipText("<HTML>Pump fluid from the wash bottle to the LH needle."
         +"<BR>Run the pump for the amount of time required to move fluid from the wash/reagent selection valve to the LH needle."
         +"<BR>Position the LH needle over the waste port.");
      m_WashBottlePumpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               // A new worker for each click, because a SwingWorker instance can be executed only
               // once.
               PumpingOpHandler pumpOpHandler = new PumpingOpHandler();
               pumpOpHandler.execute();
            }
         });

      
      m_WashBottlePrimeButton = new ActionButton("Prime");
      m_WashBottlePrimeButton.setToolTipText("<HTML>Prime the fluid flow from the wash bottle."
         +"<BR>Run the pump for the amount of time required to move fluid from the wash bottle to the LH needle."
         +"<BR>Position the LH needle over the waste port."
         +"<BR><BR>For best results, prime with isopropanol (>90%) to remove air bubbles and then flush with a bulk reagent like water."
         +"<BR>If the pump has not been used for several days, a second priming may be needed.");
      m_WashBottlePrimeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               // Same one-worker-per-click pattern for priming the wash bottle.
               PrimingOpHandler primeOpHandler = new PrimingOpHandler();
               primeOpHandler.execute();
            }
         });

      m_WashBottleSanitizeButton = new ActionButton("Sanitize");
      m_WashBottleSanitizeButton.setToolTipText(m_SanitizeToolTip);
            
      m_WashBottleSanitizeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               // The sanitize worker reads the spinner when its background thread starts, and may
               // stop to ask the user questions partway through.
               SanitizingOpHandler sanitizingOpHandler = new SanitizingOpHandler();
               sanitizingOpHandler.execute();
            }
         });

      m_WashBottleTipWashButton = new ActionButton("Wash Tip");
      m_WashBottleTipWashButton.setToolTipText(m_TipWashToolTip);
            
      m_WashBottleTipWashButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               // Tip wash reads its volume spinner in the same way once the worker starts.
               WashOpHandler tipWashOpHandler = new WashOpHandler();
               tipWashOpHandler.execute();
            }
         });

      //  Compound bottle



      m_CompoundBottleSetButton = new ActionButton("Set");
      m_CompoundBottleSetButton.setToolTipText("Set the current volume of fluid in the reagent bottle.");
      m_CompoundBottleSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               // Reads the reagent bottle's initial-volume spinner and converts whole ml to
               // microliters exactly as the wash bottle Set button does, but sends it for bottle
               // 1.
               Object value = m_CompoundBottleInitialVolumeSpinner.getValue();

               if(value != null) {
                  //  Convert from ml to ul
                  int numUls = ((Integer)value).intValue() * 1000;

                  //  Change the value
                  try {
                     m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(1, numUls);
                     //  Request the updated volume
                     m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true);
                  } catch(Exception anyException) {
                     Debug.warn(this, "Unable to set reagent bottle volume: "+anyException.getMessage());
                  }
               }
            }
         });

      m_CompoundBottleRefillButton = new ActionButton("Refill");
      m_CompoundBottleRefillButton.setToolTipText("Reset the volume of the reagent bottle to the standard volume.");
      m_CompoundBottleRefillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               try {
                  BoxerConfigEngine bce = BoxerConfigEngine.getSharedInstance();

                  // Same ml-to-microliter rounding as the wash refill, using the reagent bottle
                  // setting. Here a single try covers both the configuration lookup and the
                  // commands.
                  int numUls = Math.round(bce.getBoxerApplicationConfigInfo().getReagentBottleVol_ml()*1000);

                  //  Change the value
                  m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(1, numUls);
                  //  Request the updated volume
                  m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true);
               } catch(Exception anyException) {
                  Debug.warn(this, "Unable to run Refill: "+anyException.getMessage());
               }
            }
         });

      m_CompoundBottlePumpButton = new ActionButton("Pump");
      m_CompoundBottlePumpButton.setToolTipText("<HTML>Pump fluid from the reagent bottle to the LH needle."
         +"<BR>Run the pump for the amount of time required to move fluid from the wash/reagent selection valve to the LH needle."
         +"<BR>Position the LH needle over the waste port.");
      m_CompoundBottlePumpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               // The reagent pump uses its own worker subclass, so its status texts and thread
               // name differ from those of the wash pump.
               PumpingCompoundOpHandler pumpCompoundOpHandler = new PumpingCompoundOpHandler();
               pumpCompoundOpHandler.execute();
            }
         });

      
      m_CompoundBottlePrimeButton = new ActionButton("Prime");
      m_CompoundBottlePrimeButton.setToolTipText("<HTML>Prime the fluid flow from the reagent bottle."
         +"<BR>Run the pump for the amount of time required to move fluid from the wash bottle to the LH needle."
         +"<BR>Position the LH needle over the waste port."
         +"<BR><BR>For best results, prime with isopropanol (>90%) to remove air bubbles and then flush with a bulk reagent like water."
         +"<BR>If the pump has not been used for several days, a second priming may be needed.");
      m_CompoundBottlePrimeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling()) {
                  return;
               }

               PrimingCompoundOpHandler primingCompoundOpHandler = new PrimingCompoundOpHandler();
               primingCompoundOpHandler.execute();
            }
         });

      m_ApplyImmersionButton = new ActionButton("Apply Fluid");
      m_ApplyImmersionButton.setToolTipText("Apply immersion fluid to the objective lens using fluid from the wash bottle.");
      m_ApplyImmersionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               // The immersion handlers also require immersion access. Without it, the immersion
               // section is never added to the panel.
               if(! m_ICLiquidHandling.hasLiquidHandling() || ! m_ICLiquidHandling.hasImmersionAccess()) {
                  return;
               }

               ApplyImmersionOpHandler applyImmersionOpHandler = new ApplyImmersionOpHandler();
               applyImmersionOpHandler.execute();
            }
         });

      // Counts start at "000" and cover only this panel's lifetime; they are kept in fields and
      // never read back from the hardware.
      m_NumApplicationsLabel = new JLabel("000", JLabel.LEFT);
      m_NumApplicationsLabel.setToolTipText("<HTML>The number of times that immersion fluid has been applied to the objective lens."
         +"<BR>Remove fluid if the value is larger than the counter below."
         +"<BR>If in doubt, remove fluid before applying more.");
      
      m_RemoveImmersionButton = new ActionButton("Remove Fluid");
      m_RemoveImmersionButton.setToolTipText("Remove immersion fluid from the objective lens and then discard into the waste port.");
      m_RemoveImmersionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if(! m_ICLiquidHandling.hasLiquidHandling() || ! m_ICLiquidHandling.hasImmersionAccess()) {
                  return;
               }

               RemoveImmersionOpHandler removeImmersionOpHandler = new RemoveImmersionOpHandler();
               removeImmersionOpHandler.execute();
            }
         });

      m_NumRemovalsLabel = new JLabel("000", JLabel.LEFT);
      m_NumRemovalsLabel.setToolTipText("<HTML>The number of times that immersion fluid has been removed from the objective lens."
         +"<BR>Remove fluid if the value is smaller than the counter above."
         +"<BR>If in doubt, remove fluid before applying more.");
      
      //  Create progress bars
      Dimension progPrefSize = new Dimension(20, 100);
      int numCurrUnits = 0;
      if(m_ICLiquidHandling.getWashBottleInitialVol_ul() != 0) {
         // Fill level as a whole percentage using integer division. For example, 2500 of 10000
         // microliters gives 25. The zero check prevents division by zero and leaves the bar empty
         // when no initial volume is set.
         numCurrUnits = 100*m_ICLiquidHandling.getWashBottleCurrentVol_ul()/m_ICLiquidHandling.getWashBottleInitialVol_ul();
      }

      // Vertical bar over 0 to 100, matching the percentage computed above.
      m_WashBottleProgressBar = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
      m_WashBottleProgressBar.setValue(numCurrUnits);
      m_WashBottleProgressBar.setPreferredSize(progPrefSize);
      m_WashBottleProgressBar.setMinimumSize(progPrefSize);
      m_WashBottleProgressBar.setMaximumSize(progPrefSize);

      numCurrUnits = 0;
      if(m_ICLiquidHandling.getReagentBottleInitialVol_ul() != 0) {
         // Same percentage formula for the reagent bottle, with the same zero guard on its initial
         // volume.
         numCurrUnits = 100*m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/m_ICLiquidHandling.getReagentBottleInitialVol_ul();
      }
     
      m_CompoundBottleProgressBar = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
      m_CompoundBottleProgressBar.setValue(numCurrUnits);
      m_CompoundBottleProgressBar.setPreferredSize(progPrefSize);
      m_CompoundBottleProgressBar.setMinimumSize(progPrefSize);
      m_CompoundBottleProgressBar.setMaximumSize(progPrefSize);

      //  Create the sections for the wash bottle, the reagent bottle and the immersion optics
      CompoundBorder border = new CompoundBorder(new EtchedBorder(), new EmptyBorder(20,0,20,0));
      JPanel washPanel;
      JPanel washIOPanel;  //  contains the progress bar and the volume controls
      JPanel washParamsPanel;  //  contains the volume controls

      JPanel immersionPanel;
      JPanel immersionParamsPanel;

      JPanel compoundPanel;
      JPanel compoundParamsPanel;

      JPanel buttonsPanel;


      /************************************************************/
      //  Layout the wash bottle
      /************************************************************/
      int rowIdx = 0;

      // maxPanel uses BorderLayout: the wash bottle goes in NORTH, the reagent bottle in CENTER
      // and, only with immersion access, the immersion optics in SOUTH.
      JPanel maxPanel = new JPanel();
      maxPanel.setBorder(GuiUtil.etchedBorder);
      maxPanel.setLayout(new BorderLayout());
      add(maxPanel, BorderLayout.CENTER);

      //  wash bottle panel
      washPanel = new JPanel();
      washPanel.setLayout(new BorderLayout());
      washPanel.setToolTipText("Wash bottle fluid control and settings.");
      washPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Wash Bottle"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
      maxPanel.add(washPanel, BorderLayout.NORTH);

      //  Add control buttons
      washIOPanel = new JPanel(); 
      washIOPanel.setLayout(new BorderLayout());
      // The same compound border object is also set on washSanitizePanel; one border instance can
      // decorate several components.
      washIOPanel.setBorder(border);
      washPanel.add(washIOPanel, BorderLayout.CENTER);

      JPanel progIOPanel = new JPanel();
      progIOPanel.add(m_WashBottleProgressBar);
      // The FlowLayout centers the fixed-size bar instead of letting the BorderLayout WEST region
      // stretch it to full height.
      progIOPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      washIOPanel.add(progIOPanel, BorderLayout.WEST);

      //  Create a panel to organize the controls and add it to the wash IO panel
      washParamsPanel = new JPanel();
      washParamsPanel.setLayout(new GridBagLayout());
      washIOPanel.add(washParamsPanel, BorderLayout.CENTER);

      //  add to wash params panel
      rowIdx = 0;
      String massTxt = null;
      JLabel massLabel = null;
      JLabel unitsLabel = null;


      massTxt = "Initial Volume: ";
         massLabel = new JLabel(massTxt, JLabel.RIGHT);
         massLabel.setToolTipText("<HTML>The initial volume of fluid in the wash bottle."
            +"<BR>Enter the correct value, or use the \"Refill\" button.");
         // Each parameter row uses the same grid: column 0 for the label, 1 for the value widget,
         // 2 for the unit label and 3 for the button.
         washParamsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         washParamsPanel.add(m_WashBottleInitialVolumeSpinner, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         unitsLabel = new JLabel(" mL ", JLabel.LEFT);
         washParamsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         washParamsPanel.add(m_WashBottleSetButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));


      rowIdx++;
      massTxt = "Current Volume: ";
      massLabel = new JLabel(massTxt, JLabel.RIGHT);
      massLabel.setToolTipText("The volume of fluid remaining in the wash bottle, as estimated from the initial volume and the amount of fluid pumped.");
      washParamsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      washParamsPanel.add(m_WashBottleCurrentVolumeTextField, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      unitsLabel = new JLabel(" mL ", JLabel.LEFT);
      washParamsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      washParamsPanel.add(m_WashBottleRefillButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      rowIdx++;
      // The Prime and Pump rows fill only column 3, so their buttons line up under Set and Refill.
      washParamsPanel.add(m_WashBottlePrimeButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      rowIdx++;
      washParamsPanel.add(m_WashBottlePumpButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      //  Add another row to group the buttons below
      JPanel washSanitizePanel = new JPanel();
      washSanitizePanel.setLayout(new BorderLayout());
      washSanitizePanel.setBorder(border);
      washPanel.add(washSanitizePanel, BorderLayout.SOUTH);

      buttonsPanel = new JPanel();
      washSanitizePanel.add(buttonsPanel, BorderLayout.SOUTH);

      // A 40-pixel left margin indents the sanitize and tip-wash rows.
      buttonsPanel.setBorder(new EmptyBorder(0,40,0,0));
      buttonsPanel.setLayout(new GridBagLayout());
      rowIdx = 0;

      //  Add the sanitize and tip wash controls
      massTxt = "Sanitize Volume: ";
         massLabel = new JLabel(massTxt, JLabel.RIGHT);
         massLabel.setToolTipText("<HTML>Volume of fluid (in addition to the priming volume) to use when flushing the tubes and the needle."
            +"<BR>Recommendation: flush with 15ml of isopropanol to remove air bubbles and optimize pump performance.");
         buttonsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         buttonsPanel.add(m_SanitizeVolumeSpinner, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      unitsLabel = new JLabel(" mL ", JLabel.LEFT);
      buttonsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      buttonsPanel.add(m_WashBottleSanitizeButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      rowIdx++;
      massTxt = "Tip Washing Volume: ";
         massLabel = new JLabel(massTxt, JLabel.RIGHT);
         massLabel.setToolTipText("<HTML>Volume of fluid to use when washing the needle.");
         buttonsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         buttonsPanel.add(m_TipWashVolumeSpinner, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      unitsLabel = new JLabel(" mL ", JLabel.LEFT);
      buttonsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      buttonsPanel.add(m_WashBottleTipWashButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));


      /************************************************************/
      //  Layout the compound bottle
      /************************************************************/
      //  compound bottle panel
      compoundPanel = new JPanel();
      compoundPanel.setLayout(new BorderLayout());
      compoundPanel.setToolTipText("Reagent bottle fluid control and settings.");
      compoundPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Reagent Bottle"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
      // In CENTER, the reagent section takes whatever height the wash and immersion sections
      // leave.
      maxPanel.add(compoundPanel, BorderLayout.CENTER);

      //  Add the progress bar
      JPanel compoundBottleProgPanel = new JPanel(); 
      compoundBottleProgPanel.add(m_CompoundBottleProgressBar);
      compoundBottleProgPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      compoundPanel.add(compoundBottleProgPanel, BorderLayout.WEST);

      //  Create a panel to organize the controls and add it to the compound panel
      compoundParamsPanel = new JPanel();
      compoundParamsPanel.setLayout(new GridBagLayout());
      compoundPanel.add(compoundParamsPanel, BorderLayout.CENTER);

      //  add to compound params panel
      rowIdx = 0;

      // The reagent rows repeat the wash bottle grid: initial volume with Set, current volume with
      // Refill, then Prime and Pump in column 3.
      massTxt = "Initial Volume: ";
         massLabel = new JLabel(massTxt, JLabel.RIGHT);
         massLabel.setToolTipText("<HTML>The initial volume of fluid in the reagent bottle."
            +"<BR>Enter the correct value, or use the \"Refill\" button.");
         compoundParamsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         compoundParamsPanel.add(m_CompoundBottleInitialVolumeSpinner, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         unitsLabel = new JLabel(" mL ", JLabel.LEFT);
         compoundParamsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         compoundParamsPanel.add(m_CompoundBottleSetButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      rowIdx++;
      massTxt = "Current Volume: ";
      massLabel = new JLabel(massTxt, JLabel.RIGHT);
      massLabel.setToolTipText("The volume of fluid remaining in the reagent bottle, as estimated from the initial volume and the amount of fluid pumped.");
      compoundParamsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      compoundParamsPanel.add(m_CompoundBottleCurrentVolumeTextField, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      unitsLabel = new JLabel(" mL ", JLabel.LEFT);
      compoundParamsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
      compoundParamsPanel.add(m_CompoundBottleRefillButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      rowIdx++;
      compoundParamsPanel.add(m_CompoundBottlePrimeButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      rowIdx++;
      compoundParamsPanel.add(m_CompoundBottlePumpButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

      // The immersion section is built only when the hardware reports immersion access. The
      // buttons and counters exist either way, and setScannerBusy and setScannerAvailable still
      // switch them.
      if(m_ICLiquidHandling.hasImmersionAccess()) {

      /************************************************************/
      //  Layout the water immersion control panel
      /************************************************************/
         immersionPanel = new JPanel();
         immersionPanel.setLayout(new BorderLayout());
         immersionPanel.setToolTipText("Immersion fluid control and settings.");
         immersionPanel.setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createTitledBorder("Immersion Optics"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
         maxPanel.add(immersionPanel, BorderLayout.SOUTH);

         //  Create a panel to organize the controls and add it to the immersion panel
         immersionParamsPanel = new JPanel();
         // The parameter panel goes in SOUTH of the immersion panel, and CENTER stays empty.
         immersionPanel.add(immersionParamsPanel, BorderLayout.SOUTH);
         rowIdx = 0;
         immersionParamsPanel.setBorder(new EmptyBorder(0, 40, 0, 0));
         immersionParamsPanel.setLayout(new GridBagLayout());

         massTxt = "Immersion Volume: ";
         massLabel = new JLabel(massTxt, JLabel.RIGHT);
         massLabel.setToolTipText("<HTML>Volume of fluid (i.e. water) to apply to the objective lens."
            +"<BR>Be sure that the wash bottle contains distilled water.");
         immersionParamsPanel.add(massLabel, new GridBagConstraints(0, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         immersionParamsPanel.add(m_ImmersionVolumeSpinner, new GridBagConstraints(1, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         // The micro sign marks this spinner's unit as microliters, unlike the ml units of the
         // bottle rows.
         unitsLabel = new JLabel(" \u00b5l ", JLabel.LEFT);
         immersionParamsPanel.add(unitsLabel, new GridBagConstraints(2, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         immersionParamsPanel.add(m_ApplyImmersionButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         immersionParamsPanel.add(m_NumApplicationsLabel, new GridBagConstraints(4, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         rowIdx++;
         immersionParamsPanel.add(m_RemoveImmersionButton, new GridBagConstraints(3, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
         immersionParamsPanel.add(m_NumRemovalsLabel, new GridBagConstraints(4, rowIdx, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

         //  Don't enable the buttons if the objective does not use water immersion
         boolean useWaterImmersion = ScanManager.getSharedInstance().getCurrentLens().getImmersionType().equals("water");
         // Enabled only when the current lens's immersion type is exactly "water". Any other
         // string, including a different letter case, leaves both buttons disabled.
         m_ApplyImmersionButton.setEnabled(useWaterImmersion);
         m_RemoveImmersionButton.setEnabled(useWaterImmersion);
      }

      //  Listen for scanner events so that volume changes for any bottle are shown
      ICScanner.getSharedInstance().addScannerEventListener(this);
   }

   /**
    * Scanner callback. Only event ID 11 is acted on; its source object is read as an Integer
    * bottle ID, with 0 updating the wash widgets and 1 the reagent widgets. A null source, any
    * other bottle ID or any other event ID changes nothing.
    */
   public void ScannerStatusChanged(ICScannerEvent event) {
      long eventlID = event.getEventID();

      // The long event ID is narrowed to int so that it can be used in the switch.
      switch((int)eventlID) {
         //  A bottle volume has changed; the source object is the bottle id
         case 11:
         Object sourceObj = event.getSourceObject();
         
         if(sourceObj != null) {
            int bottleID = ((Integer)sourceObj).intValue();
            int numCurrUnits = 0;
            if(bottleID == 0) {
               if(m_ICLiquidHandling.getWashBottleInitialVol_ul() != 0) {
                  // Same percentage formula as in _init. For example, 7500 of 10000 microliters
                  // gives 75, and the bar stays at 0 when the initial volume is 0.
                  numCurrUnits = 100*m_ICLiquidHandling.getWashBottleCurrentVol_ul()/m_ICLiquidHandling.getWashBottleInitialVol_ul();
               }

               m_WashBottleProgressBar.setValue(numCurrUnits);
               // Rounds to whole ml as in _init. For example, 9499 microliters gives 9.499, which
               // rounds to 9.
               int initialVol = Math.round(m_ICLiquidHandling.getWashBottleInitialVol_ul()/1000.0F);

               //  Set the values here too
               if(initialVol < 0) {
                  initialVol = 0;
               }

               int currentVol = Math.round(m_ICLiquidHandling.getWashBottleCurrentVol_ul()/1000.0F);
               if(currentVol < 0) {
                  currentVol = 0;
               }

               // Setting the spinner replaces any value the user typed but has not sent with Set,
               // so after each wash bottle event the spinner shows the device's initial volume.
               m_WashBottleInitialVolumeSpinner.setValue(new Integer(initialVol));
               m_WashBottleCurrentVolumeTextField.setText(""+currentVol);

            } else if (bottleID == 1) {

               if(m_ICLiquidHandling.getReagentBottleInitialVol_ul() != 0) {
                  numCurrUnits = 100*m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/m_ICLiquidHandling.getReagentBottleInitialVol_ul();
               }
               // The reagent bar gets the same percentage, computed from the reagent bottle's
               // current and initial volumes.
               m_CompoundBottleProgressBar.setValue(numCurrUnits);

               //  Set the values here too
               int initialVol = Math.round(m_ICLiquidHandling.getReagentBottleInitialVol_ul()/1000.0F);
               if(initialVol < 0) {
                  initialVol = 0;
               }

               int currentVol = Math.round(m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/1000.0F);
               if(currentVol < 0) {
                  currentVol = 0;
               }

               // Reagent spinner and text field are refreshed the same way as the wash bottle's,
               // from the same hardware model.
               m_CompoundBottleInitialVolumeSpinner.setValue(new Integer(initialVol));
               m_CompoundBottleCurrentVolumeTextField.setText(""+currentVol);
            }
         }
         break;

         default:
         break;
      }
   }

   /**
    * Called from done after each worker. While robotics server control is active, it returns at
    * once and every control stays disabled. It does not touch the immersion volume spinner, which
    * setScannerBusy leaves enabled too.
    */
   public void setScannerAvailable() {
      if(RoboticsServerSocketManager.isActive()) {
         return;
      }
      // The spinners and bottle buttons are turned back on unconditionally, in the reverse of what
      // setScannerBusy does.
      m_WashBottleInitialVolumeSpinner.setEnabled(true);
      m_SanitizeVolumeSpinner.setEnabled(true);
      m_CompoundBottleInitialVolumeSpinner.setEnabled(true);
      m_TipWashVolumeSpinner.setEnabled(true);
      m_WashBottleSetButton.setEnabled(true);
      m_WashBottleRefillButton.setEnabled(true);
      m_WashBottlePumpButton.setEnabled(true);
      m_WashBottlePrimeButton.setEnabled(true);
      m_WashBottleSanitizeButton.setEnabled(true);
      m_WashBottleTipWashButton.setEnabled(true);
      m_CompoundBottleSetButton.setEnabled(true);
      m_CompoundBottleRefillButton.setEnabled(true);
      m_CompoundBottlePumpButton.setEnabled(true);
      m_CompoundBottlePrimeButton.setEnabled(true);
      //  Don't enable the buttons if the objective does not use water immersion
      boolean useWaterImmersion = ScanManager.getSharedInstance().getCurrentLens().getImmersionType().equals("water");
      // The immersion buttons follow the current lens again instead of being turned on
      // unconditionally, so a lens change during a run is honoured here.
      m_ApplyImmersionButton.setEnabled(useWaterImmersion);
      m_RemoveImmersionButton.setEnabled(useWaterImmersion);
   }

   /**
    * Called from process on START_OP. It also disables the immersion buttons whether or not the
    * immersion section is shown, and setScannerAvailable later re-enables them according to the
    * lens.
    */
   public void setScannerBusy() {
      m_WashBottleInitialVolumeSpinner.setEnabled(false);
      m_SanitizeVolumeSpinner.setEnabled(false);
      m_CompoundBottleInitialVolumeSpinner.setEnabled(false);
      m_TipWashVolumeSpinner.setEnabled(false);
      m_WashBottleTipWashButton.setEnabled(false);
      m_WashBottleSetButton.setEnabled(false);
      m_WashBottleRefillButton.setEnabled(false);
      m_WashBottlePumpButton.setEnabled(false);
      m_WashBottlePrimeButton.setEnabled(false);
      m_WashBottleSanitizeButton.setEnabled(false);
      m_CompoundBottleSetButton.setEnabled(false);
      m_CompoundBottleRefillButton.setEnabled(false);
      m_CompoundBottlePumpButton.setEnabled(false);
      m_CompoundBottlePrimeButton.setEnabled(false);
      m_ApplyImmersionButton.setEnabled(false);
      m_RemoveImmersionButton.setEnabled(false);
   }

}
