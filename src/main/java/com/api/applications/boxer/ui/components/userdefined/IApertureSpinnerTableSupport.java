package com.api.applications.boxer.ui.components.userdefined;

/**
 * A table model whose rows are channels with an aperture, as ApertureSpinnerRenderer draws them.
 */
public interface IApertureSpinnerTableSupport
{
    /**
     * @return the excitation filter of the row's channel.
     */
    String getExFilterName(int row);

    /**
     * @return true when the row's channel images with the aperture open.
     */
    boolean isOpenAperture(int row);

    /**
     * @return true while the user may not change the table.
     */
    boolean isUILocked();
}
