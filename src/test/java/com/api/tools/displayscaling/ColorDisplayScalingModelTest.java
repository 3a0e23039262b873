package com.api.tools.displayscaling;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.applications.boxer.Blink;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.TiffImage_RandomAccess;
import com.api.image.formats.codecs.IDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The color display model of a six-channel image: blended, RGB and lookup-table modes.
 */
class ColorDisplayScalingModelTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    /**
     * @return an image of six channels, each a 16 x 16 TIFF bright only in the column of its index.
     */
    private CompositeImage _sixChannels() throws Exception
    {
        CompositeImage composite = new CompositeImage();
        for (int channel = 0; channel < 6; channel++)
        {
            byte[] pixels = new byte[16 * 16 * 2];
            for (int i = 0; i < 16 * 16; i++)
            {
                int value = (i % 16 == channel) ? 3000 : 1000;
                pixels[2 * i] = (byte) value;
                pixels[2 * i + 1] = (byte) (value >> 8);
            }
            String path = m_Dir.resolve("c" + channel + ".tif").toString();
            TiffImage.writeImage(new ScannerImage(new String[] { "Width:16", "Height:16" }, pixels), path, 0, 0, null);
            TiffImage_RandomAccess file = new TiffImage_RandomAccess();
            file.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, path);
            file.readMetaData();
            composite.addImage(file, new FiveDImageCompositeAttributes(null, channel, 0, 0), false, false);
        }
        return composite;
    }

    @Test
    void blendedModeShowsAtMostFiveChannelsAndWarnsOfASixth() throws Exception
    {
        BoxerAppWindow window = start(Blink::new, m_Dir.resolve("data"));
        CompositeImage image = _sixChannels();
        ColorViewerImagePanel[] panel = new ColorViewerImagePanel[1];
        onEdt(() -> panel[0] = new ColorViewerImagePanel(window, new DataReviewViewerModel()));
        ColorDisplayScalingModel model = (ColorDisplayScalingModel) panel[0].getDisplayScalingModel();

        onEdt(() ->
        {
            model.setMode(ColorDisplayScalingModel.MODE.BLENDED_MODE);
            panel[0].getImageCanvas().setViewSize(16, 16);
            panel[0].set5DImage(image);
            model.updateBlendedFromImageCanvas(true);
        });
        assertArrayEquals(new boolean[] { true, true, true, true, true, false }, java.util.Arrays.copyOf(image.getChannelEnabledArray(), 6));
        java.util.Set<Integer> colors = new java.util.HashSet<>();
        for (int column = 0; column < 5; column++)
        {
            colors.add(_pixel(panel[0], column).getRGB());
        }
        assertEquals(5, colors.size(), "each enabled channel is drawn in its own color");
        assertEquals(Color.BLACK, _pixel(panel[0], 5), "the sixth channel is not drawn");
        onEdt(() ->
        {
            model.getBlendedCachedState()[5].setEnabled(true);
            model.updateBlendedFromImageCanvas(false);
        });
        assertEquals("Maximum Blended Channels Exceeded: When using Blended Color mode, a maximum of five channels may be active.",
            find(window.getContentPane(), JLabel.class, "status").getText());
        assertEquals(false, image.getChannelEnabledArray()[5]);

        onEdt(() ->
        {
            model.setMode(ColorDisplayScalingModel.MODE.LUT_MODE);
            model.updateColorLookupFromImageCanvas(true);
        });
        int enabled = 0;
        for (int channel = 0; channel < 6; channel++)
        {
            enabled += image.getChannelEnabledArray()[channel] ? 1 : 0;
        }
        assertEquals(1, enabled, "a lookup table shows one channel");
    }

    private Color _pixel(ColorViewerImagePanel panel, int column)
    {
        BufferedImage picture = panel.getImageCanvas().getPixelRenderer().getBufferedImageFrame().getBufferedImage();
        return new Color(picture.getRGB(column * picture.getWidth() / 16, picture.getHeight() / 2));
    }
}
