/*
 * Lists the wells that hold images in a data-review viewer's stack, and keeps the selection on the
 * model's well. _update runs on every DataReview property change. It rebuilds the items only when
 * the well list differs, then selects the model's well id. The action listener writes a user's
 * pick back to the model. m_Updating keeps _update's own selection from being written back.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * The wells of a data-review viewer's stack that hold images, in the stack's order; it follows
 * the viewer's well and sets it when the user picks one.
 */
@SuppressWarnings("serial")
public class DRWellListComboBox extends JComboBox<String> implements PropertyChangeListener
{
    private final IDataReviewViewerModel m_DRModel;
    /**
     * True during _update, so selection changes made there are not sent to the model.
     */
    private boolean m_Updating;

    public DRWellListComboBox(IDataReviewViewerModel drModel)
    {
        m_DRModel = drModel;
        drModel.addPropertyChangeListener(this);
        // Writes back only a real pick: not during _update, not when nothing is selected, and not
        // when the model already holds that well.
        addActionListener(event -> {
            if (!m_Updating && getSelectedItem() != null && !getSelectedItem().equals(m_DRModel.getDRWellId()))
            {
                m_DRModel.setDRWellId((String) getSelectedItem());
            }
        });
        _update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getPropertyName().startsWith("DataReview."))
        {
            _update();
        }
    }

    private void _update()
    {
        m_Updating = true;
        try
        {
            // A LinkedHashSet drops duplicate wells, since many images share one well, and keeps
            // the order in which each well is first met.
            Set<String> wells = new LinkedHashSet<String>();
            ImageStack stack = m_DRModel.getDRImageStack();
            if (stack != null)
            {
                for (Image image : stack.getImagesElement().getImageSet())
                {
                    // Items are ids made from the images' labels, so they can be compared with the
                    // model's well id.
                    wells.add(ImageStack.makeIdFromLabel(image.getWellLabel()));
                }
            }
            // The model is replaced only when the wells change, so an unchanged list keeps its
            // current model.
            if (!new ArrayList<String>(wells).equals(_items()))
            {
                setModel(new DefaultComboBoxModel<String>(wells.toArray(new String[0])));
            }
            // The model's well is selected by id; JComboBox ignores an item that is not in a
            // non-editable box's list.
            setSelectedItem(m_DRModel.getDRWellId());
        }
        finally
        {
            m_Updating = false;
        }
    }

    /**
     * The items the box holds now, in order, for comparison with the newly read wells.
     */
    private List<String> _items()
    {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < getItemCount(); i++)
        {
            items.add(getItemAt(i));
        }
        return items;
    }
}
