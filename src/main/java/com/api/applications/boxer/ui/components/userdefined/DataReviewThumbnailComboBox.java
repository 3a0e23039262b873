/*
 * Offers two thumbnail resolutions for data review: off (PerformanceManager.THUMBNAILS_OFF) and
 * the default size from the application config. When the configured default equals the off value,
 * THUMBNAIL_FALLBACK takes its place so the two entries differ. Unless the box is read-only, a
 * selection is written to PerformanceManager. "performance" events with key "dr_thumbnails" and a
 * Dimension value move the selection to match.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PerformancePropertyEvent;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.applications.boxer.managers.PerformanceManager;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class DataReviewThumbnailComboBox extends JComboBox<DimensionComboBoxWrapper> implements
        PerformancePropertyListener {
    public static final String toolTip = "<HTML>By default, during acquisition, image thumbnails are "
            + "created and stored for later<BR>use in Data Review Mode. In some cases, the resources needed to generate "
            + "the thumbnails can slow the acquisition.<BR>If you turn this option off, the thumbnails will not be "
            + "stored during acqusition. If needed, the thumbnails will be<BR>generated if you choose to view them in "
            + "Data Review. The generation process may be slow at that point.";

    private Dimension m_DefDimension;

    /**
     * Constructor
     *
     */
    public DataReviewThumbnailComboBox(boolean isReadOnly) {
        super();
        this.setToolTipText(toolTip);

        BoxerApplicationConfigInfo configInfo = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
        // Built from the configured default thumbnail width and height.
        m_DefDimension = new Dimension(configInfo.getDrThumbnailDefWidth(), configInfo.getDrThumbnailDefHeight());

        addItem(new DimensionComboBoxWrapper(PerformanceManager.THUMBNAILS_OFF));

        // Dimension equality compares width and height, so a configured size equal to the off
        // value counts as off.
        if (!m_DefDimension.equals(PerformanceManager.THUMBNAILS_OFF)) {
            addItem(new DimensionComboBoxWrapper(m_DefDimension));
        } else {
            addItem(new DimensionComboBoxWrapper(PerformanceManager.THUMBNAIL_FALLBACK));
        }

        if (!isReadOnly) {
            addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent itemEvent) {
                    // Only the SELECTED half of a change is handled; the deselect event for the
                    // old item is ignored.
                    if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                        Object obj = itemEvent.getItem();
                        if (obj instanceof DimensionComboBoxWrapper) {
                            DimensionComboBoxWrapper wrapper = (DimensionComboBoxWrapper) obj;
                            PerformanceManager.getSharedInstance().setDataReviewThumbnailResolution(wrapper.m_Dim);
                        }
                    }
                }
            });
        }

        EventNotifier.addPropertyListener("performance", this);
    }

    public Dimension getSelectedValue() {
        // Expects an item to be selected; a null selection would throw here.
        return ((DimensionComboBoxWrapper) getSelectedItem()).m_Dim;
    }

    public void setSelectedValue(Dimension dim) {
        // Matching a fresh wrapper depends on DimensionComboBoxWrapper's equals; when nothing
        // matches, a non-editable JComboBox keeps its current selection.
        setSelectedItem(new DimensionComboBoxWrapper(dim));
    }

    @Override
    public void performancePropertyChange(PerformancePropertyEvent event) {
        String key = event.getProperty();
        // Other keys or non-Dimension values are ignored. In an editable box the resulting
        // selection also fires the item listener, which writes the same value back to
        // PerformanceManager.
        if (key.equals("dr_thumbnails") && (event.getValue() instanceof Dimension)) {
            setSelectedValue((Dimension) event.getValue());
        }
    }
}
