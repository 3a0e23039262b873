/*
 * Holds one acquisition protocol: name, channels, lens, device, camera, plate map, focus settings,
 * metadata and password. Setters that matter to other views notify through EventNotifier, so code
 * that builds a protocol quietly, as image-stack reading does, turns EventNotifier off first.
 * Owned helpers such as Camera and PlateMap are built with this protocol and live as long as it
 * does. Change codes gather every recorded change and notify the main window one by one.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An acquisition protocol: how a plate is scanned. Its setters tell the listeners of the current
 * protocol through EventNotifier.
 */
public class AcquisitionProtocol
{
    /**
     * Whether the protocol is being read from its file.
     */
    public enum ProtocolState { LOADING, READY }

    /**
     * A new protocol starts with the first reserved name.
     */
    private String m_Name = ProtocolConfigConstants.RESERVED_NAMES.get(0);
    private String m_UserComment = "";
    private boolean m_UseSubFolders = false;
    private boolean m_LockedByAdmin = false;
    private String m_Password = null;
    private String m_VerifyPassword = null;
    private String m_EncryptedPassword = null;
    private ArrayList<Wavelength> m_Wavelengths = new ArrayList<>();
    private ObjectiveLensInfo m_ObjectiveLensInfo = null;
    private IDevice m_Device = null;
    /**
     * Field initialisers run top to bottom, so when the focus helpers receive this, m_Camera and
     * m_PlateMap are still null; moving these lines changes what they can see.
     */
    private LaserAutoFocus m_LaserAutoFocus = new LaserAutoFocus(this);
    private SoftwareAutoFocus m_SoftwareAutoFocus = new SoftwareAutoFocus(this);
    private Camera m_Camera = new Camera(this);
    private PlateMap m_PlateMap = new PlateMap(this);
    private ReviewScanProtocol m_ReviewScanProtocol = new ReviewScanProtocol();
    private Map<String, String> m_MetaData = new LinkedHashMap<>();
    private List<String> m_ChangeCodes = new ArrayList<>();
    private boolean m_IsNew = false;
    private ProtocolState m_ProtocolState = ProtocolState.READY;
    private List<ProtocolLiquidHandlingEvent> m_LiquidHandlingEvents = new ArrayList<>();

    public String getNameP()
    {
        return m_Name;
    }

    public void setNameP(String name)
    {
        // The name must not be null, as equals is called on it; setting the same name again sends
        // no event.
        if (!name.equals(m_Name))
        {
            m_Name = name;
            EventNotifier.notifyNameChanged(this, name);
        }
    }

    public String getUserComment()
    {
        return m_UserComment;
    }

    public void setUserComment(String userComment)
    {
        m_UserComment = userComment;
    }

    public boolean getUseSubFolders()
    {
        return m_UseSubFolders;
    }

    public void setUseSubFolders(boolean useSubFolders)
    {
        m_UseSubFolders = useSubFolders;
    }

    /**
     * @return true when an administrator locked the protocol for normal users.
     */
    public boolean isLockedByAdmin()
    {
        return m_LockedByAdmin;
    }

    public void setLockedByAdmin(boolean lockedByAdmin)
    {
        m_LockedByAdmin = lockedByAdmin;
    }

    public String getPassword()
    {
        return m_Password;
    }

    /**
     * Sets the password typed by the user; once it matches the verification, its fingerprint
     * becomes the protocol's password, and two empty fields remove it.
     */
    public void setPassword(String password)
    {
        m_Password = password;
        _updateEncryptedPassword();
    }

    public String getVerifyPassword()
    {
        return m_VerifyPassword;
    }

    public void setVerifyPassword(String verifyPassword)
    {
        m_VerifyPassword = verifyPassword;
        _updateEncryptedPassword();
    }

    /**
     * @return the fingerprint of the protocol's password, or null when it has none.
     */
    public String getEncryptedPassword()
    {
        return m_EncryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword)
    {
        m_EncryptedPassword = encryptedPassword;
    }

    /**
     * The fingerprint changes only when both entries match, so while the user is typing the
     * verification the last fingerprint stays; for example "ab" against "a" keeps the old one, and
     * typing the second b computes the new one; only both null clears it.
     */
    private void _updateEncryptedPassword()
    {
        if (m_Password != null && m_Password.equals(m_VerifyPassword))
        {
            m_EncryptedPassword = PasswordManager.getSharedInstance().getProtocolPasswordFingerPrint(m_Password);
        }
        else if (m_Password == null && m_VerifyPassword == null)
        {
            m_EncryptedPassword = null;
        }
    }

    public ArrayList<Wavelength> getWavelengths()
    {
        return m_Wavelengths;
    }

