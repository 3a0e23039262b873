package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.data.xml.ImageStackXMLUtils;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads image-stack files (.xdce, see ImageStack) and holds the stacks of the program: the one
 * opened last, the current one that data review shows, and the one a scan is acquiring; and
 * writes the image-stack file of a scan as its images are taken.
 * <p>
 * Listeners of "imagestack.config" hear stack key 2 when the current stack is closed (viewers
 * must let it go), then stack key 0 when a stack was opened from a file and made current.
 */
public class ImageStackConfig extends ImageStackXMLUtils
{
    /** Stack key sent after a stack was opened and made current. */
    private static final int STACK_OPENED = 0;
    /** Stack key sent when the current stack is closed. */
    private static final int STACK_CLOSED = 2;

    private static ImageStack s_OpenedImageStack;
    private static ImageStack s_CurrentImageStack;
    private static ImageStack s_AcquiredImageStack;

    /**
     * Reads an image-stack file and makes it the opened and the current stack. Listeners hear
     * stack key 2 first when another stack was current, then stack key 0; both on this thread.
     *
     * @param file the .xdce file
     * @throws Exception when the file cannot be read or is no image-stack file; the stacks are
     *                   then unchanged
     */
    public static void loadFile(File file) throws Exception
    {
        ImageStack stack = readFile(file);
        ImageStack previous;
        synchronized (ImageStackConfig.class)
        {
            previous = s_CurrentImageStack;
            s_CurrentImageStack = null;
        }
        if (previous != null)
        {
            EventNotifier.notifyImageStackConfigChanged(STACK_CLOSED);
        }
        synchronized (ImageStackConfig.class)
        {
            s_OpenedImageStack = stack;
            s_CurrentImageStack = stack;
        }
        EventNotifier.notifyImageStackConfigChanged(STACK_OPENED);
    }

