/*
 * Shows an objective lens's spherical aberration correction collar as a 0–200 integer slider
 * mapped linearly onto the lens's collar range, with a value label, a title carrying the units,
 * and a red dot at the nominal position taken from the protocol's default collar value. User drags
 * go through the slider's change listener into the current protocol's objective info and, once a
 * drag ends, to the scan manager. Objective events come back through objectiveChange to reposition
 * the slider. Programmatic slider updates clear m_NotifyOtherGuy so the listener ignores them, and
 * m_IsListening keeps the panel from reacting to the protocol write it just made. One static
 * SacValueManager, shared by every panel, writes the clamped nominal into the protocol on device,
 * protocol and objective changes, and warns when the nominal lies outside the lens range.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.DeviceEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.DeviceListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.synth.SynthSliderUI;
import javax.swing.text.NumberFormatter;

/**
 * A UI component to display the correction collar slider. The SAC collar units
 * are the equivalent to the setting in mm of imaging substrate that the objective 
 * is optimized for, but may be encoded in a non-metric calibration.
 */
public class SacSlider extends javax.swing.JPanel implements ObjectiveListener
{
    /**
     * A singleton manager for the nominal correction collar calculation based
     * on current plate configuration
     */
    private static final SacValueManager s_SacPlateManager = new SacValueManager();
    /**
     * Integer slider running from 0 to m_SliderMaxValue; collar values are mapped linearly onto
     * this span.
     */
    private SacSliderControl m_SACSlider;
    private JLabel m_SACValueLabel;
    private JLabel m_SACTitleLabel;
    /**
     * Number of slider steps across the collar range; for a 0–2 range each step is 0.01. The
     * change listener divides by the literal 200, so both mappings rely on this value being 200.
     */
    private final int m_SliderMaxValue = 200;
    private static final float s_MinSACCollarDefault = 0F;
    private static final float s_MaxSACCollarDefault = 2F;
    /**
     * Current collar range in lens units. It keeps the 0–2 defaults until a lens with a defined
     * range is selected.
     */
    private float m_MinSACCollar = s_MinSACCollarDefault;
    private float m_MaxSACCollar = s_MaxSACCollarDefault;
    /**
     * Current collar value in lens units. setSACCollarValue clamps it to the range, but the
     * assignment in objectiveChange does not.
     */
    private float m_SACCollarValue = 0f;
    /**
     * Both formatters use the same two-decimal pattern; one formats the end labels under the
     * slider and the other formats the value label.
     */
    private final NumberFormatter m_SACSliderLabelFormatter;
    private final NumberFormatter m_SACSliderValueDisplayFormatter;
    /**
     * While false, the slider change listener does nothing; it is cleared around every
     * programmatic setValue so those calls never reach the protocol or the hardware.
     */
    private boolean m_NotifyOtherGuy;
    /**
     * Cleared while the listener writes to the protocol, so objectiveChange ignores the
     * NEW_SAC_COLLAR event caused by that write.
     */
    private boolean m_IsListening = true;
    /**
     * Optional external control that is enabled and disabled together with the slider; it may be
     * null.
     */
    JComponent m_SacButton = null;

