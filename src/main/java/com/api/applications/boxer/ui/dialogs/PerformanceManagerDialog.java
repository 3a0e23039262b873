/*
 * Presents a modal settings dialog for acquisition display refresh rate, log level, XDCE file
 * refresh interval, performance marks, and thumbnail resolutions for acquisition and data review.
 * A single instance, owned by the shared main window, is created lazily and reused. Each
 * setVisible call first reloads every control from PerformanceManager, Debug and PerfUtil, so the
 * dialog opens showing the settings in force. OK writes the visible controls' values back through
 * applyPerformanceOptions and then hides the dialog; Cancel only hides it, and the reload inside
 * setVisible discards any edits.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DataReviewThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DebugLevelComboBox;
import com.api.applications.boxer.ui.components.userdefined.PerformanceTuningCheckBox;
import com.api.applications.boxer.ui.components.userdefined.RefreshRateSpinner;
import com.api.applications.boxer.ui.components.userdefined.XDCEUpdateIntervalSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PerformanceManagerDialog extends JDialog {
   
   private RefreshRateSpinner m_RefreshRateSpinner;
   private DebugLevelComboBox m_DebugLevelComboBox;
   private AcquisitionThumbnailComboBox m_AcqThumbnailComboBox; 
   private DataReviewThumbnailComboBox m_DRThumbnailCheckBox;
   private JCheckBox m_PerfMarkCheckBox;
   private XDCEUpdateIntervalSpinner m_XDCEWriteIntervalSpinner;

   private JButton m_OKButton;
   private JButton m_CancelButton;
   
   private static PerformanceManagerDialog s_PerformanceManagerDialog = null;

   /**
    * Creates the dialog on first use and returns the same one afterwards; the constructor is
    * private, so this is the only way to obtain it.
    */
   public static PerformanceManagerDialog getSharedInstance() {
       if (null == s_PerformanceManagerDialog) {
           s_PerformanceManagerDialog = new PerformanceManagerDialog();
       }
       
       return s_PerformanceManagerDialog;
   }
   
   private PerformanceManagerDialog() {
      // The owner is the shared main window, so while this modal dialog is open it blocks input to
      // that window.
      super(BoxerAppWindow.getSharedInstance());

      this._init();
   }
   
   private void _init() {
       // Modal, so setVisible(true) does not return until OK or Cancel hides the dialog.
       this.setModal(true);
       this.setTitle("Performance Manager");
       this.setLayout(new BorderLayout());
       
       JPanel homeConfigPanel = new JPanel(); 
       // An empty-titled border supplies the outer frame, with an inner margin of 5, 5, 5 and 2
       // pixels (top, left, bottom, right).
       homeConfigPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),BorderFactory.createEmptyBorder(5,5,5,2)));
       homeConfigPanel.setLayout(new GridBagLayout());
       // Row counter for the grid; controls fill four rows, each label sitting in the column just
       // left of its editor.
       int row = 0;
       JLabel refreshLabel = new JLabel("Acquisition Refresh Rate:", SwingConstants.RIGHT);
       refreshLabel.setToolTipText( "<HTML>Refresh the acquisition display every Nth image. " +
               "Use 1 to view every image. Use larger numbers for better acquisition performance.<BR>" +
               "<I>This setting mainly affects acquisitions using smaller image sizes (512x512 or smaller)" );
       // In the first two rows every column gets weightx 1, so extra width is shared across all
       // four columns.
       homeConfigPanel.add(refreshLabel,             new GridBagConstraints(0,row,1,1,1,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));

       m_RefreshRateSpinner = new RefreshRateSpinner(true);
       homeConfigPanel.add(m_RefreshRateSpinner, new GridBagConstraints(1,row,1,1,1,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));

       JLabel logLevelLabel = new JLabel("Log Level:", SwingConstants.RIGHT);
       logLevelLabel.setToolTipText( "<HTML>Select the level of messages to be written to the log file" );
       homeConfigPanel.add(logLevelLabel,            new GridBagConstraints(2,row,1,1,1,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));
       
       m_DebugLevelComboBox = new DebugLevelComboBox(true);
       homeConfigPanel.add(m_DebugLevelComboBox,     new GridBagConstraints(3,row,1,1,1,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));

       row++;
       JLabel xdceWriteLabel = new JLabel("XDCE Refresh:", SwingConstants.RIGHT);
       xdceWriteLabel.setToolTipText( "<HTML>The maximum time (in seconds) between disk updates of the XDCE file" );
       homeConfigPanel.add( xdceWriteLabel, new GridBagConstraints(0,row,1,1,1,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));

       m_XDCEWriteIntervalSpinner = new XDCEUpdateIntervalSpinner(true);
       homeConfigPanel.add( m_XDCEWriteIntervalSpinner, new GridBagConstraints(1,row,1,1,1,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));
       
       m_PerfMarkCheckBox = new PerformanceTuningCheckBox(true);
       // The check box spans columns 2 and 3, keeps its preferred size and is anchored to the
       // right edge of that span.
       homeConfigPanel.add(m_PerfMarkCheckBox,       new GridBagConstraints(2,row,2,1,0,0,GridBagConstraints.EAST,
               GridBagConstraints.NONE, new Insets(1,1,1,1),0,0));

       row++;
       homeConfigPanel.add(new JLabel("Acquisition Thumbnails:", SwingConstants.RIGHT),   new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));       
       m_AcqThumbnailComboBox  = new AcquisitionThumbnailComboBox(true);
       homeConfigPanel.add(m_AcqThumbnailComboBox,   new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));       

       row++;
       homeConfigPanel.add(new JLabel("Data Review Thumbnails:", SwingConstants.RIGHT),   new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));
       m_DRThumbnailCheckBox  = new DataReviewThumbnailComboBox(true);
       homeConfigPanel.add(m_DRThumbnailCheckBox,    new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,
               GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0));       
       
       this.add(homeConfigPanel, BorderLayout.CENTER);
       
       m_OKButton  = new JButton("OK");
       m_OKButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e)  {
               // Settings are applied before hiding because hiding goes through the overridden
               // setVisible, which reloads the controls from current settings and would overwrite
               // the user's choices.
               PerformanceManagerDialog.this.applyPerformanceOptions();
               PerformanceManagerDialog.this.setVisible(false);
           }
       });
       
       m_CancelButton  = new JButton("Cancel");      
       m_CancelButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e)  {
               // Hiding reloads the controls from current settings, which is what throws away the
               // user's edits.
               PerformanceManagerDialog.this.setVisible(false);
           }
       });

       JPanel buttonsPanel = new JPanel();
       buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
       // Cancel is added first, so with right alignment OK ends up rightmost.
       buttonsPanel.add(m_CancelButton);
       buttonsPanel.add(m_OKButton);       
       this.add(buttonsPanel, BorderLayout.SOUTH);
       
       // Sizes the dialog to its components' preferred sizes; no explicit size is set anywhere.
       this.pack();
   }


   
   /**
    * Overrides JDialog.setVisible so both showing and hiding refresh the controls. The reload must
    * come before super.setVisible, because a modal show blocks in that call until the dialog is
    * closed.
    */
   public void setVisible(boolean visible) {
       //Initialize to current values
       m_RefreshRateSpinner.setValue(PerformanceManager.getSharedInstance().getRefreshRate());
       m_DebugLevelComboBox.setDebugLevel(Debug.getDebugMode());
       m_PerfMarkCheckBox.setSelected(PerfUtil.arePerfMarksOn());
       // The thumbnail combo boxes are selected by value, using the resolutions PerformanceManager
       // currently holds.
       m_DRThumbnailCheckBox.setSelectedValue(PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution());
       m_AcqThumbnailComboBox.setSelectedValue(PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution());
       m_XDCEWriteIntervalSpinner.setValue(PerformanceManager.getSharedInstance().getXDCEWriteInterval());
       super.setVisible(visible);
   }


   /**
    * Each setting is written only when its control is visible, so a hidden control leaves its
    * setting unchanged. Spinner values are read as Integer and unboxed before being passed on.
    */
   private void applyPerformanceOptions() {
       if (m_RefreshRateSpinner.isVisible()) {
           PerformanceManager.getSharedInstance().setRefreshRate(
                   ((Integer) m_RefreshRateSpinner.getValue()).intValue());
       }
       if (m_DebugLevelComboBox.isVisible()) {
           Debug.setDebugMode(m_DebugLevelComboBox.getDebugLevel());
       }
       if (m_PerfMarkCheckBox.isVisible()) {
           PerfUtil.setPerfMarksOn(m_PerfMarkCheckBox.isSelected());
       }
       if (m_DRThumbnailCheckBox.isVisible()) {
           PerformanceManager.getSharedInstance().setDataReviewThumbnailResolution(m_DRThumbnailCheckBox.getSelectedValue());
       }
       if (m_AcqThumbnailComboBox.isVisible()) {
           PerformanceManager.getSharedInstance().setAcquisitionThumbnailResolution(m_AcqThumbnailComboBox.getSelectedValue());
       }
       if (m_XDCEWriteIntervalSpinner.isVisible()) {
           PerformanceManager.getSharedInstance().setXDCEWriteInterval(((Integer) m_XDCEWriteIntervalSpinner.getValue()).intValue());
       }
   }
}
