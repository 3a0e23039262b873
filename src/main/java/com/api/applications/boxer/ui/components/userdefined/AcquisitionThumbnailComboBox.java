package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PerformancePropertyEvent;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;

/**
 * A user-interface component for selecting thumbnail resolutions displayed
 * during acquisition
 */
public class AcquisitionThumbnailComboBox extends JComboBox implements
PerformancePropertyListener {
  /**
   * The contexts this component can be used in.
   */
  public static enum Configuration {
    DATA_REVIEW, ACQUISITION
  }

  /** The string to display for the tooltip or help balloon */
  public static final String toolTip = "<HTML>By default, the plate view displays thumbnails of the images collected"
      + "<BR>during acquisition. In some cases, the resources needed to generate the thumbnails can slow the acquisition."
      + "<BR>Lower the resolution of the thumbnails or turn them off to display a default black box instead of the image"
      + "<BR>thumbnails during acquisition.";

  /**
   * @param isDataReviewInstance
   *          <i>true</i> indicates that the component will be responsible
   *          for <b>displaying</b> the set value only. <i>false</i>
   *          indicates that it will actively <b>set</b> updates to the
   *          PerformanceManager
   */
  public AcquisitionThumbnailComboBox(boolean isDataReviewInstance) {
    this.setToolTipText(toolTip);

    BoxerApplicationConfigInfo config = BoxerConfigEngine.getSharedInstance().
        getBoxerApplicationConfigInfo();
    int minX = config.getAcqThumbnailMinWidth();
    int minY = config.getAcqThumbnailMinHeight();
    int maxX = config.getAcqThumbnailMaxWidth();
    int maxY = config.getAcqThumbnailMaxHeight();

    int rows = ICScanner.getSharedInstance().getCamera().getRows();
    int cols = ICScanner.getSharedInstance().getCamera().getColumns();

    // If either configured maximum exceeds the camera sensor, both maximums are replaced by the
    // sensor size. For example, a 512x512 maximum on a camera with 2048 columns and 256 rows
    // becomes 2048x256.
    if (maxY > rows || maxX > cols) {
      maxY = rows;
      maxX = cols;
    }

    List<Dimension> list = PanelDataCacheManager2.getPossibleThumbnailSizes(
        minX, minY, maxX, maxY);

    // Add the turn off the thumbnail option first
    DimensionComboBoxWrapper dcb = new DimensionComboBoxWrapper(
        PerformanceManager.THUMBNAILS_OFF);
    // The off entry is added before the sizes, so it is always the first item in the list.
    this.addItem(dcb);
    for (Dimension dim : list) {
      dcb = new DimensionComboBoxWrapper(dim);
      this.addItem(dcb);
    }

    // This component allows value changes ONLY if it isn't
    // a data review instance
    if (!isDataReviewInstance) {
      // Only non-review instances push selections to PerformanceManager. Review instances change
      // only through performancePropertyChange.
      this.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent event) {
          // A selection change fires DESELECTED for the old item and SELECTED for the new one.
          // Acting only on SELECTED sets the manager once per change.
          if (event.getStateChange() == ItemEvent.SELECTED) {
            Object selected = event.getItem();
            if (selected instanceof DimensionComboBoxWrapper) {
              DimensionComboBoxWrapper wrapper = (DimensionComboBoxWrapper) selected;
              // Update the performance config's thumbnail setting
              PerformanceManager.getSharedInstance().
                  setAcquisitionThumbnailResolution(wrapper.m_Dim);
            }
          }
        }
      });
    }

    // This component should show the latest data regardless,
    // so we add the component as an event listener so it updates itself upon
    // any changes to the thumbnail options
    EventNotifier.addPropertyListener("performance", this);
  }

  /**
   * @return the currently selected dimension
   */
  public Dimension getSelectedValue() {
    // The selection must be a DimensionComboBoxWrapper. An empty combo box has no selected item,
    // so this throws.
    return ((DimensionComboBoxWrapper) this.getSelectedItem()).m_Dim;
  }

  /**
   * @param dimension
   *          - set this to be the selected value
   */
  public void setSelectedValue(Dimension dimension) {
    // JComboBox selects this only if an existing item equals the new wrapper. Otherwise the
    // selection stays as it was, because the box is not editable.
    DimensionComboBoxWrapper wrapper = new DimensionComboBoxWrapper(dimension);
    this.setSelectedItem(wrapper);
  }

  @Override
  public void performancePropertyChange(PerformancePropertyEvent event) {
    // Other performance properties, and values that are not a Dimension, are ignored.
    if (event.getProperty().equals("acq_thumbnails") &&
        event.getValue() instanceof Dimension) {
      this.setSelectedValue((Dimension) event.getValue());
    }
  }
}