    public SacSlider(JComponent sacButton, int maxWidth) {
        // Set up number formatters
        m_SACSliderLabelFormatter = new NumberFormatter(new DecimalFormat("###########0.00"));
        m_SACSliderLabelFormatter.setValueClass(Float.TYPE);
        m_SACSliderValueDisplayFormatter = new NumberFormatter(new DecimalFormat("###########0.00"));
        m_SACSliderValueDisplayFormatter.setValueClass(Float.TYPE);

        m_SacButton = sacButton;

        this.setLayout(new GridBagLayout());
        _initGUI(maxWidth);

        // Row 0 holds the title, the slider and the value label in columns 0–2.
        this.add(m_SACTitleLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        this.add(m_SACSlider, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        this.add(m_SACValueLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        JPanel dotPanel = new JPanel();
        dotPanel.add(new RedDot());
        dotPanel.add(new JLabel(" = Nominal position (bottom thickness)"));
        // The legend sits on row 2 and spans the title and slider columns.
        add(dotPanel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // The panel starts disabled; only _objectiveUpdated, lockUI or unlockUI can enable it once
        // a lens with a defined range is found.
        setSACCollarEnabled(false);

        // Registration comes last so that events only arrive after every component exists.
        EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
    }

    private void _initGUI(int width)
    {
        // The initial value of 2 is immediately replaced by setSACCollarValue at the end of this
        // method.
        m_SACSlider = new SacSliderControl(
                SwingConstants.HORIZONTAL, 0, m_SliderMaxValue, 2);
        m_SACSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent theEvent)
            {
                // Only user-driven changes pass this check, because programmatic updates clear the
                // flag first.
                if (m_NotifyOtherGuy)
                {
                    ICLen currentLens = ScanManager.getSharedInstance().getCurrentLens();
                    if (currentLens == null || !currentLens.isSACCollarRangeDefined())
                    {
                        // Shouldn't happen, but in case it does
                        setSACCollarEnabled(false);
                        return;
                    }

                    int index = m_SACSlider.getValue();
                    // The track-click flag is read and reset on each event, so a click in the
                    // track updates the value but never moves the hardware; the next ordinary
                    // event is treated normally.
                    boolean clicked = m_SACSlider.isClickInTrack();
                    m_SACSlider.setClickInTrack(false);
                    
                    // Maps the slider index back to collar units, for example index 100 on a
                    // 0.5–1.5 range gives 100 * 1.0 / 200 = 0.5, and adding the minimum gives 1.0.
                    float scaled = (index * (m_MaxSACCollar - m_MinSACCollar)) / 200.0f;

                    // Update the value label
                    float newSacValue = scaled + m_MinSACCollar;
                    // The value and label change even when there is no protocol to store them in.
                    m_SACCollarValue = newSacValue;
                    _updateSACCollarValueLabel();

                    // update protocol
                    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                    if (protocol == null)
                        return;
                    ObjectiveLensInfo objective = protocol.getObjectiveLensInfo();
                    if (objective == null)
                    {
                        return;
                    }
                    // Protects against the ObjectiveEvent that setSac_collar may trigger being
                    // treated as an external change by objectiveChange.
                    m_IsListening = false;
                    try
                    {
                        objective.setSac_collar(getSACCollarValue());

                        // Actually position hardware
                        if (!clicked && !((JSlider) theEvent.getSource()).getValueIsAdjusting())
                        {
                                ScanManager.getSharedInstance().setCorrectionCollarPosition(
                                    getSelectedLensId(), getSACCollarValue(), true);
                        }
                    }
                    finally
                    {
                        // Restored in finally so that an exception from the setter or the scan
                        // manager cannot leave the panel deaf to later events.
                        m_IsListening = true;
                    }
                }
            }
        });
        // A major tick every 20 steps gives ten intervals across the range, which is 0.2 per
        // interval for a 0–2 range.
        m_SACSlider.setMajorTickSpacing(20);
        m_SACSlider.setMinorTickSpacing(10);
        m_SACSlider.setPaintTicks(true);
        m_SACSlider.setPaintLabels(true);
        m_SACSlider.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // The slider width comes from the caller and its height is fixed at 60; all three size
        // limits are set so the layout cannot resize it.
        Dimension d = new Dimension(width, 60);
        m_SACSlider.setMaximumSize(d);
        m_SACSlider.setMinimumSize(d);
        m_SACSlider.setPreferredSize(d);

        // The unit line starts as mm and is rewritten by _objectiveUpdated from the lens's unit
        // multiplier.
        m_SACTitleLabel = new JLabel("<HTML>SAC Collar:<BR><P align=\"right\">mm<P> ", SwingConstants.RIGHT);
        m_SACTitleLabel.setToolTipText("Spherical aberration correction collar setting. Corresponds to thickness of the imaging substrate (plate/slide bottom thickness).");
        // The placeholder text is replaced almost at once, because setSACCollarValue below formats
        // the starting value of 0 as "0.00".
        m_SACValueLabel = new JLabel("1.00", SwingConstants.LEFT);
        Font currentLabelFont = IUIResources.getStandardFont(IUIResources.StandardFont.MONOSPACE);
        m_SACValueLabel.setFont(currentLabelFont);
        m_SACValueLabel.setForeground(IUIResources.getStandardColor(IUIResources.StandardColor.BLUE_FOREGROUND));

        _setSACCollarRange(m_MinSACCollar, m_MaxSACCollar);
        setSACCollarValue(m_SACCollarValue);
    }

    /**
     * Reacts only to NEW_SAC_COLLAR events for the current protocol. It stores the event's value
     * unclamped and then lets _objectiveUpdated redo the range, the slider position and the
     * enabled state.
     */
    @Override
    public void objectiveChange(ObjectiveEvent event)
    {
        if (!m_IsListening)
            return;
        if (event.isFromCurrentProtocol()
                && event.getReason() == ObjectiveEvent.Reason.NEW_SAC_COLLAR)
        {
            m_SACCollarValue = (float) event.getObjectiveLensInfo().getSac_collar();
            _objectiveUpdated();
        }
    }

    /**
     * Replaces the range, puts the formatted minimum and maximum as labels at positions 0 and 200,
     * and moves the nominal dot. Slider notifications are muted for the whole method.
     */
    private void _setSACCollarRange(float min, float max)
    {
        m_NotifyOtherGuy = false;
        m_MinSACCollar = min;
        m_MaxSACCollar = max;
        try
        {
            Hashtable<Integer, JLabel> sacLabels = new Hashtable<Integer, JLabel>();
            String minLabel = m_SACSliderLabelFormatter.valueToString(m_MinSACCollar);
            String maxLabel = m_SACSliderLabelFormatter.valueToString(m_MaxSACCollar);
            sacLabels.put(new Integer(0), new JLabel(minLabel));
            sacLabels.put(new Integer(m_SliderMaxValue), new JLabel(maxLabel));
            m_SACSlider.setLabelTable(sacLabels);
            m_SACSlider.revalidate();
            m_SACSlider.repaint();
        }
        catch (Exception e)
        {
            Debug.warn(this, "Unable to set correction collar range: ", e);
        }
        // The dot is only moved when a protocol exists; otherwise it keeps its previous position.
        if (ProtocolConfig.getCurrentProtocol() != null)
        {
            AtomicBoolean outOfRange = new AtomicBoolean(false);
            // getNominal is called without clamping, so the dot can sit past either end. For
            // example, a nominal of 0.5 on a 0–2 range gives rel 0.25, a quarter of the way along.
            float rel = (s_SacPlateManager.getNominal(false, outOfRange) - m_MinSACCollar) / (m_MaxSACCollar - m_MinSACCollar); 
            // A rel of exactly 0 also covers the case where getNominal returns 0 because no lens
            // range is defined on a range that starts at 0. A nominal equal to the minimum is
            // therefore hidden as well.
            if (rel == 0.0f)
                rel = -10000f;              // Force the marker off the slider
            m_SACSlider.setDotRelativePosition(rel);
        }
        m_NotifyOtherGuy = true;
    }

    /**
     * Set the SAC Collar value without notifying protocol or hardware.
     * @param sacValue The value of SAC.
     */
    public void setSACCollarValue(float sacValue)
    {
        // Clamps into the range and moves the slider. For example, 1.2 on a 0.5–1.5 range gives
        // round(200 * 0.7 / 1.0) = 140. When min equals max, only the field changes, which avoids
        // dividing by zero.
        m_NotifyOtherGuy = false;

        m_SACCollarValue = sacValue;
        if (m_SACCollarValue < m_MinSACCollar)
        {
            m_SACCollarValue = m_MinSACCollar;
        }
        if (m_SACCollarValue > m_MaxSACCollar)
        {
            m_SACCollarValue = m_MaxSACCollar;
        }
        if (m_MinSACCollar != m_MaxSACCollar)
        {
            int newValue = Math.round(m_SliderMaxValue * (m_SACCollarValue - m_MinSACCollar) / (m_MaxSACCollar - m_MinSACCollar));
            m_SACSlider.setValue(newValue);
            _updateSACCollarValueLabel();
        }
        m_NotifyOtherGuy = true;
    }

    /**
     * Writes the current value to the value label with two decimals, so 1.5 is shown as "1.50". A
     * formatting failure is only logged.
     */
    private void _updateSACCollarValueLabel()
    {
        try
        {
            String sacLabels = m_SACSliderValueDisplayFormatter.valueToString(m_SACCollarValue);
            m_SACValueLabel.setText(sacLabels);
        } catch (Exception ex)
        {
            Debug.warn(this, "Unable to display current SAC Collar value: ", ex);
        }
    }

    private void _objectiveUpdated()
    {
        // Does nothing during a programmatic update. With a lens that has a defined range, it
        // applies that lens's range and units and enables the controls. With an unknown lens, it
        // restores the 0–2 default and disables them. With no lens id at all, it disables them and
        // leaves the range as it was.
        if (m_NotifyOtherGuy)
        {
            String unit = " ";
            int id = getSelectedLensId();
            if (id != -1)
            {
                ICLen selectedLens = ICScanner.getSharedInstance().getICLenList().getLensById(id);
                if (selectedLens != null && selectedLens.isSACCollarRangeDefined())
                {
                    unit = getSacUnits(false);
                    _setSACCollarRange(selectedLens.getSACCollarRangeMin(),
                        selectedLens.getSACCollarRangeMax());
                    _updateSACCollarSliderValue();
                    setSACCollarEnabled(true);
                } else
                {
                   _setSACCollarRange(0.0f, 2.0f);
                   setSACCollarEnabled(false);
                }
            }
            else
            {
                setSACCollarEnabled(false);
            }

            // The title becomes blank-unit text whenever no lens with a defined range was found.
            m_SACTitleLabel.setText(String.format("<HTML>SAC Collar:<BR><P align=\"right\">%s<P> ", unit));
        }
    }

    /**
     * Uses the same mapping as setSACCollarValue but leaves the stored value unclamped. The slider
     * model keeps the position within 0–200, while the label shows the stored value as it is.
     */
    private void _updateSACCollarSliderValue()
    {
        m_NotifyOtherGuy = false;
        if (m_MinSACCollar != m_MaxSACCollar)
        {
            int pos = Math.round(m_SliderMaxValue * (m_SACCollarValue - m_MinSACCollar) / (m_MaxSACCollar - m_MinSACCollar));
            m_SACSlider.setValue(pos);
            _updateSACCollarValueLabel();
        }
        m_NotifyOtherGuy = true;
    }

    /**
     * Sets whether or not the SAC Collar controls are enabled.
     * Sometimes we need to force the collar off due to no correction collar
     * definition on a scope.
     * @param sacEnabled Enabled?
     */
    public void setSACCollarEnabled(boolean sacEnabled)
    {
        // The external control is optional, so null is skipped.
        if (null != m_SacButton)
        {
            m_SacButton.setEnabled(sacEnabled);
        }
        m_SACSlider.setEnabled(sacEnabled);
        m_SACValueLabel.setEnabled(sacEnabled);
        m_SACTitleLabel.setEnabled(sacEnabled);
    }

    /**
     * Returns whether or not the SAC Collar controls are enabled.
     * Sometimes we need to force the collar off due to no correction collar
     * definition on a scope.
     * @return True if enabled, otherwise false.
     */
    public boolean isSACCollarEnabled()
    {
         // The slider's enabled state stands for the whole group, because setSACCollarEnabled
         // always changes them together.
         return m_SACSlider.isEnabled();
    }

    /**
     * Gets the SAC Collar value, without adjusting for resolution multiplier.
     * @return the SAC value.
     */
    public float getSACCollarValue()
    {
        return m_SACCollarValue;
    }

    /**
     * Each branch ends in setSACCollarEnabled, which sets both labels again. Their final state
     * therefore follows the protocol-type and lens checks rather than the two lines above.
     */
    public void lockUI()
    {
        m_SACValueLabel.setEnabled(false);
        m_SACTitleLabel.setEnabled(false);
        // A protocol type of 1 disables the collar controls whatever lens is selected.
        if (BoxerAppWindow.getSharedInstance().getCurrentProtocolType() == 1)
            {
                setSACCollarEnabled(false);
            } else
            {
                int id = getSelectedLensId();
                if (id != -1)
                {
                    ICLen selectedLens = ICScanner.getSharedInstance().getICLenList().getLensById(id);
                    if (selectedLens != null && selectedLens.isSACCollarRangeDefined())
                    {
                        setSACCollarEnabled(true);
                    } else
                    {
                        setSACCollarEnabled(false);
                    }
                } else
                {
                    setSACCollarEnabled(false);
                }
            }
    }

    /**
     * Expects a current protocol with objective info. Ids of zero or below are reported as -1,
     * which callers treat as no lens selected.
     */
    public int getSelectedLensId()
    {
    	int id = -1;
    	ObjectiveLensInfo olinfo = ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo();
    	id = olinfo.getId();
    	if (id <= 0)
    		id = -1;
        return id;
    }

    /**
     * Applies the same lens check as lockUI, without the protocol-type test.
     */
    public void unlockUI()
    {
        int id = getSelectedLensId();
        if (id != -1)
        {
            ICLen selectedLens = ICScanner.getSharedInstance().getICLenList().getLensById(id);
            if (selectedLens != null && selectedLens.isSACCollarRangeDefined())
            {
                setSACCollarEnabled(true);
            }
            else
                setSACCollarEnabled(false);
        }
        else
            setSACCollarEnabled(false);

    }

    /**
     * Maps the lens's unit multiplier to display units: 1000 gives mm, 100 gives *100 µm and 10
     * gives *10 µm, written as HTML entities because the title label is HTML. Any other
     * multiplier, or no lens, gives a blank. Parentheses, as in "(mm)", are added only when a lens
     * was found.
     */
    public String getSacUnits(boolean parens)
    {
        int id = getSelectedLensId();
        ICLen selectedLens = ICScanner.getSharedInstance().
                getICLenList().getLensById(id);
        String unit = " ";
        if (selectedLens!=null)
        {
            if (selectedLens.getSACCollarUnitMultiplier() == 1000)
                unit = "mm";
            else if (selectedLens.getSACCollarUnitMultiplier() == 100)
                unit = "*100&micro;m";
            else if (selectedLens.getSACCollarUnitMultiplier() == 10)
                unit = "*10&micro;m";
            if (parens)
                unit="("+unit+")";
        }
        return unit;
    }

    /**
     * The 10-pixel red dot used in the legend; its size is also used for the marker drawn on the
     * slider.
     */
    private class RedDot extends JPanel
    {
        public static final int DotSize = 10;

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2d = (Graphics2D) g;

            g.setColor(Color.RED.darker());
            g.fillOval(0,0, DotSize, DotSize);
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(DotSize, DotSize);
        }
    }

