/*
 * Ties a spinner to one index of a data-review viewer model, shown as index + 1. Every DataReview
 * property change makes _update recompute the maximum and copy the model's index into the spinner.
 * The change listener sends the user's value back as value - 1. m_Updating stops the copy in
 * _update from being written straight back. Subclasses choose the index and how the count is
 * found.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A spinner of one index of a data-review viewer, shown from 1: it follows the viewer and sets
 * the viewer's index when the user turns it.
 */
@SuppressWarnings("serial")
public abstract class DRSpinner extends BoxerNumberSpinner implements PropertyChangeListener
{
    protected final IDataReviewViewerModel m_DRModel;
    /**
     * True while _update sets the spinner, so the change listener ignores those changes.
     */
    private boolean m_Updating;
    /**
     * A cap from setMaximum on top of the stack's count; no cap until one is set.
     */
    private double m_Limit = Double.MAX_VALUE;

    protected DRSpinner(BoxerSpinnerNumberModel model, IDataReviewViewerModel drModel)
    {
        setModel(model);
        // Values stay inside the model's range, which _update resets as the stack changes.
        enforceLimits(true);
        m_DRModel = drModel;
        drModel.addPropertyChangeListener(this);
        // The user's value, counted from 1, becomes the model's index from 0: value 3 sets index
        // 2.
        addChangeListener(event -> {
            if (!m_Updating)
            {
                _setIndex(((Number) getValue()).intValue() - 1);
            }
        });
        _update();
    }

    /**
     * @return the viewer's index, from 0
     */
    protected abstract int _getIndex();

    /**
     * Sets the viewer's index, from 0.
     */
    protected abstract void _setIndex(int index);

    /**
     * @return the largest value the spinner offers, from the viewer's stack
     */
    protected abstract int _getCount();

    /**
     * Limits the values offered, whatever the stack holds.
     */
    @Override
    public void setMaximum(double maximum)
    {
        // The cap is kept and applied at once, and again on every later update.
        m_Limit = maximum;
        _update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Any property whose name starts with DataReview. may change the stack or the index, so
        // all of them refresh the spinner.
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
            // a whole number, as the model's value is: an arrow compares the two
            int maximum = (int) Math.min(Math.max(1, _getCount()), m_Limit);
            ((BoxerSpinnerNumberModel) getModel()).setMaximum(maximum);
            // The shown value is held between 1 and the maximum: index -1 shows 1, and index 7
            // under a maximum of 4 shows 4.
            setValue(Math.max(1, Math.min(_getIndex() + 1, maximum)));
        }
        finally
        {
            m_Updating = false;
        }
    }
}
