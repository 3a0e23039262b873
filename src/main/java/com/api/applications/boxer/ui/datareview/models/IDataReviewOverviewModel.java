package com.api.applications.boxer.ui.datareview.models;

/**
 * What a data-review view shows of its image stack: field, time point, channel and z-section.
 */
public interface IDataReviewOverviewModel
{
    /**
     * @return the field, from 0; -1 for none
     */
    int getDRFieldIndex();

    /**
     * @return the time point, from 0; -1 for none
     */
    int getDRTimeIndex();

    /**
     * @return the channel, from 0; -1 for none
     */
    int getDRChannelIndex();

    /**
     * @return the z-section, from 0; -1 for none
     */
    int getDRZIndex();
}
