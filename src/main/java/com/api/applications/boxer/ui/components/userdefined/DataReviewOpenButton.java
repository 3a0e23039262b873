/*
 * A split toolbar button whose main click opens an image stack file and whose drop-down menu lists
 * recently opened stacks. The recent paths are stored in PreferenceConfigInfo, oldest first. When
 * the image stack config changes for stack key 0 and that stack has a file, _updateMRU adds its
 * path or moves it to the end, keeps at most ten, and saves the list. MRUManagerXDCE then removes
 * the menu items it added earlier and inserts fresh ones at the top of the menu. Each item opens
 * its own path through OpenImageStackFileAction.exec.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImageStackConfigEvent;
import com.api.applications.boxer.listeners.ImageStackConfigListener;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIMenuItem;
import com.api.framework.util.SimpleImageIcon;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DataReviewOpenButton extends SplitToolbarButton implements ImageStackConfigListener {

    public static final String s_OpenImageStackString = "Open an image stack (XDCE file) from a previous scan...";

    public static final ImageIcon s_OpenImageStackIcon = SimpleImageIcon.loadImageIcon("/images/open20.png");

    /**
     * Tracks only the menu items it added itself, so a refresh can remove them without touching
     * other entries of the drop-down.
     */
    private MRUManagerXDCE m_MRUItems;

    public DataReviewOpenButton(BoxerAppWindow frame, IDataReviewRenderer renderer) {
        super(s_OpenImageStackIcon);
        setToolTipText(s_OpenImageStackString);
        Dimension d = new Dimension(50, UIUtility.getDefaultButtonHeight());
        setDropDownSize(5);
        setPreferredSize(d);
        setMaximumSize(d);
        setMinimumSize(d);

        // Places the drop-down directly below the button, offset by the button's height.
        setDropDownLocation(new Point(0, Double.valueOf(d.getHeight()).intValue()));
        addActionListener(new OpenImageStackFileAction(frame, renderer));

        // Fills the menu from the saved preferences as soon as the button is built.
        m_MRUItems = new MRUManagerXDCE(getMenu(), -2);
        m_MRUItems.updateMRUs();

        getMenu().addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });

        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        EventNotifier.addPropertyListener("imagestack.config", this);
    }

    /**
     * Binds one recent path to its menu item.
     */
    private class LocalOpenImageStackAction implements ActionListener {
        private Path m_Path;

        public LocalOpenImageStackAction(Path path) {
            m_Path = path;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OpenImageStackFileAction.exec(m_Path.toFile(), true);
        }
    }

    private class MRUManagerXDCE {
        private JPopupMenu m_Menu;

        private List<JMenuItem> m_Items = new ArrayList<JMenuItem>();

        private int m_Pos;

        public MRUManagerXDCE(JPopupMenu menu, int pos) {
            m_Menu = menu;
            m_Pos = pos;
        }

        protected List<String> getItems() {
            return PreferenceConfigInfo.getSharedInstance().getMostRecentXDCEs();
        }

        /**
         * Example: saved paths [a, b, c] give count 3, 2, 1. "3: a" is inserted at index 0, then
         * "2: b" above it, then "1: c" at the very top, so the newest file is listed first as 1.
         */
        public void updateMRUs() {
            for (JMenuItem item : m_Items) {
                m_Menu.remove(item);
            }
            m_Items.clear();

            List<String> filePaths = getItems();

            // A null list leaves the menu with no recent entries.
            if (filePaths != null) {
                int count = filePaths.size();

                for (int i = 0; i < filePaths.size(); i++) {
                    Path path = Paths.get(filePaths.get(i));
                    String name = Integer.toString(count--) + ": " + _format(path);
                    JMenuItem item = new IUIMenuItem(name);
                    item.addActionListener(new LocalOpenImageStackAction(path));
                    item.setToolTipText(path.toString());

                    m_Menu.insert(item, 0);

                    m_Items.add(item);
                }
            }

            return;
        }

        /**
         * Paths with four or more name elements are cut to their last four. Example:
         * /data/plates/run/scan/x.xdce has five elements and shows as "..." + separator +
         * "plates/run/scan/x.xdce".
         */
        private String _format(Path path) {
            int nameSize = path.getNameCount();
            String str = path.toString();
            if (nameSize > 3) {
                Path subpath = path.subpath(nameSize - 4, nameSize);

                str = "..." + File.separator + subpath.toString();
            }

            return str;
        }
    }

    @Override
    public void imageStackConfigChanged(ImageStackConfigEvent event) {
        // Other stack keys, or a stack without a file, leave the list as it is.
        if (event.getStackKey() == 0 && ImageStackConfig.getCurrentImageStack() != null && ImageStackConfig.getCurrentImageStack().getFile() != null) {
            _updateMRU(ImageStackConfig.getCurrentImageStack().getFile().getAbsolutePath());
        }
    }

    private void _updateMRU(String s) {
        List<String> filePaths = PreferenceConfigInfo.getSharedInstance().getMostRecentXDCEs();
        if (filePaths == null) {
            filePaths = new ArrayList<String>();
        }

        if (s != null && !s.isEmpty()) {
            // if it's not in the list, just add it, if we reach the limit, remove the oldest entry
            if (!filePaths.contains(s)) {
                filePaths.add(s);

                // When an eleventh distinct path is added, index 0, the oldest, is dropped.
                if (filePaths.size() > 10) {
                    filePaths.remove(0);
                }
            }
            // otherwise, move it to the end of the list (so that the most recently accessed files are at the end)
            else {
                // The index is taken before appending, so removing at it deletes the old copy.
                // Example: [a, b, c] with s = a becomes [a, b, c, a], then [b, c, a].
                int index = filePaths.indexOf(s);
                filePaths.add(s);
                filePaths.remove(index);
            }
        }

        // Saved even when s is null or empty, in which case the list is written back unchanged
        // before the menu refresh.
        PreferenceConfigInfo.getSharedInstance().setMostRecentXDCEs(filePaths);

        m_MRUItems.updateMRUs();
    }
}
