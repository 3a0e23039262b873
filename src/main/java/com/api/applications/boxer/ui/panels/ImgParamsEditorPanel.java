/*
 * Edits a channel's acquisition parameters on three cards of spinners in a CardLayout: Z stack,
 * depth of field, and frames to average. show picks the card from the image mode name.
 * updateGuiInfoFromChannel loads every spinner from a Wavelength, validateAndCorrect adjusts the Z
 * stack spinners, and retrieveChannelInfoFromGui writes back only the fields of the card that the
 * channel's mode selects. The Z stack spinners fire EDITZSTACK on every change, except while
 * m_IsListening is false during loads and corrections.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.panels.ChannelEditPanel.EditorType;
import com.api.applications.boxer.utils.BoxerNumberSpinner;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The parameters of a channel's image mode: the Z stack (slices, start and step) of the 3-D and
 * 2.5-D modes, the slices and depth-of-field factor of the transmitted-light and signal max modes,
 * and the frames to average of the others. A user edit of the Z stack fires the property
 * "EDITZSTACK" with the new value.
 */
@SuppressWarnings("serial")
public class ImgParamsEditorPanel extends JPanel
{
    private static final String ZSTACK_CARD = "ZSTACK";
    private static final String DOF_CARD = "DOF";
    private static final String FRAMES_CARD = "FRAMES";

    private CardLayout m_Layout = new CardLayout();
    private BoxerNumberSpinner m_SlicesSpinner = ChannelEditPanel.createEditor(EditorType.ZSLICE);
    private BoxerNumberSpinner m_StartSpinner = ChannelEditPanel.createEditor(EditorType.ZSLICE);
    private BoxerNumberSpinner m_StepSpinner = ChannelEditPanel.createEditor(EditorType.ZSTEP);
    /**
     * This is a second slices spinner for the depth-of-field card, because a Swing component can
     * sit in only one parent at a time.
     */
    private BoxerNumberSpinner m_DofSlicesSpinner = ChannelEditPanel.createEditor(EditorType.ZSLICE);
    private BoxerNumberSpinner m_DofSpinner = ChannelEditPanel.createEditor(EditorType.DOF_FACTOR);
    private BoxerNumberSpinner m_FramesSpinner = ChannelEditPanel.createEditor(EditorType.FRAME_AVG);
    /**
     * False while the panel shows a channel, so that only user edits fire "EDITZSTACK".
     */
    private boolean m_IsListening = true;

    /**
     * @param editable false to show the parameters without letting the user change them.
     */
    public ImgParamsEditorPanel(boolean editable)
    {
        setLayout(m_Layout);
        // The start index may be 0, and it stays 0 until a channel is loaded.
        m_StartSpinner.setMinimum(0);
        m_StartSpinner.setValue(0.0);
        m_StartSpinner.setToolTipText("The slice at the focus plane; the stack starts this many slices below it.");
        add(_card(new String[] { "Z Slices:", "Z Start:", "Z Step (\u00b5m):" }, m_SlicesSpinner, m_StartSpinner, m_StepSpinner), ZSTACK_CARD);
        add(_card(new String[] { "Z Slices:", "DOF Factor:" }, m_DofSlicesSpinner, m_DofSpinner), DOF_CARD);
        add(_card(new String[] { "Frames to Average:" }, m_FramesSpinner), FRAMES_CARD);
        for (BoxerNumberSpinner spinner : new BoxerNumberSpinner[] { m_SlicesSpinner, m_StartSpinner, m_StepSpinner })
        {
            // Only the three Z stack spinners get this listener; edits on the other cards fire
            // nothing.
            spinner.addChangeListener(event ->
            {
                if (m_IsListening)
                {
                    // With a null old value the property change is always delivered, even when the
                    // value equals one sent before. The value sent is that of the edited spinner
                    // only.
                    firePropertyChange("EDITZSTACK", null, spinner.getValue());
                }
            });
        }
        for (BoxerNumberSpinner spinner : new BoxerNumberSpinner[] { m_SlicesSpinner, m_StartSpinner, m_StepSpinner, m_DofSlicesSpinner,
            m_DofSpinner, m_FramesSpinner })
        {
            // The spinners are disabled rather than removed, so a read-only panel still shows the
            // values.
            spinner.setEnabled(editable);
        }
    }

    private JPanel _card(String[] labels, BoxerNumberSpinner... spinners)
    {
        JPanel card = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Labels and spinners are paired by index, so labels must have at least as many entries as
        // there are spinners.
        for (int i = 0; i < spinners.length; i++)
        {
            c.gridy = i;
            c.gridx = 0;
            // Labels keep their natural width, and the spinners take all the extra width.
            c.weightx = 0;
            card.add(new JLabel(labels[i]), c);
            c.gridx = 1;
            c.weightx = 1;
            card.add(spinners[i], c);
        }
        return card;
    }

