/*
 * Runs a set of acquisition protocols through a robotics socket connection on the local machine,
 * then reads new lines from the application log to report each scan's time, saved frame count and
 * frame rate. setArgs must be called before exec, because it sets the mode and repeat count that
 * exec's loop reads. For each protocol, exec sends the protocol, image-stack, plate and start
 * commands, polls until the scan finishes, and deletes the scan's new output folders. It then
 * calls _testLog, which continues reading the shared log reader from where the previous call
 * stopped. Results build up as HTML and are pushed to the dialog after each step.
 */
package com.api.applications.boxer.ui.test;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IIncellTest for processing log file after a scan to determine timings.
 * 
 */
class PerformanceSuiteTest implements IIncellTest
{
    /**
     * Filled from the argument string by setArgs, and only the keys mode and repeat are read. It
     * is never cleared, so keys loaded by an earlier setArgs call stay in effect.
     */
    Properties m_Properties = new Properties();
    
    private IncellTestDialog m_Dlg = null;
    
    /**
     * Protocol file names looked up in the acquisition protocol folder. Suite mode runs all of
     * them in this order on each pass, and random mode picks one per pass.
     */
    final static String[] Protocols = {
        "Perf_96Well_1Field_1WL.xaqp",
        "Perf_2Well_1WL_100TS_AFAP.xaqp", 
        "Perf_2Well_25Field_1WL_Overlap.xaqp", 
        "Perf_2Well_3WL_20TS_AFAP_3D.xaqp"
    };
    
    private int 		m_Count;
    /**
     * Number of passes exec makes; setArgs sets it and defaults it to 1.
     */
    private int 		m_NRepeat;
    
    private Socket 						m_ClientSocket;
    private BufferedOutputStream 		m_SocketWriter;
    private BufferedInputStream  		m_SocketReader;
    private String 						m_Mode;
    /**
     * Stays open across all protocols of one exec call, so each _testLog resumes just after the
     * lines the previous call consumed.
     */
    private BufferedReader 				m_LogFileScanner;
    /**
     * Captures the millisecond count that follows the scan-time marker; the first line matching
     * this ends a _testLog pass.
     */
    final Pattern m_Regex = Pattern.compile("Scan Time ########### dt=(\\d+)");
    /**
     * Each log line containing this text counts as one saved frame.
     */
    final Pattern m_FrameRegex = Pattern.compile("Save TIFF File");
    private File 						m_LogFile;

    public PerformanceSuiteTest(IncellTestDialog dlg)
    {
        m_Dlg = dlg;
    }
    
