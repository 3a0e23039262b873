/*
 * Drives an external phase or DIC calculation over three focus images and turns its floating-point
 * result into unsigned integer pixels. Callers set geometry and optics through the setters and
 * hand over the negative, in-focus and positive images, each written to a fixed file in the user
 * temp folder. They then run one of the execute methods, which send those parameters and file
 * paths over a named pipe or as a qpi.exe command line. The matching result reader rescales the
 * float file written at the shared output path into the caller's buffer, and cleanUpIatiaTempFiles
 * deletes all four files.
 */
package com.api.applications.boxer.adapters.iatia;

import com.api.applications.boxer.adapters.iatia.exception.IatiaImagingException;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class QpiProcessor {
	// constants:
	public static final int PHASE_CONTRAST_ILLUMINATION_TYPE_TRANS = 0;
	public static final int PHASE_CONTRAST_ILLUMINATION_TYPE_REFL = 1;
	public static final int PHASE_CONTRAST_ILLUMINATION_TYPE_TEM = 2;
	/**
	 * Values for setDICModulationMode; only executeDICCalculation sends the chosen value,
	 * unchanged, after -mm.
	 */
	public static final int DIC_MODULATION_DISABLED = 0;
	public static final int DIC_MODULATION_STANDARD = 1;
	public static final int DIC_MODULATION_ENHANCED = 2;

	/* For error handling */
	public static final int QPI_PROCESS_SUCCESS = 0;//No error
	/**
	 * Codes the calculation service can report after a colon; the pipe executors look them up in
	 * qpiErrorCodes for exception messages. QPI_PROCESS_SUCCESS has no map entry because success
	 * is the literal reply SUCCESS.
	 */
	public static final int QPI_PROCESS_PARSE_ARGUMENTS_FAILURE = 20; //failures for parsing arguments
	public static final int QPI_PROCESS_INVALID_ARGUMENTS_FAILURE = 25; //failures for invalid arguments errors
	public static final int QPI_PROCESS_COMM_FAILURE = 30; //failures for COM errors
	public static final int QPI_PROCESS_LICENSE_FAILURE = 40; //failures for license errors
	public static final int QPI_PROCESS_OBJECT_NOT_FOUND = 50; //failures for object not found
	public static final int QPI_PROCESS_PROCESSING_FAILURE = 60; //failures for processing errors
	public static final int QPI_PROCESS_OUT_OF_MEMORY_FAILURE = 70; //out of memory errors
	
	/** Map of error codes to corresponding error message strings for display. */
	private final static HashMap<Integer,String> qpiErrorCodes =
		new HashMap<Integer,String>() {{
			// Filled once by an instance initializer of an anonymous HashMap subclass; a code not
			// listed here yields null, which the executors report as a generic failure.
			put(QPI_PROCESS_PARSE_ARGUMENTS_FAILURE, "parse argument failure");
			put(QPI_PROCESS_INVALID_ARGUMENTS_FAILURE, "invalid argument failure");
			put(QPI_PROCESS_COMM_FAILURE, "COM failure");
			put(QPI_PROCESS_LICENSE_FAILURE, "license failure");
			put(QPI_PROCESS_OBJECT_NOT_FOUND, "object not found");
			put(QPI_PROCESS_PROCESSING_FAILURE, "processing failure");
			put(QPI_PROCESS_OUT_OF_MEMORY_FAILURE, "out of memory failure");
		}};
	
	// global data:
	
	private int m_IlluminationType = PHASE_CONTRAST_ILLUMINATION_TYPE_TRANS;
	/**
	 * Width and height in pixels; both result readers size their file buffer as m_Nx * m_Ny * 4
	 * bytes, one 4-byte float per pixel, so these must match the calculation's output.
	 */
	private int m_Nx = 0;
	private int m_Ny = 0;
	/**
	 * Sent as -bitdepth for the input images; it is separate from the bitsPerPixel that the result
	 * readers scale to.
	 */
	private int m_BitDepth = 16;
	private double m_ZSpacing = 0;
	private double m_Magnification = 0;
	private float m_Wavelength = 0.0F;
	private float m_HighPassFilter = 0.0F;
	private double m_PixelSize = 0;
	private boolean m_IsInvertPhase = false;
	
	/**
	 * Output name shared by both execute paths, both result readers and the cleanup, so each run
	 * overwrites the previous result.
	 */
	private static final String m_ResultImgFileName = "iatia_result_img.img";
	/**
	 * Each stays null until its setter has written the file; the execute methods read these paths,
	 * so all three setters must succeed first.
	 */
	private File m_NegZImgFile = null;
	private File m_InFocusImgFile = null;
	private File m_PosZImgFile = null;

	//DIC:
	private float m_DICContrastAngle = 2.356F;
	/**
	 * DIC-only parameters, sent only by executeDICCalculation; the contrast angle starts at 2.356
	 * and the rest at zero or disabled.
	 */
	private float m_DICCombinerPrism = 0.0F;
	private int m_DICModulationMode = DIC_MODULATION_DISABLED;
	private float m_DICAbsorptionRate = 0.0F;
	
	// utilities for binary data manipulation:
	private ByteArrayIOSwapped m_ByteUtilBS = null;

	// constructor:
	// instantiate the class
	public QpiProcessor() {
		// Both result readers use this helper to read floats from the file buffer and write 16-bit
		// values into the caller's buffer.
		m_ByteUtilBS = new ByteArrayIOSwapped();
	}

	public void setImageBufferGeometry(int nx, int ny, int bitDepth) {
		m_Nx = nx;
		m_Ny = ny;
		m_BitDepth = bitDepth;
	}

	public void setZStep(double zStep) {
		m_ZSpacing = zStep;
	}

	public void setIlluminationType(int illuminationType) {
		m_IlluminationType = illuminationType;
	}

	public void setMagnification(double magnification) {
		m_Magnification = magnification;
	}

	public void setWavelength(float wavelength) {
		m_Wavelength = wavelength;
	}

	public void setHighPass(float highPass) {
		m_HighPassFilter = highPass;
	}

	public void setPixelSize(double pixelSize) {
		m_PixelSize = pixelSize;
	}

	public void setInvertPhase(boolean bIsInvertPhase) {
		m_IsInvertPhase = bIsInvertPhase;
	}

	public void setNegativeZImage(byte[] imgBuf) throws IatiaImagingException
	{
		// The bytes are written unchanged, replacing any earlier file of this name. The field is
		// assigned only after the write and close succeed, so a failure leaves it as it was.
		File negImgFile = new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(), "iatia_neg_focus.img");
		try {
			FileOutputStream outputStream = new FileOutputStream(negImgFile);
			outputStream.write(imgBuf);
			outputStream.close();
			
			m_NegZImgFile = negImgFile;
		} catch (FileNotFoundException ex) {
			Debug.warn(this, "File not found", ex);
			throw new IatiaImagingException(ex.getMessage());
		} catch (IOException ex) {
			Debug.warn(this, "Error setting negative Z image", ex);
			throw new IatiaImagingException(ex.getMessage());
		}
	}
	
	public void setInFocusImage(byte[] imgBuf) throws IatiaImagingException
	{		
		// Same pattern as setNegativeZImage, with its own fixed file name.
		File inFocusImgFile = new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(), "iatia_in_focus.img");
		try {
			FileOutputStream outputStream = new FileOutputStream(inFocusImgFile);
			outputStream.write(imgBuf);
			outputStream.close();
			
			m_InFocusImgFile = inFocusImgFile;
		} catch (FileNotFoundException ex) {
			Debug.warn(this, "File not found", ex);
			throw new IatiaImagingException(ex.getMessage());
		} catch (IOException ex) {
			Debug.warn(this, "Error setting in focus Z image", ex);
			throw new IatiaImagingException(ex.getMessage());
		}
	}
	
	public void setPositiveZImage(byte[] imgBuf) throws IatiaImagingException
	{
		File posImgFile = new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(), "iatia_pos_focus.img");
		try {
			FileOutputStream outputStream = new FileOutputStream(posImgFile);
			outputStream.write(imgBuf);
			outputStream.close();
			
			m_PosZImgFile = posImgFile;			
		} catch (FileNotFoundException ex) {
			Debug.warn(this, "File not found", ex);
			throw new IatiaImagingException(ex.getMessage());
		} catch (IOException ex) {
			Debug.warn(this, "Error setting positive Z image", ex);
			throw new IatiaImagingException(ex.getMessage());
		}
	}
	
	public void executePhaseCalculation_pipe_svc() throws IatiaImagingException
	{
		long startTime = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder();
		// The arguments form one space-separated line with quoted paths, so folders containing
		// spaces stay one argument; with invert phase off, the flag becomes an empty string and
		// leaves an extra space.
		sb.append("-type Phase ");
		sb.append("-width " + Integer.toString(m_Nx) + " ");
		sb.append("-height " + Integer.toString(m_Ny) + " ");
		sb.append("-bitdepth " + Integer.toString(m_BitDepth) + " ");
		sb.append("-dd " + Double.toString(m_ZSpacing) + " ");
		sb.append("-ps " + Double.toString(m_PixelSize) + " ");
		sb.append("-tm " + Double.toString(m_Magnification) + " ");
		sb.append("-wave " + Double.toString(m_Wavelength) + " ");
		sb.append("-hf " + Double.toString(m_HighPassFilter) + " ");
		sb.append("-mt " + Integer.toString(m_IlluminationType) + " ");
		sb.append( (m_IsInvertPhase ? "-ip" : "") + " ");
		sb.append("-neg \"" + m_NegZImgFile.getAbsolutePath() + "\" ");
		sb.append("-infoc \"" + m_InFocusImgFile.getAbsolutePath() + "\" ");
		sb.append("-pos \"" + m_PosZImgFile.getAbsolutePath() + "\" ");
		sb.append("-output \"" + PreferenceConfigInfo.getSharedInstance().getUserTempFolder() +
				File.separator + m_ResultImgFileName + "\"");
		
		try {
			// Opens the named pipe for reading and writing; if it cannot be opened, the
			// FileNotFoundException is reported as problem (b).
			RandomAccessFile pipe = new RandomAccessFile("\\\\.\\pipe\\iatia", "rw");
			pipe.write(sb.toString().getBytes());
			
			/* Get exit code and translate it to an error message */
			String value = pipe.readLine();
			String exitCode = null;
			// A reply other than SUCCESS, or end of stream, is an error. A reply of the form
			// "text: 60" splits into two parts, 60 maps to "processing failure" and the exception
			// reads "Phase calculation problem (a): processing failure"; any other shape or
			// unmapped code falls back to "failed".
			if (value == null || !value.equals("SUCCESS")) {
			String[] args = (value != null) ? value.split(": ") : new String[0]; 
			if (args.length == 2) {
				exitCode =  qpiErrorCodes.get(Integer.parseInt(args[1]));
				Debug.warn("QpiProcessor executePhaseCalculation: " + exitCode);
			} else {
				Debug.warn("QpiProcessor executePhaseCalculation: unknown error");
			}
			throw new IatiaImagingException("Phase calculation problem (a): " + ((exitCode!=null) ? exitCode : "failed"));
		}

		pipe.close();
		} catch (FileNotFoundException ex) {
			Debug.warn("QpiProcessor executePhaseCalculation: " + ex.getMessage());
			throw new IatiaImagingException("Phase calculation problem (b): " + ex.getMessage());
		} catch (IOException ex) {
			Debug.warn("QpiProcessor executePhaseCalculation: " + ex.getMessage());
			throw new IatiaImagingException("Phase calculation problem (c): " + ex.getMessage());
		}
		// Reached only after a successful exchange, since every error path throws first.
		Debug.info("Phase image processing dt=" + (System.currentTimeMillis() - startTime) + " ms");
}
	
	public void executePhaseCalculation_exe() throws IatiaImagingException {
		long startTime = System.currentTimeMillis();
		// The executable is taken from the bin folder under the application directory, its path
		// quoted for spaces.
		String command = "\"" + Platform.getApplicationDir() + File.separator +
						 "bin" + File.separator + "qpi.exe\"";
		// Same flags in the same order as the pipe request, without a trailing space after the
		// output path.
		String arguments = "-type Phase " +
							 "-width " + Integer.toString(m_Nx) + " " +
							 "-height " + Integer.toString(m_Ny) + " " +
							 "-bitdepth " + Integer.toString(m_BitDepth) + " " +
							 "-dd " + Double.toString(m_ZSpacing) + " " +
							 "-ps " + Double.toString(m_PixelSize) + " " +
							 "-tm " + Double.toString(m_Magnification) + " " +
							 "-wave " + Double.toString(m_Wavelength) + " " +
							 "-hf " + Double.toString(m_HighPassFilter) + " " +
							 "-mt " + Integer.toString(m_IlluminationType) + " " +
							 (m_IsInvertPhase ? "-ip" : "") + 
							 " -neg \"" + m_NegZImgFile.getAbsolutePath() + "\"" +
							 " -infoc \"" + m_InFocusImgFile.getAbsolutePath() + "\"" +
							 " -pos \"" + m_PosZImgFile.getAbsolutePath() + "\"" +
							 " -output \"" + PreferenceConfigInfo.getSharedInstance().getUserTempFolder() +
							 File.separator + m_ResultImgFileName + "\"";
		String cmdLine = command + " " + arguments;
		try {
			// waitFor blocks the calling thread until the process exits; an interruption while
			// waiting is rethrown as problem (1).
			Process p = Runtime.getRuntime().exec(cmdLine);
			p.waitFor();
		} catch (InterruptedException ex) {
			Debug.warn("QpiProcessor executePhaseCalculation_exe: " + ex.getMessage());
			throw new IatiaImagingException("Phase calculation problem (1): " + ex.getMessage());
		} catch (IOException ex) {
			Debug.warn("QpiProcessor executePhaseCalculation_exe: " + ex.getMessage());
			throw new IatiaImagingException("Phase calculation problem (2): " + ex.getMessage());
		}
		Debug.info("Phase image processing (exe) dt=" + (System.currentTimeMillis() - startTime) + " ms");
	}
	
	public void getPhaseResultImage_cb(byte[] rawBuf16Bit, int bitsPerPixel) throws IatiaImagingException
	{
		// TODO: check buf size, bit depth and etc...
		int fbuflen = m_Nx * m_Ny * 4;
		// The extremes start at opposite ends of the float range so the first pixel sets both;
		// with zero pixels they stay crossed and the min < max test below throws.
		double min = (double)Float.MAX_VALUE;
		double max = (double)-Float.MAX_VALUE;
		float ptVal;
		byte[] binaryBuf_fData = new byte[fbuflen];
		
		try {
			File phaseResultImgFile = new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(), m_ResultImgFileName);
			
			FileInputStream inputStream = new FileInputStream(phaseResultImgFile);
			// The result file is read into the float buffer, one float per pixel in file order.
			inputStream.read(binaryBuf_fData);
			inputStream.close();
			
			for (int i=0; i<fbuflen; i+=4)
			{
				// read m_fData (float) from the binary buf
				ptVal = m_ByteUtilBS.readFloat(i, binaryBuf_fData);					
				if(min > ptVal)
					min = ptVal;					
				if(max < ptVal)
					max = ptVal;
			}

			// Equal extremes, as in a flat image, would make the factor divide by zero, so that
			// case is rejected.
			if (min < max) {
				double ptVal16BitScaled = 0;
				// Linear stretch of [min, max] onto [0, 2^bitsPerPixel - 1]. With 16 bits
				// scalerMax is 65535; with min -1.5 and max 2.5 the factor is 16383.75, so 0.5
				// becomes 32767.5 and is truncated to 32767.
				double scalerMax = Math.pow(2, bitsPerPixel) - 1;
				int k = 0;
				float factor = (float)(scalerMax/(max-min));
				for (int i=0; i<fbuflen; i+=4)
				{
					ptVal = m_ByteUtilBS.readFloat(i, binaryBuf_fData);						
					ptVal16BitScaled = (ptVal - min) * factor;						
					// Pixel i/4 lands at byte offset k = i/2, two bytes per pixel, so rawBuf16Bit
					// receives m_Nx * m_Ny * 2 bytes.
					m_ByteUtilBS.writeUShort((int)ptVal16BitScaled, k, rawBuf16Bit);
					k += 2;
				}
			} else {
				Debug.info(this, "Min=" + min + " Max=" + max);
				throw new IatiaImagingException("Phase Imaging failed: Image Min <= Max... This could be due to total image saturation.");
			}
		} catch (FileNotFoundException ex) {
			Debug.warn(this, "File not found", ex);
			throw new IatiaImagingException(ex.getMessage());
		} catch (IOException ex) {
			Debug.warn(this, "Unable to read phase image result", ex);
			throw new IatiaImagingException(ex.getMessage());
		}
	}
	
	public void cleanUpIatiaTempFiles() throws IOException
	{
		// Gathers the three input files and the result file; an input setter that never succeeded
		// leaves null here, and it is passed on as is.
		File[] filesToDelete = {
				m_NegZImgFile,
				m_InFocusImgFile,
				m_PosZImgFile,
				new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(), m_ResultImgFileName)
		};
				
		BoxerUtil.getSharedInstance().deleteFiles(filesToDelete);
	}
	
	/* DIC specific method goes here */
	public void setDICContrastAngle(float contrastAngle){
		m_DICContrastAngle = contrastAngle;
	}

	public void setDICCombinerPrism(float combinerPrism){
		m_DICCombinerPrism = combinerPrism;
	}

	/**
	 * Stored as given and sent after -mm; it is expected to be a DIC_MODULATION_ constant, but no
	 * check is made.
	 */
	public void setDICModulationMode(int modulationMode){
		m_DICModulationMode = modulationMode;
	}

	public void setDICAbsorptionRate(float absorptionRate){
		m_DICAbsorptionRate = absorptionRate;
	}

	public void executeDICCalculation() throws IatiaImagingException
	{
		long startTime = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder();
		// Same common parameters as the phase request, followed by the four DIC-only values; it
		// uses the same pipe and output file.
		sb.append("-type DIC ");
		sb.append("-width " + Integer.toString(m_Nx) + " ");
		sb.append("-height " + Integer.toString(m_Ny) + " ");
		sb.append("-bitdepth " + Integer.toString(m_BitDepth) + " ");
		sb.append("-dd " + Double.toString(m_ZSpacing) + " ");
		sb.append("-ps " + Double.toString(m_PixelSize) + " ");
		sb.append("-tm " + Double.toString(m_Magnification) + " ");
		sb.append("-wave " + Double.toString(m_Wavelength) + " ");
		sb.append("-hf " + Double.toString(m_HighPassFilter) + " ");
		sb.append("-mt " + Integer.toString(m_IlluminationType) + " ");
		sb.append( (m_IsInvertPhase ? "-ip" : "") + " ");
		
		sb.append("-mm " + Integer.toString(m_DICModulationMode) + " ");
		// The float DIC values widen to double before formatting, so extra digits can appear;
		// 2.356F prints as 2.3559999465942383.
		sb.append("-ca " + Double.toString(m_DICContrastAngle) + " ");
		sb.append("-af " + Double.toString(m_DICAbsorptionRate) + " ");
		sb.append("-cp " + Double.toString(m_DICCombinerPrism) + " ");

		sb.append("-neg \"" + m_NegZImgFile.getAbsolutePath() + "\" ");
		sb.append("-infoc \"" + m_InFocusImgFile.getAbsolutePath() + "\" ");
		sb.append("-pos \"" + m_PosZImgFile.getAbsolutePath() + "\" ");

		sb.append("-output \"" + PreferenceConfigInfo.getSharedInstance().getUserTempFolder() +
				File.separator + m_ResultImgFileName + "\"");
		
		try {
			RandomAccessFile pipe = new RandomAccessFile("\\\\.\\pipe\\iatia", "rw");
			pipe.write(sb.toString().getBytes());
			
			/* Get exit code and translate it to an error message */
			String value = pipe.readLine();
			String exitCode = null;
			// Reply handling matches the phase path, except that an unmapped code or unrecognised
			// reply is reported as "unknown".
			if (value==null || !value.equals("SUCCESS")) {
				String[] args = (value != null) ? value.split(": ") : new String[0]; 
				if (args.length == 2) {
					exitCode =  qpiErrorCodes.get(Integer.parseInt(args[1]));
					Debug.warn("QpiProcessor executeDICCalculation: " + exitCode);
				} else {
					Debug.warn("QpiProcessor executeDICCalculation: unknown error");
				}
				throw new IatiaImagingException("DIC calculation problem (a): " + ((exitCode != null) ? exitCode : "unknown"));
			}
			pipe.close();
		} catch (FileNotFoundException ex) {
			Debug.warn("QpiProcessor executeDICCalculation: " + ex.getMessage());
			throw new IatiaImagingException("DIC calculation problem (b): " + ex.getMessage());
		} catch (IOException ex) {
			Debug.warn("QpiProcessor executeDICCalculation: " + ex.getMessage());
			throw new IatiaImagingException("DIC calculation problem (c): " + ex.getMessage());
		}
		Debug.info("DIC image processing dt=" + (System.currentTimeMillis() - startTime) + " ms");
	}

	public void getDICResultImage_cb(byte[] rawBuf16Bit, int bitsPerPixel) throws IatiaImagingException {
		// TODO: check buf size, bit depth and etc...
		int fbuflen = m_Nx * m_Ny * 4;
		// Reads and rescales the shared result file exactly as getPhaseResultImage_cb does, so it
		// must follow executeDICCalculation to get DIC data.
		double min = (double)Float.MAX_VALUE;
		double max = (double)-Float.MAX_VALUE;
		float ptVal;
		byte[] binaryBuf_fData = new byte[fbuflen];

		try {
			File phaseResultImgFile = new File(PreferenceConfigInfo.getSharedInstance().getUserTempFolder(), m_ResultImgFileName);

			FileInputStream inputStream = new FileInputStream(phaseResultImgFile);
			inputStream.read(binaryBuf_fData);
			inputStream.close();

			for (int i=0; i<fbuflen; i+=4)
			{
				// read m_fData (float) from the binary buf
				ptVal = m_ByteUtilBS.readFloat(i, binaryBuf_fData);					
				if(min > ptVal)
					min = ptVal;					
				if(max < ptVal)
					max = ptVal;
			}

			
			if (min < max) {
				double ptVal16BitScaled = 0;
				double scalerMax = Math.pow(2, bitsPerPixel) - 1;
				int k = 0;
				float factor = (float)(scalerMax/(max-min));
				for (int i=0; i<fbuflen; i+=4)
				{
					ptVal = m_ByteUtilBS.readFloat(i, binaryBuf_fData);						
					ptVal16BitScaled = (ptVal - min) * factor;						
					m_ByteUtilBS.writeUShort((int)ptVal16BitScaled, k, rawBuf16Bit);
					k += 2;
				}
			} else {
				Debug.info(this, "Min=" + min + " Max=" + max);
				throw new IatiaImagingException("DIC Imaging failed: Image Min <= Max... This could be due to total image saturation.");
			}
		} catch (FileNotFoundException ex) {
			Debug.warn(this, "File not found", ex);
			throw new IatiaImagingException(ex.getMessage());
		} catch (IOException ex) {
			Debug.warn(this, "Unable to read DIC image result", ex);
			throw new IatiaImagingException(ex.getMessage());
		}	

	}
}
