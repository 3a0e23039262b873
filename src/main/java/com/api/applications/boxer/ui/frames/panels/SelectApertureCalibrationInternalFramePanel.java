/*
 * Builds a Swing panel that shows each configured objective lens against each light-source column,
 * with a calibration date label, a calibrate button and a delete button for every lens and
 * light-source pair. The three widgets for a pair are stored in three maps under the same GalvoKey
 * string. _refresh matches those keys against the galvo coordinates the instrument returns to set
 * dates and enable buttons. _refresh runs at construction, on open(), after a confirmed delete,
 * and when a main-frame request event with id 8 arrives. _createSelectionPanel must fill the maps
 * before any refresh reads them.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.GalvoCoords;
import com.api.applications.boxer.data.GalvoKey;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.RefreshApertureCalibrationDialog;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Acts both as the panel content and as the listener for main-frame requests, so outside events
 * can make it re-read calibration state.
 */
public class SelectApertureCalibrationInternalFramePanel extends JPanel
    implements IRefreshApertureCalibrationUI, MainFrameListener {

  public static final String FRAME_TITLE = "Aperture Calibration";
  private BoxerAppWindow m_MainFrame = null;
  private JEditorPane m_HtmlPane = null;
  private final String m_FirstCardTitle =
      "<html><body><font size=\"3\" color=\"#000000\" " + "face=\"Arial\">"
          + "Aperture Calibration will synchronize the illumination line to the center of the confocal aperture."
          + "</font></body></html>";
  private JButton m_CloseButton;
  /**
   * These three maps share one key set, the GalvoKey string for a lens id and light-source name,
   * so _refresh can find every widget of a pair by that one key.
   */
  private HashMap<String, JLabel> m_DateLabelMap = new HashMap<>();
  private HashMap<String, JButton> m_CalibrateButtonMap = new HashMap<>();
  private HashMap<String, JButton> m_DeleteButtonMap = new HashMap<>();
  /**
   * Lens id used only to build the fall-back calibration key in _refresh.
   */
  private int m_10XLensId = 12111;

  public SelectApertureCalibrationInternalFramePanel(BoxerAppWindow mainFrame) {
    setLayout(new BorderLayout());
    m_MainFrame = mainFrame;

    // The grid has to exist before _refresh, because _refresh writes into m_HtmlPane and the map
    // widgets; calling it first would hit a null pane and empty maps.
    JPanel centralPanel = _createSelectionPanel();
    add(centralPanel, BorderLayout.CENTER);

    _refresh();
    // Registered last, so a request event can only trigger a refresh once the widgets are built.
    EventNotifier.addPropertyListener("mainframe.request", this);

    Debug.info(this, "Finish creating Internal Frame " + this.getClass().getName());
  }

  private JPanel _createSelectionPanel() {
    JPanel wizardPanel = new JPanel();
    wizardPanel.setLayout(new BorderLayout());
    wizardPanel.setBorder(GuiUtil.etchedBorder);

    m_HtmlPane = new JEditorPane();
    m_HtmlPane.setEditable(false);

    // Use an HTML renderer
    m_HtmlPane.setContentType("text/html");

    m_HtmlPane.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(10, 10, 10, 5)));
    wizardPanel.add(m_HtmlPane, BorderLayout.NORTH);

    m_HtmlPane.setText(m_FirstCardTitle);

    m_CloseButton = new JButton("Close");
    JPanel closePanel = new JPanel();
    closePanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    closePanel.add(m_CloseButton);

    wizardPanel.add(closePanel, BorderLayout.SOUTH);

    JPanel calibrationStartPanel = new JPanel();
    calibrationStartPanel.setLayout(new GridBagLayout());
    calibrationStartPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(20, 20, 20, 20)));

    int gridRow = 0;
    int gridCol = 0;
    // Both fonts are derived from the Close button's font, so the grid keeps the look-and-feel's
    // base font at a larger size.
    Font boldFont = m_CloseButton.getFont().deriveFont(Font.BOLD, 14.0f);
    Font f = m_CloseButton.getFont().deriveFont(14.0f);

    // These names become part of every GalvoKey built below, so on BlueFin the first column's keys
    // use "405" in place of "UV".
    String[] lightSourceColumns = new String[] {"UV", "RGB"};
    if (BaseApplication.isBlueFin()) {
      lightSourceColumns[0] = "405";
      lightSourceColumns[1] = "RGB";
    }

    List<DeltaVisionObjectiveLensConfigInfo> dvObjectiveLensConfigList =
        DeltaVisionObjectiveLensConfigEngine.getInstance().getDVObjectiveLensConfigList();
    // Columns:
    // --------
    // Objective, then a set of date/refresh/delete columns per light source
    JLabel lensHeader = new JLabel("Objective", SwingConstants.CENTER);
    lensHeader.setFont(boldFont);
    lensHeader.setToolTipText(
        "For best results, calibrate the aperture of "
            + "each objective lens. "
            + "The 10X/0.45 objective lens (and 488nm laser) will be used as a fall-back.");
    calibrationStartPanel.add(
        lensHeader,
        new GridBagConstraints(
            gridCol,
            gridRow,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    gridCol++;

    // Each light-source header spans two grid columns, matching the calibrate and delete buttons
    // laid out beneath it.
    for (String lightSourceName : lightSourceColumns) {
      JLabel dateHeader = new JLabel(lightSourceName, SwingConstants.CENTER);
      dateHeader.setFont(boldFont);
      dateHeader.setToolTipText(
          "Laser color/wavelength of the conditions that need to be calibrated."
              + " The red, green, and blue (\"RGB\") lasers use the same calibration.");
      calibrationStartPanel.add(
          dateHeader,
          new GridBagConstraints(
              gridCol,
              gridRow,
              2,
              1,
              1.0,
              0.0,
              GridBagConstraints.WEST,
              GridBagConstraints.BOTH,
              new Insets(0, 0, 0, 0),
              0,
              0));
      gridCol += 2;
    }

    // Columns: date label | refresh button | delete button
    // --------
    m_DateLabelMap.clear();
    m_CalibrateButtonMap.clear();
    m_DeleteButtonMap.clear();

    gridCol = 0;
    gridRow++;

    // Each lens takes two grid rows. With two light sources, the first lens has its label in
    // column 0 over rows 1 and 2, date labels at columns 1 and 3 in row 1, and buttons at columns
    // 1, 2, 3 and 4 in row 2. The next lens starts at row 3.
    for (DeltaVisionObjectiveLensConfigInfo dvObjectiveLensConfigInfo :
        dvObjectiveLensConfigList) {
      // The magnification is rounded to a whole number, so 9.6 gives "10X". With an id of 5 the
      // key label is "10X_5", and a numerical aperture of 0.45 gives the visible text "10X/0.45".
      String mag =
          String.format("%dX", Math.round(dvObjectiveLensConfigInfo.getMagnification()));
      String objectiveLbl = String.format("%s_%d", mag, dvObjectiveLensConfigInfo.getId());
      String objectiveLblText =
          String.format("%s/%.2f", mag, dvObjectiveLensConfigInfo.getNumericalAperture());

      JLabel objectiveLabel = new JLabel(objectiveLblText, SwingConstants.CENTER);
      objectiveLabel.setBorder(BorderFactory.createLineBorder(Color.black));
      objectiveLabel.setToolTipText(
          "For best results, calibrate each objective lens. "
              + "The 10X/0.45 objective lens (and 488nm laser) will be "
              + "used as a fall-back.");
      objectiveLabel.setFont(boldFont);
      calibrationStartPanel.add(
          objectiveLabel,
          new GridBagConstraints(
              gridCol,
              gridRow,
              1,
              2, // The objective label spans the date row and the button row
              1.0,
              0.0,
              GridBagConstraints.CENTER,
              GridBagConstraints.BOTH,
              new Insets(0, 0, 0, 0),
              0,
              0));
      gridCol++;
      for (String lightSource : lightSourceColumns) {
        // The same key string goes into all three maps and is rebuilt the same way in DeleteAction
        // and _refresh, so the three must stay in agreement.
        String calibrationKey = new GalvoKey(dvObjectiveLensConfigInfo.getId(), lightSource).toString();

        JLabel calibrationDate = new JLabel("No Date", SwingConstants.CENTER);
        m_DateLabelMap.put(calibrationKey, calibrationDate);
        calibrationDate.setFont(f);
        calibrationDate.setToolTipText(
            "The date of the last aperture calibration for this "
                + "combination of objective lens and laser.");
        calibrationDate.setBorder(BorderFactory.createLineBorder(Color.black));
        calibrationStartPanel.add(
            calibrationDate,
            new GridBagConstraints(
                gridCol,
                gridRow,
                2,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));

        // The action captures the lens label, lens id and light source, so a click needs no lookup
        // in the grid to know which pair it belongs to.
        JButton refreshButton =
            new JButton(
                new CalibrateAction(
                    objectiveLbl, Integer.valueOf(dvObjectiveLensConfigInfo.getId()),
                    lightSource));
        m_CalibrateButtonMap.put(calibrationKey, refreshButton);
        refreshButton.setToolTipText(
            "Recalibrate the galvo/row coordinates " + "of the confocal laser aperture.");
        refreshButton.setBorder(BorderFactory.createLineBorder(Color.black));
        calibrationStartPanel.add(
            refreshButton,
            new GridBagConstraints(
                gridCol,
                gridRow + 1,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                5,
                5));

        JButton deleteButton =
            new JButton(
                new DeleteAction(
                    objectiveLbl, Integer.valueOf(dvObjectiveLensConfigInfo.getId()),
                    lightSource));
        m_DeleteButtonMap.put(calibrationKey, deleteButton);
        deleteButton.setBorder(BorderFactory.createLineBorder(Color.black));
        deleteButton.setToolTipText(
            "Delete the existing aperture calibration. " + "Use the fall-back calibration from the 10X/0.45 with RGB laser.");
        calibrationStartPanel.add(
            deleteButton,
            new GridBagConstraints(
                gridCol + 1,
                gridRow + 1,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                5,
                5));

        gridCol += 2;
      }

      // Return to column 0 and skip both rows this lens used.
      gridCol = 0;
      gridRow += 2;
    }

    wizardPanel.add(calibrationStartPanel, BorderLayout.CENTER);

    return wizardPanel;
  }

  @Override
  public void open() {
    _refresh();
  }

  /**
   * Resets the header text, then fetches all stored galvo coordinates from the instrument in one
   * query. It sets each date label, sizes the labels alike, and enables the buttons depending on
   * whether each key and the fall-back key are present.
   */
  private void _refresh() {
    m_HtmlPane.setText(m_FirstCardTitle);
    try {
      String formatString = "yyyy-MMM-dd HH:mm:ss";
      TimeZone gmt = TimeZone.getTimeZone("UTC");
      SimpleDateFormat formatter = new SimpleDateFormat(formatString);
      // Retrieve galvo coordinates from IC
      HashMap<String, GalvoCoords> coordsMap = ScanManager.getSharedInstance().getICCommands().galvoGetAgsCoords();

      // Dates
      for (Entry<String, JLabel> e : m_DateLabelMap.entrySet()) {
        JLabel l = e.getValue();

        if (coordsMap.containsKey(e.getKey())) {
          // The stored time is taken as seconds and turned into milliseconds. The cast applies
          // before the multiply, so the product is computed in long and large values do not
          // overflow int; 90 gives 90000 ms.
          Date d = new Date(1000 * (long) coordsMap.get(e.getKey()).time);
          String dateString = formatter.format(d);
          l.setText(dateString);
        } else {
          l.setText("No Date");
        }
      }

      // The widest preferred size among the date labels is applied to all of them, so the date
      // columns line up. With no labels the loop does nothing.
      Dimension preferredSize = new Dimension(0, 0);
      for (JLabel l : m_DateLabelMap.values()) {
        if (l.getPreferredSize().width > preferredSize.width) {
          preferredSize = l.getPreferredSize();
        }
      }

      for (JLabel l : m_DateLabelMap.values()) {
        l.setPreferredSize(preferredSize);
      }

      // On BlueFin the fall-back key is rebuilt with "488", so the availability flag always
      // reflects the key that is actually used.
      GalvoKey fallbackCalibrationKey = new GalvoKey(m_10XLensId, "Blue");
      boolean isFallbackCalibrationAvailable =
          coordsMap.containsKey(fallbackCalibrationKey.toString());

      if (BaseApplication.isBlueFin()) {
        fallbackCalibrationKey = new GalvoKey(m_10XLensId, "488");
        isFallbackCalibrationAvailable =
            coordsMap.containsKey(fallbackCalibrationKey.toString());
      }
      // Delete buttons
      for (Entry<String, JButton> e : m_DeleteButtonMap.entrySet()) {
        JButton b = e.getValue();
        boolean enabled = false;

        // The delete button for the fall-back key is always disabled. Any other delete button is
        // enabled only when coordinates exist for its key, so "No Date" rows cannot be deleted.
        if (e.getKey().equals(fallbackCalibrationKey.toString())) {
          // Cannot delete the fall-back calibration
          b.setToolTipText(
              "The blue/488nm calibration with the 10X/0.45 objective "
                  + "serves as the baseline and cannot be deleted.");
          enabled = false;
        } else if (coordsMap.containsKey(e.getKey())) {
          enabled = true;
        }
        b.setEnabled(enabled);
      }

      // Calibrate buttons
      for (Entry<String, JButton> e : m_CalibrateButtonMap.entrySet()) {
        JButton b = e.getValue();
        b.setEnabled(
            e.getKey().equals(fallbackCalibrationKey.toString())
                || isFallbackCalibrationAvailable);
      }
    } catch (Exception ee) {
      ee.printStackTrace();
    }
  }

  public JButton getCloseButton() {
    return m_CloseButton;
  }

  @Override
  public void setProcessInfoMessage(String msg) {}

  @Override
  public void setProcessInfoErrorMessage(String msg) {}

  /**
   * Opens the shared calibration dialog for one lens and light-source pair and marks the clicked
   * button.
   */
  private class CalibrateAction extends AbstractAction {

    private String m_ObjMag_ID;
    private int m_Id;
    private String m_Color;

    public CalibrateAction(String objMag_ID, int id, String color) {
      super("", SimpleImageIcon.loadImageIcon("/images/refresh1_24.gif"));
      m_ObjMag_ID = objMag_ID;
      m_Id = id;
      m_Color = color;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      IRefreshApertureCalibrationUI ui = RefreshApertureCalibrationDialog.getSharedInstance(m_MainFrame);

      // Remove old borders on all buttons
      for (Entry<String, JButton> kv : m_CalibrateButtonMap.entrySet()) {
        kv.getValue().setBorder(BorderFactory.createLineBorder(Color.black));
      }

      // Set new border on the current button
      if (e.getSource() instanceof JButton) {
        JButton b = ((JButton) e.getSource());
        b.setBorder(
            BorderFactory.createLineBorder(IUIResources.getStandardColor(IUIResources.StandardColor.BLUE_FOREGROUND), 2, true));
      }

      // The dialog is reset to this lens and light source, then its settings are cached, before it
      // opens, so it does not show the previous combination and restores the channel it cached.
      if (ui instanceof RefreshApertureCalibrationDialog) {
        RefreshApertureCalibrationDialog rad = (RefreshApertureCalibrationDialog) ui;
        rad.reset(m_ObjMag_ID, m_Id, m_Color);
        rad.cacheSettings();
      }
      // open() is called even when the shared instance is not a RefreshApertureCalibrationDialog;
      // in that case it opens without being reset to this pair.
      ui.open();
    }
  }

  /**
   * Asks for confirmation, then removes the stored coordinates for one lens and light-source pair.
   */
  private class DeleteAction extends AbstractAction {

    private String m_ObjMag_ID;
    private int m_Id;
    private String m_Color;

    public DeleteAction(String objMag_ID, int id, String color) {
      super("", SimpleImageIcon.loadImageIcon("/images/delete20.png"));
      m_ObjMag_ID = objMag_ID;
      m_Id = id;
      m_Color = color;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The key is rebuilt from the id and light source exactly as in _createSelectionPanel, so it
      // names the same stored entry that the grid shows.
      final String key = new GalvoKey(m_Id, m_Color).toString();

      int confirmation =
          JOptionPane.showConfirmDialog(
              null,
              String.format("Remove the %s/%s aperture calibration?", m_ObjMag_ID, m_Color),
              "Confirm Delete",
              JOptionPane.YES_NO_OPTION);
      if (confirmation == JOptionPane.YES_OPTION) {
        try {
          ScanManager.getSharedInstance().getICCommands().galvoRemoveAgsCoords(key);
          // The refresh runs only after a removal that did not throw, so the date and buttons show
          // "No Date" and disabled delete for the removed pair.
          _refresh();
        } catch (Exception ee) {
          ee.printStackTrace();
        }
      }
    }
  }

  @Override
  public void mainFrameRequest(MainFrameEvent event) {
    // Only request events with id 8 cause a refresh; all other ids are ignored.
    if (event.getId() == 8) {
      _refresh();
    }
  }
}
