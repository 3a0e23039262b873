/*
 * Runs a standalone window for merging image stacks. main requires a product name argument, maps
 * it to its folder name, sets the Nimbus look and feel when it is installed, and constructs a
 * minimal BaseApplication with that pair before building the frame on the event dispatch thread.
 * The frame holds a MergeImageStacksPanel whose cancel button, like closing the window, ends the
 * process.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.ui.panels.MergeImageStacksPanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MergeImageStacksTool extends JFrame
{

	public static void main(String[] args)
	{
		// Without any argument, usage is printed and the process exits with status 0.
		if (args.length < 1)
		{
			System.out.println("Usage: MergeImageStacksTool [product name]");
			System.exit(0);
		}
		
		String productName = args[0];
        // The preset is needed because the compiler cannot tell that System.exit never returns;
        // without it appFolder would not be definitely assigned on the else path.
        String appFolder = "incell_analyzer_2000";
        if (productName.equals("IN Cell Analyzer 2000"))
        {
        	appFolder = "incell_analyzer_2000";
        }
        else if (productName.equals("IN Cell Analyzer 2200"))
        {
        	appFolder = "incell_analyzer_2200";
        }
        else if (productName.equals("IN Cell Analyzer 6000"))
        {
        	appFolder = "incell_analyzer_6000";
        }
        else if (productName.equals("Cytell Utility"))
        {
        	appFolder = "cytell_utility";
        }
        else if (productName.equals("IN Cell Analyzer 2500"))
        {
        	appFolder = "incell_analyzer_2500";
        }
        else if (productName.equals("IN Cell Analyzer 6500"))
        {
            appFolder = "incell_analyzer_6500";
        }
        else if (productName.equals("Cytell Analyzer"))
        {
        	appFolder = "cytell_analyzer";
        }
        else
        {
        	// An unknown name, including one that differs only in letter case, prints a message
        	// and exits.
        	System.out.println("Unknown product name: " + productName);
        	System.exit(0);
        }
        
        // Use the Nimbus look and feel when it is installed.

        try 
        {
            // Any failure while switching the look and feel is ignored and the default stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) 
            {
                if ("Nimbus".equals(info.getName())) 
                {
                    UIManager.setLookAndFeel(info.getClassName());
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        // Built only for its constructor's effects; the reference is dropped. It is created on the
        // main thread before the frame is scheduled, so its constructor has finished before the
        // panel is built.
        new MergeImageStackApplication(productName, appFolder);

		// This catch only covers scheduling; an exception thrown inside run() happens later on the
		// event dispatch thread and is not caught here.
		try
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					new MergeImageStacksTool().setVisible(true);
				}
			});
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Adds no behaviour of its own: the base constructor gets the product and folder names, then
	 * the scan manager's shared instance is requested with a null argument. Unlike the product
	 * applications, it calls neither _parseArgs nor _init.
	 */
	private static class MergeImageStackApplication extends BaseApplication
	{
		public MergeImageStackApplication(String productName, String appFolderName)
		{
			super(productName, appFolderName);
			ScanManager.getSharedInstance(null);
		}
	}

	public MergeImageStacksTool()
	{
		setLayout(new BorderLayout());
		MergeImageStacksPanel panel = new MergeImageStacksPanel();
		// The cancel button ends the process, the same outcome as EXIT_ON_CLOSE set below.
		panel.getCancelButton().addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.exit(0);
			}
		});
		this.add(panel, BorderLayout.CENTER);
		this.pack();
		setIconImage(SimpleImageIcon.loadImageIcon("/images/support_tool_icon.gif").getImage());
		setTitle("Merge Image Stacks");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	
}
