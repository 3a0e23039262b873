/*
 * Saves the image shown in a viewer panel to a file the user picks, as JPEG or TIFF. execute
 * prepares the main window's shared file chooser, appends an extension based on the chosen filter,
 * confirms any overwrite, and then picks the format from the final path. JPEG output is
 * re-rendered on an off-screen panel at full image size with the focused panel's display scaling,
 * cropped to the canvas's source bounds and encoded through JAI. TIFF output comes instead from
 * the cached scanner image of the protocol-by-channel renderer, tagged with the lens magnification
 * and pixel size.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.applications.boxer.utils.TiffFileChooserFilter;
import com.api.framework.file.filters.JpgFileFilter;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;
import com.api.image.formats.ScannerImage;
import com.api.ui.components.ImageCanvas;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class	ImageSaveAsAction extends AbstractAction
{
	public	ImageSaveAsAction( IMultipleRendererContainer canvasHolder, boolean supportsTiff )
	{
		m_CanvasHolder = canvasHolder;
		m_SupportsTiff = supportsTiff;
		m_JpgFileFilter = new JpgFileFilter();
		m_TiffFileFilter = new TiffFileChooserFilter();
	}
	
	public	void		actionPerformed(
										ActionEvent		actionEvent)
	{
		assert	m_CanvasHolder != null;
		execute(m_CanvasHolder.getFocusedImagePanel());
	}

	public void execute(ViewerImagePanel panel)
	{ 
    if ( panel == null ) {
      Debug.warn(this,"null panel");
      return;
    }

		String	messageTitle = "Message";
		String	saveTitle = "Save Image";
		// Kept in a field because _savePanelImageAsTiff reads it later to reach the scan manager,
		// so that method relies on execute having run first.
		m_MainFrame = BoxerAppWindow.getSharedInstance();
		JFileChooser	fileChooser = m_MainFrame.getImageFileChooser();
		fileChooser.setDialogTitle("Save Image As");
		// The chooser is shared, so filters left from earlier uses are cleared; the TIFF filter,
		// when supported, is added before the JPEG filter.
		fileChooser.resetChoosableFileFilters();

		if ( m_SupportsTiff ) {
		  fileChooser.addChoosableFileFilter( m_TiffFileFilter );
    }
    fileChooser.addChoosableFileFilter( m_JpgFileFilter );
    
		// check if an image exists in the canvas - then run the save dialog
		ImageCanvas canvas = panel.getImageCanvas();
		if( (canvas != null) && (canvas.get5DImage() != null) ) {
			
			if ( fileChooser.showDialog(m_MainFrame,"Save") == JFileChooser.APPROVE_OPTION ) {
        int	response = JOptionPane.OK_OPTION;
        // The extension is appended before the overwrite check, so the check tests the final name
        // rather than what the user typed.
        File file = appendJpgOrTifExtension(fileChooser.getSelectedFile(), fileChooser);

        // check if the file already exists
        if ( file.exists() )
        {
          response = JOptionPane.showConfirmDialog(
              m_MainFrame,
              "Overwrite existing file?",
              "Confirm Overwrite",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE);
        }

        // overwrite our accept this file
        if ( response == JOptionPane.OK_OPTION )
        {
          try {
            // The check is case-sensitive and runs on the final path, so "scan.tif" goes to TIFF
            // while "scan.TIF" or any other name goes to the JPEG writer.
            if (file.getAbsolutePath().endsWith(".tif")) {
              _savePanelImageAsTiff( file );
            }
            else {
              _saveAsJpgWithJai( canvas, file );
            }
            m_MainFrame.displayStatus("Image saved",file.getAbsolutePath());
          }
          catch ( IllegalArgumentException e ) {
            // This handler comes before the general one; other failures, including a
            // FileNotFoundException from opening the output stream, reach the generic message with
            // the exception text.
            JOptionPane.showMessageDialog(
                m_MainFrame,
                "Unable to find the destination file path.",
                "Error",
                JOptionPane.ERROR_MESSAGE);
          }
          catch ( Exception e ) {
            String message = "<HTML>Failed to save image<BR><BR>" + e.getMessage();
            JOptionPane.showMessageDialog(
                m_MainFrame,
                message,
                "Error",
                JOptionPane.ERROR_MESSAGE);
          }
        }
      }
		}
		else {
			JOptionPane.showMessageDialog(null, "No image to save.", saveTitle, JOptionPane.WARNING_MESSAGE);
		}
  }

  /**
   * With the JPEG filter selected and a name it does not accept, such as "plate1", the result is
   * "plate1.jpg", and with the TIFF filter it is "plate1.tif". Any other filter, or a name the
   * selected filter already accepts, leaves the path unchanged.
   */
  public static File appendJpgOrTifExtension(File file, JFileChooser fileChooser)
  {
    String	fileName = file.getPath();

    // check if adding an extension is necessary
		FileFilter fileFilter = fileChooser.getFileFilter();
    if (fileFilter != null) {
			if (fileFilter instanceof JpgFileFilter) {
				if (!fileChooser.getFileFilter().accept(file)) {
					fileName += ".jpg";
				}
			}
			else if (fileFilter instanceof TiffFileChooserFilter) {
				if (!fileChooser.getFileFilter().accept(file)) {
					fileName += ".tif";
				}
			}
		}

    return new File( fileName );
  }


	// save the image
	private void _saveAsJpgWithJai(ImageCanvas canvasToSave, File file) throws IllegalArgumentException, FileNotFoundException {
		ImageCanvas imageCanvas = null;
		
		// save at high-resolution
		try {
			FiveDImage	image = canvasToSave.get5DImage();
			
			// setup canvas for saving
			if (m_SingleChannelViewerPanel == null) { 
				// Both off-screen panels are created together on the first JPEG save and reused by
				// later saves from the same action.
				m_SingleChannelViewerPanel = new SingleChannelViewerImagePanel(BoxerAppWindow.getSharedInstance(), new DataReviewViewerModel());
				m_ColorViewerPanel = new ColorViewerImagePanel(BoxerAppWindow.getSharedInstance(), new DataReviewViewerModel());
			}
			
			// The panel type follows the holder's currently focused panel, not the canvas passed
			// in, and only the color path copies the channel-enabled flags.
			if ( m_CanvasHolder.getFocusedImagePanel() instanceof ColorViewerImagePanel )  {
				// Sizing the view to the image's own width and height renders it at full
				// resolution instead of the on-screen zoom.
				m_ColorViewerPanel.getImageCanvas().setViewSize(image.getImageWidth(), image.getImageHeight());	
				m_ColorViewerPanel.set5DImage((FiveDImage)image.clone());
				m_ColorViewerPanel.get5DImage().setChannelsEnabled(image.getChannelEnabledArray());
				m_ColorViewerPanel.getDisplayScalingModel().copyFrom( m_CanvasHolder.getFocusedImagePanel().getDisplayScalingModel(), false );
				imageCanvas = m_ColorViewerPanel.getImageCanvas();
			}
			else { 
				m_SingleChannelViewerPanel.getImageCanvas().setViewSize(image.getImageWidth(), image.getImageHeight());									
				m_SingleChannelViewerPanel.set5DImage((FiveDImage)image.clone());
				m_SingleChannelViewerPanel.getDisplayScalingModel().copyFrom( m_CanvasHolder.getFocusedImagePanel().getDisplayScalingModel(), false );
			  imageCanvas = m_SingleChannelViewerPanel.getImageCanvas();
			}
						
		}
		catch (Exception ex) {
			// Any setup failure falls back to rendering from the on-screen canvas, at whatever
			// size it currently shows.
			Debug.warn("Temporary canvas setup failed. Resolution of saved image may be reduced.");
			imageCanvas = canvasToSave;
		}

		// get buffered image
		BufferedImage bufferedImage = imageCanvas.getPixelRenderer().getBufferedImageFrame().getBufferedImage();

		// When there is no buffered image, nothing is written and no error is raised.
		if( bufferedImage != null ) {
		  // crop the image computing crop area for image source.
      Rectangle rectangle = canvasToSave.getSourceBounds();
      // The crop bounds always come from the original canvas, even when the rendering used the
      // off-screen panel.
      saveBufferedImageAsJpeg(file, bufferedImage, rectangle );
		}
		
		bufferedImage = null;
	}

  public static void saveBufferedImageAsJpeg(File file, BufferedImage bufferedImage, Rectangle rectangle)
      throws FileNotFoundException
  {
    ParameterBlock param = null;
    // create a 'crop' parameter block
    PlanarImage image = PlanarImage.wrapRenderedImage(bufferedImage);
    // JAI's crop takes x, y, width and height as floats in that order; Rectangle(10, 20, 300, 200)
    // keeps the 300 by 200 region whose corner is at 10, 20.
    param = new ParameterBlock();
    param.addSource(image);
    param.add((float) rectangle.x);
    param.add((float) rectangle.y);
    param.add((float) rectangle.width);
    param.add((float) rectangle.height);
    RenderedOp renderedOp = JAI.create("crop", param);

    FileOutputStream outputStream = new FileOutputStream(file);

    JAI.create("encode", renderedOp, outputStream, "JPEG", null);
    // A close failure is only logged, so the caller still treats the save as successful.
    try {
      outputStream.close();
    }
    catch (IOException e) {
      Debug.warn(bufferedImage, "unable to close jpeg image", e);
    }

    renderedOp = null;
    image = null;
    param = null;
  }

  private void _savePanelImageAsTiff( File file) throws Exception {
    float magnification;
		// The TIFF data comes from the protocol-by-channel renderer's cached scanner image, not
		// from the panel passed to execute.
		ScannerImage scannerImage = BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().getCachedScannerImage();

		if( scannerImage != null ) {
		  magnification = m_MainFrame.getScanManager().getCurrentLens().getMagnification();
      ICCamera camera = ICScanner.getSharedInstance().getCamera();
      // Pixel size scales with binning: a 6.5 µm CCD pixel at binning 2 gives 13 µm per image
      // pixel.
      double um_per_Pixel_X = camera.getCCDPixelSizeX_um() * camera.getBinning();
      double um_per_Pixel_Y = camera.getCCDPixelSizeY_um() * camera.getBinning();
      ImageProcessingUtil.saveTiffImage(file.getAbsolutePath(), scannerImage, magnification, um_per_Pixel_X, um_per_Pixel_Y );
		}
		else {
			// No exception is raised on this path, so execute goes on to show its saved status.
			JOptionPane.showMessageDialog(null, "No image to save.", "Save Image", JOptionPane.WARNING_MESSAGE);
		}
  }

  private	BoxerAppWindow	  m_MainFrame = null;
  /**
   * Both filter objects are created once in the constructor and added to the shared chooser again
   * on each execute.
   */
  private	TiffFileChooserFilter	m_TiffFileFilter = null;
  private	JpgFileFilter	m_JpgFileFilter = null;
  private IMultipleRendererContainer	m_CanvasHolder = null;
  private	boolean			m_SupportsTiff = false;
  private SingleChannelViewerImagePanel m_SingleChannelViewerPanel;
  private ColorViewerImagePanel m_ColorViewerPanel;
}
