/*
 * Gathers shared constants in an interface, where each field is implicitly public, static and
 * final: numeric codes, role and property name strings, plate dimensions and material values, unit
 * symbols, Swing tool tip texts and minimum version numbers. Each is a compile-time constant, so
 * the compiler copies its value into every class that reads it, and a changed value only reaches
 * classes that are recompiled. Texts starting with <HTML> are rendered by Swing as HTML, so <BR>
 * breaks a line and <UL> with <LI> builds a list; the others are shown as plain text.
 */
package com.api.applications.boxer;

//-------------------------------------------------------------------------------------------------
//    Constants for use in the Incell, Mark2, Mahi, Blink, and BlueFin applications.
//-------------------------------------------------------------------------------------------------

/**
 * Shared "public static final" constants: application properties, access roles,
 * protocol types, plate definitions, unit strings and tool tip texts.
 */

public interface IncellConstants
{
	//........................................................//
	// Application-related properties
	//........................................................//	
	
	public static final String APP_COPYRIGHT      = "2010-2017";
	
	public static final int ACQUISITION_APP_ID = 51684;
	public static final int SIMULATOR_APP_ID = 51685;

	//........................................................//
    // Directory locations and names
    //........................................................//

    public static final String COMPANY_FOLDER_NAME      	= "Acme Imaging";
    /**
     * Holds the same text as COMPANY_FOLDER_NAME, but as a separate constant, so either can change
     * without the other.
     */
    public static final String COMPANY_NAME             	= "Acme Imaging";

    // User and access property names, and access roles
    //........................................................//
    public static final String GE_USER_NAME       = "username";
    public static final String GE_ACCESS_NAME       = "access";
    
    /**
     * Five distinct role name strings, so no two roles share a value.
     */
    public static final String GE_ACCESS_ROLE_ADMINISTRATOR = "Administrator";
    public static final String GE_ACCESS_ROLE_DEVELOPER = "Developer";
    public static final String GE_ACCESS_ROLE_ANALYST = "Analyst";
    public static final String GE_ACCESS_ROLE_SERVICE = "Service";
    public static final String GE_ACCESS_ROLE_DEFAULT = "Default";
    
    //........................................................//
	// Protocol types
	//........................................................//
	
	public static final int CURRENT_PROTOCOL_TYPE_UNKNOWN = 0;
	/**
	 * The protocol type codes run from 0 to 3 without gaps; the unknown type is 0, which is also
	 * the default value of an uninitialised int field.
	 */
	public static final int CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN = 1;
	public static final int CURRENT_PROTOCOL_TYPE_UNLOCKED_BY_ADMIN = 2;
	public static final int CURRENT_PROTOCOL_TYPE_DEFINED_BY_NONE_ADMIN_USER = 3;
	
	//........................................................//
    // Values for hashCode() computations
    //........................................................//

    public static final int HASH_A                         = 1231;
    /**
     * Every hash computed from these three ints changes if any of them changes, so stored or
     * compared hash values would no longer match.
     */
    public static final int HASH_B                         = 1237;
    public static final int HASH_P                         = 31;

	//........................................................//
	// Microtiter plate definitions
	//........................................................//

    // These values are per the ANSI/SBS 1-2004 standard
    // standard for microtiters.
    
    public static final double SBS_PLATE_SIZE_X_UM = 127760;
    /**
     * Together with the X value above, gives the plate outline as two doubles, with X larger than
     * Y (127760 against 85480).
     */
    public static final double SBS_PLATE_SIZE_Y_UM = 85480;

    /**
     * Six material values as doubles, ranging from 1.4914 for RFI_PMMA up to 1.5914 for
     * RFI_POLYSTYRENE.
     */
    public static final double RFI_PLASTIC        = 1.58;
    public static final double RFI_POLYSTYRENE    = 1.5914;
    public static final double RFI_GLASS          = 1.5150;
    public static final double RFI_CYCLOOLEFIN    = 1.5330;
    public static final double RFI_POLYCARBONATE  = 1.5849;
    public static final double RFI_PMMA           = 1.4914;

    //........................................................//
	// Constants for units
	//........................................................//

    public static final String MILLIMETER         = "mm";
    /**
     * The escape U+00B5 is the micro sign, not the Greek small mu U+03BC, so a search or
     * comparison using the mu character will not match this string.
     */
    public static final String MICRON             = "\u00B5m";
    public static final String NANOMETER          = "nm";

    public static final String MILLILITER         = "ml";
    /**
     * Uses the same micro sign as MICRON.
     */
    public static final String MICROLITER         = "\u00B5l";
    public static final String NANOLITER          = "nl";

