/*
 * Moves metadata between the current protocol and a two-column table model.
 * updateGuiInfoFromProtocol refills the model from the protocol's map, and
 * retrieveProtocolInfoFromGui writes the model back, replacing the map's contents. Because an
 * update discards the table's rows, edits reach the protocol only if retrieve runs first.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The metadata of the current protocol: name and value pairs that describe the experiment, in a
 * table that ends with empty rows for new pairs.
 */
@SuppressWarnings("serial")
public class MetaDataPanel extends JPanel
{
    /**
     * Blank rows appended after the existing pairs on every update, giving the user somewhere to
     * type new pairs.
     */
    private static final int EMPTY_ROWS = 3;

    private DefaultTableModel m_Model = new DefaultTableModel(new Object[] { "Name", "Value" }, 0);
    private JTable m_Table = new JTable(m_Model);

    public MetaDataPanel()
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Metadata"));
        JScrollPane scrollPane = new JScrollPane(m_Table);
        scrollPane.setPreferredSize(new Dimension(260, 100));
        add(scrollPane, BorderLayout.CENTER);
        updateGuiInfoFromProtocol();
    }

    /**
     * Stores the table's named rows in the current protocol.
     */
    public void retrieveProtocolInfoFromGui()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol == null)
        {
            return;
        }
        // Commits the cell still being typed in; without this its text is not yet in the model and
        // would be lost.
        if (m_Table.isEditing())
        {
            m_Table.getCellEditor().stopCellEditing();
        }
        Map<String, String> metaData = protocol.getMetaData();
        // The map is cleared and refilled, so blanking a row's name removes that pair; of two rows
        // with the same name, the lower one wins.
        metaData.clear();
        for (int row = 0; row < m_Model.getRowCount(); row++)
        {
            String name = String.valueOf(m_Model.getValueAt(row, 0)).trim();
            // Rows without a name, such as the blank rows, are skipped; the value is stored as
            // entered, not trimmed.
            if (!name.isEmpty())
            {
                metaData.put(name, String.valueOf(m_Model.getValueAt(row, 1)));
            }
        }
    }

    /**
     * Shows the current protocol's metadata.
     */
    public void updateGuiInfoFromProtocol()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        m_Model.setRowCount(0);
        if (protocol != null)
        {
            protocol.getMetaData().forEach((name, value) -> m_Model.addRow(new Object[] { name, value }));
        }
        for (int i = 0; i < EMPTY_ROWS; i++)
        {
            m_Model.addRow(new Object[] { "", "" });
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        m_Table.setEnabled(enabled);
    }
}
