package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SpinnerNumberModel;

/**
 * A spinner for aperture sizes in Airy disk units, snapped to whole pixel rows
 */
public class ApertureSpinner extends BoxerNumberSpinner {
  public static final int       INCREMENT       = 1;
  public static final int       DECREMENT       = -1;
  
  /**
   * A value of -1 marks these fields as unset. The conversions return -1 until the inputs they
   * need are set.
   */
  private double numericalAperture = -1D; // Store the ICLen NA value
  private int wavelength = -1;  // Store the Filter wavelength
  private double pixelSize = -1D;
  
  /*
   * Equals 1.22 * wavelength / numericalAperture.
   */
  private double airyDiskUnit = -1D;
  
  private int minRows = -1;
  private int maxRows = -1;
  private boolean open = true;
  
  private boolean m_IsUpdating = false;

  /**
   * Class constructor
   */
  public ApertureSpinner() {
    super();
    
    setIncrementActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          setValue(getNextValue());
        } catch (IllegalArgumentException el) {
          // An out of range value is ignored
        }
      }
    });
    setDecrementActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          setValue(getPreviousValue());
        } catch (IllegalArgumentException el) {
          // An out of range value is ignored
        }
      }
    });
    setMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        try {
          if (e.getWheelRotation() < 0) {
            /*
             * This mouse wheel has spun up (toward the top of the list) so we
             * increment the value
             */
            setValue(getNextValue());
          } else if (e.getWheelRotation() > 0) {
            /*
             * This mouse wheel has spun down (toward the bottom of the list) so
             * we decrement the value
             */
            setValue(getPreviousValue());
          }
        } catch (IllegalArgumentException el) {
          // An out of range value is ignored
        }
      }
    });
  }
  
  /** 
   * Sets the NA value for the aperture spin box.
   * 
   * @param NA - the numerical aperture
   */
  public void setNA(double NA) {
    // NA goes through BoxerUtil.round to two places before the unit is derived.
    this.numericalAperture = BoxerUtil.round(NA, 2);
    
    if (wavelength > 0 && this.numericalAperture > 0D) {
      // Either setter recomputes the unit, so the call order does not matter. For example, 500 nm
      // at NA 0.5 gives 1.22*500/0.5 = 1220 nm.
      airyDiskUnit = 1.22 * wavelength / this.numericalAperture;
    } else {
      airyDiskUnit = -1D;
    }
  }
  
  /** 
   * Sets the wavelength for the aperture.
   * 
   * @param nanometers - the wavelength
   */
  public void setWavelength(int nanometers) {
    this.wavelength = nanometers;

    if (wavelength > 0 && this.numericalAperture > 0D) {
      airyDiskUnit = 1.22 * this.wavelength / this.numericalAperture;
    } else {
      airyDiskUnit = -1D;
    }
  }
  
  /**
   * Sets whether this is an open aperture.
   * 
   * @param apply - whether to be an open aperture
   */
  public void setOpenAperture(boolean apply) {
	  this.open = apply;
  }
  
  /**
   * Gets the applicable pixel size for this aperture setting
   */
  public double getPixelSize() {
    return pixelSize;
  }
  
  /**
   * Sets the physical pixel size in microns
   * 
   * @param umPerPixel - um per pixel
   */
  public void setPixelSize(double umPerPixel) {
    // This is microns per pixel at the sample. The conversions multiply it by 1000 to get
    // nanometres.
    this.pixelSize = BoxerUtil.round(umPerPixel, 5);
  }
  
  /**
   * Gets the number of rows applicable to this ApertureSpinner component by
   * using the current object value.
   * 
   * @return an integer number of rows
   */
  public int getRowsValue() {
    return getRowsValue(MicroscopyCardPanel.Dbl(getValue()).doubleValue());
  }
  
  /**
   * Gets the number of rows applicable to this ApertureSpinner component and
   * the specified value parameter
   * 
   * @param anAiryDisk - the value of the aperture setting as an airy disk
   * 
   * @return an integer number of rows
   */
  public int getRowsValue(double anAiryDisk) {
    // Calculate the rows (Microns/(Microns/Row))
    int returnVal = -1;
    if (airyDiskUnit != -1D && pixelSize != -1D) {
      // Rows are the aperture in nanometres divided by nanometres per pixel. For example, 3 units
      // * 1220 / (0.5*1000) = 7.32, which rounds to 7.
      returnVal = (int) Math.round(anAiryDisk * airyDiskUnit /(pixelSize * 1000D));
    }
    return returnVal;
  }
  
  /**
   * Sets the number of rows applicable to this ApertureSpinner component's
   * value
   * 
   * @param aRowVal
   *            - an integer value representing the rows of an airy disk
   */
  public void setRowsValue(int aRowVal) {
    // A row count outside [minRows, maxRows] falls back to 3 Airy disk units.
    if (aRowVal >= getMinRows() && aRowVal <= getMaxRows()) {
      setValue(getAiryDisk(aRowVal));
    } else {
      setValue(3D);
    }
  }

  /**
   * @see javax.swing.JSpinner#setValue(java.lang.Object)
   */
  public void setValue(Object o) {
    // This guard drops nested calls while a value is being applied, such as calls made by change
    // listeners fired from super.setValue.
    if (m_IsUpdating) {
      return;
    }
    
    m_IsUpdating = true;
    try {
      Double aVal = MicroscopyCardPanel.Dbl(o);
      if (aVal != null) {
        int rowsVal = getRowsValue(aVal);
        // A computed row count is snapped to whole rows and raised to minRows. Otherwise the
        // spinner falls back to the value for minRows.
        if (rowsVal > 0) {
          int minRows = getMinRows();
          int maxRows = getMaxRows();
          if (rowsVal < minRows) {
            rowsVal = minRows;
          } else if(rowsVal > maxRows) {
            rowsVal = maxRows;
          }
          aVal = getAiryDisk(rowsVal);
          if (aVal > 0D) {
            double newVal = BoxerUtil.round(aVal, 2);
            // Apply the direct value in 2 steps. This forces a change, because
            // the class can't take the same value twice due to spinner
            // modelling.
            super.setValue(newVal + 1e-06);
            super.setValue(newVal);
          }
        } else {
          double newVal = BoxerUtil.round(getAiryDisk(getMinRows()), 2);
          // Apply the direct value in 2 steps. This forces a change, because
          // the class can't take the same value twice due to spinner
          // modelling.
          super.setValue(newVal + 1e-06);
          super.setValue(newVal);
        }
      }
    } finally {
      // The finally block clears the guard even if applying the value throws, so later calls are
      // not blocked.
      m_IsUpdating = false;
    }
  }
  
  /**
   * Sets the raw value of the aperture spinner, and does not perform the
   * calculation of rows and set based on airy disk units like setValue.
   * The benefit of setting the raw value is to prevent infinite loops and
   * multi-transformations.
   * 
   * @param anAiryDiskUnits - the aperture size as an airy disk unit value
   */
  public void setDirectValue(Double anAiryDiskUnits) {
    // This skips row snapping and the reentrancy guard entirely.
    super.setValue(anAiryDiskUnits);
  }

  public Object getNextValue() {
    // The next value is one row more, capped at maxRows, then converted back to Airy disk units.
    int nextVal = getRowsValue() + 1;
    nextVal = Math.min(getMaxRows(), nextVal);
    Double aVal = null;
    if (nextVal > 0) {
      aVal = (double) (nextVal * (pixelSize * 1000D)) / 
          airyDiskUnit;
      // This assumes the model maximum is a Double. Returning null tells JSpinner that there is no
      // next value.
      Double maxVal = (Double) ((SpinnerNumberModel) getModel()).getMaximum();
      if (aVal > maxVal) {
        return null;
      }
    } else {
      // When the row count is unknown, the current value is returned unchanged.
      aVal = (Double) this.getValue();
    }
    return aVal;
  }

  public Object getPreviousValue() {
    int prevVal = getRowsValue() - 1;
    // The previous value is one row fewer, floored at minRows. A result below the model minimum
    // returns null.
    prevVal = Math.max(getMinRows(), prevVal);
    Double aVal = null;
    if (prevVal > 0) {
      aVal = (double) (prevVal * (pixelSize * 1000D)) /
          airyDiskUnit;
      Double minVal = (Double) ((SpinnerNumberModel) getModel()).getMinimum();
      if (aVal < minVal) {
        return null;
      }
    } else {
      aVal = (Double) this.getValue();
    }
    return aVal;
  }

  /**
   * @return the airyDiskUnit
   */
  public double getAiryDiskUnit() {
    return airyDiskUnit;
  }

  /**
   * This method will return the given number of pixels as a value of airy disk
   * applicable to the current object, as long as a pixelSize value has been
   * specified, describing the physical dimension
   * 
   * @param aRow
   *            - number of rows to be converted to an Airy disk value
   * @return an Airy disk amount
   */
  public double getAiryDisk(int aRow) {
    double returnVal = -1D;
    if (pixelSize > 0D && airyDiskUnit > 0D) {
      // For example, 7 rows * (0.5*1000) / 1220 is about 2.87 units.
      returnVal = (double) aRow * (pixelSize * 1000D) / airyDiskUnit;
    }
    return returnVal;
  }

  /**
   * @return the minRows
   */
  public int getMinRows() {
    return minRows;
  }

  /**
   * @param minRows
   *            the minRows to set
   */
  public void setMinRows(int minRows) {
    this.minRows = minRows;
  }

  /**
   * @return the maxRows
   */
  public int getMaxRows() {
    return maxRows;
  }

  /**
   * @param maxRows
   *            the maxRows to set
   */
  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
  }
  
  /**
   * @param wavelength - nanometer wavelength
   * @param NA - numerical aperture
   * @param pixelSize - microns per pixel 
   * @param rows - pixel rows
   * @return the rows as airy disk units, or -1 if insufficient parameters
   *         were provided
   */
  public static double getAiryDisk(int wavelength, double NA, double pixelSize,
      int rows) {
    double returnVal = -1D;
    if (wavelength > 0 && NA > 0D && pixelSize > 0D) {
      returnVal = ((double) rows * (pixelSize * 1000D)) /
          (1.22 * wavelength / NA);
    }
    return returnVal;
  }
  
  /**
   * @param filterName - the filter name, typically from ICFilter
   * @param lensID - the lens ID
   * @param rows - rows, or number of pixels in the ccd
   * 
   * @return the rows converted to an airy disk unit, or the default of 3 if
   * there is no lens map or the rows are the open aperture rows
   */
  public static Double rowsToAperture(String filterName, int lensID, int rows) {
    // A negative id means the lens selected in the protocol editor is used.
    if (lensID < 0) {
      lensID = BoxerAppWindow.getProtocolEditorWizardUI().
          getObjectiveCardPanel().getSelectedLensId();
    }
    LensIdMap lensIDMap = (LensIdMap) ScanManager.getSharedInstance().
        getLensIdMapList().get(lensID);

    ICScanner scanner = ICScanner.getSharedInstance();
    ICLen lens = scanner.getICLenList().getLensById(lensID);
    
    int wavelength = ICFilterWheel.getFilterWavelength_nm(filterName, true);
    Double result = 3D; // 3 airy disk units is the default

    // Open apertures keep the default
    if (lensIDMap != null && rows !=
        BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().
        getOpenApertureNumRows()) {
      // Rows are clamped to the lens's line-confocal range before conversion.
      if (rows < lensIDMap.getLineConfocalRowsMin()) {
        rows = lensIDMap.getLineConfocalRowsMin();
      } else if (rows > lensIDMap.getLineConfocalRowsMax()) {
        rows = lensIDMap.getLineConfocalRowsMax();
      }
      // The pixel size at the sample is the CCD pixel size divided by magnification. For example,
      // 6.5 um at 20x gives 0.325 um.
      result = getAiryDisk(wavelength, lens.getNA(),
          (double) scanner.getCamera().getCCDPixelSizeX_um() /
              (double) lens.getMagnification(), rows);
    }
    return result;
  }
  
  /**
   * @return the converted rows from the airyDisk value argument, or -1 if
   *         insufficient parameters were provided
   */
  public static int getRowsValue(int wavelength, double NA, double pixelSize, 
      double airyDiskUnits) {
    // Calculate the rows (Microns/(Microns/Row))
    int returnVal = -1;
    if (wavelength > 0 && NA > 0D && pixelSize > 0D) {
      returnVal = (int) Math.round(airyDiskUnits * (1.22 * wavelength / NA) / 
          ((pixelSize)* 1000D));
    }
    return returnVal;
  }

  /**
   * Converts an aperture value to a number of rows
   * 
   * @return an integer value representing the rows of an airy disk
   */
  public static int apertureToRows(boolean openAperture, String filterName,
      int lensId, Double value) {
    int rows = 0;
    if (filterName != null) {
      UserDefinedWavelength uwave = BoxerConfigEngine.getSharedInstance().
          getUserDefinedWavelengthConfigInfo().getUserDefinedWavelengthByName(
              filterName);
      // Brightfield yields 0 rows before any lens lookup. This also applies to a user-defined
      // wavelength whose excitation filter is Brightfield.
      if (filterName.equals("Brightfield") ||
          (uwave != null && uwave.getExFilterName().equals(
              "Brightfield"))) {
        // Brightfield is always 0 rows
        return 0;
      }
    }
    if (lensId < 0) {
      lensId = BoxerAppWindow.getProtocolEditorWizardUI().
          getObjectiveCardPanel().getSelectedLensId();
    }
    // If no lens is selected, the result stays 0 rows.
    if (lensId != -1) {
      ICScanner scanner = ICScanner.getSharedInstance();
      ICLen lens = scanner.getICLenList().getLensById(lensId);
      
      // An open aperture uses the configured row count and ignores value.
      rows = (openAperture) ?
          BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo()
          .getOpenApertureNumRows() : 
          ApertureSpinner.getRowsValue(
          ICFilterWheel.getFilterWavelength_nm(filterName, true),
          lens.getNA(), 
          (double) scanner.getCamera().getCCDPixelSizeX_um() /
          (double) lens.getMagnification(), value);
    }
    return rows;
  }
  
  /**
   * Converts an aperture value to a number of rows for the selected lens
   * 
   * @return an integer value representing the rows of an airy disk
   */
  public static int apertureToRows(boolean openAperture, String filterName,
      Double value) {
    // Passing -1 makes the other overload use the lens selected in the protocol editor.
    return apertureToRows(openAperture, filterName, -1, value);
  }
}