    /**
     * A superscript two; appending it to MICRON gives the squared micrometre symbol.
     */
    public static final String SQUARED            = "\u00B2";

    /**
     * The Greek small letter lambda, U+03BB.
     */
    public static final String LAMBDA             = "\u03BB";

    //........................................................//
	// Constants for components used in various panels
	//........................................................//

    public static final int MAX_XAQP_FILENAME_LEN      = 64;

    public static final String IDENTIFIER_TAG_VERSION_NUM	= "1.1"; 
    
    //........................................................//
	// Constants for tool tips used in various panels
	//........................................................//

    public static final String SETUP_BUTTON_TOOLTIP   = "Setup an acquisition protocol. Acquire images interactively.";
    /**
     * These four button tool tips carry no <HTML> prefix, so any markup added to them would be
     * displayed literally.
     */
    public static final String SCANNING_BUTTON_TOOLTIP= "View the active scan.";
    public static final String REVIEW_BUTTON_TOOLTIP  = "View images from a previous scan or from a scan in progress.";
    public static final String RESULTS_BUTTON_TOOLTIP = "View results from a review scan analysis.";

    /**
     * Built from literals joined with +, so the whole text is still one compile-time constant.
     */
    public static final String TARGET_TEMP_TOOLTIP = "<HTML>The target temperature of the microtiter plate. The corresponding heater set points are approximated from a thermal model involving heat transfer between "
                                                   + "<BR>the bottom heater, the lid heater, the microtiter plate, and the target temperature."
                                                   + "<BR>The actual temperature of the plate depends on the thermal properties of the microtiter plate and is therefore unknown."
                                                   + "<BR>The typical time for temperature stabilization of the heaters is 30-60 minutes.";

    public static final String LINK_3D_TOOLTIP     = "<HTML>When selected, use the same 3D scan parameters for all appropriate channels.";
    /**
     * The only tool tip here that closes with </HTML>; its <UL> list holds five <LI> items, one
     * per auto offset method.
     */
    public static final String AUTO_OFFSET_TOOLTIP = "<HTML>Automatically determine the Z offset(s) between the AF result and the plane of best focus."
        + "<BR>Different AF methods will need different Z offsets, and the behavior of this procedure will depend on the AF settings."
        + "<BR><BR>Auto Offset Methods:"
        + "<UL>"
        + "<LI>Laser AF only: start with laser AF and then use software AF to determine the Z offset(s) needed to achieve focus."
        + "<BR><LI>Software AF First wavelength: move to the known Z position and then use software AF to determine the focal plane of the first wavelength."
        + "<BR>Next, use software AF to determine the Z offset(s) of the remaining wavelengths. The first wavelength's shift will always be zero."
        + "<BR><LI>Software AF Every wavelength: set all Z offsets to 0."
        + "<BR><LI>Laser & Software AF First wavelength: similar to LAF only, but the first wavelength's shift will always be set to zero."
        + "<BR><LI>Laser & Software AF Every wavelength: set all Z offsets to 0."
        + "</UL></HTML>";

    /**
     * Every part after the first begins with <BR>, which is what puts it on its own line.
     */
    public static final String AUTO_CONTRAST_TOOLTIP = "<HTML>Auto contrast on/off. Green indicates on. Red indicates off." 
                                                    + "<BR>The saturation point is automatically determined from the image intensity statistics.";
    public static final String CONTRAST_SLIDER_TOOLTIP = "<HTML>Adjust the contrast of the displayed image."
                                                       + "<BR>Sets the pixel intensity at which the displayed intensity will saturate."
                                                       + "<BR>Use the right mouse button to change channels.";

    /**
     * The text states a 64-character limit, the same figure as MAX_XAQP_FILENAME_LEN; the two are
     * not linked, so changing one does not update the other.
     */
    public static final String RESULTS_NAME_TOOLTIP = "<HTML>The name used while recording the scan results. Defaults to the name of the acquisition protocol."
                                                    + "<BR>Avoid special characters. Limited to 64 characters.";

    //........................................................//
	// Minimum ICS versions per product
	//........................................................//   
    public static final int MIN_ICS_VERSION_MARK2 = 26290;
    /**
     * Five entries share the minimum 26290, while the two below share the lower 25482.
     */
    public static final int MIN_ICS_VERSION_MAHI = 26290;
    public static final int MIN_ICS_VERSION_BLINK = 26290;
    public static final int MIN_ICS_VERSION_BLUEFIN = 26290;
    public static final int MIN_ICS_VERSION_BOXER = 26290;
    public static final int MIN_ICS_VERSION_LYNX = 25482;
    public static final int MIN_ICS_VERSION_BEARCUB = 25482;
}