    /**
     * Makes the list the protocol's channels, each belonging to it, and tells the listeners.
     */
    public void setWavelengths(ArrayList<Wavelength> wavelengths)
    {
        // The list itself is adopted, and every channel's m_Protocol is pointed here, so channels
        // taken from another protocol now belong to this one.
        m_Wavelengths = wavelengths;
        for (Wavelength wavelength : wavelengths)
        {
            wavelength.m_Protocol = this;
        }
        // The change code is recorded and the main window told before channel listeners hear of
        // the new list.
        addChangeCode("wavelengths");
        EventNotifier.notifyChannelsChanged(this, wavelengths);
    }

    /**
     * @return true for a protocol made by New and not read from a file.
     */
    public boolean isNew()
    {
        return m_IsNew;
    }

    public void setNew(boolean isNew)
    {
        m_IsNew = isNew;
    }

    public ProtocolState getProtocolState()
    {
        return m_ProtocolState;
    }

    public void setProtocolState(ProtocolState protocolState)
    {
        m_ProtocolState = protocolState;
    }

    /**
     * @return the correction collar setting for the device's bottom thickness, in the units of the
     *         protocol's lens; 0 without a device or a lens with a collar.
     */
    public float getDefaultSACCollarValue()
    {
        // The lens is looked up by its id in the scanner's lens list; for example a bottom
        // thickness of 170 gives 170 with a multiplier of 1 and 0.17 with 1000.
        ICLen lens = (m_ObjectiveLensInfo != null) ? ICScanner.getSharedInstance().getICLenList().getLensById(m_ObjectiveLensInfo.getId()) : null;
        if (m_Device == null || lens == null || lens.getSACCollarUnitMultiplier() <= 0)
        {
            return 0f;
        }
        return (float) (m_Device.getBottomThickness_um() / lens.getSACCollarUnitMultiplier());
    }

    /**
     * @return the label of the channel at the position (its name when it has no label), or null
     *         when the protocol has no channel there.
     */
    public String getChannelLabel(int index)
    {
        return (index >= 0 && index < m_Wavelengths.size()) ? m_Wavelengths.get(index).getLabel(true) : null;
    }

    /**
     * @return the position of the channel in the protocol, or -1 when it is not one of its channels.
     */
    public int getWavelengthIndex(Wavelength wavelength)
    {
        // Uses equals, so it gives the first channel equal to the argument.
        return m_Wavelengths.indexOf(wavelength);
    }

    public Camera getCamera()
    {
        return m_Camera;
    }

    public PlateMap getPlateMap()
    {
        return m_PlateMap;
    }

    /**
     * @return the review scan: the protocol run next on what this one found
     */
    public ReviewScanProtocol getReviewScanProtocol()
    {
        return m_ReviewScanProtocol;
    }

    public SoftwareAutoFocus getSoftwareAutofocus()
    {
        return m_SoftwareAutoFocus;
    }

    public ObjectiveLensInfo getObjectiveLensInfo()
    {
        return m_ObjectiveLensInfo;
    }

    public void setObjectiveLensInfo(ObjectiveLensInfo objectiveLensInfo)
    {
        m_ObjectiveLensInfo = objectiveLensInfo;
        EventNotifier.notifyObjectiveLensChanged(this, objectiveLensInfo);
    }

    public IDevice getDevice()
    {
        return m_Device;
    }

    public void setDevice(IDevice device)
    {
        // The old device goes into the event so listeners can compare it with the new one.
        IDevice old = m_Device;
        m_Device = device;
        EventNotifier.notifyDeviceChanged(this, old, device, true);
    }

    public LaserAutoFocus getLaserAutoFocus()
    {
        return m_LaserAutoFocus;
    }

    /**
     * @return true when the protocol analyses its images as they are taken; protocols here hold
     *         no analysis.
     */
    public boolean protocolHasAnalysis()
    {
        return false;
    }

    /**
     * @return the user's name and value pairs that describe the experiment, in order.
     */
    public Map<String, String> getMetaData()
    {
        return m_MetaData;
    }

    /**
     * @return the protocol's liquid-handling (aspirate and wash) events, in order.
     */
    public List<ProtocolLiquidHandlingEvent> getLiquidHandlingEvents()
    {
        return m_LiquidHandlingEvents;
    }

    /**
     * Records a change and tells the main window that the protocol changed.
     */
    public void addChangeCode(String changeCode)
    {
        // Codes pile up with every change, repeats included; nothing in this class ever clears
        // them.
        m_ChangeCodes.add(changeCode);
        EventNotifier.notifyMainFrameRequest(MainFrameEvent.CHANGE_CODE_CHANGED, this, changeCode);
    }
}