    /**
     * Adds the nominal marker to a JSlider. Under the Synth look and feel it replaces track-click
     * scrolling with a flag; under any other UI, track clicks scroll as usual and the flag is
     * never set.
     */
    private class SacSliderControl extends JSlider
    {
        private float m_Nominal = 0f;
        private boolean m_ClickedInTrack;
        
        public SacSliderControl(int orientation, int min, int max, int init)
        {
            super(orientation, min, max, init);
            
            if (this.getUI() instanceof SynthSliderUI)
            {
                SynthSliderUI ssUI = new SynthSliderUI(this)
                {
                    @Override
                    protected void scrollDueToClickInTrack(int direction)
                    {
                        // super is not called, so a click in the track does not move the thumb;
                        // the panel's change listener reads and clears the flag.
                        m_ClickedInTrack = true;
                    }
                };
                this.setUI(ssUI);
            }
        }
        
        public boolean isClickInTrack()
        {
            return m_ClickedInTrack;
        }
        
        public void setClickInTrack(boolean clicked)
        {
            m_ClickedInTrack = clicked;
        }

        /**
         * Set the relative position as a fraction from 0-1
         * of the red dot.
         */
        public void setDotRelativePosition(float rel)
        {
            m_Nominal = rel;
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;

            g.setColor(Color.RED.darker());
            int thumbSize = UIManager.getDefaults().getInt("Slider.thumbWidth");
            // Places the dot's centre at half a thumb plus the rest of the width times the
            // fraction. For example, width 200, thumb 20 and rel 0.25 give (int)(0.5 + 10 + 45) =
            // 55. A fraction of -10000 moves it far outside the visible area.
            int dotPos = (int)(0.5+(0.5 * thumbSize) + (this.getSize().width - thumbSize) * m_Nominal);
            g.fillOval(dotPos-RedDot.DotSize/2, getSize().height/2, RedDot.DotSize, RedDot.DotSize);
        }
    }

