/*
 * Shows the wavelength filter-pair names of the data-review model's current image stack. It keeps
 * the selection in step with that model in both directions. Model property events rebuild the
 * items when the well info changes, and copy the model's channel index into the selection when the
 * wavelength changes. User selections go back through the item listener to setDRChannelIndex.
 * getSize and doLayout share the layingOut flag, so layout uses the set size while other callers
 * see at least the preferred width.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComboBox;

public class WavelengthDisplayComboBox extends JComboBox<WavelengthDisplayComboBoxItemWrapper>
    implements PropertyChangeListener
{
    
    /**
     * True only inside doLayout; getSize reads it.
     */
    private boolean layingOut;
    protected IDataReviewViewerModel m_Model;
    
    public WavelengthDisplayComboBox(IDataReviewViewerModel model)
    {
        super();
        
        // A non-null tool tip registers the box with Swing's tool tip manager, which then asks
        // getToolTipText(MouseEvent) for the text.
        setToolTipText(" "); // need to set a non-null tool tip
        
        Dimension dim = new Dimension(90, UIUtility.getDefaultWidgetHeight());
        
        setMaximumSize(dim);
        setMinimumSize(dim);
        
        addItemListener(new WavelengthComboBoxItemListener(this));
        
        m_Model = model;
        // The box now receives the model's well info and wavelength events in propertyChange.
        m_Model.addPropertyChangeListener(this);
    }
    

    public String getToolTipText(MouseEvent event)
    {
        // With no selection the tip is an empty string rather than null.
        String toolTipText = "";
        
        if (getModel() != null && getModel().getSelectedItem() != null) {
            final String channelName = getModel().getSelectedItem().toString();
            toolTipText = channelName;
        }
        return toolTipText;
    }
    
    // must ignore superclass layout during the layout operation
    public void doLayout()
        {
            try
            {
                layingOut = true;
                super.doLayout();
            }
            finally
            {
                // Reset in finally, so an exception during layout cannot leave getSize returning
                // only the plain size.
                layingOut = false;
            }
        }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // On a well info change the list is rebuilt only when both the image stack and its
        // protocol are present; otherwise the current items stay.
        if (event.getPropertyName().equals("DataReview.well_info_change")) {
            
            final ImageStack imageStack = m_Model.getDRImageStack();
            if (imageStack != null) {
                final AcquisitionProtocol protocol = imageStack.getProtocol();
                
                if (protocol != null) {
                    _updateWavelengthList(getFilterPairNameList(protocol), protocol);
                }
            }
        } else if (event.getPropertyName().equals("DataReview.wv_change")) {
            
            // On a wavelength change the selection follows the model's channel index.
            setSelectedIndex(m_Model.getDRChannelIndex());

        }
    }
    
    public static String[] getFilterPairNameList(AcquisitionProtocol protocol)
    {
        String[] result = new String[0];

        // A null or empty wavelength list gives an empty array, which empties the box when it is
        // passed to _updateWavelengthList.
        if(protocol.getWavelengths() == null || protocol.getWavelengths().size() <= 0)
        {
            return result;
        }
        
        List<Wavelength> wavelengths = protocol.getWavelengths();
        result = new String[wavelengths.size()];

        // Index i of the result matches wavelength i, so list positions serve as channel indices.
        for(int i = 0; i < wavelengths.size(); i++)
        {
            result[i] = wavelengths.get(i).wavelengthPairAsStrings1();
        }
        
        return result;
    }
    
    public Dimension getSize()
    {
        Dimension rv=super.getSize();
        // Outside layout the reported width is at least the preferred width. For example, a set
        // width of 90 with a preferred width of 140 returns 140. Callers that size from getSize,
        // such as the popup, get the wider value.
        if(!layingOut)
        {
            rv.width=Math.max(rv.width,getPreferredSize().width);
        }
        return rv;
    }

    protected void _updateWavelengthList(String[] filterPairNameList, AcquisitionProtocol protocol)
    {
        // Items are compared by count, then by text in order, and rebuilt only on a difference.
        // The same two names in the same order keep the current items, while a changed second name
        // rebuilds all of them.
        boolean isEqual = getItemCount() == filterPairNameList.length;
        
        if (isEqual)
        {
            for (int i = 0; i < getItemCount(); i++)
            {
                if(!getItemAt(i).toString().equals(filterPairNameList[i]))
                {
                    isEqual = false;
                    break;
                }
            }
        }
        
        if (!isEqual)
        {
            removeAllItems();
            if (filterPairNameList != null && filterPairNameList.length > 0)
            {
                for (int i = 0; i < filterPairNameList.length; i++)
                {
                    addItem(new WavelengthDisplayComboBoxItemWrapper(filterPairNameList[i]));
                }
            }
        }
        
        // The selection is synced back from the model, even when the items were kept, whenever the
        // model's index lies within the list.
        final int channelIndex = m_Model.getDRChannelIndex();
        if (channelIndex < getItemCount())
        {
            setSelectedIndex(channelIndex);
        }
    }

    
    
    /**
     * Listens for a user changing the wavelength selection and passes it on to the model.
     */
    private class WavelengthComboBoxItemListener implements ItemListener
    {
        JComboBox<WavelengthDisplayComboBoxItemWrapper> field;

        /**
         * Creates a new WavelengthComboBoxItemListener object.
         * \param   in_Field The combo box that can be modified by this listener.
         */
        public WavelengthComboBoxItemListener(JComboBox<WavelengthDisplayComboBoxItemWrapper> in_Field)
        {
            super();
            field = in_Field;
        }
        
        /**
         * Listens for a selected item in the combo box and sets it as the model's channel index.
         */
        public void itemStateChanged(ItemEvent e)
        {
            // Only SELECTED events are passed on; the DESELECTED event for the old item is
            // ignored, so the model is set once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                
                final int channelIndex = field.getSelectedIndex();
                // The item's text goes along with the index, so the model gets both the position
                // and the filter-pair name.
                final String filterPairName = field.getModel().getElementAt(channelIndex).toString();
                
                m_Model.setDRChannelIndex(channelIndex, filterPairName);

            }
        }
    }

}