    /**
     * Shows the parameters of the named image mode.
     */
    public void show(String modeName)
    {
        m_Layout.show(this, _cardOf(modeName));
    }

    private static String _cardOf(String modeName)
    {
        // A mode name that matches none of these eight types, including a name that is not valid,
        // gets the frames card.
        if (_isMode(modeName, ImageModeConfig.IMAGE_TYPE_3D) || _isMode(modeName, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
            || _isMode(modeName, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY) || _isMode(modeName, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D))
        {
            return ZSTACK_CARD;
        }
        if (_isMode(modeName, ImageModeConfig.IMAGE_TYPE_DIC) || _isMode(modeName, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST)
            || _isMode(modeName, ImageModeConfig.IMAGE_TYPE_SIGNAL_MAX) || _isMode(modeName, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE))
        {
            return DOF_CARD;
        }
        return FRAMES_CARD;
    }

    private static boolean _isMode(String modeName, int type)
    {
        return ImageModeConfig.isMatchingAndValid(modeName, type);
    }

    /**
     * Shows the channel's parameters.
     */
    public void updateGuiInfoFromChannel(Wavelength wave)
    {
        // Listening is switched off while the spinners are loaded, so these changes fire no
        // EDITZSTACK. The finally block turns it back on even when reading the channel throws.
        m_IsListening = false;
        try
        {
            // Both slice spinners get the same count, so the depth-of-field card shows the same
            // slices as the Z stack card.
            m_SlicesSpinner.setValue((double) wave.getNumZ_steps());
            m_StartSpinner.setValue((double) wave.getZ_start_index());
            m_StepSpinner.setValue(wave.getZ_step_um());
            m_DofSlicesSpinner.setValue((double) wave.getNumZ_steps());
            m_DofSpinner.setValue(wave.getDOF_Factor());
            m_FramesSpinner.setValue((double) wave.getFramesToAvg());
        }
        finally
        {
            m_IsListening = true;
        }
    }

    /**
     * Writes the parameters of the channel's image mode into the channel.
     */
    public void retrieveChannelInfoFromGui(Wavelength wave)
    {
        // The card is worked out from the channel's own mode, not from the card on screen, so the
        // channel's mode decides which fields are written.
        String card = _cardOf(wave.getImageModeName());
        if (card.equals(ZSTACK_CARD))
        {
            wave.setNumZ_steps(_int(m_SlicesSpinner));
            wave.setZ_start_index(_int(m_StartSpinner));
            wave.setZ_step_um(((Number) m_StepSpinner.getValue()).doubleValue());
            // Z stack modes always average a single frame.
            wave.setFramesToAvg(1);
        }
        else if (card.equals(DOF_CARD))
        {
            wave.setNumZ_steps(_int(m_DofSlicesSpinner));
            // The Z start and step are left as they already were in the channel.
            wave.setDOF_Factor(((Number) m_DofSpinner.getValue()).doubleValue());
            wave.setFramesToAvg(1);
        }
        else
        {
            // Frame-averaging modes always take a single slice.
            wave.setNumZ_steps(1);
            wave.setFramesToAvg(_int(m_FramesSpinner));
        }
    }

    /**
     * Corrects the shown parameters for the channel's image mode: a Z stack of at least 3 slices,
     * starting within the stack.
     */
    public void validateAndCorrect(Wavelength wave)
    {
        // These corrections are made by code, so they fire no EDITZSTACK either.
        m_IsListening = false;
        try
        {
            // Example: a 3-D or projection channel with 1 slice and a start of 2 gets 3 slices,
            // and its start stays 2, because 2 lies within 0 to 2.
            if (wave.is3DorProjection() && _int(m_SlicesSpinner) < 3)
            {
                m_SlicesSpinner.setValue(3.0);
            }
            // This check runs for every mode. The start is capped at the last slice, so with 3
            // slices a start of 5 becomes 2.
            if (_int(m_StartSpinner) > _int(m_SlicesSpinner) - 1)
            {
                m_StartSpinner.setValue((double) (_int(m_SlicesSpinner) - 1));
            }
        }
        finally
        {
            m_IsListening = true;
        }
    }

    /**
     * @return the size that holds the largest set of parameters.
     */
    public Dimension getMaxSize()
    {
        return getPreferredSize();
    }

    private static int _int(BoxerNumberSpinner spinner)
    {
        // The value is rounded half up, so 2.5 gives 3 and 2.4 gives 2.
        return (int) Math.round(((Number) spinner.getValue()).doubleValue());
    }
}