    /**
     * Keeps the protocol's collar value at the nominal plate setting when the device, protocol or
     * objective changes. The panel also reads the unclamped nominal from here to place the dot.
     */
    private static class SacValueManager implements CurrentProtocolListener, ObjectiveListener, DeviceListener
    {
        public SacValueManager()
        {
            // Register this as a current protocol listener so we can adjust the
            // SAC collar value for the new protocol
            EventNotifier.addPropertyListener("protocol.device", this);
            EventNotifier.addPropertyListener("protocol.protocol", this);
            EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);

        }
        
        /**
         * Only for the current protocol and a known lens. An out-of-range nominal triggers a
         * warning, even while the protocol is still loading. Otherwise, outside loading, the
         * clamped nominal goes into the protocol and to the hardware.
         */
        @Override
        public void deviceChanged(DeviceEvent deviceEvent)
        {
            if (!deviceEvent.isFromCurrentProtocol())
                return;
            
            AcquisitionProtocol protocol = deviceEvent.getProtocol();
            ICLen lens = protocol.getObjectiveLensInfo().getId() > 0
                    ? ICScanner.getSharedInstance().
                            getICLenList().getLensById(protocol.getObjectiveLensInfo().getId())
                    : null;
            
            if (lens == null)
                return;            
            AtomicBoolean outOfRange = new AtomicBoolean(false);
            float nominal = getNominal(true, outOfRange);
            if (outOfRange.get())
            {
                _notifyNoSACAdjust();
                return;
            }
            
            // Leave the collar alone while the protocol is still loading
            if (protocol.getProtocolState() == AcquisitionProtocol.ProtocolState.LOADING)
                return;

            protocol.getObjectiveLensInfo().setSac_collar(nominal);
            ScanManager.getSharedInstance().setCorrectionCollarPosition(lens.getId(), nominal, false);
            // The message converts lens units to millimetres; with a multiplier of 100, a nominal
            // of 1.7 becomes 0.001 * 100 * 1.7 = 0.17 mm. A nominal of zero produces no message.
            if (nominal != 0)
                EventNotifier.notifyMainFrameRequest(3, 
                        "SAC Collar Adjusted", 
                        String.format("The SAC collar has been set to %.2fmm for the new device.", 
                            0.001f * lens.getSACCollarUnitMultiplier() * nominal));
        }

