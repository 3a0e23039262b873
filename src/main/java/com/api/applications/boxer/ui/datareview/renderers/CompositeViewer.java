/*
 * Owns one data review model and swaps among three cards in a CardLayout: single-channel image,
 * colour composite, or the renderer's no-image text. The two image panels share the model and
 * reload themselves from it. This viewer hears the same model and picks the card that has
 * something to show. On every place change it rebuilds the colour composite from each channel's
 * file and keeps the channel images open for the composite until the next rebuild. Mouse listeners
 * on the child canvases forward a press to the renderer's focus handling and start drags. Drops
 * become swap requests through EventNotifier.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.DataReviewEvent;
import com.api.applications.boxer.ui.components.WavelengthDisplayComboBox;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.image.FiveDImage;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.tools.displayscaling.ColorDisplayScalingModel;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

/**
 * One viewer of a composite renderer's grid: its own data review selection, shown either as the
 * single channel the selection names or as the colour image of all the channels of that place,
 * which is kept loaded
 * (blended, RGB or through a colour map, as its colour display scaling model says). A viewer
 * without an image shows the renderer's no-image text. A click gives it the focus; a field
 * dragged from another viewer (or from the tool bar, which drags the focused one) onto it swaps
 * the two viewers' places.
 */
@SuppressWarnings("serial")
public class CompositeViewer extends JPanel implements ISingleRendererContainer, PropertyChangeListener,
    DataReviewTransferHandler.IObjectTransfer, DataReviewTransferHandler.IKeyProvider
{
    private static final String IMAGE_CARD = "image";
    private static final String COLOR_CARD = "color";
    private static final String TEXT_CARD = "text";

    /** The renderer's key of the viewer, and the drag key naming renderer and viewer. */
    private final String m_Key;
    /**
     * Carries the renderer's identity hash in hex before the cell key, so the same cell key in two
     * renderers gives two different drag keys, and a swap only finds cells of its own renderer.
     */
    private final String m_DragKey;
    private final CardLayout m_Cards = new CardLayout();
    private final IDataReviewViewerModel m_Model = new DataReviewViewerModel();
    private final SingleChannelViewerImagePanel m_ViewerPanel;
    private final ColorViewerImagePanel m_ColorPanel;
    private final WavelengthDisplayComboBox m_ChannelBox;
    /**
     * Chooses between the colour card and the single-channel card. It is cleared whenever a new
     * channel is chosen.
     */
    private boolean m_ShowColor;
    /**
     * False until the first colour image loads; that load sets blended mode, and later loads keep
     * whatever mode is then set.
     */
    private boolean m_ColorConfigured;
    /** The channel images the colour image reads from, open until it is replaced. */
    private List<FiveDImage> m_ColorSources = new ArrayList<FiveDImage>();

    /**
     * @param renderer the renderer whose grid holds the viewer; it hears the selection's changes
     * @param key      the viewer's key in the renderer, "KEY | " and its number
     */
    CompositeViewer(BaseCompositeRenderer renderer, String key) throws FailedToAllocateMemoryException
    {
        m_Key = key;
        m_DragKey = Integer.toHexString(System.identityHashCode(renderer)) + ":" + key;
        setLayout(m_Cards);
        // the panel registers with the model first, so it has loaded when this viewer and the
        // renderer hear a change
        m_ViewerPanel = new SingleChannelViewerImagePanel(renderer.m_MainFrame, m_Model);
        m_ColorPanel = new ColorViewerImagePanel(renderer.m_MainFrame, m_Model);
        m_ColorPanel.setScaleToFit(true);
        JTextArea noImage = new JTextArea(renderer.getNoImageText());
        noImage.setEditable(false);
        noImage.setFocusable(false);
        noImage.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(m_ViewerPanel, IMAGE_CARD);
        add(m_ColorPanel, COLOR_CARD);
        add(noImage, TEXT_CARD);
        // Every viewer starts on the text card until an image has actually been drawn.
        m_Cards.show(this, TEXT_CARD);
        // Registered after both panels, so the viewer checks their state only after they have
        // loaded. The renderer, registered next, refreshes the toolbar after that.
        m_Model.addPropertyChangeListener(this);
        m_Model.addPropertyChangeListener(renderer);
        m_ChannelBox = new WavelengthDisplayComboBox(m_Model);
        setTransferHandler(new DataReviewTransferHandler(this));
        // the text area would refuse a drop, as it is not editable: it hands it on to the viewer
        noImage.setTransferHandler(getTransferHandler());
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent event)
            {
                // Any press on a child, image or text, moves the focus to this viewer.
                renderer._setFocusedCell(CompositeViewer.this);
            }

            @Override
            public void mouseDragged(MouseEvent event)
            {
                // A viewer without a stack has no place to swap, so it starts no drag.
                if (m_Model.getDRImageStack() != null)
                {
                    getTransferHandler().exportAsDrag(CompositeViewer.this, event, TransferHandler.COPY);
                }
            }
        };
        // The listeners go on the children that fill the cards, because they, not this panel,
        // receive the mouse events.
        for (java.awt.Component component : new java.awt.Component[] {noImage, m_ViewerPanel.getImageCanvas(), m_ColorPanel.getImageCanvas()})
        {
            component.addMouseListener(mouse);
            component.addMouseMotionListener(mouse);
        }
    }

    @Override
    public IDataReviewViewerModel getDataReviewModel()
    {
        return m_Model;
    }

    /**
     * @return the panel shown: the colour image's or the single channel's
     */
    @Override
    public ViewerImagePanel getFocusedImagePanel()
    {
        return m_ShowColor ? m_ColorPanel : m_ViewerPanel;
    }

    /**
     * @return the single-channel panel and the colour panel
     */
    @Override
    public List<ViewerImagePanel> getAllImagePanels()
    {
        return Arrays.<ViewerImagePanel> asList(m_ViewerPanel, m_ColorPanel);
    }

    /**
     * @return the box choosing the channel the viewer shows
     */
    public WavelengthDisplayComboBox getWavelengthDisplayComboBox()
    {
        return m_ChannelBox;
    }

    /**
     * @return the panel of the colour image
     */
    public ColorViewerImagePanel getColorRenderer()
    {
        return m_ColorPanel;
    }

    /**
     * @return how the colour image shows its channels
     */
    public ColorDisplayScalingModel getColorDisplayScalingModel()
    {
        return (ColorDisplayScalingModel) m_ColorPanel.getDisplayScalingModel();
    }

    /**
     * @return true while the colour image is shown rather than the single channel
     */
    public boolean isShowingColorImage()
    {
        return m_ShowColor;
    }

    /**
     * Shows the colour image of all channels of the place, or the single channel the selection
     * names.
     */
    public void showColorImage(boolean color)
    {
        m_ShowColor = color;
        _showCard();
    }

    /**
     * @return the key a drag from the viewer carries: its renderer's and its own
     */
    @Override
    public Object getKey()
    {
        return m_DragKey;
    }

    /**
     * Asks the renderers to swap the places of the dragged viewer and this one.
     */
    @Override
    public void transferObject(Object srcObj, Object targetObj)
    {
        // Sends no swap itself: every renderer listening for requests looks up the two keys, and
        // only the renderer that owns both cells acts.
        EventNotifier.notifyDataReviewRequest(DataReviewEvent.SWAP_RENDERERS, srcObj, targetObj);
    }

    /**
     * A channel chosen shows that channel, loaded again; a new place loads the colour image
     * again too, so it is ready to be shown and animated.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String name = event.getPropertyName();
        if ("DataReview.wv_change".equals(name))
        {
            // A channel choice always returns to the single-channel card, even when the colour
            // card was shown.
            m_ShowColor = false;
            m_ViewerPanel.refresh();
        }
        else if ((name.equals("DataReview.t_change") || name.equals("DataReview.z_change") || name.equals("DataReview.f_change")
            || name.equals("DataReview.wellid_change") || name.equals("DataReview.iwfctz_change")))
        {
            // Every place change rebuilds the composite, even while the single-channel card is
            // shown, so switching to colour shows the current place at once.
            loadColorImage();
        }
        // Runs for every property, so the card always matches whether the shown panel has an
        // image.
        _showCard();
    }

    private void _showCard()
    {
        ViewerImagePanel shown = getFocusedImagePanel();
        // The image card shows only when a stack is set, the shown panel holds an image and its
        // canvas draws it. A colour choice with no composite loaded therefore shows the text.
        boolean hasImage = (m_Model.getDRImageStack() != null) && (shown.get5DImage() != null) && shown.getImageCanvas().isDrawingImage();
        m_Cards.show(this, hasImage ? (m_ShowColor ? COLOR_CARD : IMAGE_CARD) : TEXT_CARD);
    }

    /**
     * Reads the images of every channel of the selection's place into one composite image and
     * shows it in the colour panel, keeping the colour display's choices.
     */
    public void loadColorImage()
    {
        ImageStack stack = m_Model.getDRImageStack();
        if (stack == null)
        {
            return;
        }
        String well = WellInfo.wellIdToWellLabel(m_Model.getDRWellId());
        // Unset indexes are clamped to 0, so a model with field -1 loads field 0.
        int field = Math.max(0, m_Model.getDRFieldIndex());
        int z = Math.max(0, m_Model.getDRZIndex());
        int time = Math.max(0, m_Model.getDRTimeIndex());
        CompositeImage composite = new CompositeImage();
        List<FiveDImage> sources = new ArrayList<FiveDImage>();
        int channels = stack.getProtocol().getWavelengths().size();
        for (int c = 0; c < channels; c++)
        {
            // Each channel is looked up on its own, so a channel whose guid, cached file or image
            // is missing is skipped and the rest still form the composite. With 3 wavelengths and
            // channel 1 missing, the composite holds channels 0 and 2.
            String guid = stack.findGuidByFTZC(c, field, time, z, well);
            String file = (guid != null) ? PanelDataCacheManager2.getSharedInstance().getImage(guid) : null;
            FiveDImage image = ((file == null) || file.isEmpty()) ? null : DataReviewRendererUtils.read5DImage(stack, file, guid, null);
            if (image == null)
            {
                continue;
            }
            try
            {
                // Added before addImage, so an image whose adding fails is still closed on the
                // next rebuild.
                sources.add(image);
                // a file without statistics (no tag 65400) has them computed, or its channel is
                // switched off as having no maximum
                composite.addImage(image, new FiveDImageCompositeAttributes(null, c, 0, 0), Float.isNaN(image.getFileChannelMaxValue(0)), false);
                composite.setChannelLabel(c, stack.getProtocol().getChannelLabel(c));
            }
            catch (Exception e)
            {
                Debug.warn("The colour image has no channel " + c, e);
            }
        }
        boolean found = composite.getNumChannels() > 0;
        // The panel is given the new composite, or null, before the old source images are closed
        // below, so it never holds a composite over closed images.
        m_ColorPanel.set5DImage(found ? composite : null);
        for (FiveDImage previous : m_ColorSources)
        {
            previous.close();
        }
        // The new sources stay open until the next call replaces them.
        m_ColorSources = sources;
        if (!found)
        {
            // Loads after the first pass false here and keep the current mode. Only the settings
            // of that mode are refreshed from the canvas for the new image.
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "The color image was not loaded because the files could not be found", true);
            return;
        }
        ColorDisplayScalingModel model = getColorDisplayScalingModel();
        // Drawing must be on, or _showCard, which checks isDrawingImage, would keep the text card.
        m_ColorPanel.getImageCanvas().setDrawingImage(true);
        if (!m_ColorConfigured)
        {
            m_ColorConfigured = true;
            model.setMode(ColorDisplayScalingModel.MODE.BLENDED_MODE);
            model.updateBlendedFromImageCanvas(true);
        }
        else if (model.getMode() == ColorDisplayScalingModel.MODE.LUT_MODE)
        {
            model.updateColorLookupFromImageCanvas(false);
        }
        else if (model.getMode() == ColorDisplayScalingModel.MODE.RGB_MODE)
        {
            model.updateRGBFromImageCanvas(false);
        }
        else
        {
            model.updateBlendedFromImageCanvas(false);
        }
    }
}
