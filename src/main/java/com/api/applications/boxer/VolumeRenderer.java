/*
 * Starts a standalone Swing program that shows a VolumeViewerDialog. main turns the first
 * command-line argument into a product ID and switches to the Nimbus look and feel when it is
 * installed. It then builds a VolumeRendererApplication, whose constructor does the shared
 * registrations, and opens the dialog on the event dispatch thread; closing the dialog ends the
 * JVM.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.ui.dialogs.volumeviewer.VolumeViewerDialog;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.JpegImage;
import com.api.image.formats.TiffImage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class VolumeRenderer {

	public static void main(String[] args) {
		// Without a product name the program prints its usage and exits with status 0 before any
		// UI work.
		if (args.length < 1) {
			System.out.println("Usage: VolumeRenderer [product name]");
			System.exit(0);
		}
		
		String productName = args[0];
		// Initial value only: each recognised name overwrites it and any other name exits, so this
		// default never reaches the application.
		String productID = "incell_analyzer_2000";
		// Matching is exact and case-sensitive; seven names are recognised.
		if (productName.equals("IN Cell Analyzer 2000")) {
			productID = "incell_analyzer_2000";
		} else if (productName.equals("IN Cell Analyzer 2200")) {
			productID = "incell_analyzer_2200";
		} else if (productName.equals("IN Cell Analyzer 6000")) {
			productID = "incell_analyzer_6000";
		} else if (productName.equals("Cytell Utility")) {
			productID = "cytell_utility";
		} else if (productName.equals("IN Cell Analyzer 2500")) {
			productID = "incell_analyzer_2500";
		} else if (productName.equals("IN Cell Analyzer 6500")) {
			productID = "incell_analyzer_6500";
		} else if (productName.equals("Cytell Analyzer")) {
			productID = "cytell_analyzer";
		} else {
			System.out.println("Unknown product name: " + productName);
			System.exit(0);
		}
		
		try {
		    UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
		    // Every installed look and feel is scanned and a match named Nimbus is applied; any
		    // exception here leaves the default in place.
		    for (UIManager.LookAndFeelInfo info : looks) {
		        if ("Nimbus".equals(info.getName())) {
		            UIManager.setLookAndFeel(info.getClassName());
		        }
		    }
		} catch (Exception e) {
		    // keep the default look and feel
		}
		
		VolumeRendererApplication application = new VolumeRendererApplication(productName, productID);
		Debug.setDebugMode(4);
		try {
			// The dialog is built and shown on the event dispatch thread, as Swing requires; main
			// returns right after queueing it.
			SwingUtilities.invokeLater(new RunnableWithArgs(application) {
	            @Override
	            public void run() {
	            	VolumeViewerDialog dialog = new VolumeViewerDialog(null);
	            	dialog.addWindowListener(new WindowAdapter() {
	            		@Override
	            		public void windowClosing(WindowEvent e) {
	            			// Closing the window ends the whole process, not just the dialog.
	            			System.exit(0);
	            		}
	            	});
	            	dialog.setVisible(true);
	            }
	        });
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/** A simple application class. */
	public static class VolumeRendererApplication extends BaseApplication {

		/**
		 * Creates a new VolumeRendererApplication.
		 * @param appName Name of the project
		 * @param productID The product ID of the production equipment
		 */
		public VolumeRendererApplication(String appName, String productID) {
			super(appName, productID);
			// The registrations run in order and any exception is printed and swallowed, so
			// construction still completes but the steps after the failing one are skipped.
			try {
				ScanManager.getSharedInstance(null);
				
				ImageModeConfig.registerImageModes(this);
				
				TiffImage.registerFileFormat();
				JpegImage.registerFileFormat();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
}
