/*
 * Shows the channels of an image as table rows, one per channel, in six columns: an enabled flag,
 * the channel label, the red, green and blue parts of the channel's assigned color, and the color
 * itself as a swatch. Rows live in the m_Data array held by BaseTableModel. updateFromImageCanvas
 * rebuilds the rows from the canvas's current 5D image and falls back to a single placeholder row
 * when there is nothing to show. It swaps in the new rows and fires a data-changed event only when
 * they differ from the rows already held.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.image.FiveDImage;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;

public class BlendedColorTableModel extends BaseTableModel
{
    public static final String      CHANNEL_ENABLED_TITLE=" ";
    public static final String      COLOR_SWATCH_TITLE=" ";
    public static final String      CHANNEL_TITLE="   Channel";
    public static final String      RED_COLOR_TITLE="   R";
    public static final String      GREEN_COLOR_TITLE="   G";
    public static final String      BLUE_COLOR_TITLE="   B";
    public static final String      VISUAL_TITLE="   Visuals";

    public static final int CHANNEL_ENABLED_COLUMN_INDEX=0;
    public static final int WAVELENGTH_COLUMN_INDEX=1;
    public static final int RED_COLOR_VALUE_COLUMN_INDEX=2;
    public static final int GREEN_COLOR_VALUE_COLUMN_INDEX=3;
    public static final int BLUE_COLOR_VALUE_COLUMN_INDEX=4;
    public static final int COLOR_SWATCH_COLUMN_INDEX=5;


    /**
     * Column order here must match the *_COLUMN_INDEX constants, so index 1 is the channel label
     * column.
     */
    private static final String[] TITLES={CHANNEL_ENABLED_TITLE,
                                          CHANNEL_TITLE,
                                          RED_COLOR_TITLE,
                                          GREEN_COLOR_TITLE,
                                          BLUE_COLOR_TITLE,
                                          COLOR_SWATCH_TITLE};

    /**
     * Cell classes per column, in the same order as TITLES, and matching the value types that
     * updateFromImageCanvas builds.
     */
    private static final Class[] COLUMN_CLASSES={Boolean.class,
                                                 String.class,
                                                 Integer.class,
                                                 Integer.class,
                                                 Integer.class,
                                                 Color.class};


    public BlendedColorTableModel()
    {
    }


    public void copyFrom(BlendedColorTableModel template)
    {
        setData(template.getData());
    }

    public int getColumnCount() 
    {
	return(TITLES.length);
    }


    public int getRowCount()
    {
        int result=0;

        if (m_Data!=null)
        {
            result=m_Data.length;
        }

        return(result);
    }


    public String getColumnName(int column) 
    {
	return(TITLES[column]);
    }


    public Object getValueAt(int row, int column) 
    {
        Object result=null;

        // Returns null before any data is set. Otherwise the indices are used directly, so an
        // out-of-range row or column throws.
        if (m_Data!=null)
        {
            result=m_Data[row][column];
        }  
    
	return(result);
    }


    public Class getColumnClass(int column) 
    {
       	return(COLUMN_CLASSES[column]);
    }


    public boolean isCellEditable(int row, int column)
    {
        boolean result=true;

        // Only the channel label is read-only; the flag, the color components and the swatch can
        // all be edited.
        if (column==WAVELENGTH_COLUMN_INDEX)
        {
            result=false;
        }

	return(result);
    }

    
    public void updateFromImageCanvas(ImageCanvas imageCanvas)
    {
        //Important note - the image canvas 5d image query may return null
        //(the user may have closed out an active image).
        int channelCount=0;
        int columnCount=getColumnCount();
        FiveDImage image=null;
        Object[][] newData=null;
       
        if (imageCanvas!=null)
        {
            image=imageCanvas.get5DImage();

            if (image!=null)
            {
                channelCount=image.getNumChannels();
                newData=new Object[channelCount][columnCount];

                for (int i=0;i<channelCount;i=i+1)
                {
                    if (image.isChannelEnabled(i))
                    {
                        newData[i][CHANNEL_ENABLED_COLUMN_INDEX]=new Boolean(true);
                    }

                    else
                    {
                        newData[i][CHANNEL_ENABLED_COLUMN_INDEX]=new Boolean(false);
                    }
                    
                    String temp=image.getChannelLabel(i);
   
                    // A null or empty label is shown as "???".
                    if((temp==null) || (temp.length()==0))
                    {
                        temp="???";
                    }

                    newData[i][WAVELENGTH_COLUMN_INDEX]=new String(temp);
                    Color c=image.getAssignedChannelColor(i);

                    // A channel with no assigned color is shown as white, which gives 255 in each
                    // component column.
                    if (c==null)
                    {
                        c=Color.white;
                    }

                    newData[i][RED_COLOR_VALUE_COLUMN_INDEX]=new Integer(c.getRed());
                    newData[i][GREEN_COLOR_VALUE_COLUMN_INDEX]=new Integer(c.getGreen());
                    newData[i][BLUE_COLOR_VALUE_COLUMN_INDEX]=new Integer(c.getBlue());
                    newData[i][COLOR_SWATCH_COLUMN_INDEX]=c;
                }
            }
        }

        // A missing canvas, a missing image, or an image with zero channels all leave channelCount
        // at 0, so the table holds one disabled white "???" row instead of being empty.
        if (channelCount==0)
        {
            newData=new Object[1][columnCount];
            newData[0][CHANNEL_ENABLED_COLUMN_INDEX]=new Boolean(false);
            newData[0][WAVELENGTH_COLUMN_INDEX]=new String("???");
            newData[0][RED_COLOR_VALUE_COLUMN_INDEX]=new Integer(255);
            newData[0][GREEN_COLOR_VALUE_COLUMN_INDEX]=new Integer(255);
            newData[0][BLUE_COLOR_VALUE_COLUMN_INDEX]=new Integer(255);
            newData[0][COLOR_SWATCH_COLUMN_INDEX]=Color.white;
        }
    
        boolean refresh=false;

        // On the first update m_Data is null and newData is not, so the else branch refreshes.
        // After that, a different row or column count forces a refresh, and equal shapes are
        // compared cell by cell with equals. For example, two three-channel images that differ
        // only in channel 1's red value mismatch at [1][2], which sets refresh and leaves both
        // loops at once.
        if (((newData!=null) && (m_Data!=null)) ||
            (m_Data==newData))
        {
            if (newData!=null)
            {
                if (newData.length!=m_Data.length)
                {
                    refresh=true;
                }

                else if ((newData.length>0) && (newData[0].length!=m_Data[0].length))
                {
                    refresh=true;
                }

                else
                {
                    outerloop:
                    for (int i=0;i<newData.length;i=i+1)
                    {
                        for (int j=0;j<newData[0].length;j=j+1)
                        {
                            if (!newData[i][j].equals(m_Data[i][j]))
                            {
                                refresh=true;
                                break outerloop;
                            }
                        }
                    }
                }
            }
        }

        else
        {
            refresh=true;
        }

        // Identical content leaves m_Data untouched and fires no event.
        if (refresh==true)
        {
            m_Data=newData;
            fireTableDataChanged();
        }
    }
    

    public void setValueAt(Object aValue, int row, int column) 
    {               
        if((row>=0) && (column>=0))
        {
            // Negative indices are skipped, but m_Data must already hold the row and column. Only
            // the addressed cell changes, so editing a color component does not update the swatch
            // in the same row.
            m_Data[row][column]=aValue;
            fireTableCellUpdated(row,column);
        }
    }
}
