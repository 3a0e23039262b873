package com.api.tools.displayscaling;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.ui.datareview.models.BlendedColorTableModel;
import com.api.applications.boxer.ui.datareview.models.ColorImageWavelengthColorMapSetupCachedState;
import com.api.applications.boxer.ui.datareview.models.ColorLookupTableModel;
import com.api.applications.boxer.ui.datareview.models.RGBColorTableModel;
import com.api.framework.util.Debug;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.ui.components.ImageCanvas;
import com.api.ui.components.ImageCanvas.ImageCanvasPhotometricInterp;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ColorDisplayScalingModel extends DisplayScalingModel
  implements TableModelListener {

  /**
   * GUI should be enabled or disabled.
   */
  public final static String UI_ENABLED_STATE_PROPERTY =
    "ColorImageWavelengthColorMapSetupModel.ui_enabled";

  /**
   * Color map changed on a channel. Channel index is fired.
   */
  public final static String COLOR_MAP_CHANGED_PROPERTY =
    "ColorImageWavelengthColorMapSetupModel.color_map_changed";

  /**
   * Refresh the UI immediately.
   */
  public final static String REFRESH_PROPERTY =
    "ColorImageWavelengthColorMapSetupModel.refresh";

  /**
   * Indicates a model change.
   */
  public final static String TABLE_CHANGED_PROPERTY =
    "ColorImageWavelengthColorMapSetupModel.table_changed";

  /**
   * Indicates a mode change.
   */
  public final static String MODE_CHANGED_PROPERTY =
    "ColorImageWavelengthColorMapSetupModel.mode_changed";

  /**
   * Reference wavelengths that channel wavelengths are matched against to choose blue, green or
   * red.
   */
  private static final int BLUE = 475;
  private static final int GREEN = 510;
  private static final int RED = 650;
  private BlendedColorTableModel m_BlendedColorTableModel;
  private ColorLookupTableModel m_ColorLookupTableModel;
  private RGBColorTableModel m_RGBColorTableModel;
  private boolean m_ResetBlendedColor;
  private boolean m_ResetColorLookup;
  private boolean m_ResetRGBColor;
  private ActionListener m_ColorCanvasActionListener;
  private MODE m_Mode = MODE.UNKNOWN_MODE;
  /**
   * The constructor always overwrites this default.
   */
  private boolean m_ResetColors = true;

  // LUT cache data
  private int m_LUTCachedEnabledChannel;
  private ColorMapModel[] m_LUTCachedColorMaps;

  // RGB cache data
  private ColorImageWavelengthColorMapSetupCachedState[]
    m_RGBCachedState;

  // Blended cache data
  private ColorImageWavelengthColorMapSetupCachedState[]
    m_BlendedCachedState;

  public enum MODE {
    UNKNOWN_MODE, RGB_MODE, BLENDED_MODE, LUT_MODE
  }

  public ColorDisplayScalingModel(final String name, final boolean resetColors) {
    super(name);

    m_ResetColors = resetColors;

    m_RGBColorTableModel = new RGBColorTableModel();
    m_BlendedColorTableModel = new BlendedColorTableModel();
    m_ColorLookupTableModel = new ColorLookupTableModel();

    // Every edit in the three tables is forwarded as TABLE_CHANGED_PROPERTY.
    m_RGBColorTableModel.addTableModelListener(this);
    m_BlendedColorTableModel.addTableModelListener(this);
    m_ColorLookupTableModel.addTableModelListener(this);
  }

  /**
   * Set color canvas for this panel.
   *
   * @param canvas
   */
  @Override
  public void setImageCanvas(final ImageCanvas canvas) {
    // Must run before super.setImageCanvas, because removal goes through getImageCanvas() and has
    // to reach the old canvas.
    _removeColorCanvasListener();

    super.setImageCanvas(canvas);

    // With a null canvas no listener is added, but the configuration below still runs, clears the
    // image and disables the UI.
    if (getImageCanvas() != null) {
      getImageCanvas().addActionListener(m_ColorCanvasActionListener =
        new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent evt) {
            // Only these three event IDs are handled; any other canvas event is ignored.
            switch (evt.getID()) {
              case 3:
                _configureFromCanvasImage();

                break;
              case 10:
                _updateFromColorMapChange();

                break;
              case 9:
                _updateFromPhotometricInterpChange();
            }
          }
        });
    }

    // Do any initial configuration.
    _configureFromCanvasImage();
  }

  public BlendedColorTableModel getBlendedColorTableModel() {
    return m_BlendedColorTableModel;
  }

  public ColorLookupTableModel getColorLookupTableModel() {
    return m_ColorLookupTableModel;
  }

  public RGBColorTableModel getRGBColorTableModel() {
    return m_RGBColorTableModel;
  }

  public boolean isResetBlendedColor() {
    return m_ResetBlendedColor;
  }

  public void setResetBlendedColor(final boolean resetBlendedColor) {
    m_ResetBlendedColor = resetBlendedColor;
  }

  public boolean isResetColorLookup() {
    return m_ResetColorLookup;
  }

  public void setResetColorLookup(final boolean resetColorLookup) {
    m_ResetColorLookup = resetColorLookup;
  }

  public boolean isResetRGBColor() {
    return m_ResetRGBColor;
  }

  public void setResetRGBColor(final boolean resetRGBColor) {
    m_ResetRGBColor = resetRGBColor;
  }

  public ColorImageWavelengthColorMapSetupCachedState[] getRGBCachedState() {
    return m_RGBCachedState;
  }

  public void setRGBCachedState(final ColorImageWavelengthColorMapSetupCachedState[] cachedState) {
    m_RGBCachedState = cachedState;
  }

  public ColorImageWavelengthColorMapSetupCachedState[] getBlendedCachedState() {
    return m_BlendedCachedState;
  }

  public void setBlendedCachedState(final ColorImageWavelengthColorMapSetupCachedState[] cachedState) {
    m_BlendedCachedState = cachedState;
  }

  /**
   * The fallback does not change the stored value, so the cached channel is used again once it is
   * enabled.
   */
  public int getLUTCachedEnabledChannel() {
    // Check to make sure underlying data exists.
    if (get5DImage() != null &&
      ! get5DImage().isChannelEnabled(m_LUTCachedEnabledChannel)) {
      return get5DImage().getFirstEnabledChannel();
    } else {
      return m_LUTCachedEnabledChannel;
    }
  }

  public void setLUTCachedEnabledChannel(final int cachedEnabledChannel) {
    m_LUTCachedEnabledChannel = cachedEnabledChannel;
  }

  public ColorMapModel[] getLUTCachedColorMaps() {
    return m_LUTCachedColorMaps;
  }

  public void setLUTCachedColorMaps(final ColorMapModel[] cachedColorMaps) {
    m_LUTCachedColorMaps = cachedColorMaps;
  }

  /**
   * Get current mode in effect.
   *
   * @return MODE.
   */
  public MODE getMode() {
    return m_Mode;
  }

  /**
   * Set the mode for the model. Fires a refresh and a mode changed event if the mode is changed.
   *
   * @param mode MODE.
   */
  public void setMode(final MODE mode) {
    // If it has changed, set it.
    if (m_Mode != mode) {
      // Events fire only on a real change, so repeating the current mode sends nothing.
      m_Mode = mode;

      // Trigger refresh.
      pcs.firePropertyChange(REFRESH_PROPERTY, null, this);
      _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_MODE_CHANGED);
    }
  }

  /**
   * Trigger a UI refresh.
   *
   */
  @Override
  public void refresh() {
    // A null old value makes the property change fire even though the new value is always this
    // model.
    pcs.firePropertyChange(REFRESH_PROPERTY, null, this);
  }

  public boolean isResetColors() {
    return m_ResetColors;
  }

  public void setResetColors(final boolean resetColors) {
    m_ResetColors = resetColors;
  }

  /**
   * Copies the display settings of another model into this one.
   */
  @Override
  public void copyFrom(final DisplayScalingModel sourceModel, final boolean isLinkedWaveLengthDisplay) {
    // An equal source, including this model itself, leaves nothing to copy.
    if (equals(sourceModel)) {
      return;
    }

    if (sourceModel == null) {
      return;
    }

    super.copyFrom(sourceModel, isLinkedWaveLengthDisplay);

    // A source without color state puts this model in lookup mode.
    if (sourceModel instanceof ColorDisplayScalingModel == false) {
      setMode(MODE.LUT_MODE);
      refresh();
    } else {
      final ColorDisplayScalingModel colorDisplayScalingModel = (ColorDisplayScalingModel) sourceModel;
      // Array clones are shallow, so both models share the same cached entries.
      m_BlendedCachedState = (colorDisplayScalingModel.m_BlendedCachedState != null) ? colorDisplayScalingModel.m_BlendedCachedState.clone() : null;
      m_BlendedColorTableModel.copyFrom(colorDisplayScalingModel.getBlendedColorTableModel());
      m_ColorLookupTableModel.copyFrom(colorDisplayScalingModel.getColorLookupTableModel());
      m_LUTCachedColorMaps = (colorDisplayScalingModel.m_LUTCachedColorMaps != null) ? colorDisplayScalingModel.m_LUTCachedColorMaps.clone() : null;
      m_LUTCachedEnabledChannel = colorDisplayScalingModel.m_LUTCachedEnabledChannel;
      // Mode is assigned directly, so no mode-changed event fires; the switch below reapplies the
      // copied mode using the copied reset flags.
      m_Mode = colorDisplayScalingModel.m_Mode;
      m_RGBCachedState = (colorDisplayScalingModel.m_RGBCachedState != null) ? colorDisplayScalingModel.m_RGBCachedState.clone() : null;
      m_RGBColorTableModel.copyFrom(colorDisplayScalingModel.getRGBColorTableModel());
      m_ResetBlendedColor = colorDisplayScalingModel.m_ResetBlendedColor;
      m_ResetColorLookup = colorDisplayScalingModel.m_ResetColorLookup;
      m_ResetColors = colorDisplayScalingModel.m_ResetColors;
      m_ResetRGBColor = colorDisplayScalingModel.m_ResetRGBColor;

      switch (m_Mode) {
        case BLENDED_MODE:
          updateBlendedFromImageCanvas(isResetBlendedColor());
          break;
        case RGB_MODE:
          updateRGBFromImageCanvas(isResetRGBColor());
          break;
        case LUT_MODE:
          updateColorLookupFromImageCanvas(isResetColorLookup());
          break;
        default:
          break;
      }
      refresh();

    }
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (!super.equals(obj)) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final ColorDisplayScalingModel other = (ColorDisplayScalingModel) obj;

    // Arrays.equals compares element by element, so distinct arrays with equal entries still
    // match.
    if (!Arrays.equals(m_BlendedCachedState, other.m_BlendedCachedState)) {
      return false;
    }

    if (m_BlendedColorTableModel == null) {
      if (other.m_BlendedColorTableModel != null) {
        return false;
      }
    } else if (!m_BlendedColorTableModel.equals(other.m_BlendedColorTableModel)) {
      return false;
    }

    if (m_ColorLookupTableModel == null) {
      if (other.m_ColorLookupTableModel != null) {
        return false;
      }
    } else if (!m_ColorLookupTableModel.equals(other.m_ColorLookupTableModel)) {
      return false;
    }

    if (!Arrays.equals(m_LUTCachedColorMaps, other.m_LUTCachedColorMaps)) {
      return false;
    }

    if (m_LUTCachedEnabledChannel != other.m_LUTCachedEnabledChannel) {
      return false;
    }

    if (m_Mode != other.m_Mode) {
      return false;
    }

    if (!Arrays.equals(m_RGBCachedState, other.m_RGBCachedState)) {
      return false;
    }

    if (m_RGBColorTableModel == null) {
      if (other.m_RGBColorTableModel != null) {
        return false;
      }
    } else if (!m_RGBColorTableModel.equals(other.m_RGBColorTableModel)) {
      return false;
    }

    if (m_ResetBlendedColor != other.m_ResetBlendedColor) {
      return false;
    }

    if (m_ResetColorLookup != other.m_ResetColorLookup) {
      return false;
    }

    if (m_ResetColors != other.m_ResetColors) {
      return false;
    }

    if (m_ResetRGBColor != other.m_ResetRGBColor) {
      return false;
    }

    return true;
  }

  /**
   * Method called to refresh the RGB UI from the current or new image.
   *
   */
  public void updateRGBFromImageCanvas(boolean updateModel) {
    // Without a canvas nothing changes; without an image only the ready flag is toggled.
    if (m_ImageCanvas != null) {
      Color color = null;
      // Set flags for Red, Green, Blue colors assignment to channels
      boolean blueColorSet = false;
      boolean greenColorSet = false;
      boolean redColorSet = false;
      // Mark the image not ready while the channels are updated.
      m_ImageCanvas.setImageReady(false);
      if (m_5DImage != null) {
        final int channelCount = m_5DImage.getNumChannels();

        // Reset the cache if the channel count changed
        if ((getRGBCachedState() != null) &&
          (channelCount != getRGBCachedState().length)) {
          updateModel = true;    // Force model update in defaults case below
        }

        if (updateModel) {
          // Defaults enable and color channels 0 to 2; every later channel is disabled and cached
          // as white.
          setRGBCachedState(new ColorImageWavelengthColorMapSetupCachedState[channelCount]);

          for (int i = 0; i < channelCount; ++i) {
            if (i < 3) {
              m_5DImage.setChannelEnabled(i, true);

              // assign Red, Green, Blue colors to respective wavelengths
              final int channelWavelength = m_5DImage.getChannelWavelength(i);

              if (channelWavelength != -1) {
                // define list on which closestColor function to operate on
                final List<Integer> preferredColorList =  new ArrayList<>();
                // Each of blue, green and red is offered only until a channel takes it, so
                // wavelengths 480 then 470 give blue, then green (40 away), not blue twice. Only
                // channels 0 to 2 get here and each sets at most one flag, so the list is never
                // empty. Positional colors below set no flag.
                if (!blueColorSet) {
                  preferredColorList.add(Integer.valueOf(BLUE));
                }
                if (!greenColorSet) {
                  preferredColorList.add(Integer.valueOf(GREEN));
                }
                if (!redColorSet) {
                  preferredColorList.add(Integer.valueOf(RED));
                }

                // Find the next closest match for the wavelength
                final int matchingWavelength = _closestColorMatch(preferredColorList.toArray(new Integer[0]), channelWavelength);

                // Assign color to this channel
                switch (matchingWavelength) {
                  case BLUE:
                    color = Color.blue;
                    blueColorSet = true;

                    break;
                  case GREEN:
                    color = Color.green;
                    greenColorSet = true;

                    break;
                  case RED:
                    color = Color.red;
                    redColorSet = true;

                    break;
                  default: // Do nothing.
                }
              } else {
                // use color by position
                switch (i) {
                  case 0:
                    color = Color.blue;

                    break;
                  case 1:
                    color = Color.green;

                    break;
                  case 2:
                    color = Color.red;

                    break;
                  default: // Do nothing.
                }
              }

              // Set the color.
              m_5DImage.setAssignedChannelColor(i, color);

              // Define the default values in the cache.
              getRGBCachedState()[i] =
                new ColorImageWavelengthColorMapSetupCachedState(true, color);
            } else {
              m_5DImage.setChannelEnabled(i, false);
              // Define the default values in the cache.
              getRGBCachedState()[i] =
                new ColorImageWavelengthColorMapSetupCachedState(false, Color.white);
            }
          }
          // Restore from the model
        } else {
          // A missing cache entry only logs, leaving that channel's enable state and color as the
          // image has them.
          for (int i = 0; i < channelCount; ++i) {
            // Check for cached data.
            if ((getRGBCachedState() != null) &&
              (i < getRGBCachedState().length) &&
              (getRGBCachedState()[i] != null)) {
              m_5DImage.setChannelEnabled(i, getRGBCachedState()[i].getEnabled());
              m_5DImage.setAssignedChannelColor(i, getRGBCachedState()[i].getColor());
            } else {
              Debug.debug("RGB cached state is null");
            }
          }
        }
        // Now process any model required changes.
          m_5DImage.triggerChannelColorChange();
          // Set the photometric interpretation model wide.
          m_ImageCanvas.setPhotometricInterpretation(ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME);

      }
      m_ImageCanvas.setImageReady(true);
    }
  }

  /**
   * Method to find the closest matching wavelength
   * @param array of integers defining wavelength on which to return the closest color for the input wavelength
   * @param wavelength
   * @return the closest matching wavelength
   */
  private static int _closestColorMatch(final Integer[] array, final int wavelength) {
    // Requires a non-empty array. Ties keep the earlier entry because the comparison is strict:
    // with BLUE, GREEN, RED a wavelength of 580 is 70 from both 510 and 650 and yields GREEN,
    // while 490 is 15 from 475 and 20 from 510 and yields BLUE.
    int closestMatch = array[0];

    for (int i = 0; i < array.length; i++) {
      // If the absolute difference between the current item and wavelength is less than the absolute difference
      // between closest match and the wavelength then update the closest match
      if (Math.abs(array[i] - wavelength) < Math.abs(closestMatch - wavelength)) {
        closestMatch = array[i];
      }
    }

    return closestMatch;
  }

  /**
   * Method called to refresh the blended UI from the current or new image.
   */
  public void updateBlendedFromImageCanvas(boolean updateModel) {
    // Unlike the RGB update, this method and the lookup update require a non-null canvas.
    m_ImageCanvas.setImageReady(false);

    // Tracks whether anything changed, so the channel color change is only triggered when needed.
    boolean rebuild = false;

    if (m_5DImage != null) {
      final int channelCount = m_5DImage.getNumChannels();

      // Set photometric interpretation to monochrome.
      if (m_ImageCanvas.getPhotometricInterpretation() !=
        ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME) {
        m_ImageCanvas.setPhotometricInterpretation(ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME);
        rebuild = true;
      }

      // Reset the cache if the channel count changed
      if ((getBlendedCachedState() != null) &&
        (channelCount != getBlendedCachedState().length)) {
        updateModel = true;    // Force model update in defaults case below
        rebuild = true;
      }

      if (updateModel) {
        // Initialize the cached state.
        setBlendedCachedState(new ColorImageWavelengthColorMapSetupCachedState[channelCount]);
        final boolean[] channelEnabled =
          m_5DImage.getChannelEnabledArray();

        for (int i = 0; i < channelCount; ++i) {
          // Defaults enable only the first five channels, the blended limit.
          final boolean enabled = i < 5;
          channelEnabled[i] = enabled;
          final Color color = m_5DImage.getDefaultChannelColor(i);
          m_5DImage.setAssignedChannelColor(i, color);
          // Define the default values in the cache.
          getBlendedCachedState()[i] =
            new ColorImageWavelengthColorMapSetupCachedState(enabled, color);
        }

        // Set new enable flags.
        m_5DImage.setChannelsEnabled(channelEnabled);
        // Restore channel enable flags from cache
      } else {
        final boolean[] channelEnabled =
          m_5DImage.getChannelEnabledArray();
        boolean showDialog = false;

        // Keep track of enabled state, so 5 maximum can be set.
        int enabledCount = 0;

        for (int i = 0; i < channelCount; ++i) {
          // Check for cached data.
          if ((getBlendedCachedState() != null) &&
            (i < getBlendedCachedState().length) &&
            (getBlendedCachedState()[i] != null)) {
            // Must check to see if they are about to enable more than 5. If so, then just
            // don't enable it.
            boolean enabled = getBlendedCachedState()[i].getEnabled();
            // At most five cached channels stay enabled. With seven enabled in the cache, the
            // sixth and seventh are turned off here and in the cache, and one dialog is shown
            // after the loop.
            if (enabled && (enabledCount >= 5)) {
              enabled = false;
              // need to show a dialog
              showDialog = true;
            }
            if (enabled != getBlendedCachedState()[i].getEnabled()) {
              showDialog = true;
            }

            // Set the enabled flags accordingly.
            if (channelEnabled[i] != enabled) {
              channelEnabled[i] = enabled;
              rebuild = true;
            }

            // Also make sure the cache is now updated in case we disabled a channel.
            if (getBlendedCachedState()[i].getEnabled() != enabled) {
              getBlendedCachedState()[i].setEnabled(enabled);
              rebuild = true;
            }

            // Increment the enabled count.
            if (enabled) {
              enabledCount++;
            }

            // Colors are compared by reference, so an equal but distinct Color instance still
            // counts as a change.
            if (m_5DImage.getAssignedChannelColor(i) !=
              getBlendedCachedState()[i].getColor()) {
              m_5DImage.setAssignedChannelColor(i,
                getBlendedCachedState()[i].getColor());

              rebuild = true;
            }

            // Override channel enable as well if the max value of the channel is 'NaN'
            final boolean enableChannel =
              getBlendedCachedState()[i].getEnabled()
                & (!Float.isNaN(m_5DImage.getFileChannelMaxValue(i)));

            if (m_5DImage.getChannelEnabledArray()[i] != enableChannel) {
              // Apply to the image
              m_5DImage.setChannelEnabled(i, enableChannel);

              rebuild = true;
            }
          } else {
            Debug.debug("Blended cached state is null");
          }
          // Now process any model required changes.
          m_5DImage.setChannelsEnabled(channelEnabled, rebuild);
        }
        // Show dialog after processing all channels
        if (showDialog) {
          EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST,
              "Maximum Blended Channels Exceeded",
              "When using Blended Color mode, a maximum of five channels may be active.");
        }
      }

      // Trigger the change event now.
      if (rebuild) {
          m_5DImage.triggerChannelColorChange();
      }
    }

    m_ImageCanvas.setImageReady(true);
  }

  /**
   * Method called to refresh the color lookup table UI from the current or new image.
   *
   */
  public void updateColorLookupFromImageCanvas(final boolean updateModel) {
    // Mark the image not ready while the channels are updated.
    m_ImageCanvas.setImageReady(false);

    // Now process Color Map Model.
    if (m_5DImage != null) {
      final int channelCount = m_5DImage.getNumChannels();

      if (updateModel) {
        final int enabledChannel = m_5DImage.getFirstEnabledChannel();
        // The cache always has 15 slots whatever the channel count, so this path assumes at most
        // 15 channels, as the display range reset does.
        setLUTCachedColorMaps(new ColorMapModel[15]);
        setLUTCachedEnabledChannel(enabledChannel);

        final ColorMapModel dcmm =
          ColorMapManager.getSharedInstance().getColorMapAtIndex(0);
        m_ImageCanvas.setColormap(dcmm.getColorMap());

        final boolean[] channelEnabled = m_5DImage.getChannelEnabledArray();

        for (int i = 0; i < channelCount; ++i) {
          // Lookup mode shows one channel: only the first enabled channel stays on.
          if (i != enabledChannel) {
            channelEnabled[i] = false;
          } else {
            channelEnabled[i] = true;
          }

          ColorMapModel colorMapModel = null;

          // Auto color maps are looked up per channel label
          if (dcmm.getDisplayName().equals("Auto Color HDR")) {
            colorMapModel = ColorMapManager.getSharedInstance().getColorMap("Auto Color HDR", m_5DImage.getChannelLabel(i));
          } else {
            // Any map other than the auto map is shared by every channel.
            colorMapModel = dcmm;
          }

          getLUTCachedColorMaps()[i] = colorMapModel;
        }

        // Set new enable flags.
        m_5DImage.setChannelsEnabled(channelEnabled);
      } else {
        final boolean[] channelEnabled = m_5DImage.getChannelEnabledArray();

        for (int i = 0; i < channelCount; ++i) {
          channelEnabled[i] = false;
        }

        // The index comes from getLUTCachedEnabledChannel, which substitutes the image's first
        // enabled channel when the cached one is disabled.
        channelEnabled[getLUTCachedEnabledChannel()] = true;

        m_5DImage.setChannelsEnabled(channelEnabled);

        // Set the color map to the appropriate one for the enabled channel.
        if ((getLUTCachedColorMaps() != null) &&
          (getLUTCachedEnabledChannel() < getLUTCachedColorMaps().length) &&
          (getLUTCachedColorMaps()[getLUTCachedEnabledChannel()] != null)) {
          m_ImageCanvas
            .setColormap(getLUTCachedColorMaps()[getLUTCachedEnabledChannel()]
              .getColorMap());
        }
      }

      // Set photometric interpretation to palette.
      m_ImageCanvas.setPhotometricInterpretation(ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE);
    }

    m_ImageCanvas.setImageReady(true);
  }

  /**
   * Table changed event from one of the color table models.
   *
   * @param e Table changed event.
   */
  @Override
  public void tableChanged(final TableModelEvent e) {
    // Fire table changed property change.
    pcs.firePropertyChange(TABLE_CHANGED_PROPERTY, null, this);
  }

  private void _configureFromCanvasImage() {
    // Set canvas image ref.
    if (getImageCanvas() != null) {
      set5DImage(getImageCanvas().get5DImage());
    } else {
      set5DImage(null);
    }

    if (get5DImage() != null) {
      // Reset display ranges that are not set.
      for (int i = 0; i < 15; i++) {
        // Every slot with a NaN minimum gets both minimum and maximum set to 0; all 15 slots are
        // checked whatever the channel count.
        if ((Float.valueOf(m_DisplayMin[i])).isNaN()) {
          m_DisplayMin[i] = 0.0f;
          m_DisplayMax[i] = 0.0f;
        }
      }
      _updateFromNewImage();

      pcs.firePropertyChange(UI_ENABLED_STATE_PROPERTY, null, true);
    } else {
      pcs.firePropertyChange(UI_ENABLED_STATE_PROPERTY, null, false);
    }
  }

  /**
   * Remove the color canvas listener.
   */
  private void _removeColorCanvasListener() {
    if ((getImageCanvas() != null) && (m_ColorCanvasActionListener != null)) {
      getImageCanvas().removeActionListener(m_ColorCanvasActionListener);
      m_ColorCanvasActionListener = null;
    }
  }

  /**
   * Called only from the canvas listener, which exists only while a canvas is set.
   */
  private void _updateFromPhotometricInterpChange() {
    final ImageCanvasPhotometricInterp imagePhotiometricInterp =
      getImageCanvas().getPhotometricInterpretation();

    // Palette in blended or RGB mode moves to lookup mode with its defaults rebuilt; monochrome in
    // lookup mode moves to blended mode without a reset. Unknown mode ignores the change.
    switch (getMode()) {
      case BLENDED_MODE:
      case RGB_MODE:
        // Set back to color lookup if it is.
        if (imagePhotiometricInterp ==
          ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE) {
          setResetColorLookup(true);
          setMode(MODE.LUT_MODE);
        }

        break;
      case LUT_MODE:
        // If they manually change to monochromatic then we will set to blended mode.
        if (imagePhotiometricInterp ==
          ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME) {
          setMode(MODE.BLENDED_MODE);
        }

        break;
    }
  }

  /**
   * Color map changed in the LUT tab.
   */
  private void _updateFromColorMapChange() {
    if (getMode() == MODE.LUT_MODE) {
      if (get5DImage() != null) {
        final int channelIndex = get5DImage().getFirstEnabledChannel();

        pcs.firePropertyChange(COLOR_MAP_CHANGED_PROPERTY, null, channelIndex);
      }
    } else {
      // A color map change outside lookup mode switches to lookup mode and rebuilds its defaults.
      setResetColorLookup(true);
      setMode(MODE.LUT_MODE);
    }
  }

  private void _updateFromNewImage() {
    // Defaults are applied once per reset. The flag is cleared first, and the three per-mode flags
    // make the next update of each mode rebuild defaults instead of restoring its cache.
    if (!isResetColors()) {
      return;
    }

    setResetColors(false);

    setResetBlendedColor(true);
    setResetColorLookup(true);
    setResetRGBColor(true);

    if (get5DImage() != null) {
      // Images with several channels start in blended mode, single-channel images in lookup mode.
      if (get5DImage().getNumChannels() > 1) {
        setMode(MODE.BLENDED_MODE);
      } else {
        setMode(MODE.LUT_MODE);
      }
    } else {
      setMode(MODE.BLENDED_MODE);
    }
  }

  /**
   * Method called to refresh the HTML UI from the current model data.
   *
   */
  public String getHtmlDisplayString() {
    final String link = "<A href=\"http://127.0.0.1\">";
    final String closeLink = "</A>";
    String display =
      "<HTML><BODY style=\"font-size:11px;font-weight:bold\">" + link;

    // Do the text and color for the different types of modes.
    switch (getMode()) {
      case BLENDED_MODE:
        display += "Blended Color Mode: " + closeLink + _htmlSpaces(8);

        // Column 0 holds the checked flag, column 1 the channel name and column 5 the blended
        // color; rows missing any of them are skipped.
        for (int i = 0; i < getBlendedColorTableModel().getRowCount(); i++) {
          final String channel =
            (String) getBlendedColorTableModel().getValueAt(i, BlendedColorTableModel.WAVELENGTH_COLUMN_INDEX);

          final Boolean checked =
            (Boolean) getBlendedColorTableModel().getValueAt(i, BlendedColorTableModel.CHANNEL_ENABLED_COLUMN_INDEX);
          final Color blendedColor =
                      (Color) getBlendedColorTableModel().getValueAt(i, BlendedColorTableModel.COLOR_SWATCH_COLUMN_INDEX);
          if ((channel == null) || (checked == null) || (blendedColor == null)) {
            continue;
          }

          if (checked) {
            display += link + channel + ": " + closeLink;

            // getRGB includes alpha, so an opaque color gives eight hex digits: Color.red gives
            // "ffff0000", trimmed to "ff0000" below.
            String colorString =
              Integer.toHexString(blendedColor.getRGB());

            // Only take stuff after alpha channel.
            colorString =
              colorString.substring(2, colorString.length());

            display +=
              "<span style=\"background: #" + colorString + "\">" +
                _htmlSpaces(4) + "</span>";
            display += _htmlSpaces(8);
          }
        }

        break;
      case RGB_MODE:
        display += "RGB Color Mode: " + closeLink + _htmlSpaces(8);

        for (int i = 0; i < getRGBColorTableModel().getRowCount(); i++) {
          final String channel =
            (String) getRGBColorTableModel().getValueAt(i, 1);

          final Boolean checked =
            (Boolean) getRGBColorTableModel().getValueAt(i, 0);

          // Columns 4, 3 and 2 hold the red, green and blue assignments; white is compared by
          // reference.
          final Color rgbRed =
             (Color) getRGBColorTableModel().getValueAt(i, 4);
          final Color rgbGreen =
             (Color) getRGBColorTableModel().getValueAt(i, 3);
          final Color rgbBlue =
             (Color) getRGBColorTableModel().getValueAt(i, 2);
          if ((channel == null) || (checked == null)) {
            continue;
          }

          if (checked == true) {
            display += link + channel + ": " + closeLink;

            String colorString = "";

            // Use the first color that is set and not white, in this order.
            if ((rgbRed != null) && (rgbRed != Color.white)) {
              colorString = Integer.toHexString(rgbRed.getRGB());
            } else if ((rgbGreen != null) && (rgbGreen != Color.white)) {
              colorString = Integer.toHexString(rgbGreen.getRGB());
            } else if ((rgbBlue != null) && (rgbBlue != Color.white)) {
              colorString = Integer.toHexString(rgbBlue.getRGB());
            }

            // With no usable color the string stays empty and the span gets an empty background
            // value.
            if (colorString.length() > 2) {
              // Only take stuff after alpha channel.
              colorString =
                colorString.substring(2, colorString.length());
            }

            display +=
              "<span style=\"background: #" + colorString + "\">" +
              _htmlSpaces(4) + "</span>";
            display += _htmlSpaces(8);
          }
        }

        break;
      case LUT_MODE:
        display += "Single Channel Mode: ";

        for (int i = 0; i < getColorLookupTableModel().getRowCount(); i++) {
          final String channel =
            (String) getColorLookupTableModel().getValueAt(i, 1);
          final Boolean checked =
            (Boolean) getColorLookupTableModel().getValueAt(i, 0);
          final ColorMapModel colorModel =
            getColorLookupTableModel().getColorMapModelAtRow(i);

          if (checked) {
            display += channel + ":" + _htmlSpaces(3) +
              colorModel.getDisplayName();
          }
        }

        // The link closes after all channel entries, so in this mode the whole line is link text.
        display += closeLink;

        break;
    }

    display += "</BODY></HTML>";

    return display;
  }

  /**
   * Get the redGreenOrBlue for a given channel's wavelength. Based on the same
   * logic used in this class.
   *
   * @param channel
   * @param wavelength
   *
   * @return Color
   */
  public static Color getRedGreenOrBlueForWavelength(final int channel,
    final int wavelength) {
    // All three colors are always offered here, so two channels can map to the same color.
    // Example: 600 is 50 from 650 and 90 from 510, giving red. Without a wavelength, channels past
    // 2 stay white.
    Color color = Color.white;

    if (wavelength != -1) {
      final List<Integer> preferredColorList =
        new ArrayList<Integer>();
      preferredColorList.add(Integer.valueOf(BLUE));
      preferredColorList.add(Integer.valueOf(GREEN));
      preferredColorList.add(Integer.valueOf(RED));

      final int matchingWavelength = _closestColorMatch(preferredColorList.toArray(new Integer[0]), wavelength);

      switch (matchingWavelength) {
        case BLUE:
          color = Color.blue;

          break;
        case GREEN:
          color = Color.green;

          break;
        case RED:
          color = Color.red;

          break;
        default: // Do nothing.
      }
    } else {
      switch (channel) {
        case 0:
          color = Color.blue;

          break;
        case 1:
          color = Color.green;

          break;
        case 2:
          color = Color.red;

          break;
        default: // Do nothing.
      }
    }

    return color;
  }

  /**
   * Returns an empty string for a zero or negative count.
   */
  private String _htmlSpaces(final int count) {
    String spaces = "";

    for (int i = 0; i < count; i++) {
      spaces += "&nbsp;";
    }

    return spaces;
  }
}
