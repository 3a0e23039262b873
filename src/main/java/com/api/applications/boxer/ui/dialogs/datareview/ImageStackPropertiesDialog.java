/*
 * Shows a modal dialog with three tabs: an HTML summary of an image stack, a report panel, and a
 * property tree. The refresh method drives the whole flow: it builds the summary from the stack's
 * acquisition protocol, its images sorted by timestamp and its recorded performance events. It
 * then lets the parser rebuild the tree from the stack file, walks and expands that tree, and
 * hands the same file to the report panel. The tree's metadata is filled in lazily: when a GUID
 * node is about to expand, the dialog reads TIFF metadata from the cached image URI for that GUID
 * and adds it under the node.
 */
package com.api.applications.boxer.ui.dialogs.datareview;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.PerformanceEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.panels.ReportPanel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.ImageUtil;
import com.api.image.formats.FileFormat;
import com.api.image.formats.TiffImage;
import com.api.image.formats.codecs.IDecoder;
import com.api.iwl.util.GuiUtil;
import com.api.ui.panels.FiveDInfoPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * The ImageStackPropertiesDialog provides image stack properties information to the user.
 */

public class ImageStackPropertiesDialog extends JDialog implements TreeWillExpandListener
{
    private final Frame m_Parent;
    
    
    /**
     * The fixed size is used twice: once to center the window in the constructor and again in
     * getPreferredSize.
     */
    private final int m_DialogWidth = 900;
    private final int m_DialogHeight = 720;
 

    private final Container m_Container;
    
    private FiveDInfoPanel m_MetadataTabPanel;
    
    /**
     * One parser instance is reused on every refresh, and each refresh refills m_Tree from the
     * stack file.
     */
    private final Parser parser;
    /**
     * The tree is created at field initialisation, so it already exists when _createUI puts it in
     * the Properties tab and when the constructor adds the expansion listener.
     */
    private final JTree m_Tree = new JTree();
    private DefaultTreeModel defaultTreeModel;

    private ReportPanel m_DataExporter;
    private JTabbedPane m_TabbedPane;
    private JEditorPane m_SummaryEditorPane;
    