        @Override
        public void protocolChange(CurrentProtocolEvent protocolEvent)
        {
            AcquisitionProtocol protocol = protocolEvent.getProtocol();
            if (protocol == null)
                return;
            // A new protocol gets the clamped nominal. A loaded protocol has its own stored value
            // written back through the setter unchanged.
            if (protocol.isNew())
            {
                AtomicBoolean outOfRange = new AtomicBoolean(false);
                float nominal = getNominal(true, outOfRange);
                if (outOfRange.get())
                {
                    _notifyNoSACAdjust();
                    return;
                }
                
                protocol.getObjectiveLensInfo().setSac_collar(nominal);
            }
            else
            {
                // Re-store the existing correction collar value into the protocol
                protocol.getObjectiveLensInfo().setSac_collar(
                    (float) protocol.getObjectiveLensInfo().getSac_collar());
            }
        }
        
        @Override
        public void objectiveChange(ObjectiveEvent objEvent)
        {
            // For a new objective in the current protocol, the clamped nominal is stored in the
            // protocol even when the lens is unknown. In that case getNominal returns 0, and the
            // hardware is not touched.
            if (objEvent.isFromCurrentProtocol() && 
                objEvent.getReason() == ObjectiveEvent.Reason.NEW_OBJECTIVE)
            {
                // Set the slider position for the new lens, based on the
                // nominal plate thickness
                AcquisitionProtocol protocol = objEvent.getProtocol();
                ICLen lens = protocol.getObjectiveLensInfo().getId() > 0
                    ? ICScanner.getSharedInstance().
                            getICLenList().getLensById(protocol.getObjectiveLensInfo().getId())
                    : null;
                
                AtomicBoolean outOfRange = new AtomicBoolean(false);
                float nominal = getNominal(true, outOfRange);
                if (outOfRange.get())
                {
                    _notifyNoSACAdjust();
                    return;
                }

                protocol.getObjectiveLensInfo().setSac_collar(nominal);
                if (lens == null)
                    return;
                ScanManager.getSharedInstance().setCorrectionCollarPosition(lens.getId(), nominal, false);
                if (nominal != 0f)
                    EventNotifier.notifyMainFrameRequest(3, 
                            "SAC Collar Adjusted", 
                            String.format("The SAC collar has been set to %.2fmm for the new objective.", 
                                    0.001f * lens.getSACCollarUnitMultiplier() * nominal));
            }
        }

