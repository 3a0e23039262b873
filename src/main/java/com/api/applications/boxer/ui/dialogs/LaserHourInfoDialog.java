/*
 * Shows a small dialog reporting, for each of four excitation lasers, how many whole hours its
 * electronics have been enabled, and lets the user start a homing run for all lasers. One instance
 * is shared through getSharedInstance, and the constructor builds the layout and renders the HTML
 * table once with every hour field still at zero. refresh reads the enabled times from the scan
 * manager's command interface only when no scan or robotics session is active, then re-renders
 * through _getHtmlMessage, which pairs each hour field with the matching name from the scanner's
 * excitation filter list. The Home button asks for confirmation, marks the scanner busy around the
 * homing command, and restores the cursor and availability on both success and failure.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class LaserHourInfoDialog extends JDialog {
    private final int m_DialogWidth = 280;
    private final int m_DialogHeight = 200;
    private BoxerAppWindow m_MainFrame = null;
    private static LaserHourInfoDialog s_Instance=null;
    
    private JEditorPane m_InfoArea = null;
    private JButton m_CloseButton = null;
    private JButton m_HomeButton = null;
    
    /**
     * Hours shown for laser indexes 0 to 3; they stay at zero until a refresh succeeds and keep
     * their last values when a later refresh is skipped or fails.
     */
    private int m_Laser0_hours = 0;
    private int m_Laser1_hours = 0;
    private int m_Laser2_hours = 0;
    private int m_Laser3_hours = 0;
    
    /**
     * Lazily creates the shared dialog on the first call; synchronized so two threads cannot both
     * see null and build two dialogs. The frame argument matters only on that first call, and
     * later calls return the existing instance whatever frame they pass.
     */
    public static synchronized LaserHourInfoDialog getSharedInstance( BoxerAppWindow frame ) {
        if ( s_Instance==null )
            s_Instance = new LaserHourInfoDialog( frame );
        return s_Instance;
    }
    
    public LaserHourInfoDialog(BoxerAppWindow frame ) {
        super( frame );
        m_MainFrame = frame;
        setTitle("Laser Hours");
        GuiUtil.centerWindow(this,this.m_DialogWidth,this.m_DialogHeight);
        setResizable(false);
        Container c = getContentPane();
        JPanel mainPanel= new JPanel();
        mainPanel.setBorder(GuiUtil.etchedBorder);
        mainPanel.setLayout(new BorderLayout());
        c.add(mainPanel,BorderLayout.CENTER);
        
        // Read-only HTML pane given the panel's background so the table reads like a label; its
        // whole text is replaced on each refresh.
        m_InfoArea = new JEditorPane("text/html","");
        m_InfoArea.setToolTipText("<HTML>" +
        		"The number of hours that the laser electronics have been enabled and ready for use.<BR>" +
        		"The actual number of hours that lasers emitted light is shorter than the time shown.<BR>" +
        		"Lasers such as the 488nm only emit light when the instrument is acquiring images with the laser." );
        m_InfoArea.setEditable(false);
        m_InfoArea.setBackground(mainPanel.getBackground());
        // Rendered before any refresh has run, so every hour cell reads 0 until refresh is called.
        m_InfoArea.setText( this._getHtmlMessage() );
        
        mainPanel.add(m_InfoArea,BorderLayout.CENTER);
        
        //Create the lower button panel
        
        JPanel lowerAreaPanel = new JPanel();
        lowerAreaPanel.setLayout( new BorderLayout() );
        lowerAreaPanel.add( new JSeparator( JSeparator.HORIZONTAL ), BorderLayout.NORTH );
        
        m_HomeButton = new JButton( "Home" );
        m_HomeButton.setToolTipText( "<HTML>" +
        		"Move the laser beams to their last known home positions.<BR>" +
        		"Recover possible intensity loss due to shipment, temperature changes, or opto-mechanical drift.<BR>" +
        		"The present location of each beam is measured and then used to determine the necessary adjustment." );
        m_HomeButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                int answer = JOptionPane.showConfirmDialog( 
                        null, 
                        "<HTML>" +
                        		"Start the laser homing procedure?<BR>" +
                        		"<BR>" +
                        		"Note that the laser intensities will probably change. " +
                        		"In some cases the intensities will increase.<BR>" +
                        		"<BR>" +
                        		"Only use this procedure when laser intensity changes " +
                        		"will not affect experiments in progress.", 
                        	"Home All Lasers?",
                        	JOptionPane.OK_CANCEL_OPTION );
                // The prompt offers OK and Cancel; in Swing OK returns the same value as
                // YES_OPTION, so this branch runs on OK, while Cancel or closing the prompt does
                // nothing.
                if ( answer==JOptionPane.YES_OPTION ) {
                    try {
                        // The scanner is marked busy around the homing call and marked available
                        // again only after that call returns or fails.
                        BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.WAIT_CURSOR);
                        BoxerAppWindow.getSharedInstance().setScannerBusy();
                        m_MainFrame.getScanManager().getICCommands().homeExLaser( 0xFFFFFFFF ); //'0xFFFFFFFF' means home all lasers...
                        BoxerAppWindow.getSharedInstance().setScannerAvailable();
                        BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.DEFAULT_CURSOR);
                        // Reached only when homeExLaser returned without throwing.
                        JOptionPane.showMessageDialog( null, "Laser homing complete.", "Lasers Homed", JOptionPane.INFORMATION_MESSAGE );
                    }
                    catch(Exception ex) {
                        // Busy state and cursor are reset here too, because the exception skipped
                        // the reset lines in the try block.
                        BoxerAppWindow.getSharedInstance().setScannerAvailable();
                        BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.DEFAULT_CURSOR);
                        Debug.warn(this,"Unable to home the EX lasers.", ex );
                        JOptionPane.showMessageDialog( null, "Unable to home the EX lasers.", "Laser Homing", JOptionPane.ERROR_MESSAGE );
                    }
                }
            }
        } );
        
        m_CloseButton = new JButton( "Close" );
        m_CloseButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                LaserHourInfoDialog.this.dispose();
            }
        } );
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
        
        buttonPanel.add( m_HomeButton );
        buttonPanel.add( m_CloseButton );
        
        lowerAreaPanel.add( buttonPanel, BorderLayout.CENTER );
        
        mainPanel.add( lowerAreaPanel, BorderLayout.SOUTH );
        
    }
    
    public void refresh() {
        
        // Reading laser times is skipped while a scan runs or robotics is active; the previous
        // hour values are kept and still redrawn below.
        if ( m_MainFrame.getScanManager().isScanInProcess() 
             || RoboticsServerSocketManager.isActive() ) {
            Debug.info( this, "Unable to retrieve laser enabled times. Instrument is busy." );
        }
        else
        {
            try {
                // Read the number of seconds that the laser driver electronics have been
                // enabled and ready for use.
                m_Laser0_hours = (int) ( m_MainFrame.getScanManager().getICCommands().getLaserEnabledTime_sec( 0 ) / 3600 );
                // Each division by 3600 truncates to whole hours, e.g. 7199 seconds gives 1 and
                // 3599 seconds gives 0.
                m_Laser1_hours = (int) ( m_MainFrame.getScanManager().getICCommands().getLaserEnabledTime_sec( 1 ) / 3600 );
                m_Laser2_hours = (int) ( m_MainFrame.getScanManager().getICCommands().getLaserEnabledTime_sec( 2 ) / 3600 );
                m_Laser3_hours = (int) ( m_MainFrame.getScanManager().getICCommands().getLaserEnabledTime_sec( 3 ) / 3600 );
            }
            catch(Exception e) {
                // Reads run in order 0 to 3, so a failure on one laser leaves earlier fields
                // updated and later ones at their previous values; the table is redrawn either
                // way.
                Debug.warn( this, "Unable to retrieve laser enabled times.", e );
            }
        }
        
        // Setup the text.
        m_InfoArea.setText( this._getHtmlMessage() );
    }
    
    
    /**
     * Builds the table afresh from the current hour fields and the first four entries of the
     * scanner's excitation filter list, index for index, so laser n's hours sit beside name n.
     */
    private String _getHtmlMessage() {
        final String laser0_name = (String)(ICScanner.getSharedInstance().getExFilterNameList().get( 0 ));
        final String laser1_name = (String)(ICScanner.getSharedInstance().getExFilterNameList().get( 1 ));
        final String laser2_name = (String)(ICScanner.getSharedInstance().getExFilterNameList().get( 2 ));
        final String laser3_name = (String)(ICScanner.getSharedInstance().getExFilterNameList().get( 3 ));
        // The outer B tag makes the heading and all cells bold; the B tags inside each cell repeat
        // that.
        String msg = 
            "<HTML><B>Laser Enabled Time (hours):" +
            "<TABLE>" +
            "<TR><TD><B>" + laser0_name + "</B></TD><TD><B>" + m_Laser0_hours + "</B></TD></TR>" +
            "<TR><TD><B>" + laser1_name + "</B></TD><TD><B>" + m_Laser1_hours + "</B></TD></TR>" +
            "<TR><TD><B>" + laser2_name + "</B></TD><TD><B>" + m_Laser2_hours + "</B></TD></TR>" +
            "<TR><TD><B>" + laser3_name + "</B></TD><TD><B>" + m_Laser3_hours + "</B></TD></TR>" +
            "</TABLE>" +
            "</B></HTML>";
        return msg;
    }
}