    /**
     * Reads an image-stack file without changing the stacks of the program.
     *
     * @param file the .xdce file
     * @return the stack
     * @throws Exception when the file cannot be read or is no image-stack file
     */
    public static ImageStack readFile(File file) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        if (!root.getTagName().equals("ImageStack"))
        {
            throw new IOException(file + " is not an image stack file: its root element is " + root.getTagName());
        }
        Date creationDate = new Date(_time(root.getAttribute("creationDate"), file.lastModified()));
        Element protocolElement = _child(root, "AcquisitionProtocol");
        AcquisitionProtocol protocol = _readProtocol(protocolElement);
        Images images = _readImages(file, _child(root, "Images"), _readFieldOffsets(protocolElement));
        Map<String, PerformanceEvent> events = new LinkedHashMap<String, PerformanceEvent>();
        for (Element event : _children(_child(root, "PerformanceEvents"), "PerformanceEvent"))
        {
            long time = _time(event.getAttribute("time"), -1);
            if (time >= 0)
            {
                events.put(event.getAttribute("name"), new PerformanceEvent(time));
            }
        }
        return new ImageStack(file, protocol, creationDate, images, events);
    }

    /**
     * @return the stack opened last, or null
     */
    public static synchronized ImageStack getOpenedImageStack()
    {
        return s_OpenedImageStack;
    }

    /**
     * @return the stack data review shows, or null
     */
    public static synchronized ImageStack getCurrentImageStack()
    {
        return s_CurrentImageStack;
    }

    /**
     * @return the stack the running scan acquires, or null
     */
    public static synchronized ImageStack getAcquiredImageStack()
    {
        return s_AcquiredImageStack;
    }

    /**
     * Sets the stack the running scan acquires, which data review can show; null when none.
     */
    public static synchronized void setAcquiredImageStack(ImageStack stack)
    {
        s_AcquiredImageStack = stack;
    }

    /**
     * Writes a new image-stack file for a scan: the protocol, an empty Images element for the
     * file's folder and the PLATE_SCAN_STARTED event. Images are added with appendImage.
     *
     * @param xdce     the .xdce file to write; its folder must exist
     * @param protocol the protocol scanned
     * @param started  when the scan started
     */
    public static void createFile(File xdce, AcquisitionProtocol protocol, Date started) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        xml.append("<ImageStack creationDate=\"").append(started.toInstant()).append("\">\n");
        xml.append("  <AcquisitionProtocol name=\"").append(escapeXml(protocol.getNameP())).append("\">\n");
        if (protocol.getObjectiveLensInfo() != null)
        {
            xml.append("    <ObjectiveLens id=\"").append(protocol.getObjectiveLensInfo().getId()).append("\"/>\n");
        }
        xml.append(_deviceElement(protocol.getDevice()));
        xml.append("    <Camera binning=\"").append(protocol.getCamera().getBinningValue()).append("\" columns=\"").append(protocol.getCamera().getAdjustedCols())
            .append("\" rows=\"").append(protocol.getCamera().getAdjustedRows()).append("\"/>\n    <Channels>\n");
        for (Wavelength channel : protocol.getWavelengths())
        {
            xml.append("      <Channel name=\"").append(escapeXml(channel.getName())).append("\" label=\"").append(escapeXml(channel.getLabel(false)))
                .append("\" excitation=\"").append(escapeXml(channel.getExFilterName())).append("\" emission=\"").append(escapeXml(channel.getEmFilterName()))
                .append("\" exposure=\"").append(channel.getExposure_sec()).append("\" imageMode=\"").append(escapeXml(channel.getImageModeName()))
                .append("\" zSections=\"").append(channel.getNumZ_steps(true)).append("\"/>\n");
        }
        xml.append("    </Channels>\n    <Fields>\n");
        int index = 0;
        for (OffsetPoint point : protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point())
        {
            xml.append("      <Field index=\"").append(index++).append("\" offsetX=\"").append(point.getX()).append("\" offsetY=\"").append(point.getY()).append("\"/>\n");
        }
        TimeSchedule schedule = protocol.getPlateMap().getTimeSchedule();
        xml.append("    </Fields>\n    <TimeSchedule enabled=\"").append(schedule.isEnabled()).append("\" timePoints=\"").append(schedule.findNumberOfTimePoints())
            .append("\"/>\n  </AcquisitionProtocol>\n");
        xml.append("  <Images path=\"").append(escapeXml(xdce.getAbsoluteFile().getParent())).append("\">\n  </Images>\n");
        xml.append(_performanceEvents(started, null)).append("</ImageStack>\n");
        Files.write(xdce.toPath(), xml.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Adds an image to the end of the image-stack file's Images element.
     *
     * @param timestamp_sec when the image was taken, in s since 1970
     * @param focus_um      the focus Z of the image, in client coordinates
     */
    public static void appendImage(File xdce, String filename, String guid, String well, int field, int channel, int z, int time, double timestamp_sec,
        double focus_um, double min, double max, double mean) throws IOException
    {
        String image = String.format(Locale.ROOT,
            "    <Image filename=\"%s\" guid=\"%s\" well=\"%s\" field=\"%d\" channel=\"%d\" z=\"%d\" time=\"%d\" timestamp=\"%.3f\" focus=\"%.2f\""
                + " min=\"%.0f\" max=\"%.0f\" mean=\"%.2f\" cells=\"0\"/>\n",
            escapeXml(filename), guid, well, field, channel, z, time, timestamp_sec, focus_um, min, max, mean);
        try (FileChannel channelFile = FileChannel.open(xdce.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE))
        {
            long end = findPosRev(channelFile, "  </Images>");
            if (end < 0)
            {
                throw new IOException(xdce + " has no Images element");
            }
            insertNearEnd(channelFile, end, image);
        }
    }

    /**
     * Records the end of the scan in the image-stack file: PLATE_SCAN_STARTED and
     * PLATE_SCAN_FINISHED.
     */
    public static void finishFile(File xdce, Date started, Date finished) throws IOException
    {
        try (FileChannel channelFile = FileChannel.open(xdce.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE))
        {
            replaceNearEnd(channelFile, "PerformanceEvents", _performanceEvents(started, finished).trim());
        }
    }

    private static String _performanceEvents(Date started, Date finished)
    {
        String events = "  <PerformanceEvents>\n    <PerformanceEvent name=\"PLATE_SCAN_STARTED\" time=\"" + started.toInstant() + "\"/>\n";
        if (finished != null)
        {
            events += "    <PerformanceEvent name=\"PLATE_SCAN_FINISHED\" time=\"" + finished.toInstant() + "\"/>\n";
        }
        return events + "  </PerformanceEvents>\n";
    }

    /**
     * @return the Plate or SlideHolder element of the device, its geometry taken from its wells;
     *         empty for none
     */
    private static String _deviceElement(IDevice device)
    {
        if (device == null)
        {
            return "";
        }
        List<WellInfo> wells = new ArrayList<WellInfo>(device.getWellMap().values());
        WellInfo first = wells.get(0);
        String thickness = "\" bottomThickness=\"" + device.getBottomThickness_um() + "\" opticalBottomThickness=\"" + device.getOpticalBottomThickness_um() + "\"/>\n";
        if (device instanceof Slide)
        {
            double spacing = (wells.size() > 1) ? wells.get(1).getCenterPositionX_um() - first.getCenterPositionX_um() : 0;
            return "    <SlideHolder name=\"" + escapeXml(device.getName()) + "\" slides=\"" + wells.size() + "\" firstCenterX=\"" + first.getCenterPositionX_um()
                + "\" firstCenterY=\"" + first.getCenterPositionY_um() + "\" slideSpacingX=\"" + spacing + thickness;
        }
        int rows = 0;
        int columns = 0;
        for (String label : device.getWellMap().keySet())
        {
            rows = Math.max(rows, WellInfo.wellLabelToRow(label) + 1);
            columns = Math.max(columns, WellInfo.wellLabelToColumn(label) + 1);
        }
        double spacingX = (columns > 1) ? wells.get(1).getCenterPositionX_um() - first.getCenterPositionX_um() : 0;
        double spacingY = (rows > 1) ? wells.get(columns).getCenterPositionY_um() - first.getCenterPositionY_um() : 0;
        return "    <Plate name=\"" + escapeXml(device.getName()) + "\" rows=\"" + rows + "\" columns=\"" + columns + "\" wellOriginX=\"" + first.getCenterPositionX_um()
            + "\" wellOriginY=\"" + first.getCenterPositionY_um() + "\" wellSpacingX=\"" + spacingX + "\" wellSpacingY=\"" + spacingY + thickness;
    }

    /**
     * @param text text for an XML attribute in double quotes; null gives ""
     * @return the text with &amp;, &lt; and &quot; escaped
     */
    public static String escapeXml(String text)
    {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Builds the stack's protocol while EventNotifier is muted, as it is no protocol of the
     * editor: a missing element gives an empty protocol.
     */
    private static AcquisitionProtocol _readProtocol(Element element)
    {
        boolean notifying = EventNotifier.isNotifying();
        EventNotifier.setNotifying(false);
        try
        {
            AcquisitionProtocol protocol = new AcquisitionProtocol();
            if (element == null)
            {
                return protocol;
            }
            protocol.setNameP(element.getAttribute("name"));

            Element lens = _child(element, "ObjectiveLens");
            if (lens != null)
            {
                ObjectiveLensInfo info = new ObjectiveLensInfo(protocol);
                info.setId(_Int(lens.getAttribute("id")));
                protocol.setObjectiveLensInfo(info);
            }

            IDevice device = null;
            Element plate = _child(element, "Plate");
            Element slideHolder = _child(element, "SlideHolder");
            if (plate != null)
            {
                device = new Plate(plate.getAttribute("name"), _Dbl(plate.getAttribute("bottomThickness")), _Dbl(plate.getAttribute("opticalBottomThickness")),
                    _Int(plate.getAttribute("rows")), _Int(plate.getAttribute("columns")), _Dbl(plate.getAttribute("wellOriginX")), _Dbl(plate.getAttribute("wellOriginY")),
                    _Dbl(plate.getAttribute("wellSpacingX")), _Dbl(plate.getAttribute("wellSpacingY")));
            }
            else if (slideHolder != null)
            {
                device = new Slide(slideHolder.getAttribute("name"), _Dbl(slideHolder.getAttribute("bottomThickness")), _Dbl(slideHolder.getAttribute("opticalBottomThickness")),
                    _Int(slideHolder.getAttribute("slides")), _Dbl(slideHolder.getAttribute("firstCenterX")), _Dbl(slideHolder.getAttribute("firstCenterY")),
                    _Dbl(slideHolder.getAttribute("slideSpacingX")));
            }
            if (device != null)
            {
                protocol.setDevice(device);
            }

            Element camera = _child(element, "Camera");
            if (camera != null)
            {
                protocol.getCamera().setBinning(Math.max(1, _Int(camera.getAttribute("binning"))));
                protocol.getCamera().setAdjustedSize(_Int(camera.getAttribute("columns")), _Int(camera.getAttribute("rows")));
            }

            for (Element channel : _children(_child(element, "Channels"), "Channel"))
            {
                Wavelength wavelength = new Wavelength(protocol);
                wavelength.setName(channel.getAttribute("name"));
                wavelength.setLabel(channel.getAttribute("label"));
                wavelength.setExFilterName(channel.getAttribute("excitation"));
                wavelength.setEmFilterName(channel.getAttribute("emission"));
                wavelength.setEmFilterWavelength_nm(_Int(channel.getAttribute("emissionWavelength")));
                wavelength.setExposure_sec(_Dbl(channel.getAttribute("exposure")));
                if (channel.hasAttribute("imageMode"))
                {
                    wavelength.setImageModeName(channel.getAttribute("imageMode"));
                }
                wavelength.setNumZ_steps(Math.max(1, _Int(channel.getAttribute("zSections"))));
                protocol.getWavelengths().add(wavelength);
            }

            // the Z stack: as written, or else as many slices as the deepest channel
            ZDimensionParameters zDimension = protocol.getPlateMap().getZdimensionsParameters();
            for (Wavelength wavelength : protocol.getWavelengths())
            {
                zDimension.setNumber_of_slices(Math.max(zDimension.getNumber_of_slices(), wavelength.getNumZ_steps(true)));
            }
            Element z = _child(element, "ZDimension");
            if (z != null)
            {
                zDimension.setNumber_of_slices(Math.max(1, _Int(z.getAttribute("slices"))));
                zDimension.setStart_index(_Int(z.getAttribute("start")));
                zDimension.setStep(_Dbl(z.getAttribute("step")));
                zDimension.setLinked(!"false".equals(z.getAttribute("linked")));
            }

            Element schedule = _child(element, "TimeSchedule");
            if (schedule != null)
            {
                protocol.getPlateMap().getTimeSchedule().setEnabled(Boolean.parseBoolean(schedule.getAttribute("enabled")));
                protocol.getPlateMap().getTimeSchedule().setNumberOfTimePoints(Math.max(1, _Int(schedule.getAttribute("timePoints"))));
            }
            return protocol;
        }
        finally
        {
            EventNotifier.setNotifying(notifying);
        }
    }

    /**
     * @return the x and y offsets from the well centre of each field, by field index
     */
    private static Map<Integer, double[]> _readFieldOffsets(Element protocolElement)
    {
        Map<Integer, double[]> offsets = new HashMap<Integer, double[]>();
        Element fields = (protocolElement != null) ? _child(protocolElement, "Fields") : null;
        for (Element field : _children(fields, "Field"))
        {
            offsets.put(_Int(field.getAttribute("index")), new double[] {_Dbl(field.getAttribute("offsetX")), _Dbl(field.getAttribute("offsetY"))});
        }
        return offsets;
    }

    /**
     * Reads the images and sets their paths: beside the .xdce file when the Images path is not
     * its folder.
     */
    private static Images _readImages(File file, Element element, Map<Integer, double[]> fieldOffsets) throws Exception
    {
        String path = (element != null) ? element.getAttribute("path") : "";
        Images images = new Images(path);
        for (Element entry : _children(element, "Image"))
        {
            Image image = new Image(entry.getAttribute("filename"), entry.getAttribute("guid"));
            int field = _Int(entry.getAttribute("field"));
            double[] offset = fieldOffsets.getOrDefault(field, new double[2]);
            image.setPlace(entry.getAttribute("well"), field, _Int(entry.getAttribute("channel")), _Int(entry.getAttribute("z")), _Int(entry.getAttribute("time")));
            image.setAcquisition(_Dbl(entry.getAttribute("timestamp")), _Dbl(entry.getAttribute("focus")), offset[0], offset[1]);
            image.setStatistics(_Dbl(entry.getAttribute("min")), _Dbl(entry.getAttribute("max")), _Dbl(entry.getAttribute("mean")), _Int(entry.getAttribute("cells")));
            images.getImageSet().add(image);
        }
        // a stack without a folder is taken to have been moved
        _comparePaths(file, path.isEmpty() ? "." : path, images);
        return images;
    }

    /**
     * @return the ISO-8601 instant in milliseconds since 1970, or the fallback when it is missing
     *         or malformed
     */
    private static long _time(String text, long fallback)
    {
        if ((text == null) || text.isEmpty())
        {
            return fallback;
        }
        try
        {
            return Instant.parse(text).toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            Debug.warn("Image stack time \"" + text + "\" is not an ISO-8601 instant");
            return fallback;
        }
    }

    /**
     * @return the first child element of the name, or null
     */
    private static Element _child(Element parent, String name)
    {
        List<Element> children = _children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return the child elements of the name, in order; none for a null parent
     */
    private static List<Element> _children(Element parent, String name)
    {
        List<Element> children = new ArrayList<Element>();
        if (parent != null)
        {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if ((node instanceof Element) && ((Element) node).getTagName().equals(name))
                {
                    children.add((Element) node);
                }
            }
        }
        return children;
    }
}
