/*
 * Builds image stacks on disk for tests. makeStack loops over well, field, channel, Z and time,
 * fills each 16-bit image from pixelValue, writes it as a TIFF and collects one Image element per
 * file. Once every image is written, it writes the .xdce XML: protocol, lens, plate, camera,
 * channels, fields, time schedule and the collected image list. The shorter overloads only supply
 * defaults. pixelValue and fileName are public so checks can recompute the expected pixels and
 * names.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Writes a small image stack for the tests: 2 wells x 2 fields x 2 channels x 3 Z sections (by
 * default one time point) of 64 x 48 unsigned 16-bit TIFF files and the .xdce file beside them.
 * Pixel (x, y) of an image is pixelValue(well, field, channel, z, x, y), plus 7 per time point.
 */
public class StackMaker
{
    public static final String[] WELLS = {"A01", "B02"};
    public static final int FIELDS = 2;
    public static final int CHANNELS = 2;
    public static final int Z_SECTIONS = 3;
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    /** The value the check expects at a pixel. */
    public static int pixelValue(int well, int field, int channel, int z, int x, int y)
    {
        // Example: well 1, field 0, channel 1, z 2, x 3, y 1 gives 100 + 1000 + 400 + 0 + 20 + (5
        // % 17) = 1525. The largest value, with six channels and three Z sections, is 100 + 5000 +
        // 400 + 50 + 20 + 16 = 5586 before the time term, well inside 16 bits.
        return 100 + 1000 * channel + 200 * z + 50 * field + 20 * well + (x + 2 * y) % 17;
    }

    public static String fileName(String well, int field, int channel, int z)
    {
        // Uses time point 0, so it names the files of a stack written with one time point.
        return fileName(well, field, channel, z, 0);
    }

    public static String fileName(String well, int field, int channel, int z, int t)
    {
        // Example: fileName("A01", 1, 0, 2, 0) gives "A01_f1_c0_z2_t0.tif".
        return String.format("%s_f%d_c%d_z%d_t%d.tif", well, field, channel, z, t);
    }

    /**
     * Channel c takes entry c here and in the Channel loop, which is why at most six channels may
     * be asked for.
     */
    private static final String[] CHANNEL_NAMES = {"DAPI", "FITC", "Cy3", "Cy5", "TexasRed", "Cy7"};

    /**
     * Writes the TIFF files and stack.xdce into the folder and answers the .xdce file.
     */
    public static File makeStack(File folder) throws Exception
    {
        return makeStack(folder, CHANNELS, 1);
    }

    /**
     * Writes a stack of the given channels (at most 6) and time points.
     */
    public static File makeStack(File folder, int channels, int timePoints) throws Exception
    {
        return makeStack(folder, channels, timePoints, Z_SECTIONS);
    }

