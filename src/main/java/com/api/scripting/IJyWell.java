package com.api.scripting;

/**
 * A well of the device as scripts see it.
 */
public interface IJyWell
{
    /**
     * @return the row, from 0
     */
    int getRowIndex();

    /**
     * @return the column, from 0
     */
    int getColumnIndex();

    /**
     * @return the well centre's X position in um
     */
    double getCenterPositionX();

    /**
     * @return the well centre's Y position in um
     */
    double getCenterPositionY();
}
