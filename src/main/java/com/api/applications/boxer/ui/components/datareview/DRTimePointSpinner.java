/*
 * Lets the user pick the time point shown by a data-review viewer, counting from 1. The base
 * spinner handles display and writing back. This class supplies the model's time index and a count
 * taken from the stack's images.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

/**
 * The time point a data-review viewer shows, from 1.
 */
@SuppressWarnings("serial")
public class DRTimePointSpinner extends DRSpinner
{
    public DRTimePointSpinner(BoxerSpinnerNumberModel model, IDataReviewViewerModel drModel)
    {
        super(model, drModel);
    }

    @Override
    protected int _getIndex()
    {
        return m_DRModel.getDRTimeIndex();
    }

    @Override
    protected void _setIndex(int index)
    {
        m_DRModel.setDRTimeIndex(index);
    }

    @Override
    protected int _getCount()
    {
        // The count is the highest time index among the images plus one: indexes 0, 1 and 4 give
        // 5. With no stack or no images it is 0, and the base spinner shows a maximum of 1.
        int last = -1;
        if (m_DRModel.getDRImageStack() != null)
        {
            for (Image image : m_DRModel.getDRImageStack().getImagesElement().getImageSet())
            {
                last = Math.max(last, image.getTimeIndex());
            }
        }
        return last + 1;
    }
}
