/*
 * Checks DataReviewRendererUtils.readPadded5DImage on a stack built by StackMaker. A 64 × 48 image
 * is placed in the middle of an 80 × 60 frame whose border holds the file's minimum, and a PNG
 * thumbnail is written in the stack's thumbs folder. Once the image file is moved away, the read
 * must not produce pixels. _pixel reads one 16-bit pixel by fetching its whole row.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Mahi;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.StackMaker;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a stack's image padded to the camera size, as the viewers do.
 */
class DataReviewRendererUtilsTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    private int _pixel(FiveDImage image, int x, int y)
    {
        // Two bytes per pixel, so a row of width w needs 2w bytes, and the pixel at x starts at
        // byte 2x.
        byte[] row = new byte[image.getImageWidth() * 2];
        // The region covers row y alone, and a failed read fails the test.
        assertTrue(image.getDataAtDomain(new Region5D(0, 0, 0, y, y), "test", 0, row));
        return image.getByteArrayIOObject().readUShort(2 * x, row);
    }

    @Test
    void aPaddedImageIsTheFileCentredInItsMinimumWithAThumbnail() throws Exception
    {
        TestStarts.start(Mahi::new, m_Dir.resolve("data"));
        File folder = m_Dir.resolve("stack").toFile();
        ImageStackConfig.loadFile(StackMaker.makeStack(folder));
        ImageStack stack = ImageStackConfig.getCurrentImageStack();
        String guid = stack.findGuidByFTZC(1, 0, 0, 1, "A01");
        String file = PanelDataCacheManager2.getSharedInstance().getImage(guid);

        // The wanted frame is 80 × 60; the stack's images are smaller and get padded.
        FiveDImage padded = DataReviewRendererUtils.readPadded5DImage(stack, file, guid, stack.findGuidByFTMidZC(1, 0, 0, 1, "A01"), 80, 60);
        assertEquals(80, padded.getImageWidth());
        assertEquals(60, padded.getImageHeight());
        // The image is centred, so it starts at (80 − 64) / 2 = 8 and (60 − 48) / 2 = 6, and image
        // pixel (10, 20) lands at (18, 26).
        assertEquals(StackMaker.pixelValue(0, 0, 1, 1, 10, 20), _pixel(padded, 8 + 10, 6 + 20));
        int minimum = StackMaker.pixelValue(0, 0, 1, 1, 0, 0);
        // Opposite corners both lie in the border, which holds the same minimum value.
        assertEquals(minimum, _pixel(padded, 0, 0));
        assertEquals(minimum, _pixel(padded, 79, 59));
        try (var thumbnails = Files.list(folder.toPath().resolve("thumbs")))
        {
            assertTrue(thumbnails.anyMatch(f -> f.toString().endsWith(".png")));
        }
        padded.close();

        // A file that is gone is not read as a block of zeros.
        Files.move(Path.of(file), m_Dir.resolve("moved.tif"));
        // The path still names the moved file, and both guids are the same.
        FiveDImage missing = DataReviewRendererUtils.readPadded5DImage(stack, file, guid, guid, 80, 60);
        byte[] row = new byte[80 * 2];
        // Passes when readPadded5DImage returns null or the row read reports failure; it fails
        // only if a row can be read.
        assertFalse(missing != null && missing.getDataAtDomain(new Region5D(0, 0, 0, 30, 30), "test", 0, row));
    }
}