    /**
     * Writes a stack of the given channels (at most 6), time points and Z sections.
     */
    public static File makeStack(File folder, int channels, int timePoints, int zSections) throws Exception
    {
        // The folder may be new; an existing folder is also fine, since the result of mkdirs is
        // not checked.
        folder.mkdirs();
        StringBuilder images = new StringBuilder();
        // The timestamp starts at a fixed value and rises by 0.5 per image, so timestamps are
        // distinct and follow the write order.
        double time = 1738314901.0;
        for (int w = 0; w < WELLS.length; w++)
        {
            for (int f = 0; f < FIELDS; f++)
            {
                for (int c = 0; c < channels; c++)
                {
                    // The time loop sits inside the Z loop, so all time points of one Z section
                    // are written one after another.
                    for (int z = 0; z < zSections; z++)
                    for (int t = 0; t < timePoints; t++)
                    {
                        // Two bytes per pixel: 64 * 48 * 2 = 6144 bytes.
                        byte[] pixels = new byte[WIDTH * HEIGHT * 2];
                        // min starts at Integer.MAX_VALUE so the first pixel sets it; max can
                        // start at 0 because every value is at least 100.
                        int min = Integer.MAX_VALUE, max = 0;
                        double sum = 0;
                        for (int y = 0; y < HEIGHT; y++)
                        {
                            for (int x = 0; x < WIDTH; x++)
                            {
                                int v = pixelValue(w, f, c, z, x, y) + 7 * t;
                                pixels[2 * (y * WIDTH + x)] = (byte) v;            // little-endian
                                // The high byte comes from v >> 8, which holds all of v because
                                // values stay below 65536.
                                pixels[2 * (y * WIDTH + x) + 1] = (byte) (v >> 8);
                                min = Math.min(min, v);
                                max = Math.max(max, v);
                                sum += v;
                            }
                        }
                        ScannerImage image = new ScannerImage(new String[] {"Width:" + WIDTH, "Height:" + HEIGHT}, pixels);
                        String name = fileName(WELLS[w], f, c, z, t);
                        TiffImage.writeImage(image, new File(folder, name).getPath(), 0.65f, 0.65f, null);
                        // Locale.ROOT keeps a dot as the decimal separator whatever the default
                        // locale is. Focus rises by 2 per Z section from 2150, and mean is the sum
                        // over 3072 pixels.
                        images.append(String.format(java.util.Locale.ROOT,
                            "    <Image filename=\"%s\" guid=\"%s\" well=\"%s\" field=\"%d\" channel=\"%d\" z=\"%d\" time=\"%d\" timestamp=\"%.3f\""
                                + " focus=\"%.1f\" min=\"%d\" max=\"%d\" mean=\"%.2f\" cells=\"0\"/>\n",
                            name, UUID.randomUUID(), WELLS[w], f, c, z, t, time, 2150.0 + 2.0 * z, min, max, sum / (WIDTH * HEIGHT)));
                        time += 0.5;
                    }
                }
            }
        }
        // Written after the loops, so the Images element lists every file; the ISO-8859-1 writer
        // matches the encoding named in the XML declaration.
        File xdce = new File(folder, "stack.xdce");
        try (Writer out = Files.newBufferedWriter(xdce.toPath(), StandardCharsets.ISO_8859_1))
        {
            out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
            out.write("<ImageStack creationDate=\"2025-01-31T09:15:00Z\">\n");
            out.write("  <AcquisitionProtocol name=\"Check 10X\">\n");
            // 12111 is the lens the lens table answers as Plan Apo 10X/0.45.
            out.write("    <ObjectiveLens id=\"12111\"/>\n");
            out.write("    <Plate name=\"Check 96\" rows=\"8\" columns=\"12\" wellOriginX=\"14380\" wellOriginY=\"11240\" wellSpacingX=\"9000\""
                + " wellSpacingY=\"9000\" bottomThickness=\"1000\" opticalBottomThickness=\"1000\"/>\n");
            out.write("    <Camera binning=\"1\" columns=\"80\" rows=\"60\"/>\n");
            out.write("    <Channels>\n");
            for (int c = 0; c < channels; c++)
            {
                // Only channel 0 gets the label Nuclei. Wavelengths step by 85 and 70, so channel
                // 1 has 475 and 525. Only channel 1 has exposure 0.05.
                out.write("      <Channel name=\"" + CHANNEL_NAMES[c] + "\" label=\"" + ((c == 0) ? "Nuclei" : "") + "\" excitation=\"" + CHANNEL_NAMES[c]
                    + "\" emission=\"" + CHANNEL_NAMES[c] + "\" excitationWavelength=\"" + (390 + 85 * c) + "\" emissionWavelength=\"" + (455 + 70 * c)
                    + "\" exposure=\"" + ((c == 1) ? "0.05" : "0.1") + "\" imageMode=\"3D\" zSections=\"" + zSections + "\"/>\n");
            }
            out.write("    </Channels>\n");
            // Two Field entries, matching FIELDS = 2, at offsets -300 and 300.
            out.write("    <Fields>\n      <Field index=\"0\" offsetX=\"-300\" offsetY=\"0\"/>\n      <Field index=\"1\" offsetX=\"300\" offsetY=\"0\"/>\n    </Fields>\n");
            // The schedule is enabled only when there is more than one time point.
            out.write("    <TimeSchedule enabled=\"" + (timePoints > 1) + "\" timePoints=\"" + timePoints + "\"/>\n");
            out.write("  </AcquisitionProtocol>\n");
            out.write("  <Images path=\"" + folder.getAbsolutePath() + "\">\n");
            out.write(images.toString());
            out.write("  </Images>\n");
            out.write("  <PerformanceEvents>\n");
            out.write("    <PerformanceEvent name=\"PLATE_SCAN_STARTED\" time=\"2025-01-31T09:15:00.120Z\"/>\n");
            out.write("    <PerformanceEvent name=\"PLATE_SCAN_FINISHED\" time=\"2025-01-31T09:15:12.620Z\"/>\n");
            out.write("  </PerformanceEvents>\n");
            out.write("</ImageStack>\n");
        }
        return xdce;
    }
}
