/*
 * Keeps the one static current protocol and converts protocols to and from XML through the DOM.
 * newProtocol and loadFile build an AcquisitionProtocol and may install it through
 * _setCurrentProtocol, which fires the change notification. saveFile and loadFile mirror each
 * other in paired halves: main attributes, _writeChannel and _readChannel, _writePlateMap and
 * _readPlateMap, and the liquid-handling writer and reader, so a value added to one side needs the
 * other. Reading finds elements by tag at any depth through _child and _elements, so the order of
 * elements in a file does not matter to it.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.events.EventNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the current acquisition protocol, and reads and writes protocol files (.xaqp): an
 * AcquisitionProtocol element with the protocol's values as attributes and its description,
 * objective lens, device, channels, laser autofocus, liquid-handling events and metadata as child
 * elements. A password is
 * stored only as its fingerprint.
 */
public class ProtocolConfig
{
    /**
     * Starts null and is changed only by _setCurrentProtocol, so every replacement fires the
     * change notification.
     */
    private static AcquisitionProtocol s_CurrentProtocol = null;

    /**
     * May return null; unlike the overload it never creates a protocol.
     */
    public static AcquisitionProtocol getCurrentProtocol()
    {
        return s_CurrentProtocol;
    }

    /**
     * @param createIfMissing when true and there is no current protocol, a new one becomes current.
     */
    public static AcquisitionProtocol getCurrentProtocol(boolean createIfMissing)
    {
        // An existing protocol is returned unchanged whatever the flag; with false and none
        // current this returns null.
        if (s_CurrentProtocol == null && createIfMissing)
        {
            newProtocol();
        }
        return s_CurrentProtocol;
    }

    /**
     * Makes a new protocol with the default lens, device and channel the current one.
     */
    public static AcquisitionProtocol newProtocol()
    {
        AcquisitionProtocol protocol = new AcquisitionProtocol();
        protocol.setNew(true);
        // The first configured lens becomes the default; with no lenses configured no lens info is
        // set here.
        List<DeltaVisionObjectiveLensConfigInfo> lenses = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().getDVObjectiveLensConfigList();
        if (!lenses.isEmpty())
        {
            ObjectiveLensInfo lens = new ObjectiveLensInfo(protocol);
            lens.setId(lenses.get(0).getId());
            protocol.setObjectiveLensInfo(lens);
        }
        // The device is looked up by the name of the configured default plate.
        protocol.setDevice(PlateConfig.findDevice(BoxerConfigEngine.getSharedInstance().defaultPlate().getPlateName()));
        Wavelength channel = Wavelength.getDefaultWavelength();
        // The default channel is bound to this protocol by setting its owner field directly before
        // it joins the channel list.
        channel.m_Protocol = protocol;
        protocol.getWavelengths().add(channel);
        // Installed last so that listeners notified here see the lens, device and channel already
        // in place.
        _setCurrentProtocol(protocol);
        return protocol;
    }