    /**
     * Passing true to the superclass makes the dialog modal. The listener is registered last,
     * after _createUI has placed the tree in its tab.
     */
    public ImageStackPropertiesDialog(Frame parent)
    {
        super(parent, true);
        setTitle("Image Stack Properties");
        
        setResizable(true);
        GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
        
        ImageIcon icon = SimpleImageIcon.loadImageIcon("/images/data_review_mode20.png");
        // The icon is the dialog's; setting it on the parent replaced the main window's icon.
        setIconImage(icon.getImage());
        
        m_Parent = parent;
        parser = new Parser();
        m_Container = getContentPane();
        _createUI();
        
        m_Tree.addTreeWillExpandListener(this);
    }
    

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(this.m_DialogWidth, this.m_DialogHeight);
    }
    
    /**
     * The tabs are added in the order Summary, Reports, Properties, so Summary is the tab selected
     * first.
     */
    private void _createUI()
    {
        m_TabbedPane = new JTabbedPane();
        m_Container.add(m_TabbedPane, BorderLayout.CENTER);

        m_SummaryEditorPane = new JEditorPane();
        m_SummaryEditorPane.setEditable(false);
        // The HTML kit makes the string that refresh passes to setText render as formatted HTML
        // rather than plain text.
        HTMLEditorKit kit = new HTMLEditorKit();
        m_SummaryEditorPane.setEditorKit(kit);
        m_TabbedPane.addTab("Summary", new JScrollPane(m_SummaryEditorPane)); 
        
        m_DataExporter = new ReportPanel(ReportPanel.ReportPanelUsage.DATA_REVIEW);
        m_TabbedPane.addTab("Reports", m_DataExporter);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(GuiUtil.etchedBorder);
        
        panel.add(new JScrollPane(m_Tree));
        m_TabbedPane.addTab("Properties", panel);
    }
    
    
    /**
     * The protocol must be non-null, which is checked only by an assert. The image set must also
     * be non-empty, because images[0] is read without a check and an empty set throws
     * ArrayIndexOutOfBoundsException.
     */
    public void refresh(final ImageStack imageStack)
    {        
        AcquisitionProtocol aqProtocol = imageStack.getProtocol();
        assert (aqProtocol != null);
        
        int numImages = imageStack.getImagesElement().getImageSet().size();
        int numTimePoints = aqProtocol.getPlateMap().getTimeSchedule().findNumberOfTimePoints();
        
        String timeSchedule = "None";
        // A time series is reported only when the schedule is enabled and has at least one point,
        // for example "12 points". Otherwise the text stays "None".
        if((aqProtocol.getPlateMap().getTimeSchedule().isEnabled()) && (numTimePoints > 0))
        {
            timeSchedule = String.format("%d points", numTimePoints);
        }
        
        Image[] images = imageStack.getImagesElement().getImageSet().toArray(new Image[0]);
        // Images are sorted ascending by timestamp. Taking the signum of the difference keeps
        // fractional gaps such as 0.3 s as 1, where a plain cast to int would truncate them to 0.
        Arrays.sort(images, new Comparator<Image>() 
        {
            @Override
            public int compare(Image t, Image t1)
            {
                return((int)Math.signum(t.getTimestamp_sec() - t1.getTimestamp_sec()));
            }  
        });  

        // Get creation date from the ImageStack, and the scan start and end time
        Date creationDate = imageStack.getCreation().getCreationDate();       

        // After the sort, the first and last elements hold the earliest and latest timestamps.
        double tStart_sec = images[0].getTimestamp_sec();
        double tEnd_sec =   images[images.length - 1].getTimestamp_sec();
        // The returned offset is added to each timestamp, converted to milliseconds, to produce
        // the wall-clock first and last acquisition dates.
        long offset = BoxerUtil.timeZoneCorrection(Math.round(1000.0 * tStart_sec), creationDate.getTime());
        
        Date scanStartDate = new Date(offset + (long)(1000.0 * tStart_sec));
        Date scanEndDate = new Date(offset + (long)(1000.0 * tEnd_sec));
        
        // Both plate and objective names fall back to "Unknown" when the protocol entry is missing
        // or its name is null.
        String plateName = null;
        if(aqProtocol.getDevice() != null)
        {
            plateName = aqProtocol.getDevice().getName();
        }
        
        if(plateName == null)
        {
            plateName = "Unknown";
        }
        
        String objectiveName = null;
        if(aqProtocol.getObjectiveLensInfo() != null)
        {
            objectiveName = aqProtocol.getObjectiveLensInfo().getObjective_name();
        }
        
        if(objectiveName == null)
        {
            objectiveName = "Unknown";
        }
        
        // Gather information about the imaging session
        String title = String.format("<HTML><H2>Image Stack: %s</H2>" + 
                                     "<div style=\"text-indent: 12px\"/>Creation Date: %s<BR><BR>" + 
                                     "<div style=\"text-indent: 12px\"/>Plate&#x2F;Slide: %s<BR>" + 
                                     "<div style=\"text-indent: 12px\"/>Objective: %s<BR>",
                    
                    imageStack.getFile().getName(), 
                    Debug.DEBUG_DATE_FORMAT.format(creationDate).replaceAll("/", "&#x2F;"),
                    plateName,
                    objectiveName.replaceAll("/", "&#x2F;"));

        // One indented div is added per wavelength, with the exposure printed to five decimals, so
        // 0.05 becomes "0.05000s".
        String channelInformation = "<div style=\"text-indent: 12px\"/>Channel Information: <BR>";
        for (Wavelength wavelength : aqProtocol.getWavelengths()) 
        {
            channelInformation += String.format("<div style=\"text-indent: 24px\"/>%s;  %.5fs;  %s</div>", wavelength.wavelengthPairAsStrings1(false), wavelength.getExposure_sec(), wavelength.getImageModeName());
        }
        channelInformation += "</div>";
        title += channelInformation;
        
        String startTimeString = "Not Available";
        String endTimeString = "Not Available";
        String scanTimeString = "Not Available";
        String rateTimeString = "Not Available";
        
        PerformanceEvent scanStart = null;
        PerformanceEvent scanEnd = null;
        long ss, se;
        Map<String, PerformanceEvent> map_pe;
        // Scan times are shown only when both PLATE_SCAN_STARTED and PLATE_SCAN_FINISHED events
        // exist. Otherwise all four values stay "Not Available".
        if(((map_pe = imageStack.getPerformanceEvents()) != null) && 
            map_pe.get("PLATE_SCAN_STARTED") != null && map_pe.get("PLATE_SCAN_FINISHED") !=null)
        {
            scanStart = map_pe.get("PLATE_SCAN_STARTED");
            scanEnd = map_pe.get("PLATE_SCAN_FINISHED");
            ss = scanStart.m_Time;
            se = scanEnd.m_Time;
            startTimeString = Debug.DEBUG_DATE_FORMAT.format(new Date(ss));
            endTimeString = Debug.DEBUG_DATE_FORMAT.format(new Date(se));
            // The event times are in milliseconds, so a gap of 90000 gives "90.0". With 10 images
            // the rate counts 9 intervals: 1000*9/90000 = 0.1 images per second.
            scanTimeString = String.format("%.1f", (double)(se - ss) * 0.001);
            if((numImages > 1) && ((se - ss) > 0))
            {
                rateTimeString = String.format("%.1f", (double)(1000.0 * (numImages - 1)) / (double)(se - ss));
            }
        }

        String figures = "";
        figures += String.format("<BR><div style=\"text-indent: 12px\"/>Number of Images Collected: %d<BR>", numImages);
        figures += String.format("<BR><div style=\"text-indent: 12px\"/>Scan Start Time: %s<BR>", startTimeString.replaceAll("/", "&#x2F;"));
        figures += String.format("<div style=\"text-indent: 12px\"/>Scan End Time: %s<BR>", endTimeString.replaceAll("/", "&#x2F;"));
        figures += String.format("<div style=\"text-indent: 12px\"/>Total Scan Time: %ss<BR>", scanTimeString);
        figures += String.format("<div style=\"text-indent: 12px\"/>Overall scan rate (images&#x2F;sec): %s<BR>", rateTimeString);
        
        figures += String.format("<BR><div style=\"text-indent: 12px\"/>Time Series: %s<BR>", timeSchedule);
        figures += String.format("<BR><div style=\"text-indent: 12px\"/>First image acquisition time: %s<BR>", Debug.DEBUG_DATE_FORMAT.format(scanStartDate).replaceAll("/", "&#x2F;"));
        figures += String.format("<div style=\"text-indent: 12px\"/>Last image acquisition time: %s<BR>", Debug.DEBUG_DATE_FORMAT.format(scanEndDate).replaceAll("/", "&#x2F;"));
        // The overall rate above comes from the performance events, while this average comes from
        // the first and last image timestamps.
        figures += String.format("<div style=\"text-indent: 12px\"/>Average acquisition rate (images&#x2F;sec): %.1f<BR>", _plateFrameRate(images));

        m_SummaryEditorPane.setText(title + figures + "</HTML>");
 
        // The tree is rebuilt for this file before it is walked and its root expanded, so the tree
        // always reflects the stack just shown.
        parser.parse(imageStack.getFile(), m_Tree);
        
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)(m_Tree.getModel().getRoot());
        _visitAllNodes((DefaultMutableTreeNode) root);
        m_Tree.expandPath(new TreePath(root.getPath()));
 
        m_DataExporter.loadXdceFile(imageStack.getFile());
    }
    
    /**
     * Expects images already sorted ascending. For example, 5 images spanning 2.0 s give 4/2.0 =
     * 2.0. A single image or a zero time span returns 0.0.
     */
    private double _plateFrameRate(Image[] images)
    {
        double r = 0.0;
        double deltaT_sec = images[images.length - 1].getTimestamp_sec() - images[0].getTimestamp_sec();
        
        if(images.length > 1 && deltaT_sec > 0)
        {
            r = (double)(images.length - 1) / deltaT_sec;
        }
        
        return(r);
    }
    
    /**
     * Does a depth-first, pre-order walk from the given node, calling _process on every node in
     * the subtree.
     */
    private void _visitAllNodes(DefaultMutableTreeNode node)
    {
        _process(node);
        if(node.getChildCount() >= 0)
        {
            Enumeration e = node.children();
            while(e.hasMoreElements())
            {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
                _visitAllNodes(n);
            }
        }
     }
    
    private void _process(DefaultMutableTreeNode node)
    {
    }

    /**
     * Looks up a URI for the GUID in the shared PanelDataCacheManager2 and skips null or empty
     * results. The created image is cast to TiffImage, so any other format throws inside the try.
     * Every exception is only logged as a warning and is not rethrown.
     */
    private void _addAttributesNode(String guid, DefaultMutableTreeNode node)
    {
        String uri = PanelDataCacheManager2.getSharedInstance().getImage(guid);
        TiffImage image = null;
        if(uri != null && uri.length() > 0)
        {   
             try
             {
                 FileFormat imageFormat = ImageUtil.determineImageFileFormat(uri);
                 if(imageFormat != null)
                 {
                    image = (TiffImage) ImageUtil.createImage(imageFormat);        
                    image.setMultiFileImagesSupported(false);
                    image.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, uri);
                    image.readMetaData();
                 }
             }
             catch(Exception e)
             {
                 Debug.warn("Exception extracting TIFF properties ");
             } 
        }
        
        if(image != null)
        {
            // The image writes its metadata into the given tree node and is then closed.
            image.retrieveImageInfo(node);
            image.close();
        }
    }
    
    /**
     * Collapsing is never vetoed.
     */
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
    {
    }
   
    
    /**
     * Acts only on GUIDNode instances. The node's text is expected to start with "GUID: ", and
     * that prefix is stripped, so "GUID: abc" yields "abc". The lookup runs each time such a node
     * is about to expand.
     */
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
    {
        Object o = event.getPath().getLastPathComponent();
        if(o instanceof GUIDNode)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)o;
            
            final String temp = node.getUserObject().toString().trim();
            String nodeGuid =  temp.substring("GUID: ".length(), temp.length());
            if(nodeGuid != null && nodeGuid.length() > 0)
            {
                // This node has attached GUID, figure out what it is and adjust children accordingly
                _addAttributesNode(nodeGuid, node);
            }   
        }
    }    
}
