package com.api.iwl.util;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Utility class for Swing components and applications.
 */
public class GuiUtil {
	private static final Toolkit m_Toolkit = Toolkit.getDefaultToolkit();
	/**
	 * Read once at class load, so later changes to the screen resolution are not reflected here.
	 */
	private static final Dimension m_Screen = Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * LookAndFeel for Macintosh.
	 */
	public final static String LOOK_AND_FEEL_MAC = "com.sun.java.swing.plaf.mac.MacLookAndFeel";
	/**
	 * LookAndFeel for Metal (default).
	 */
	public final static String LOOK_AND_FEEL_METAL = "javax.swing.plaf.metal.MetalLookAndFeel";
	/**
	 * LookAndFeel for Motif.
	 */
	public final static String LOOK_AND_FEEL_MOTIF = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
	/**
	 * LookAndFeel for Windows.
	 */
	public final static String LOOK_AND_FEEL_WINDOWS = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	/**
	 * An empty border with 0 insets
	 */
	public final static Border emptyBorder0 = new EmptyBorder(0, 0, 0, 0);
	/**
	 * An empty border with 5 pixel insets around the entire container.
	 */
	public final static Border emptyBorder5 = new EmptyBorder(5, 5, 5, 5);
	/**
	 * An empty border with 10 pixel insets around the entire container.
	 */
	public final static Border emptyBorder10 = new EmptyBorder(10, 10, 10, 10);
	/**
	 * An empty border with 15 pixel insets around the entire container.
	 */
	public final static Border emptyBorder15 = new EmptyBorder(15, 15, 15, 15);
	/**
	 * An empty border with 20 pixel insets around the entire container.
	 */
	public final static Border emptyBorder20 = new EmptyBorder(20, 20, 20, 20);
	/**
	 * An etched border with 5 pixel insets around the entire container.
	 */
	public final static Border etchedBorder = new CompoundBorder(new EtchedBorder(), emptyBorder5);
	/**
	 * A raised border with no insets around the entire container.
	 */
	public final static Border raisedBorder = new BevelBorder(BevelBorder.RAISED);
	/**
	 * A lowered border with white and gray highlight with no insets around the entire container.
	 */
	public final static Border lightLoweredBorder = new BevelBorder(BevelBorder.LOWERED, Color.white, Color.gray);
	/**
	 * A lowered border with no insets around the entire container.
	 */
	public final static Border loweredBorder = new SoftBevelBorder(BevelBorder.LOWERED);
	/**
	* A black line border
	 */
	public final static Border blacklineBorder = BorderFactory.createLineBorder(Color.black);
	/**
	 * A raised etched border
	 */
	public final static Border raisedetchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
	/**
	 * A lowered etched border
	 */
	public final static Border loweredetchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
	/**
	 * A raised bevel border
	 */
	public final static Border raisedbevelBorder = BorderFactory.createRaisedBevelBorder();
	/**
	 * A lowered bevel border
	 */
	public final static Border loweredbevelBorder = BorderFactory.createLoweredBevelBorder();
	/**
	 * An empty border with no insets.
	 */
	public final static Border emptyBorder = BorderFactory.createEmptyBorder();
	/**
	 * A single pixel light gray line border along the top edge.
	 */
	public final static Border topMatteBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY);

	/**
	 * Should not be instantiated
	 */
	private GuiUtil() {
		super();
	}

	/**
	 * Clamps the size to the screen, then centers the window. For example, on a 1920x1080 screen a
	 * 2000x800 request gives 1920x800 at (0,140).
	 */
	public static void centerWindow(Window w, int w0, int h0) {
		int w1 = w0 < m_Screen.width ? w0 : m_Screen.width;
		int h1 = h0 < m_Screen.height ? h0 : m_Screen.height;
		int x0 = (m_Screen.width - w1) / 2;
		int y0 = (m_Screen.height - h1) / 2;
		w.setSize(w1, h1);
		w.setBounds(x0, y0, w1, h1);
	}

	/**
	 * pos must not be null. An unrecognized value leaves the window centered. offset is the gap in
	 * pixels from each named edge. The size is clamped to the screen as in centerWindow.
	 */
	public static void positionWindow(Window w, int w0, int h0, String pos, int offset) {
		int w1 = w0 < m_Screen.width ? w0 : m_Screen.width;
		int h1 = h0 < m_Screen.height ? h0 : m_Screen.height;
		int x0 = (m_Screen.width - w1) / 2;
		int y0 = (m_Screen.height - h1) / 2;

		if (pos.equals("UpperRight")) {
			x0 = m_Screen.width - w1 - offset;
			y0 = offset;
		} else if (pos.equals("LowerRight")) {
			x0 = m_Screen.width - w1 - offset;
			y0 = m_Screen.height - h1 - offset;
		} else if (pos.equals("LowerLeft")) {
			x0 = offset;
			y0 = m_Screen.height - h1 - offset;
		} else if (pos.equals("UpperLeft")) {
			x0 = offset;
			y0 = offset;
		} else if (pos.equals("UpperCenter")) {
			// The horizontal position stays centered.
			y0 = offset;
		} else if (pos.equals("CenterRight")) {
			// The vertical position stays centered.
			x0 = m_Screen.width - w1 - offset;
		} else if (pos.equals("LowerCenter")) {
			y0 = m_Screen.height - h1 - offset;
		} else if (pos.equals("CenterLeft")) {
			x0 = offset;
		}
		w.setSize(w1, h1);
		w.setBounds(x0, y0, w1, h1);
	}

	public static int getScreenWidth() {
		return m_Screen.width;
	}

	public static int getScreenHeight() {
		return m_Screen.height;
	}

	/**
	 * Adjust window bounds to app frame.
	 */
	public static void adjustWindowToApp(Window window) {
		Dimension wsize = new Dimension();

		if (BoxerAppWindow.isReady()) {
			BoxerAppWindow bframe = BoxerAppWindow.getSharedInstance();
			Rectangle appr = bframe.getBounds();
			Rectangle winr = window.getBounds();

			// Shifts the window inside the app frame without resizing it. If the window is larger
			// than the frame, the max checks run last, so the right and bottom edges line up and
			// the left or top edge sticks out.
			if (!appr.contains(window.getBounds())) {

				if (winr.getMinX() < appr.getMinX()) {
					winr.translate((int) (appr.getMinX() - winr.getMinX()), 0);
				}
				if (winr.getMaxX() > appr.getMaxX()) {
					winr.translate((int) (appr.getMaxX() - winr.getMaxX()), 0);
				}
				if (winr.getMinY() < appr.getMinY()) {
					winr.translate(0, (int) (appr.getMinY() - winr.getMinY()));
				}
				if (winr.getMaxY() > appr.getMaxY()) {
					winr.translate(0, (int) (appr.getMaxY() - winr.getMaxY()));
				}
				window.setBounds(winr);
			}
		}
	}

	/**
	 * Set current Look and Feel for application.
	 * @param laf String name of class for look and feel.
	 */
	public static void setLookAndFeel(String laf) throws Exception {
		UIManager.setLookAndFeel(laf);
	}

	public static CompoundBorder getCompoundTitleBorder(String title) {
		return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}

	/**
	 * getRowCount is read on every pass and grows as rows expand, so rows revealed by earlier
	 * expansions are visited too.
	 */
	public static void jTreeExpandAll(JTree tree) {
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * The model root must be a DefaultMutableTreeNode, or the cast fails.
	 */
	public static void jTreeExpandToLast(JTree tree) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		DefaultMutableTreeNode leaf = root.getLastLeaf();
		tree.scrollPathToVisible(new TreePath(leaf.getPath()));
	}

	/**
	 * Goes from the bottom up because collapsing a row removes the rows below it. The lower
	 * indices still to be visited stay valid.
	 */
	public static void jTreeCollapseAll(JTree tree) {
		for (int i = tree.getRowCount() - 1; i >= 0; i--) {
			tree.collapseRow(i);
		}
	}

	/**
	 * Prints the root, then its descendants depth first. A null model prints "Tree is empty.".
	 */
	public static void traverse(JTree tree) {
		// Tree traversal
		TreeModel model = tree.getModel();
		if (model != null) {
			Object root = model.getRoot();
			System.out.println(root.toString());
			walk(model, root);
		} else {
			System.out.println("Tree is empty.");
		}
	}

	/**
	 * A non-leaf child is printed with a "--" suffix, followed by its own children. The recursion
	 * depth equals the tree depth.
	 */
	private static void walk(TreeModel model, Object o) {
		int cc;
		cc = model.getChildCount(o);
		for (int i = 0; i < cc; i++) {
			Object child = model.getChild(o, i);
			if (model.isLeaf(child)) {
				System.out.println(child.toString());
			} else {
				System.out.print(child.toString() + "--");
				walk(model, child);
			}
		}
	}

	public static void antiAlias(Graphics g) {
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
	}

}