    /**
     * Reads a protocol file.
     * @param makeCurrent when true the protocol read becomes the current one.
     */
    public static AcquisitionProtocol loadFile(File file, boolean makeCurrent) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A file carrying a DOCTYPE declaration then fails to parse with an exception instead of
        // being read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        AcquisitionProtocol protocol = new AcquisitionProtocol();
        // The state stays LOADING while values are set and turns READY only after every read below
        // succeeds; any exception ends the load before that and before the protocol can become
        // current.
        protocol.setProtocolState(AcquisitionProtocol.ProtocolState.LOADING);
        protocol.setNameP(root.getAttribute("name"));
        // An absent attribute parses as false, so a file without these attributes gets both flags
        // off.
        protocol.setUseSubFolders(Boolean.parseBoolean(root.getAttribute("useSubFolders")));
        protocol.setLockedByAdmin(Boolean.parseBoolean(root.getAttribute("lockedByAdmin")));
        // hasAttribute keeps an absent password as null, matching saveFile, which leaves the
        // attribute out for a null password.
        protocol.setEncryptedPassword(root.hasAttribute("password") ? root.getAttribute("password") : null);
        protocol.setUserComment(_child(root, "Description").getTextContent());
        Element lens = _child(root, "ObjectiveLens");
        // The lens is optional, but when present both id and sacCollar must parse as numbers or
        // NumberFormatException ends the load.
        if (lens != null)
        {
            ObjectiveLensInfo info = new ObjectiveLensInfo(protocol);
            info.setId(Integer.parseInt(lens.getAttribute("id")));
            info.setSac_collar(Float.parseFloat(lens.getAttribute("sacCollar")));
            protocol.setObjectiveLensInfo(info);
        }
        Element device = _child(root, "Device");
        if (device != null)
        {
            protocol.setDevice(PlateConfig.findDevice(device.getAttribute("name")));
        }
        // getElementsByTagName returns every Channel in document order at any depth, so channels
        // come back in the order saveFile wrote them from the wavelength list.
        NodeList channels = root.getElementsByTagName("Channel");
        for (int i = 0; i < channels.getLength(); i++)
        {
            Element channel = (Element) channels.item(i);
            Wavelength wavelength = new Wavelength(protocol);
            wavelength.setName(channel.getAttribute("name"));
            wavelength.setExFilterName(channel.getAttribute("excitation"));
            wavelength.setEmFilterName(channel.getAttribute("emission"));
            wavelength.setImageModeName(channel.getAttribute("imageMode"));
            wavelength.setExposure_sec(Double.parseDouble(channel.getAttribute("exposure")));
            wavelength.setFocusOffset_um(Double.parseDouble(channel.getAttribute("focusOffset")));
            // Runs after the basic attributes; it leaves all further settings at their defaults
            // when the element has no label.
            _readChannel(channel, wavelength);
            protocol.getWavelengths().add(wavelength);
        }
        Element laf = _child(root, "LaserAutoFocus");
        // saveFile always writes this element, with both enabled and power.
        protocol.getLaserAutoFocus().setEnabled(Boolean.parseBoolean(laf.getAttribute("enabled")));
        protocol.getLaserAutoFocus().setPowerLevel_frac(Double.parseDouble(laf.getAttribute("power")));
        Element swaf = _child(root, "SoftwareAutoFocus");
        // Optional here, though saveFile always writes it.
        if (swaf != null)
        {
            protocol.getSoftwareAutofocus().setEnabled(Boolean.parseBoolean(swaf.getAttribute("enabled")));
            protocol.getSoftwareAutofocus().setFocus_channel(swaf.getAttribute("channel"));
            protocol.getSoftwareAutofocus().setInitFocus_cc(Double.parseDouble(swaf.getAttribute("initFocus")));
        }
        Element liquidHandling = _child(root, "LiquidHandling");
        // getChildNodes also returns the whitespace text nodes left by the indented output of
        // saveFile, hence the Element test below; events stays null without a LiquidHandling
        // element and the loop is skipped.
        NodeList events = (liquidHandling != null) ? liquidHandling.getChildNodes() : null;
        for (int i = 0; events != null && i < events.getLength(); i++)
        {
            if (events.item(i) instanceof Element)
            {
                // Each event's ID is the list size before it is added, so elements wash, aspirate,
                // wash get IDs 0, 1 and 2 whatever text nodes lie between them.
                protocol.getLiquidHandlingEvents().add(_readLiquidHandlingEvent((Element) events.item(i), protocol.getLiquidHandlingEvents().size()));
            }
        }
        // Reads wells, fields, left-out fields and the time schedule into the plate map created
        // with the protocol.
        _readPlateMap(root, protocol);
        NodeList entries = root.getElementsByTagName("Entry");
        for (int i = 0; i < entries.getLength(); i++)
        {
            Element entry = (Element) entries.item(i);
            // Entries are put into the metadata map in document order, so a key repeated in the
            // file keeps its last value.
            protocol.getMetaData().put(entry.getAttribute("key"), entry.getAttribute("value"));
        }
        Element zStack = _child(root, "ZStack");
        // Z stack values go into the plate map's shared Z parameters; without the element they
        // keep their defaults.
        if (zStack != null)
        {
            ZDimensionParameters z = protocol.getPlateMap().getZdimensionsParameters();
            z.setNumber_of_slices(Integer.parseInt(zStack.getAttribute("slices")));
            z.setStart_index(Integer.parseInt(zStack.getAttribute("start")));
            z.setStep(Double.parseDouble(zStack.getAttribute("step")));
            z.setLinked(Boolean.parseBoolean(zStack.getAttribute("linked")));
        }
        protocol.setProtocolState(AcquisitionProtocol.ProtocolState.READY);
        // The change notification from _setCurrentProtocol fires before the loaded notification,
        // and neither fires when makeCurrent is false.
        if (makeCurrent)
        {
            _setCurrentProtocol(protocol);
            EventNotifier.notifyProtocolLoaded(protocol);
        }
        return protocol;
    }

    /**
     * Writes the protocol to the file.
     */
    public static void saveFile(AcquisitionProtocol protocol, File file) throws Exception
    {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("AcquisitionProtocol");
        document.appendChild(root);
        root.setAttribute("name", protocol.getNameP());
        root.setAttribute("useSubFolders", String.valueOf(protocol.getUseSubFolders()));
        root.setAttribute("lockedByAdmin", String.valueOf(protocol.isLockedByAdmin()));
        if (protocol.getEncryptedPassword() != null)
        {
            root.setAttribute("password", protocol.getEncryptedPassword());
        }
        // Description is always written, whether or not it holds text.
        _add(root, "Description").setTextContent(protocol.getUserComment());
        if (protocol.getObjectiveLensInfo() != null)
        {
            Element lens = _add(root, "ObjectiveLens");
            lens.setAttribute("id", String.valueOf(protocol.getObjectiveLensInfo().getId()));
            lens.setAttribute("sacCollar", String.valueOf(protocol.getObjectiveLensInfo().getSac_collar()));
        }
        if (protocol.getDevice() != null)
        {
            _add(root, "Device").setAttribute("name", protocol.getDevice().getName());
        }
        // Channels only wraps the Channel elements; loadFile ignores the wrapper and finds Channel
        // by tag.
        Element channels = _add(root, "Channels");
        for (Wavelength wavelength : protocol.getWavelengths())
        {
            Element channel = _add(channels, "Channel");
            // A null name is left out, and loadFile then reads the absent attribute as an empty
            // string.
            if (wavelength.getName() != null)
            {
                channel.setAttribute("name", wavelength.getName());
            }
            channel.setAttribute("excitation", wavelength.getExFilterName());
            channel.setAttribute("emission", wavelength.getEmFilterName());
            channel.setAttribute("imageMode", wavelength.getImageModeName());
            channel.setAttribute("exposure", String.valueOf(wavelength.getExposure_sec()));
            channel.setAttribute("focusOffset", String.valueOf(wavelength.getFocusOffset_um()));
            _writeChannel(channel, wavelength);
        }
        ZDimensionParameters z = protocol.getPlateMap().getZdimensionsParameters();
        // Written before the autofocus elements; loadFile finds each by tag name, so this order is
        // free.
        Element zStack = _add(root, "ZStack");
        zStack.setAttribute("slices", String.valueOf(z.getNumber_of_slices()));
        zStack.setAttribute("start", String.valueOf(z.getStart_index()));
        zStack.setAttribute("step", String.valueOf(z.getStep()));
        zStack.setAttribute("linked", String.valueOf(z.isLinked()));
        Element laf = _add(root, "LaserAutoFocus");
        laf.setAttribute("enabled", String.valueOf(protocol.getLaserAutoFocus().isEnabled()));
        laf.setAttribute("power", String.valueOf(protocol.getLaserAutoFocus().getPowerLevel_frac()));
        Element swaf = _add(root, "SoftwareAutoFocus");
        swaf.setAttribute("enabled", String.valueOf(protocol.getSoftwareAutofocus().isEnabled()));
        swaf.setAttribute("channel", protocol.getSoftwareAutofocus().getFocus_channel());
        swaf.setAttribute("initFocus", String.valueOf(protocol.getSoftwareAutofocus().getInitFocus_cc()));
        Element liquidHandling = _add(root, "LiquidHandling");
        for (ProtocolLiquidHandlingEvent event : protocol.getLiquidHandlingEvents())
        {
            // The element's tag is the event's name, which is what _readLiquidHandlingEvent tests
            // to choose wash or aspirate.
            Element element = _add(liquidHandling, event.getName());
            if (event instanceof LiquidHandlingAspirateEvent)
            {
                LiquidHandlingAspirateEvent aspirate = (LiquidHandlingAspirateEvent) event;
                element.setAttribute("volume", String.valueOf(aspirate.getVolume_ul()));
                element.setAttribute("flowRate", String.valueOf(aspirate.getFlowRate()));
                element.setAttribute("delay", String.valueOf(aspirate.getDelay_sec()));
                element.setAttribute("compoundPlate", String.valueOf(aspirate.isCompoundPlateSelected()));
                element.setAttribute("compoundBottle", String.valueOf(aspirate.isCompoundBottlSelected()));
                // Left out when null so the reader's hasAttribute check restores null.
                if (aspirate.getCompoundPlateName() != null)
                {
                    element.setAttribute("compoundPlateName", aspirate.getCompoundPlateName());
                }
            }
            else
            {
                // Any event that is not an aspirate event is written as a wash event with its
                // volume alone.
                element.setAttribute("volume", String.valueOf(((LiquidHandlingWashEvent) event).getVolume_ul()));
            }
        }
        _writePlateMap(root, protocol);
        Element metaData = _add(root, "MetaData");
        // Written in the map's iteration order; loadFile rebuilds the map from these Entry
        // elements.
        for (Map.Entry<String, String> pair : protocol.getMetaData().entrySet())
        {
            Element entry = _add(metaData, "Entry");
            entry.setAttribute("key", pair.getKey());
            entry.setAttribute("value", pair.getValue());
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indentation adds whitespace text between elements, which readers of child nodes must
        // skip.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The whole document is built in memory first and written in one transform.
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    /**
     * Reads the scan's wells, fields, left-out fields and time schedule; a protocol file without
     * them scans no well.
     */
    private static void _readPlateMap(Element root, AcquisitionProtocol protocol)
    {
        AcquisitionMap map = protocol.getPlateMap().getAcquisitionMap();
        // Wells are appended to the acquisition map's list in document order.
        for (Element well : _elements(root, "Well"))
        {
            map.getWells().add(well.getAttribute("label"));
        }
        for (Element field : _elements(root, "Field"))
        {
            // Points are made without an index, so each reads back with index -1; the set compares
            // by identity, so repeated coordinates are all kept.
            protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point()
                .add(new OffsetPoint(Double.parseDouble(field.getAttribute("x")), Double.parseDouble(field.getAttribute("y"))));
        }
        for (Element exclude : _elements(root, "Exclude"))
        {
            Set<Integer> fields = new LinkedHashSet<>();
            // Example: fields="0, 3" splits into "0" and " 3", trimmed to 0 and 3; a repeated
            // index collapses in the set.
            for (String index : exclude.getAttribute("fields").split(","))
            {
                fields.add(Integer.parseInt(index.trim()));
            }
            // Row and col are stored as read, counting from 1 as Exclude expects.
            map.getExcludes().add(new Exclude(Integer.parseInt(exclude.getAttribute("row")), Integer.parseInt(exclude.getAttribute("col")), fields));
        }
        Element schedule = _child(root, "TimeSchedule");
        // Without a TimeSchedule element the schedule keeps its defaults.
        if (schedule != null)
        {
            protocol.getPlateMap().getTimeSchedule().setEnabled(Boolean.parseBoolean(schedule.getAttribute("enabled")));
            protocol.getPlateMap().getTimeSchedule().setNumberOfTimePoints(Integer.parseInt(schedule.getAttribute("timePoints")));
        }
    }

    /**
     * Writes the elements _readPlateMap reads: Wells, Fields, Excludes and TimeSchedule, each
     * under the root; offset point indexes are not written.
     */
    private static void _writePlateMap(Element root, AcquisitionProtocol protocol)
    {
        AcquisitionMap map = protocol.getPlateMap().getAcquisitionMap();
        Element wells = _add(root, "Wells");
        for (String label : map.getWells())
        {
            _add(wells, "Well").setAttribute("label", label);
        }
        Element fields = _add(root, "Fields");
        for (OffsetPoint point : protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point())
        {
            Element field = _add(fields, "Field");
            field.setAttribute("x", String.valueOf(point.getX()));
            field.setAttribute("y", String.valueOf(point.getY()));
        }
        Element excludes = _add(root, "Excludes");
        for (Exclude exclude : map.getExcludes())
        {
            Element element = _add(excludes, "Exclude");
            element.setAttribute("row", String.valueOf(exclude.getRow()));
            element.setAttribute("col", String.valueOf(exclude.getCol()));
            // Example: the set {0, 3} prints as [0, 3]; removing brackets and spaces gives 0,3,
            // which _readPlateMap splits on commas.
            element.setAttribute("fields", exclude.getImmutableFields().toString().replaceAll("[\\[\\] ]", ""));
        }
        Element schedule = _add(root, "TimeSchedule");
        schedule.setAttribute("enabled", String.valueOf(protocol.getPlateMap().getTimeSchedule().isEnabled()));
        schedule.setAttribute("timePoints", String.valueOf(protocol.getPlateMap().getTimeSchedule().findNumberOfTimePoints()));
    }

    /**
     * Copies the matching descendants at any depth, in document order, into a list that for-each
     * loops can use; empty when none match.
     */
    private static List<Element> _elements(Element parent, String name)
    {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * Writes the channel's settings beyond its filters, mode, exposure and offset.
     */
    private static void _writeChannel(Element channel, Wavelength wavelength)
    {
        // The attributes below are the ones _readChannel reads back, with label as the marker it
        // tests first.
        channel.setAttribute("label", wavelength.getLabel(false));
        channel.setAttribute("userDefined", String.valueOf(wavelength.isUser_defined()));
        channel.setAttribute("targetType", wavelength.getTargetType());
        channel.setAttribute("slices", String.valueOf(wavelength.getNumZ_steps()));
        channel.setAttribute("zStart", String.valueOf(wavelength.getZ_start_index()));
        channel.setAttribute("zStep", String.valueOf(wavelength.getZ_step_um()));
        channel.setAttribute("framesToAvg", String.valueOf(wavelength.getFramesToAvg()));
        channel.setAttribute("dofFactor", String.valueOf(wavelength.getDOF_Factor()));
        channel.setAttribute("openAperture", String.valueOf(wavelength.getOpenAperture()));
        channel.setAttribute("apertureRows", String.valueOf(wavelength.getAperture_rows()));
        channel.setAttribute("edgeConfocal", String.valueOf(wavelength.getEdgeConfocalMode()));
        channel.setAttribute("laserPower", String.valueOf(wavelength.getLaser_power_pct()));
        if (wavelength.getWave_polychroic() != null)
        {
            // Only the mirror's name is saved; its description is not.
            channel.setAttribute("polychroic", wavelength.getWave_polychroic().getName());
        }
    }

    /**
     * Reads what _writeChannel wrote; a file without it keeps the channel's defaults.
     */
    private static void _readChannel(Element channel, Wavelength wavelength)
    {
        // Only label is tested; once it is present every attribute below must parse, or
        // NumberFormatException ends the load.
        if (!channel.hasAttribute("label"))
        {
            return;
        }
        wavelength.setLabel(channel.getAttribute("label"));
        wavelength.setUser_defined(Boolean.parseBoolean(channel.getAttribute("userDefined")));
        wavelength.setTargetType(channel.getAttribute("targetType"));
        wavelength.setNumZ_steps(Integer.parseInt(channel.getAttribute("slices")));
        wavelength.setZ_start_index(Integer.parseInt(channel.getAttribute("zStart")));
        wavelength.setZ_step_um(Double.parseDouble(channel.getAttribute("zStep")));
        wavelength.setFramesToAvg(Integer.parseInt(channel.getAttribute("framesToAvg")));
        wavelength.setDOF_Factor(Double.parseDouble(channel.getAttribute("dofFactor")));
        wavelength.setOpenAperture(Boolean.parseBoolean(channel.getAttribute("openAperture")));
        wavelength.setAperture_rows(Integer.parseInt(channel.getAttribute("apertureRows")));
        wavelength.setEdgeConfocalMode(Boolean.parseBoolean(channel.getAttribute("edgeConfocal")));
        wavelength.setLaser_power_pct(Integer.parseInt(channel.getAttribute("laserPower")));
        if (channel.hasAttribute("polychroic"))
        {
            // Rebuilt from the name alone, with a null description, and owned by the channel's
            // protocol.
            wavelength.setWave_polychroic(new Polychroic(wavelength.getProtocolMemberOwner(), channel.getAttribute("polychroic"), null));
        }
    }

    /**
     * @return the aspirate or wash event the element of a protocol file holds.
     */
    private static ProtocolLiquidHandlingEvent _readLiquidHandlingEvent(Element element, int id)
    {
        // Any tag other than the wash name is read as an aspirate event, matching saveFile, which
        // writes each event under its name.
        if (element.getTagName().equals(LiquidHandlingWashEvent.NAME))
        {
            LiquidHandlingWashEvent wash = new LiquidHandlingWashEvent(id);
            wash.setVolume_ul(Integer.parseInt(element.getAttribute("volume")));
            return wash;
        }
        LiquidHandlingAspirateEvent aspirate = new LiquidHandlingAspirateEvent(id);
        aspirate.setVolume_ul(Integer.parseInt(element.getAttribute("volume")));
        aspirate.setFlowRate(Integer.parseInt(element.getAttribute("flowRate")));
        aspirate.setDelay_sec(Integer.parseInt(element.getAttribute("delay")));
        aspirate.setCompoundPlateSelected(Boolean.parseBoolean(element.getAttribute("compoundPlate")));
        aspirate.setCompoundBottlSelected(Boolean.parseBoolean(element.getAttribute("compoundBottle")));
        // An absent plate name stays null, as saveFile leaves it out when null.
        aspirate.setCompoundPlateName(element.hasAttribute("compoundPlateName") ? element.getAttribute("compoundPlateName") : null);
        return aspirate;
    }

    private static void _setCurrentProtocol(AcquisitionProtocol protocol)
    {
        // Assigned before notifying so listeners calling getCurrentProtocol see the new protocol;
        // it notifies even when the same protocol is set again.
        s_CurrentProtocol = protocol;
        EventNotifier.notifyCurrentProtocolChanged(protocol);
    }

    /**
     * Returns the first descendant with the tag in document order, at any depth, or null when
     * there is none.
     */
    private static Element _child(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static Element _add(Element parent, String name)
    {
        // Created in the parent's document and appended last, so children appear in the order of
        // the calls.
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }
}
