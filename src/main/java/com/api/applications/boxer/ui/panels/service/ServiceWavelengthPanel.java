/*
 * Shows the shared scanner's excitation and emission filter wheels side by side, one table row per
 * wheel position. The table model keeps no data: every row count and cell is read from
 * ICScanner.getSharedInstance() when the JTable asks for it. A hierarchy listener calls
 * fireTableDataChanged whenever the panel becomes visible, so the table asks again and shows the
 * wheels as they are at that moment.
 */
package com.api.applications.boxer.ui.panels.service;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The service console's view of the instrument's wavelengths: each position of the excitation
 * and emission filter wheels with its filter and wavelength, re-read whenever the console shows.
 */
@SuppressWarnings("serial")
public class ServiceWavelengthPanel extends JPanel
{
    /**
     * getValueAt depends on this order: column 0 is the position, 1 and 2 belong to the excitation
     * wheel, 3 and 4 to the emission wheel, and within each wheel the odd column holds the name
     * and the even one the wavelength.
     */
    private static final String[] COLUMNS = { "Position", "Excitation", "Ex (nm)", "Emission", "Em (nm)" };

    private final AbstractTableModel m_Model = new AbstractTableModel()
    {
        @Override
        public int getRowCount()
        {
            // Uses the larger wheel: with 6 excitation and 8 emission filters the table has 8
            // rows, and rows 7 and 8 have empty excitation cells.
            return Math.max(_ex().getFilterCount(), _em().getFilterCount());
        }

        @Override
        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column)
        {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            if (column == 0)
            {
                // Positions are shown from 1, so row 0 reads 1.
                return row + 1;
            }
            // Columns 1 and 2 are below 3 and read the excitation wheel; columns 3 and 4 read the
            // emission wheel.
            ICFilterWheel wheel = column < 3 ? _ex() : _em();
            // A row past this wheel's count, or an empty slot, gives an empty cell instead of an
            // out-of-range lookup.
            ICFilter filter = row < wheel.getFilterCount() ? wheel.getFilterAt(row) : null;
            if (filter == null)
            {
                return "";
            }
            // For example, column 3 gives the emission filter's name and column 4 its wavelength
            // in nm.
            return column % 2 == 1 ? filter.getFilterName() : filter.getWaveLength_nm();
        }
    };

    public ServiceWavelengthPanel(BoxerAppWindow mainFrame, IServiceConsoleUI console)
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Instrument wavelengths"));
        JTable table = new JTable(m_Model);
        table.setName("wavelengths");
        add(new JScrollPane(table), BorderLayout.CENTER);
        addHierarchyListener(e ->
        {
            // Refreshes only when the showing state has changed and the panel is now shown;
            // becoming hidden triggers nothing.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
            {
                m_Model.fireTableDataChanged();
            }
        });
    }

    /**
     * Looked up through the shared scanner on every call, so no wheel reference is kept between
     * calls.
     */
    private static ICFilterWheel _ex()
    {
        return ICScanner.getSharedInstance().getFilterSet().getExFilterWheel();
    }

    private static ICFilterWheel _em()
    {
        return ICScanner.getSharedInstance().getFilterSet().getEmFilterWheel();
    }
}
