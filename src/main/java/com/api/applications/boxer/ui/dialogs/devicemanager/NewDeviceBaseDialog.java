/*
 * Serves as a base dialog for defining plate and slide devices. It holds the spinners, radio
 * buttons and labels that subclasses assign, plus small helpers for unit labels and the
 * square/round well toggle. _createDeviceFile writes the device as XML into the user repository,
 * asking the user before overwriting and refusing to save a plate under a slide's file name or the
 * reverse. The inner SlideSketch draws a scaled preview of the scanner's slide, its scan bounds
 * and the well grid, and repaints whenever one of the listened controls changes. The component
 * fields must be assigned before _setSquareRound, SlideSketch.addListeners or painting is used.
 */
package com.api.applications.boxer.ui.dialogs.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.Unicode;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NewDeviceBaseDialog extends JDialog
{
    protected IDeviceManagerUI m_ParentFrame = null;
    protected int m_Width = 600;
    protected int m_Height = 360;

    // Resources
    protected ImageIcon m_WellOffsetRoundIcon;
    protected ImageIcon m_WellOffsetSquareIcon;
    protected ImageIcon m_WellRoundIcon;
    protected ImageIcon m_WellSquareIcon;

    // UI Components
    // General
    protected JRadioButton m_PlasticRadioButton;
    protected JRadioButton m_GlassRadioButton;
    protected ButtonGroup m_PlasticGlassGroup;
    protected BoxerNumberSpinner m_NumRowSpinner;
    protected BoxerNumberSpinner m_NumColSpinner;

    protected BoxerNumberSpinner m_RowSpacingSpinner;
    protected BoxerNumberSpinner m_ColSpacingSpinner;
    protected BoxerNumberSpinner m_WellParametersWidthSpinner;
    protected BoxerNumberSpinner m_WellParametersHeightSpinner;
    protected BoxerNumberSpinner m_WellParametersOffsetVerticalSpinner;
    protected BoxerNumberSpinner m_WellParametersOffsetHorizontalSpinner;
    protected ButtonGroup m_RoundSquareGroup;
    protected JRadioButton m_RoundRadioButton;
    protected JRadioButton m_SquareRadioButton;
    protected JButton m_OKButton;
    protected JButton m_CancelButton;
    protected JButton m_ApplyButton;
    protected JButton m_DefineUpperLeftButton;
    protected JButton m_DefineLowerRightButton;

    protected JLabel m_WellParametersWidthLabel;
    protected JLabel m_WellParametersHeightLabel;
    protected JLabel m_WellParametersHeightMMLabel;
    
    protected SlideSketch m_SlideSketch;

    /**
     * _createDeviceFile sets this to null after a plate/slide type clash and to an empty string
     * when the user declines an overwrite.
     */
    protected String m_OrigName = new String();
    protected boolean m_NotifyOtherGuy = false;

    
    /**
     * The package-private form delegates with isAnnotated set to false.
     */
    NewDeviceBaseDialog(IDeviceManagerUI parent)
    {
        this(parent, false);
    }

    public NewDeviceBaseDialog(IDeviceManagerUI parent, boolean isAnnotated)
    {
    }


    /**
     * A square well has a single size, so the height controls are disabled and the width label
     * reads "Size:" instead of "Width:".
     */
    protected void _setSquareRound(boolean isSquare)
    {
        m_WellParametersHeightSpinner.setEnabled(!isSquare);
        m_WellParametersHeightLabel.setEnabled(!isSquare);
        m_WellParametersHeightMMLabel.setEnabled(!isSquare);
        m_WellParametersWidthLabel.setText(isSquare ? "Size:" : "Width:");
    }


    /**
     * Each call returns a new label, because a Swing component can have only one parent container.
     */
    protected JLabel _millimetersLabel()
    {
         return(new JLabel("mm", SwingConstants.LEFT));
    }

    protected JLabel _micrometersLabel()
    {
        return(new JLabel("\u00b5m", SwingConstants.LEFT));
    }

    protected JLabel _microlitersLabel()
    {
        return(new JLabel("\u00b5l", SwingConstants.LEFT));
    }
    
    /**
     * Create configuration file after checking if a Plate/Slide with this name already exists
     * If yes, decide whether or not to overwrite
     */
    protected File _createDeviceFile(IDevice inputDevice, IDevice annotatedDevice) throws Exception
    {
        XmlWriter xmlWriter = new XmlWriter();
        File configFile = null;
        
        // The finally block restores always-on-top on every exit, including the early return for a
        // read-only file and any thrown exception.
        setAlwaysOnTop(false); // turn this off as this window is starting up the external JOptionPane
        try
        {
            // The document is a PlateList root with a version attribute wrapping the device
            // element. It is written only on the paths that save.
            xmlWriter
                .element("PlateList")
                    .attribute("version", "1.0")
                    .elementPlate(inputDevice, false)
                .end();
                
             // For example, a configured path ending in "Custom.xplt" keeps that file name, while
             // a device named X with no path becomes the encoded name plus ".xplt".
             String fileName = Unicode.encode(inputDevice.getName()); // default
             String configPath = inputDevice.getFileConfiguration();
             File existingFile = (configPath != null && configPath.length() > 0) ? new File(configPath) : null;
             if(existingFile != null)
             {
                 fileName = existingFile.getName();
             }
             
             if(fileName != null && fileName.length() > 0)
             {
                 if(!fileName.endsWith(".xplt"))
                 {
                     fileName += ".xplt";
                 }

                 configFile = new File(PlateConfig.getUserRepositoryPath() + File.separator + fileName);
                 // An existing file without write permission stops the save with a status message
                 // before any prompt appears.
                 if(configFile.exists() && !configFile.canWrite())
                 {
                     BoxerAppWindow.getSharedInstance().displayStatus("Can't Save Plate/Slide File", "You do not have write permission for " + configFile.getName());
                     return(null);           
                 }

                 // For an annotated device the user confirms first. On Yes the file is created if
                 // absent and written; on No the main frame is notified with code 2.
                 if(annotatedDevice != null)
                 {
                     int retVal = JOptionPane.showConfirmDialog(null, "<HTML>Update the PlateView with customized settings for:<BR>" + "&nbsp;&nbsp;&nbsp;&nbsp;" + inputDevice.getName() + "?", "Confirm Update", JOptionPane.YES_NO_OPTION);
                     if(retVal == JOptionPane.YES_OPTION)
                     {
                         if(!configFile.exists())
                         {
                             configFile.createNewFile();
                         }
                         xmlWriter.write(configFile);
                     }
                     else
                     {
                         EventNotifier.notifyMainFrameRequest(2, "Custom plate/slide settings were not saved.", null);
                     }
                 }            
                 else if(!configFile.exists())
                 {
                     configFile.createNewFile();
                     xmlWriter.write(configFile);
                 }
                 else
                 {
                     // Saving a slide over a file classified as "Plates", or a plate over "Slide
                     // Holders", is refused with an error and nothing is written.
                     String fileContent = PlateConfig.whatIsIt(configFile);
                     if((fileContent == "Plates" && inputDevice instanceof Slide) || 
                         (fileContent == "Slide Holders" && inputDevice instanceof Plate))
                     {
                        String deviceType = "Plate";
                        String originalDeviceType = "Slide";
                        // The labels swap when the existing file holds slides. Saving Plate A over
                        // a slide file reports "A Slide named A already exists. You cannot save a
                        // Plate to an existing Slide name."
                        if(fileContent == "Slide Holders")
                        {
                            deviceType = "Slide";
                            originalDeviceType = "Plate";
                        }
                        
                         String message = String.format("A %s named %s already exists. You cannot save a %s to an existing %s name.", deviceType, inputDevice.getName(), originalDeviceType, deviceType);
                         JOptionPane.showMessageDialog(null, message, "A custom Plate/Slide already exists", JOptionPane.ERROR_MESSAGE);
                         m_OrigName = null;
                         configFile = null;
                     }
                     else
                     {
                         // Only a same-kind clash reaches this prompt, and the file is overwritten
                         // only on Yes.
                         int rtnVal = JOptionPane.showConfirmDialog(null, "A plate/slide named " + inputDevice.getName() + " already exists.\nOverwrite?", "A custom Plate/Slide already exists", JOptionPane.YES_NO_OPTION);
                         if(rtnVal == JOptionPane.YES_OPTION)
                         {
                             xmlWriter.write(configFile);
                         }
                         else
                         {
                             m_OrigName = "";
                             configFile = null;
                         }
                     }
                 }
             }
        }
        finally   // reset frame to be always on top.
        {
            setAlwaysOnTop(true);
        }
         return(configFile);
    }


    /**
     * Draws the slide, scan area and well grid to scale, reading every value from the dialog's
     * controls at paint time rather than caching any of them.
     */
    protected class SlideSketch extends JComponent implements ChangeListener
    {
        /**
         * Pixel gap kept on each side along whichever axis limits the sketch.
         */
        final static int margin = 4;

        /**
         * Must run after all ten controls exist, because each one gets this sketch as a change
         * listener.
         */
        public void addListeners()
        {
            m_NumRowSpinner.addChangeListener(this);
            m_NumColSpinner.addChangeListener(this);
            m_WellParametersWidthSpinner.addChangeListener(this);
            m_WellParametersHeightSpinner.addChangeListener(this);
            m_WellParametersOffsetHorizontalSpinner.addChangeListener(this);
            m_WellParametersOffsetVerticalSpinner.addChangeListener(this);
            m_ColSpacingSpinner.addChangeListener(this);
            m_RowSpacingSpinner.addChangeListener(this);
            m_RoundRadioButton.addChangeListener(this);
            m_SquareRadioButton.addChangeListener(this);
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D)g;
            int frameWidth = getWidth();
            int frameHeight = getHeight();
            float aspectImage = (float)frameWidth / (float)frameHeight;

            g2.clearRect(0, 0, frameWidth, frameHeight);

            int numRow = ((Number)m_NumRowSpinner.getValue()).intValue();
            int numCol = ((Number)m_NumColSpinner.getValue()).intValue();

            double wellWidth = (Double)m_WellParametersWidthSpinner.getValue();
            double wellHeight =  (Double)m_WellParametersHeightSpinner.getValue();

            double offsetX = (Double)m_WellParametersOffsetHorizontalSpinner.getValue();
            double offsetY = (Double)m_WellParametersOffsetVerticalSpinner.getValue();
            double spaceCol = (Double)m_ColSpacingSpinner.getValue();
            double spaceRow = (Double)m_RowSpacingSpinner.getValue();

            boolean isRound = m_RoundRadioButton.isSelected();

            // Slide dimensions come from the scanner's shared slide in micrometres and are
            // multiplied by 0.001 to get millimetres.
            ICSlide slide = ICScanner.getSharedInstance().getSlide();
            float slideWidth_mm = 0.001f * slide.getSlideWidth_um();
            float slideHeight_mm = 0.001f * slide.getSlideHeight_um();
            float aspectSlide = slideWidth_mm / slideHeight_mm;

            int displayWidth = frameWidth;
            int displayHeight = frameHeight;
            int sketchOriginX = margin;
            int sketchOriginY = margin;

            // Fits the slide inside the component while keeping its aspect ratio. For a 225x150
            // frame (aspect 1.5) and a 75x25 mm slide (aspect 3), the width becomes 217 and the
            // height round(217/3) = 72, centred at y = round(0.5*78) = 39. The x origin stays at
            // the margin.
            if(aspectSlide > aspectImage)
            {
                // we have excess height
                displayWidth = frameWidth - 2 * margin;
                displayHeight = round(displayWidth / aspectSlide);
                sketchOriginY = round(0.5f * (frameHeight - displayHeight));
            }
            else
            {
                // we have excess width
                displayHeight = frameHeight - 2 * margin;
                displayWidth = round(displayHeight * aspectSlide);
                sketchOriginX = round(0.5f * (frameWidth - displayWidth));
            }

            // Millimetres are converted to pixels per axis. Because the aspect ratio is preserved,
            // the two factors differ only by rounding, for example 217/75 ≈ 2.89.
            float xFactor = (float)displayWidth / slideWidth_mm;
            float yFactor = (float)displayHeight / slideHeight_mm;

            g.setColor(Color.LIGHT_GRAY);
            g2.fillRect(sketchOriginX, sketchOriginY,  displayWidth, displayHeight);
            g.setColor(Color.black);
            g2.drawRect(sketchOriginX, sketchOriginY,  displayWidth, displayHeight);
             // Scan bounds are scaled by 0.001 just like the slide dimensions and drawn as a
             // dashed rectangle of 5-pixel dashes.
             float minScanBoundX_mm = 0.001f * slide.getScanBoundMinX_sc();
             float minScanBoundY_mm = 0.001f * slide.getScanBoundMinY_sc();
             float maxScanBoundX_mm = 0.001f * slide.getScanBoundMaxX_sc();
             float maxScanBoundY_mm = 0.001f * slide.getScanBoundMaxY_sc();
            
             float[] dash1 = {5f};
            Stroke dashedLine = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0f);
             g2.setStroke(dashedLine);
             g2.drawRect(round(sketchOriginX + minScanBoundX_mm * xFactor),  
                         round(sketchOriginY + minScanBoundY_mm * yFactor),  
                         round((maxScanBoundX_mm - minScanBoundX_mm) * xFactor),  
                         round((maxScanBoundY_mm - minScanBoundY_mm) * yFactor));
            
             // Well size is clamped to at least 1 pixel so that tiny wells still appear.
             int pixelX = round((float) wellWidth * xFactor);
             int pixelY = round((float) wellHeight * yFactor);
             if(pixelX < 1) 
             {
                 pixelX = 1;
             }
             if(pixelY < 1)
             {
                 pixelY = 1;
             }

            g2.setStroke(new BasicStroke(2.0F));
            g.setColor(Color.YELLOW);
            // Loop variable y runs over columns and x over rows. Each well's centre is offset plus
            // index times spacing, and half the well size is subtracted to get the top-left
            // corner. For example, offsetX 10, spacing 9, width 6 at column 2 gives 10+18-3 = 25
            // mm before scaling. Round wells use pixelX for both axes.
            for(int y = 0; y < numCol; y++)
            {
                for(int x = 0; x < numRow; x++)
                {
                    if(isRound)
                    {
                        g2.drawOval(round(sketchOriginX + (float)(offsetX + y * spaceCol - 0.5 * wellWidth) * xFactor),
                                     round(sketchOriginY + (float)(offsetY + x * spaceRow - 0.5 * wellHeight) * yFactor),
                                     pixelX, 
                                     pixelX);
                     }
                     else
                     {
                         g2.drawRect(round(sketchOriginX + (float)(offsetX + y * spaceCol - 0.5 * wellWidth) * xFactor),
                                     round(sketchOriginY + (float)(offsetY + x * spaceRow - 0.5 * wellHeight) * yFactor),
                            pixelX,
                            pixelY);
                    }
                }
            }
        }

        @Override
        public Dimension getPreferredSize()
        {
            return(new Dimension(225, 150));
        }

        /**
         * Rounds half up for non-negative values. Negative values truncate toward zero, so -0.7
         * becomes 0.
         */
        private int round(float x)
        {
            return (int)(x + 0.5);
        }

        /**
         * While round wells are selected, the height spinner is kept equal to the width. The
         * repaint then redraws from the current control values.
         */
        public void stateChanged(ChangeEvent changeevent)
        {
            if(m_RoundRadioButton.isSelected())
            {
                m_WellParametersHeightSpinner.setValue(m_WellParametersWidthSpinner.getValue());
            }
            repaint();
        }
    }

}
