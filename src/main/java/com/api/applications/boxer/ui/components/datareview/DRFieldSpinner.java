/*
 * Lets the user pick the field shown by a data-review viewer, counting from 1. The base spinner
 * handles display and writing back. This class supplies the model's field index and a count taken
 * from the stack's images.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

/**
 * The field a data-review viewer shows, from 1.
 */
@SuppressWarnings("serial")
public class DRFieldSpinner extends DRSpinner
{
    public DRFieldSpinner(BoxerSpinnerNumberModel model, IDataReviewViewerModel drModel)
    {
        super(model, drModel);
    }

    @Override
    protected int _getIndex()
    {
        return m_DRModel.getDRFieldIndex();
    }

    @Override
    protected void _setIndex(int index)
    {
        m_DRModel.setDRFieldIndex(index);
    }

    @Override
    protected int _getCount()
    {
        // The count is the highest field index among the images plus one, not the number of
        // distinct fields: indexes 0 and 2 give 3. With no stack or no images it is 0, which the
        // base spinner raises to 1.
        int last = -1;
        if (m_DRModel.getDRImageStack() != null)
        {
            for (Image image : m_DRModel.getDRImageStack().getImagesElement().getImageSet())
            {
                last = Math.max(last, image.getFieldIndex());
            }
        }
        return last + 1;
    }
}