        /**
         * Returns the protocol's default collar value when the current lens has a defined range,
         * and 0 otherwise. With forSetting, it clamps to the range and flags values outside it, so
         * 1.7 on a 0–1.5 range returns 1.5 with the flag set. The flag is only ever set, never
         * cleared, so callers pass a fresh false one.
         */
        float getNominal(boolean forSetting, AtomicBoolean outOfRange)
        {
            float result = 0f;
            AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
            if (protocol != null)
            {
                ICLen lens = protocol.getObjectiveLensInfo().getId() > 0
                    ? ICScanner.getSharedInstance().
                            getICLenList().getLensById(protocol.getObjectiveLensInfo().getId())
                    : null;

                if (lens != null && lens.isSACCollarRangeDefined())
                {
                    double min = lens.getSACCollarRangeMin();
                    double max = lens.getSACCollarRangeMax();
                    result = protocol.getDefaultSACCollarValue();                
                    
                    if (forSetting)
                    {
                        if (result < min || result > max)
                            outOfRange.set(true);
                        result = (float) Math.max(min,Math.min(max, result));
                    }
                }
            }
            return result;
        }
        
        /**
         * Deferred to the Swing event thread, so it acts on whichever protocol is current when it
         * runs. It writes that protocol's collar value back unchanged, logs the warning and asks
         * the main frame to show it.
         */
        private void _notifyNoSACAdjust()
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                    protocol.getObjectiveLensInfo().setSac_collar((float) protocol.getObjectiveLensInfo().getSac_collar());
                    String message = "The plate bottom thickness is outside the adjustment range of the SAC collar of the current objective lens.";
                    Debug.warn(message);
                    EventNotifier.notifyMainFrameRequest(3, 
                            "Can't Adjust SAC Collar", 
                            message);
                }
            });
            
        }
    }

}
