package com.api.applications.boxer.data.xml;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.protocoldesign.Operation;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class ImageStackXMLUtils {

	// I do not know whether the XML file is encoded in ISO-8859-1 
	private static Charset charset = Charset.forName("ISO-8859-1");
	private static CharsetEncoder encoder = charset.newEncoder();
	private static CharsetDecoder decoder = charset.newDecoder();

	/**
	 * 
	 * Converts a ByteBuffer to a String
	 * 
	 * @param bb
	 *            the buffer to decode
	 * @return the decoded String
	 * @throws CharacterCodingException
	 */
	public static String bbToStr(ByteBuffer bb) throws CharacterCodingException {
		// Decodes from the buffer's position to its limit and leaves the position at the limit.
		// ISO-8859-1 maps every byte to exactly one char, so the string length equals the byte
		// count.
		return decoder.decode(bb).toString();

	}
	
	/**
	 * 
	 * Converts String to a ByteBuffer
	 * 
	 * @param s 
	 * @return a ByteBuffer 
	 * @throws UnsupportedEncodingException
	 */
	public static ByteBuffer strToBB(String s) throws UnsupportedEncodingException {
		// Each char becomes one byte. Characters outside ISO-8859-1 are replaced by the charset's
		// replacement byte.
		return ByteBuffer.wrap(s.getBytes("ISO-8859-1"));
	}

	
	
	/**
	 * 
	 * Find a String "thisTag" in a given file channel. Replaces text in the
	 * range that contains it with the given text.
	 * 
	 * If the tag is not found, the channel is left unchanged.
	 * 
	 * @param fc
	 * @param thisTag
	 *            , tag for string replacement
	 * @param intoThis
	 *            , string to replace into the XML fileChannel
	 * 
	 */
	public static void replaceNearEnd(FileChannel fc, String thisTag, String intoThis) {

		try {
			
			// When the opening tag is absent, startPos is -1. findPos then cannot position the
			// channel and returns -1, so the file stays unchanged.
			long startPos = findPosRev(fc, "<" + thisTag);
			//the find endPos returns the position of the first we find (from startPos on) and not the one that is closest to the startPos.
			long endPos = findPos(fc, "<" + thisTag + "/>", startPos, false);
			// The self-closing form is tried first, then the closing tag. Either way endPos points
			// just behind it, so the whole last element from startPos on is replaced.
			if (endPos < 0) {
				endPos = findPos(fc, "</" + thisTag + ">", startPos, false);
			}

			// the positions have to be found. Otherwise nothing is added.
			if (endPos > 0) {

				ByteBuffer bbHintToData = strToBB(intoThis);

				long breakpoint;
				breakpoint = endPos;
				
				//Store the end of the block (data and tail) in a buffer. The rest can now be overwritten in the xml
				ByteBuffer bbDataTail = ByteBuffer.allocate((int) (fc.size() - endPos));
				fc.position(breakpoint);
				fc.read(bbDataTail);

				bbDataTail.position(0);

				// The replacement overwrites bytes that belonged to the tail, which is why the
				// tail was read into memory first.
				fc.position(startPos);
				fc.write(bbHintToData);
				fc.write(bbDataTail);

				// When the new text is longer than the old element, the file grows and truncate
				// changes nothing.
				fc.truncate(fc.position());										// Removing data tail here. Otherwise file length is not updated.

			}
		} catch (Exception e) {
			// Failures are printed and passed on to the caller. An exception between the two
			// writes leaves the file partly rewritten.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * 
	 * Extracts the text from the String "start" up to and including the
	 * String "end" out of the given channel
	 * 
	 * @param thisWindow
	 * @param start
	 * @param end
	 * @return the extracted text
	 * @throws Exception
	 */
	public static String extract(FileChannel thisWindow, String start, String end) throws Exception {

		// start is located at its first byte and end just behind it, so both markers are part of
		// the result.
		long startPos = findPos(thisWindow, start, 0, true);
		long endPos = findPos(thisWindow, end, startPos, false);

		// If start is missing, position(-1) throws below. If end is missing, the negative size
		// makes allocate throw.
		ByteBuffer c = ByteBuffer.allocate((int) (endPos - startPos));
		thisWindow.position(startPos);
		thisWindow.read(c);
		// Limits decoding to the bytes actually read.
		c.flip();
		
		return ImageStackXMLUtils.bbToStr(c);

	}

	/**
	 * Merge XDC and XML file into 2nd file
	 * 
	 * @param fcXdc
	 *            the image descriptor XDC file
	 * @param fcPos1
	 *            position in the XDC file where the data part starts
	 * @param fcPos2
	 *            number of bytes of the data part in the XDC file
	 * @param fcXml
	 *            metadata XML with hint to the data in the XDC file
	 * @param xmlPos1
	 *            position in the xml file where we will insert the tag for the
	 *            XDC file
	 * @param xmlPos2
	 *            endposition of the tag for the XDC file in the XML
	 * @param fcExportFile
	 *            output export file handle
	 * 
	 */
	public static void merge(FileChannel fcXdc, long fcPos1, long fcPos2, FileChannel fcXml, long xmlPos1, long xmlPos2, FileChannel fcExportFile) {

		try {

			fcXdc.position(fcPos1);
			// Output is XML [0, xmlPos1), then fcPos2 bytes of XDC from fcPos1, then XML from
			// xmlPos2 to the end. XML bytes between xmlPos1 and xmlPos2 are dropped. Example:
			// xmlPos1 100, xmlPos2 120, fcPos1 50, fcPos2 30 and a 200-byte XML give 210 bytes.
			// Each part is written at the export channel's current position, so that channel
			// should start empty at 0.
			fcXml.transferTo(0, xmlPos1, fcExportFile);
			fcXdc.transferTo(fcPos1, fcPos2, fcExportFile);
			fcXml.transferTo(xmlPos2, fcXml.size() - xmlPos2, fcExportFile);		// [...] till end

			fcExportFile.force(true);

		} catch (Exception e) {

			// Errors are only printed, and the export file may hold a partial merge.
			e.printStackTrace();

		}

		return;
	}

	/**
	 * 
	 * Find a String in a FileChannel
	 * 
	 * @param fc
	 *            the channel to search in
	 * @param needle, string to be found
	 * @param startPos
	 *            position where the search starts
	 * @param returnEnd
	 *            if true, the position where the needle starts is returned,
	 *            otherwise the position right behind the needle
	 * @return position in bytes where the needle is located, -1 if it was not found
	 */
	public static long findPos(FileChannel fc, String needle, long startPos, boolean returnEnd) {

		long foundPos = 0;

		try {

			PerfUtil.PerfMark pm = PerfUtil.getMark(fc);

			ByteBuffer bbNeedle						= strToBB(needle);
			int metadataStringLength                = bbNeedle.limit();
			bbNeedle.mark();
			// The window is twice the needle length and advances by one needle length per pass.
			// Every occurrence therefore lies wholly inside some window, and only first-half
			// offsets need testing.
			ByteBuffer bbHaystack                   = ByteBuffer.allocate(2 * metadataStringLength);
			byte byteHaystack[]                     = new byte[metadataStringLength];

			// Moves the channel's own position, so callers reposition before reading or writing.
			fc.position(startPos);
			int bytesRead = fc.read(bbHaystack);
			int availableBytes = 2 * metadataStringLength - bytesRead;


			boolean foundNeedle;
			boolean lastPass;
			do {
				// the pass after the end of the file was reached is the last one
				lastPass = bytesRead < 0;

				// compare the needle at each offset of the first half of the haystack
				for (int i = 0; i < metadataStringLength; i++) {
					foundNeedle = true;

					bbHaystack.position(i);
					bbNeedle.position(0);
					for (int j = 0; j < metadataStringLength; j++) {
						if (bbHaystack.get() != bbNeedle.get()) {
							foundNeedle = false;
							break;
						}
					}

					if (foundNeedle) {

						int halfOrWholeString = returnEnd ? 2 : 1;

						pm.mark("findPos");
						// fc.position() + availableBytes is the file offset just past a full
						// window. Index 0 therefore lies 2L bytes back, and L bytes back gives the
						// offset behind the needle. Example: needle length 4, startPos 0, 10-byte
						// file. The second read gets 2 bytes, so the position is 10 and
						// availableBytes is 2, and index 0 maps to offset 4.
						foundPos = fc.position() + availableBytes - halfOrWholeString * metadataStringLength + i;

						return foundPos;

					}

				}


				// move the second half to the front and read the next chunk behind it
				bbHaystack.position(metadataStringLength);
				bbHaystack.get(byteHaystack, 0, metadataStringLength);
				bbHaystack.position(0);
				bbHaystack.put(byteHaystack);


				bytesRead = fc.read(bbHaystack);
				// A short or end-of-stream read still counts as a full step, so availableBytes
				// adds back the bytes not read.
				availableBytes = metadataStringLength - Math.max(bytesRead, 0);

			} while (!lastPass);

			Debug.warn("String " + needle + " was not found in the XML file");

		} catch (Exception e) {

			Debug.warn("String " + needle + " was not found in the XML file");
			return -1;

		}

		return -1;

	}
	
	/**
	 * 
	 * Find a String in a FileChannel, starting at end of file and searching backwards, to the beginning of that String.
	 * 
	 * @param fc
	 *            the channel to search in
	 * @param needle, string to be found
	 * @return position in bytes where the needle starts, -1 if it was not found
	 */
	public static long findPosRev(FileChannel fc, String needle) {

		long foundPos = 0;

		try {
			
			long searchPos;
			PerfUtil.PerfMark pm = PerfUtil.getMark(fc);

			boolean isNeedle;
			ByteBuffer bbNeedle						= ByteBuffer.allocate(1);
			StringBuffer sbBackwardHaystack		= new StringBuffer(1);
			// The first read at fc.size() hits end of stream and keeps the buffer's zero byte.
			// This adds one trailing char that the prefix test ignores.
			searchPos = fc.size();
			fc.position(searchPos);
			// ends with an exception once the position drops below the start of the file
			while (true) {
				bbNeedle.position(0);
				fc.read(bbNeedle);							// read char
				bbNeedle.position(0);
				
				sbBackwardHaystack.insert(0, bbToStr(bbNeedle));   // we are writing into the stringbuffer in reverse order
				
				
				// The string holds the bytes from searchPos to the end, so a prefix match means
				// the needle starts at searchPos. Longer names beginning with the needle match
				// too. Rebuilding the string each step makes cost grow quadratically with distance
				// from the end.
				isNeedle = sbBackwardHaystack.toString().startsWith(needle);
				
				if (isNeedle) {					
					foundPos = searchPos;
					pm.mark("findPosRev");
					return foundPos;
				}
				searchPos--;
				fc.position(searchPos);   
			}
		} catch (Exception e) {

			Debug.warn("String " + needle + " was not found in the XML file");

			return -1;
		}

	}
	
		
	/**
	 * Inserts a text at the given position of the fileChannel and moves anything that is after that position to the back
	 * 
	 * @param fc
	 * @param position
	 * @param intoThis
	 */
	public static void insertNearEnd(FileChannel fc, long position, String intoThis) {

		try {
			
			PerfUtil.PerfMark pm = PerfUtil.getMark(fc);
			ByteBuffer bbHintToData = strToBB(intoThis);
			pm.mark("insertNearEnd: strToBB");
			
			// position must lie within [0, fc.size()]. A larger one makes the size negative and
			// allocate throws, which is printed and passed on. The file only grows here, so no
			// truncate is needed.
			ByteBuffer bbDataTail = ByteBuffer.allocate((int) (fc.size() - position));
			fc.position(position);
			fc.read(bbDataTail);
			
			
			bbDataTail.position(0);
			
			fc.position(position);
			fc.write(bbHintToData);
			fc.write(bbDataTail);
			

			pm.mark("insertNearEnd : done");

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}
	
	
	
	/** 
	 * Sort an array of operations by Id.
	 * <p>
	 * @param operations
	 * @return the operations indexed by their Id, null if there are none
	 */
	protected static Operation[] _sortOperationsById (Operation[] operations) {
		
		Operation[] sorted = null;
		
		if ((operations != null) && (operations.length > 0)) {
			
			sorted = new Operation[operations.length];
			
			// Each operation lands at the index equal to its Id. Out-of-range Ids are dropped. A
			// duplicate Id overwrites the earlier one and leaves a gap. A null element makes getId
			// throw.
			for (int i = 0; i < operations.length; i++) {
				Operation o = operations[i];
				if ((0 <= o.getId()) && (o.getId() < operations.length)) {
					sorted[o.getId()] = o;
				}
				else {
					Debug.warn("\nExpected an operation Id between 0 and " + 
							operations.length + " and found " + o.getId() + 
							" for operation " + o.getTitle() + "\n");
				}
			}
			
			int count = 0;

			// Gaps stay null in the returned array, and callers must skip them.
			for (int i = 0; i < sorted.length; i++) {
				Operation o = sorted[i];
				if (o == null) {
					count++;
				}
			}
			
			if (count > 0) {
				Debug.warn("\n Found " + count + " gaps when sorting the protocol liquid handling operations by Id \n");
			}
		}
		
		return sorted;
	}
		
	/** 
	 * Sort an array of events by Id.
	 * <p>
	 * @param events
	 * @return the events indexed by their Id, null if there are none
	 */
	protected static ProtocolLiquidHandlingEvent[] _sortEventsById (ProtocolLiquidHandlingEvent[] events) {
		
		ProtocolLiquidHandlingEvent[] sorted = null;
		
		if ((events != null) && (events.length > 0)) {
			
			sorted = new ProtocolLiquidHandlingEvent[events.length];
			
			// Same placement rules as for operations: the Id is the index, out-of-range Ids are
			// dropped, and duplicates overwrite and leave gaps.
			for (int i = 0; i < events.length; i++) {
				ProtocolLiquidHandlingEvent e = events[i];
				if ((0 <= e.getId()) && (e.getId() < events.length)) {
					sorted[e.getId()] = e;
				}
				else {
					Debug.warn("\nExpected a event Id between 0 and " + 
							events.length + " and found " + e.getId() + 
							" for name " + e.getName() + "\n");
				}
			}
			
			int count = 0;

			for (int i = 0; i < sorted.length; i++) {
				ProtocolLiquidHandlingEvent e = sorted[i];
				if (e == null) {
					count++;
				}
			}
			
			if (count > 0) {
				Debug.warn("\n Found " + count + " gaps when sorting the protocol liquid handling events by Id \n");
			}
		}
		
		return sorted;
	}
	
	/** 
	 * Returns a double value based on a string, 0.0 in case of error
	 * <p>
	 * @param strIntValue
	 * @return the parsed value
	 */
	protected static double _Dbl(String strIntValue) {
		double result = 0.0d;
		if ((strIntValue != null) && (strIntValue.isEmpty() == false)) {
			try {
				// parseDouble tolerates surrounding whitespace.
				result = Double.parseDouble(strIntValue);
			}
			catch (Exception e) {
				// unparsable values yield 0.0
			}
		}
		return result;
	}
	
	/** 
	 * Returns an int value based on a string, 0 in case of error
	 * <p>
	 * @param strIntValue
	 * @return the parsed value
	 */
	protected static int _Int(String strIntValue) {
		int result = 0;
		if ((strIntValue != null) && (strIntValue.isEmpty() == false)) {
			try {
				// parseInt rejects surrounding whitespace and values beyond int range, so " 7" and
				// "3000000000" both yield 0.
				result = Integer.parseInt(strIntValue);
			}
			catch (Exception e) {
				// unparsable values yield 0
			}
		}
		return result;
	}
	
	/** 
	 * Compare pathes from original XDCE file with path specked at image level: If same, keep them. Otherwise,
	 * set image paths depending on xdce file.
	 * 
	 * @param xdceFile
	 * @param xdcePathStr
	 * @param imgs
	 * @throws Exception 
	 */
	protected static void _comparePaths(File xdceFile, String xdcePathStr, Images imgs) throws Exception {
						
		// Without an XDCE file or a non-empty path attribute, image paths are left untouched.
		if ((xdceFile==null) || (xdcePathStr==null) || (xdcePathStr.length()<=0)) {
			Debug.info("Skipping path comparison due to null arguments...");
			return; 
		}
		
		// extract the folder of the XDCE file from its path
		
		// 1. Get absolute path incl. filename of xdce file
		String xdceFilePath = xdceFile.getAbsolutePath();
		
		// 2. Eliminate the filename and just keep the absolute path
		String xdceFilePathOnly = xdceFilePath.substring(0, xdceFilePath.length() - xdceFile.getName().length());
		Debug.info("\nFolder path of XDCE file: " + xdceFilePathOnly);
		
		// 3. Cut off the trailing separator
		if ( (xdceFilePathOnly != null) && (xdceFilePathOnly.length()>0) ) {
			// Example: /data/run/plate.xdce gives /data/run/ after step 2 and /data/run here. A
			// file in the root folder ends up as an empty string.
			int posUpTo = xdceFilePathOnly.lastIndexOf(File.separator);
			if (posUpTo > -1) {
				xdceFilePathOnly = xdceFilePathOnly.substring(0, posUpTo);
			}
		}
		
		// The comparison is exact, so a trailing separator or different case in xdcePathStr counts
		// as a mismatch.
		Debug.info("Folder path within XDCE file (tag \"path=\"): " + xdcePathStr);
						
		// 4. Make comparisson:
		if (xdceFilePathOnly.equals(xdcePathStr)==false) {
			
			// 4.a In case of mismatch: Set path of XDCE file to the current XDCE file (instead of the subtag)
			imgs.setPath(xdceFilePathOnly);
			
			Debug.info("\nChanging image folder to " + imgs.getPath() + " (B)...");
			
			// 4.b Of couse, the attribute "path" has to be added to all images in MD as well:
			for (Image img: imgs.getImageSet()) {				
				// On mismatch every image path is overwritten, including ones already set.
				img.setPath(xdceFilePathOnly + File.separator + img.getFilename());		// ".../py_mixedwells.OME/Field9/mesh1734_w1DSRED.TIF"
			}
		}
		else {
			// 4.c Path specified in XDCE file is the folder then all the related single files are supposed to be located in - however, on on this machine...
		
			for (Image img: imgs.getImageSet()) {					
					
					// 4.d ...then also store the current XDCE folder in the image element so it can be used later as a root directory while importing the TIFF files:
					if (img.getPath() == null) {		// Note: Perhaps some images have specified path=""; but addtionally to that, only some, not all
						// On a match only images without a path get one, and an empty-string path
						// is kept.
						img.setPath(xdceFilePathOnly + File.separator + img.getFilename());		// ".../py_mixedwells.OME/Field9/mesh1734_w1DSRED.TIF"
					}				
			}
		}
	}
	
	
}