    @Override
    public void setArgs(String args)
    {
        //try to parse as a properties
        try
        {
            m_Properties.load(new StringReader(args));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Any mode other than 'suite' (ignoring case) is treated by exec as random selection.
        m_Mode = "suite";
        if(m_Properties.containsKey("mode"))
        {
            m_Mode = m_Properties.getProperty("mode");
        }
        m_NRepeat = 1;
        if(m_Properties.containsKey("repeat"))
        {
            // A non-numeric value throws NumberFormatException out of setArgs, and zero or a
            // negative value makes exec run no passes.
            m_NRepeat = Integer.parseInt(m_Properties.getProperty("repeat"));
        }
    }

    @Override
    public String toString()
    {
        return "PerformanceSuite";
    }

    @Override
    public String getDescription()
    {
        return "<html><H2>Performance Suite</H2>Runs the suite of performance protocols to " +
                "verify speed. This test operates by issuing commands via the Robotics interface. When " +
                "complete, the scan time and frame rate are shown.<br><br><b>Prerequisites:</b><BR><UL>" +
                "<LI>Open the Robotics dialog and Enable robotics before running this test.</LI>" +
                "<LI>Copy Perf_ files from projects/boxer/scripts/test to your AQP directory before " +
                "starting this test.</LI></UL><BR><BR><b>Properties:</b><br><TABLE><TR><TD><b>Parameter" +
                "</b></TD><TD><b>Type</b></TD><TD><b>Description</B></TD><TD><b>Default</b><TD></TR><TR><TD>" +
                "mode</TD><TD>%s</TD><TD>Can be either 'suite', meaning run the standard suite of protocols, or " +
                "'random', meaning select a standard protocol at random and run it</TD><TD>suite</TD></TR><TR><TD>" +
                "repeat</TD><TD>%d</TD><TD>Number of times to repeat. If mode='suite' this means the number of " +
                "iterations through the suite. If mode='random' it means the total number of protocols to run.</TD>" +
                "<TD>1</TD></TR></TABLE>";
    }

    @SuppressWarnings("SleepWhileInLoop")
    @Override
    public void exec()
    {
    	Debug.info(String.format("TEST: PerformanceSuite: call %d of %d",m_Count+1,m_NRepeat));
    	PreferenceConfigInfo pci = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();

    	String destinationFolder = pci.getUserImageStackDestinationDir();
    	String protocolFolder = pci.getApplicationAcquisitionProtocolDir();
    	
    	String results = "<HTML><H2>Results</H2>";
        try
        {
        	// Connects to the robotics interface on the local machine. The 30 second read timeout
        	// turns a stalled reply into a SocketTimeoutException, which the IOException handler
        	// catches, ending the whole run.
        	m_ClientSocket = new Socket("127.0.0.1",9999);
        	m_ClientSocket.setSoTimeout(30000); 	//Temporary Robotics 30sec timeout
        	m_ClientSocket.setReceiveBufferSize(8*1024*1024);	
        	m_SocketWriter = new BufferedOutputStream(m_ClientSocket.getOutputStream());
        	m_SocketReader = new BufferedInputStream(m_ClientSocket.getInputStream(), 8*1024*1024);
        	TestRoboticsUtils.getAppName(m_SocketReader,  m_SocketWriter);
        	
        	//set up the log file
            m_LogFile = null;
			m_LogFile = new File(BoxerUtil.getSharedInstance().getFullLogFileName());
            m_LogFileScanner = new BufferedReader(new FileReader(m_LogFile));
            // Moves past everything already in the log, so later reads see only lines written
            // during this run. skip counts characters, so this matches the file's byte length only
            // when the log uses a single-byte encoding.
            m_LogFileScanner.skip(m_LogFile.length());
            
            for(int call=0;call<m_NRepeat;call++)
            {
            	results += "<H3>Pass " + (call+1) + " of " + m_NRepeat + "</H3>";
            	int progress = 0;
            	String[] run = new String[1];
            	// In random mode run holds one protocol per pass; for example, with four protocols
            	// a Math.random() result of 0.6 gives index (int)(0.6*4) = 2.
            	if(m_Mode.compareToIgnoreCase("suite")==0)
            		run = Protocols;
            	else
            	{
            		int index = (int) (Math.random() * Protocols.length);
            		run[0] = Protocols[index];
            	}
	
	        	for(String proto:run)
	        	{
	        		progress++;
	        		Debug.info("TEST: " + this.toString() + " is running " + proto);
	        		
	        		String aqpFilename = protocolFolder + File.separator + proto;
	        		// A missing protocol file is reported and skipped before anything is written
	        		// to the socket.
	        		if (!new File(aqpFilename).exists())
	        		{
	        			results += "<BR>Running " + proto + " (" + progress + "/" + Protocols.length + ")...File not found.";
	        			m_Dlg.setResults(results);
	        			continue;
	        		}
	        		else
	        		{
	        			results += "<BR>Running " + proto + " (" + progress + "/" + Protocols.length + ")...";
	        			m_Dlg.setResults(results);
	        		}
	    	     	// Snapshot of the destination folder taken before the scan, so that afterwards
	    	     	// only folders created by this scan are deleted.
	    	     	List<String> existing = _listNames(destinationFolder);
	    	     	// Commands go in this order: select the protocol, set the image destination
	    	     	// with unique folder naming, signal plate insertion, then request status.
	    	     	m_SocketWriter.write(("<?xml version=\"1.0\"?>" 
	    	        		+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" 
	    	        		+ "<soap:Body><m:Protocol>"
	    	    		    + "<m:XAQP>" + proto + "</m:XAQP>"
	    	    		    + "</m:Protocol>"
	    	    		    + "</soap:Body></soap:Envelope>").getBytes());
	
	    	     	// Protocol names containing _AL_ also get a review scan folder in the image
	    	     	// stack command.
	    	     	if (proto.contains("_AL_"))
					{
						m_SocketWriter.write(("<?xml version=\"1.0\"?>" 
								+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" 
								+ "<soap:Body><m:ImageStack>"
								+ "<m:BaseFolder>" + destinationFolder + "</m:BaseFolder>"
								+ "<m:FolderNaming>" + "UNIQUE" + "</m:FolderNaming>"
								+ "<m:ReviewScanFolder>TestIncell</m:ReviewScanFolder>"
								+ "</m:ImageStack>"
								+ "</soap:Body></soap:Envelope>").getBytes());
					}
					else
					{
						m_SocketWriter.write(("<?xml version=\"1.0\"?>" 
								+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" 
								+ "<soap:Body><m:ImageStack>"
								+ "<m:BaseFolder>" + destinationFolder + "</m:BaseFolder>"
								+ "<m:FolderNaming>" + "UNIQUE" + "</m:FolderNaming>"
								+ "</m:ImageStack>"
								+ "</soap:Body></soap:Envelope>").getBytes());
					}
	    	     	m_SocketWriter.write(("<?xml version=\"1.0\"?>" 
				        + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" 
				        + "<soap:Body><m:PlateInserted/></soap:Body></soap:Envelope>").getBytes());
	    	     	m_SocketWriter.write(("<?xml version=\"1.0\"?>" 
	        	        + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" 
	        	        + "<soap:Body><m:GetStatus/></soap:Body></soap:Envelope>").getBytes());
	    	     	// Polls once a second until getState returns 3, and only then is StartScan
	    	     	// sent. There is no limit on the number of polls apart from the socket read
	    	     	// timeout.
	    	     	while(TestRoboticsUtils.getState(m_SocketReader,  m_SocketWriter)!=3)
	    	     		Thread.sleep(1000);
	    	     	m_SocketWriter.write(("<?xml version=\"1.0\"?>" 
	    		        + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" 
	    		        + "<soap:Body><m:StartScan/></soap:Body></soap:Envelope>").getBytes());
	    	     	m_SocketWriter.flush();
 
			        // Waits in one-second steps until scanComplete reports the completion reply on
			        // the socket.
			        while(!TestRoboticsUtils.scanComplete(m_SocketReader))
			        {
			        	Thread.sleep(1000);
			        }
			        
			        // The log is read and the scan's output cleared only after the interface
			        // is back in state 1.
			        while(TestRoboticsUtils.getState(m_SocketReader,  m_SocketWriter)!=1)
		        	{
		        		Thread.sleep(1000);
		        	}

			        // Deletes every destination entry that was not in the pre-scan snapshot, so
			        // repeated passes do not pile up image folders.
			        for (String name : _listNames(destinationFolder))
			            if (!existing.contains(name))
			                FileUtility.deleteFolderAndContents(new File(destinationFolder, name));
			        // Parses only the log lines written since the previous call; an empty string
			        // is appended when no scan-time line was reached.
			        String result = _testLog();
			        results += result;
			        m_Dlg.setResults(results);
		        }
            }
        }
        catch(IOException e)
        {
           	// Any socket or log failure stops all remaining protocols and passes, while results
           	// already shown stay in the dialog.
           	e.printStackTrace();
        }
        catch(InterruptedException ie)
        {
           	ie.printStackTrace();
        }
        finally
        {
            // The robot leaves: robotics counts as active while a robot is connected, and would
            // keep dropping the user's snapshots after the run.
            try
            {
                if (m_ClientSocket != null)
                    m_ClientSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    // names of the entries currently in the folder, empty if it does not exist
    private static List<String> _listNames(String folder)
    {
        String[] names = new File(folder).list();
        // File.list returns null when the path is missing or is not a directory. That case becomes
        // an empty list, so the snapshot comparison still works.
        return Arrays.asList(names == null ? new String[0] : names);
    }

    // read the log up to the next scan time entry and report scan time, frames and fps
    private String _testLog()  
    {
    	int dt = 0;
    	String result = "";
        try
        {
        	PerfUtil.PerfMark t = PerfUtil.getMark(this);
        	Matcher matcher;
        	int frames = 0;
        	String line = m_LogFileScanner.readLine();
        	while (line != null) 
        	{
        		line = m_LogFileScanner.readLine();
        		// At the end of the log, continue re-tests the while condition, which then ends
        		// the loop with result still empty.
        		if (line == null)
        			continue;
        		// look for scan time info
        		if (line.contains("Scan Time")||line.contains("Save TIFF"))
        		{
        			// count frames as they are saved
        			matcher = m_FrameRegex.matcher(line);
        			if (matcher.find())
        			{
        				frames++;
        			}
        			// check dt, scanned stime and fps
        			matcher = m_Regex.matcher(line);
        			if (matcher.find()) 
        			{
        				dt = Integer.parseInt(matcher.group(1));
        				// For example, 250 frames with dt=5000 gives 250*1000/5000 = 50.0 fps, and
        				// a dt of 0 reports 0 fps instead of dividing by zero.
        				double fps = dt==0?0:(frames*1000.0)/(double)dt;
        				result = String.format("Scan Time = %dms; frames = %d, fps = %.1f",dt,frames,fps);
        				// Stops at the first scan-time line, leaving the reader just after it for
        				// the next protocol.
        				break;
      				}
        		}
        	}
        	t.mark("Processed log file");
        }
        catch (Exception e)
        {
        	// Any failure, including a dt too large for an int, is printed, and the result stays
        	// empty unless the format step already ran.
        	e.printStackTrace();
        }
        return result;
    }
}
