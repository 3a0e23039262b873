package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A table cell renderer for aperture values.
 */
public class ApertureSpinnerRenderer extends ApertureSpinner implements
    TableCellRenderer {
  
  /**
   * One instance renders every cell, so the wavelength, enabled state and value are reset on each
   * call.
   */
  private IApertureSpinnerTableSupport m_Model = null;
  private boolean m_AllowLock = true;
  
  /**
   * @param aTableModel - object implementing the IApertureSpinnerTableSupport
   * interface
   * 
   * @param aDefaultValue - a default Double value
   * @param aMinValue - minimum value
   * @param aMaxValue - maximum value
   * @param aStep - click increment
   * @param aFormatter - value text formatter
   * @param allowAutoDisable - allow disabling while the UI is locked
   */
  public ApertureSpinnerRenderer(IApertureSpinnerTableSupport aTableModel,
      double aDefaultValue, double aMinValue, double aMaxValue, double aStep,
      NumberFormatter aFormatter,
      boolean allowAutoDisable) {
    m_Model = aTableModel;
    m_AllowLock = allowAutoDisable;
    _init(aDefaultValue, aMinValue, aMaxValue, aStep, aFormatter);
  }
  
  /**
   * (non-Javadoc)
   * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(
   *    javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
   */
  public Component getTableCellRendererComponent(JTable aTable, Object aValue, 
      boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
    
    // Use the excitation filter wavelength of the row
    this.setWavelength(ICFilterWheel.
        getFilterWavelength_nm(m_Model.getExFilterName(aRow), true));

    // Open-aperture rows are always disabled. Other rows are disabled only when locking is allowed
    // and the UI is locked.
    if (!m_Model.isOpenAperture(aRow)) {
      setEnabled(!m_AllowLock || !m_Model.isUILocked());
    } else {
      this.setEnabled(false);
    }

    // Always disabled for protocol type 1
    if (BoxerAppWindow.getSharedInstance().getCurrentProtocolType() == 1) {
      setEnabled(false);
    }
    
    // A null cell does not reset the value, so the value from the previously rendered cell
    // remains.
    if (aValue != null) {
      setValue(MicroscopyCardPanel.Dbl(aValue));
    }
    return this;
  }
  
  /**
   * Method to initialize the object
   */
  private void _init(double aDefaultValue, double aMinValue, double aMaxValue,
      double aStep, NumberFormatter aFormatter) {
    // An empty or inverted range is widened by 0.1. For example, min 1 and max 1 become 1 to 1.1.
    if (aMaxValue <= aMinValue) {
      aMaxValue = aMinValue+.1D;
    }
    // The maximum is raised to just above the default, so the default never exceeds the model's
    // maximum.
    SpinnerNumberModel model = new BoxerSpinnerNumberModel(aDefaultValue,
        aMinValue,
        Math.max(aMaxValue, aDefaultValue+Math.ulp(aDefaultValue)),
        aStep);
    this.setModel(model);
    this.setNumberFormatter(new DefaultFormatterFactory(aFormatter, aFormatter, 
        aFormatter));
  }
  
  /**
   * @return the wavelength as an integer from the ICScanner, or -1 if the
   *         filter is not found
   */
  int _getExFilterWavelength(String aExFilterName) {
    // The result is -1 when the name is null or matches no excitation filter. A user-defined
    // wavelength name is resolved through its excitation filter.
    int result = -1;
    if (aExFilterName != null) {
      ICFilterSet set =
          ICScanner.getSharedInstance().getFilterSet();
      ICFilter filter = null;
      filter = set.getExFilterWheel().getFilterByName(aExFilterName);
      if (filter == null) {
        UserDefinedWavelength uwave =
            BoxerConfigEngine.getSharedInstance().
            getUserDefinedWavelengthConfigInfo()
            .getUserDefinedWavelengthByName(aExFilterName);
        if (uwave != null) {
          filter = set.getExFilterWheel().getFilterByName(
              uwave.getExFilterName());
        }
      }
      if (filter != null) {
        // The wavelength is truncated to whole nanometres.
        result = (int) filter.getWaveLength_nm();
      }
    }
    return result;
  }
}
