/*
 * Shows a drop-down button whose popup menu picks the thumbnail resolution drawn during
 * acquisition, or turns thumbnails off. The popup is built once from the configured minimum and
 * maximum thumbnail sizes, capped by the camera's rows and columns. Choosing an entry writes it to
 * the shared PerformanceManager. The button also listens for "performance" events and re-checks
 * the matching entry when "acq_thumbnails" changes, so the menu follows changes made elsewhere.
 * The constructor must create the popup before setting its selection or registering the listener,
 * since the event handler reads that popup.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PerformancePropertyEvent;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.lookandfeel.IUICheckBoxMenuItem;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * A user-interface component for selecting thumbnail resolutions displayed
 * during acquisition
 */
public class AcquisitionThumbnailToggleButton extends DropDownButton implements
    PerformancePropertyListener {
  
  private _ValueViewPopupMenu m_PopupMenu;
  
  /**
   * Static, so the icon is loaded once when the class loads and is shared by every button.
   */
  private static ImageIcon m_Icon =
      SimpleImageIcon.loadImageIcon("/images/plate20b.gif");
  
  /**
   * Instantiates a view button with the attached value view popup menu.
   */
  public AcquisitionThumbnailToggleButton() {
    super(m_Icon);
    setMargin(new Insets(2,2,2,2));
    setForeground(Color.gray);
    this.setToolTipText(
      "<HTML>By default, the plate view displays thumbnails of the images collected"
      + "<BR>during acquisition. In some cases, the resources needed to generate the thumbnails can slow the acquisition."
      + "<BR>Lower the resolution of the thumbnails or turn them off to display a default black box instead of the image"
      + "<BR>thumbnails during acquisition.");
    
    m_PopupMenu = new _ValueViewPopupMenu();
    this.setMenu(m_PopupMenu);
    
    // Starts from the stored resolution; if no menu entry equals it, no entry is checked.
    m_PopupMenu.setSelected(PerformanceManager.getSharedInstance().
        getAcquisitionThumbnailResolution());
    
    // This component should show the latest data regardless,
    // so we add the component as an event listener so it updates itself upon
    // any changes to the thumbnail options
    EventNotifier.addPropertyListener("performance", this);
  }

  @Override
  public void performancePropertyChange(PerformancePropertyEvent event) {
    // Events for other properties, or with a value that is not a Dimension, are ignored.
    if (event.getProperty().equals("acq_thumbnails") &&
        event.getValue() instanceof Dimension) {
      Dimension dim = (Dimension) event.getValue();
      m_PopupMenu.setSelected(dim);
    }
  }
  
  /**
   * The pop up menu for the AcquisitionThumbnailToggleButton.
   */
  private class _ValueViewPopupMenu extends JPopupMenu implements ActionListener {
    
    /**
     * Groups the check items so that checking one unchecks the rest.
     */
    private ButtonGroup m_ButtonGroup;
    
    public _ValueViewPopupMenu() {
      m_ButtonGroup = new ButtonGroup();
      
      BoxerApplicationConfigInfo config = 
          BoxerConfigEngine.getSharedInstance().
          getBoxerApplicationConfigInfo();
      int minX = config.getAcqThumbnailMinWidth();
      int minY = config.getAcqThumbnailMinHeight();
      int maxX = config.getAcqThumbnailMaxWidth();
      int maxY = config.getAcqThumbnailMaxHeight();

      int rows = ICScanner.getSharedInstance().getCamera().getRows();
      int cols = ICScanner.getSharedInstance().getCamera().getColumns();
  
      // When either maximum exceeds the camera, both maxima take the camera size. For example, a
      // 512x512 maximum on a camera with 2048 columns and 256 rows becomes 2048x256.
      if (maxY > rows || maxX > cols) {
        maxY = rows;
        maxX = cols;
      }

      // Add the turn off option first
      _addStdItem(new Dimension(), this);
      // The zero-size Off entry was added just before this, so it always comes first in the menu.
      List<Dimension> list = PanelDataCacheManager2.getPossibleThumbnailSizes(
          minX, minY, maxX, maxY);
      for (Dimension dim : list) {
        _addStdItem(dim, this);
      }
    }
    
    public void setSelected(Dimension dim) {
      Enumeration<AbstractButton> items = m_ButtonGroup.getElements();
      while (items.hasMoreElements()) {
        AbstractButton item = items.nextElement();
        if (item instanceof _DimensionItem) {
          // Dimension.equals compares width and height, so a 0x0 value checks the Off entry.
          // Values with no matching entry leave the current check unchanged.
          if (((_DimensionItem)item).m_Dim.equals(dim)) {
            item.setSelected(true);
          }
        }
      }
    } 
    
    /**
     * The popup itself is passed as the listener, so every item reports to actionPerformed below.
     */
    private void _addStdItem(Dimension dim, ActionListener lst) {
      JCheckBoxMenuItem item = new _DimensionItem(dim);
      item.addActionListener(lst);
      m_ButtonGroup.add(item);
      this.add(item);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() instanceof _DimensionItem) {
        _DimensionItem item = (_DimensionItem) e.getSource();
        // Update the performance config's thumbnail setting
        PerformanceManager.getSharedInstance().
            setAcquisitionThumbnailResolution(item.m_Dim);
        // The notice appears after the setting is already saved. A side over 128 triggers it, so
        // 256x128 does and 128x128 does not.
        if (item.m_Dim.width > 128 || item.m_Dim.height > 128) {
          JOptionPane.showMessageDialog(null,
              "High resolution thumbnails will consume memory "
              + "and may slow acquisition.", "Notice",
              JOptionPane.INFORMATION_MESSAGE);
        }
      }
    }
  }
  
  /**
   * A check menu item holding a thumbnail resolution option.
   */
  private class _DimensionItem extends IUICheckBoxMenuItem {
    public Dimension m_Dim;
    public _DimensionItem(Dimension dim) {
      // An entry of 64x48 is labelled "64x48". A zero width or height shows a bold "Off" label.
      super( (dim.width != 0 && dim.height != 0) ?
          String.format("%dx%d", dim.width, dim.height) :
            "<HTML><B>Off");
      m_Dim = dim;
    }
  }
}
