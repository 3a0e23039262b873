/*
 * Reads and writes JPEG files through javax.imageio. registerFileFormat must run before
 * getFileFormat returns anything other than null, because the shared s_FileFormat is set only
 * there. A JpegImage reads a file through an ImageIODecoder set up by initializeDecoder. The
 * static writeImage stands on its own: it turns any BufferedImage into RGB or grey and writes it
 * as a JPEG file.
 */
package com.api.image.formats;

import com.api.image.FileFormatManager;
import com.api.image.FiveDImage;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.ImageIODecoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A JPEG file read through javax.imageio: 8-bit pixels, one channel per colour band. Display
 * pictures are written as JPEG with writeImage.
 */
public class JpegImage extends FiveDImage
{
    /** Text description of the format. */
    public static final String FILE_FORMAT_NAME = "JPEG Image File";

    /** Used to describe the image to the image API; set by registerFileFormat. */
    public static FileFormat s_FileFormat;

    /**
     * Registers this file format (".jpg", ".jpeg", readable and writeable) with the
     * FileFormatManager.
     */
    public static void registerFileFormat()
    {
        // The class name given here is the one the format manager uses to create readers, so it
        // must stay equal to this class's full name.
        s_FileFormat = new FileFormat("com.api.image.formats.JpegImage", FILE_FORMAT_NAME, ".jpg", new String[] {".jpg", ".jpeg"});
        s_FileFormat.setDataFormat(false);
        s_FileFormat.setPictureFormat(true);
        s_FileFormat.setReadable(true);
        s_FileFormat.setWriteable(true);
        // Only unsigned 8-bit pixels are flagged. Every other data type keeps its default of
        // false.
        s_FileFormat.setUnsigned8BitDataSupported(true);
        FileFormatManager.getSharedInstance().registerFileFormat(s_FileFormat);
    }

    /**
     * Writes a picture as a JPEG file. JPEG has no alpha, so a picture that is not plain RGB or
     * grey is first drawn onto an RGB picture.
     *
     * @param picture the picture, e.g. a display image from a processing chain
     * @param file    the file; an existing file is replaced
     * @throws IOException when the file cannot be written
     */
    public static void writeImage(BufferedImage picture, File file) throws IOException
    {
        BufferedImage output = picture;
        // Any picture that is neither TYPE_INT_RGB nor TYPE_BYTE_GRAY is drawn onto a new RGB
        // picture. For an ARGB picture this drops the alpha band, which the JPEG writer could not
        // store.
        if ((picture.getType() != BufferedImage.TYPE_INT_RGB) && (picture.getType() != BufferedImage.TYPE_BYTE_GRAY))
        {
            output = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = output.createGraphics();
            // A BufferedImage is already fully loaded, so no ImageObserver is needed and null is
            // passed.
            graphics.drawImage(picture, 0, 0, null);
            graphics.dispose();
        }
        // A file that cannot be deleted stops the write with an IOException, before any bytes are
        // written.
        if (file.exists() && !file.delete())
        {
            throw new IOException("Cannot replace " + file);
        }
        // ImageIO.write returns false, rather than throwing, when no installed writer accepts the
        // format and image type. That case is turned into an IOException here.
        if (!ImageIO.write(output, "jpg", file))
        {
            throw new IOException("No JPEG writer in javax.imageio");
        }
    }

    /**
     * Creates an empty JPEG image; call initializeDecoder and readMetaData to read a file.
     */
    public JpegImage()
    {
        // The nanoTime suffix keeps the names of JpegImages created one after another apart.
        setReferenceName("JpegImage:" + System.nanoTime());
        setDataReader(0, new DecodedImageReader(this, "JpegImage"));
    }

    @Override
    public FileFormat getFileFormat()
    {
        return s_FileFormat;
    }

    /**
     * Only URI_DECODER is accepted, with the file path as attribute.
     */
    @Override
    public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderAttribute) throws UnsupportedDecoderTypeException
    {
        if (decoderType != IDecoder.DECODER_TYPE.URI_DECODER)
        {
            throw new UnsupportedDecoderTypeException("initializeDecoder() - JpegImage reads files only, not " + decoderType);
        }
        // Releases any decoder from an earlier call before it is replaced. Calling
        // initializeDecoder twice therefore does not leave the first decoder open.
        close();
        // The attribute must be a String path. Any other object throws a ClassCastException here.
        m_Decoder = new ImageIODecoder(this, "jpeg", (String) decoderAttribute);
    }
}
