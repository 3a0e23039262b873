/*
 * Resolves and holds the folder and file locations the application uses, plus a handful of
 * per-user settings, in a lazily created single instance. The constructor runs three steps in a
 * fixed order: it computes defaults under the shared and personal app-data folders, overrides some
 * application paths from a key=value INI file (or writes that file from the defaults when it is
 * missing), and then lays stored user preferences over the user defaults. Most setters write to
 * the preference store and then update the in-memory field. Two getters give an INI entry
 * precedence over the user value when the INI key was present. validate() creates missing folders,
 * collects every problem it meets and reports them together in one error dialog.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.dialogs.ColorSchemeEntry;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.INCellLookAndFeel;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Defines the paths to all application and user resource files and folders.
 * 
 */
public class PreferenceConfigInfo
{
    /** Keys under which the user preferences are stored */
    public static final String                                         AttributeNameUserImageStackDestinationDir          = "_UserImageStackDestinationDir";
    public static final String                                         AttributeNameUserDeconvolutionProcessingQueueDir   = "_UserDeconvolutionProcessingQueueDir";
    public static final String                                         AttributeNameUserVisualsDir                        = "_UserVisualsDir";
    public static final String                                         AttributeNameUserSavedImagesDir                    = "_UserSavedImagesDir";
    public static final String                                         AttributeNameUserTempFolder                        = "_UserTempFolder";
    public static final String                                         AttributeNameUserWavelengthManagerFilePath         = "_UserWavelengthManagerFilePath";
    public static final String                                         AttributeNameBatchAnalysisProgram                  = "_UserBatchAnalysisProgram";
    public static final String                                         AttributeNameUserStartPage                         = "_UserStartPage";
    public static final String                                         AttributeNameUserFileNamingConvention              = "_UserFileNamingConvention";
    /**
     * Written by setColorScheme with the scheme's class name; the constructor never reads this
     * key, so the starting scheme comes from setDefaultUserPreferences.
     */
    public static final String                                         AttributeNameColorScheme                           = "_ColorScheme";

    /**
     * The two private keys below are read at construction and written only by setters that first
     * check whether the value changed.
     */
    private static final String                                        AttributeNameUserDefaultColorMapName               = "_DefaultColorMap";
    private static final String                                        AttributeNameUserDefaultBrowserName                = "_DefaultBrowser";

    // Most recently used acquisition protocols
    private static final String                                        AttributeNameUserMRU                               = "_MostRecentAQPs";
    // Most recently used XDCE files
    private static final String                                        AttributeNameUserMRUxdce                           = "_MostRecentXDCEs";

    /**
     * The only two values the INI parser assigns to m_ApplicationBatchAnalysisProgram: any value
     * containing "workstation" in any case maps to the first, and any other non-blank value maps
     * to the second.
     */
    public static final String                                         BATCH_ANALYSIS_PROGRAM_WORKSTATION                 = "Workstation";
    public static final String                                         BATCH_ANALYSIS_PROGRAM_DEVELOPER                   = "Developer";

    /**
     * Created on the first getSharedInstance call and kept for the life of the class.
     */
    private static PreferenceConfigInfo                                s_Instance                                         = null;

    /**
     * Backing store for every user-level setter and for the constructor's user overrides.
     */
    private BoxerPreferences                                           m_BoxerPreferences                                 = null;

    /**
     * Absolute path of the application INI file; the rest of the application paths below can be
     * overridden from that file.
     */
    private String                                                     m_ApplicationPreferenceIniFilePath                 = null;
    private String                                                     m_ApplicationAcquisitionProtocolDir                = null;
    private String                                                     m_ApplicationAnalysisProtocolDir                   = null;
    private String                                                     m_ApplicationReviewScanAnalysisDir                 = null;
    private String                                                     m_ApplicationPointListsDir                         = null;
    private String                                                     m_ApplicationPlateDefinitionDir                    = null;
    private String                                                     m_ApplicationFlatFieldCorrectionRepositoryDir      = null;
    private String                                                     m_ApplicationBatchAnalysisQueueFilePath            = null;
    private String                                                     m_ApplicationOpticalTransformFunctionDir           = null;
    private String                                                     m_ApplicationWavelengthManagerFilePath             = null;
    /**
     * Only the INI key ImageStackDestination assigns this, so it stays null when that key is
     * absent.
     */
    private String                                                     m_ApplicationImageStackDestinationDir              = null;
    /**
     * Starts as Workstation from setDefaultUserPreferences, and the INI key BatchAnalysisProgram
     * can then change it.
     */
    private String                                                     m_ApplicationBatchAnalysisProgram                  = null;

    /**
     * Despite the user prefix, this is set among the application defaults and can be overridden by
     * the INI key PlateSlideDefinitions.
     */
    private String                                                     m_UserPlateDefinitionDir                           = null;
    private String                                                     m_UserImageStackDestinationDir                     = null;
    private String                                                     m_UserVisualsDir                                   = null;
    private String                                                     m_UserSavedImagesDir                               = null;
    private String                                                     m_UserTempFolder                                   = null;
    private String                                                     m_UserWavelengthManagerFilePath                    = null;
    private String                                                     m_UserDefaultColorMapName                          = null;
    private String                                                     m_UserDefaultBrowserName                           = null;
    /**
     * The user's stored batch program; getBatchAnalysisProgram returns it only when the INI file
     * lacks its own entry.
     */
    private String                                                     m_BatchAnalysisProgram                             = null;

    /**
     * Set when the INI file contains ImageStackDestination, and never cleared afterwards; it makes
     * getUserImageStackDestinationDir ignore the user value.
     */
    private boolean                                                    m_IsUserImageStackDestinationDirDefinedInINIFile   = false;
    /**
     * Set as soon as the key BatchAnalysisProgram is seen, even with a blank value; for example,
     * "BatchAnalysisProgram=   " sets the flag, leaves the application value at Workstation, and
     * the user value is no longer returned.
     */
    private boolean                                                    m_IsBatchAnalysisProgramDefinedInINIFile           = false;

    /**
     * Fixed below the shared app-data folder; no INI key overrides it.
     */
    private String m_ApplicationHeatMapConfigFilePath = null;

    /**
     * Assigned in setDefaultUserPreferences and replaced by a non-blank stored preference.
     */
    private String                                                     m_StartPage;

    //File naming convention, one of the FILE_NAMING_* values
    private String                                                     m_FileNamingConvention                             = FILE_NAMING_SORTING_FRIENDLY;

    /**
     * Replaced by a new instance when setDefaultUserPreferences runs during construction.
     */
    private ColorSchemeEntry                                           m_ColorScheme                                      = new ColorSchemeEntry( INCellLookAndFeel.class.getName() );

    /**
     * Both lists are replaced from the stored ';'-joined strings at construction, and each setter
     * swaps in the list it is passed.
     */
    private List<String>                                               m_MostRecentAQPs                                     = new ArrayList<String>();
    private List<String>                                               m_MostRecentXDCEs                            = new ArrayList<String>();

    /**
     * These display strings are what is stored in preferences; getUserFileNamingConvention maps
     * them back to the enum by exact, case-sensitive comparison.
     */
    public static final String                                         FILE_NAMING_COMPACT                                = "Compact (pre v4.6 style)";
    public static final String                                         FILE_NAMING_SORTING_FRIENDLY                       = "Default";
    public static final String                                         FILE_NAMING_ALPHANUM                               = "No Special Characters";

    /**
     * Maps each enum constant to its stored text, which is the reverse of what
     * getUserFileNamingConvention does.
     */
    public static Map<FileNamingConvention, String>                    FILE_NAMING_MAP                                    = new HashMap<FileNamingConvention, String>();

    /**
     * Fills one entry per enum constant, so a lookup of any FileNamingConvention value finds its
     * text.
     */
    static
    {
        FILE_NAMING_MAP.put( FileNamingConvention.SORTING_FRIENDLY, FILE_NAMING_SORTING_FRIENDLY );
        FILE_NAMING_MAP.put( FileNamingConvention.ALPHANUM, FILE_NAMING_ALPHANUM );
        FILE_NAMING_MAP.put( FileNamingConvention.COMPACT, FILE_NAMING_COMPACT );
    }

    /**
     * Typed form of the three naming texts, as returned by getUserFileNamingConvention.
     */
    public enum FileNamingConvention
    {
        SORTING_FRIENDLY, ALPHANUM, COMPACT
    }

    // -------------------------------------------------------------
    /** Creates a shared instance. The preference constructor will handle underlying implementation details. */
    public static synchronized PreferenceConfigInfo getSharedInstance()
    {
        // The method is synchronized, so concurrent first calls still build one instance; that
        // first call also pays for the INI file access and preference reads done in the
        // constructor.
        if ( s_Instance == null )
        {
            s_Instance = new PreferenceConfigInfo();
        }

        return s_Instance;
    }

    /**
     * The three steps below must keep this order: the INI step writes the defaults when the file
     * is missing, and the user step overrides values the first two produced.
     */
    private PreferenceConfigInfo()
    {
        // Fetched first because _retrieveUserDataFromPreferences reads through it.
        m_BoxerPreferences = BoxerPreferences.getSharedInstance();

        //Assign location of main preference Ini file
        _assignDefaultApplicationPreferences();

        //Assign preference variables from INI file
        _retrieveApplicationDataFromFile();

        //Read in user specific variables from the user preferences
        _retrieveUserDataFromPreferences();
    }

    /**
     * Resets the user-level fields to built-in defaults in memory only, without touching the
     * preference store. Called after construction, it also resets
     * m_ApplicationBatchAnalysisProgram to Workstation while leaving the INI flags as they are.
     */
    public void setDefaultUserPreferences()
    {
        //Assign user defaults
        m_UserTempFolder = BoxerUtil.getSharedInstance().getUserAppDataDir_personal() + File.separator + "Temp";
        // Only the temp folder is created eagerly; a failure here is just logged, and validate()
        // tries again and reports it.
        File temp = new File( this.m_UserTempFolder );
        try
        {
            if ( !temp.exists() )
            {
                _createFolder( temp );
            }
        }
        catch ( Exception e )
        {
            Debug.info( "Failed to create temporary directory " + this.m_UserTempFolder );
        }
        // The visuals and saved-images folders sit beside Temp under the personal app-data folder,
        // and validate() creates them if they are missing.
        m_UserVisualsDir = new File( BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "VIS" ).getAbsolutePath();
        m_UserSavedImagesDir = new File( BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "IMG" ).getAbsolutePath();

        // Default scan destination is the desktop folder that Platform reports, until a stored
        // preference replaces it.
        m_UserImageStackDestinationDir = Platform.getDesktopDir();

        // The user wavelength file sits in the shared app-data folder, not the personal one.
        File commonAppDataFolder = new File( BoxerUtil.getSharedInstance().getUserAppDataDir_shared() );
        m_UserWavelengthManagerFilePath = new File( commonAppDataFolder, "wavelength_manager_user.xml" ).getAbsolutePath();
        m_BatchAnalysisProgram = PreferenceConfigInfo.BATCH_ANALYSIS_PROGRAM_WORKSTATION;
        m_StartPage = "<HTML><I>Dashboard";
        m_FileNamingConvention = FILE_NAMING_SORTING_FRIENDLY;

        m_ColorScheme = new ColorSchemeEntry( INCellLookAndFeel.class.getName() );

        m_ApplicationBatchAnalysisProgram = PreferenceConfigInfo.BATCH_ANALYSIS_PROGRAM_WORKSTATION;
        m_UserDefaultColorMapName = "Auto Color HDR";
        m_UserDefaultBrowserName = "Internet Explorer(R)";
    }

    /**
     * Places every application path under the shared app-data folder and then applies the user
     * defaults. It must run before _retrieveApplicationDataFromFile, which reads the INI path set
     * here and, when the file is absent, writes these values out.
     */
    private void _assignDefaultApplicationPreferences()
    {
        //Application defaults
        File commonAppDataFolder = new File( BoxerUtil.getSharedInstance().getUserAppDataDir_shared() );

        // The INI name is the application name plus " Preferences.ini"; an application named Foo
        // reads "Foo Preferences.ini" from the shared folder.
        m_ApplicationPreferenceIniFilePath = new File( commonAppDataFolder, BaseApplication.getInstance().getApplicationName()
                + " Preferences.ini" ).getAbsolutePath();
        m_ApplicationAcquisitionProtocolDir = new File( commonAppDataFolder, "AQP" ).getAbsolutePath();
        m_ApplicationAnalysisProtocolDir = new File( commonAppDataFolder, "ANP" ).getAbsolutePath();
        m_ApplicationReviewScanAnalysisDir = new File( commonAppDataFolder, "ReviewScanAnalysis" ).getAbsolutePath();
        m_ApplicationPointListsDir = new File( commonAppDataFolder, "PointLists" ).getAbsolutePath();
        // User plate definitions live in PLT, while the factory copies go to PLT_FactoryDefaults,
        // which no INI key changes.
        m_UserPlateDefinitionDir = new File( commonAppDataFolder, "PLT" ).getAbsolutePath();
        m_ApplicationPlateDefinitionDir = new File( commonAppDataFolder, "PLT_FactoryDefaults" ).getAbsolutePath();
        m_ApplicationFlatFieldCorrectionRepositoryDir = new File( commonAppDataFolder, "FFC" ).getAbsolutePath();
        m_ApplicationBatchAnalysisQueueFilePath = new File( commonAppDataFolder, "Queue.txt" ).getAbsolutePath();
        m_ApplicationOpticalTransformFunctionDir = new File( commonAppDataFolder, "OTF" ).getAbsolutePath();

        m_ApplicationWavelengthManagerFilePath = new File( commonAppDataFolder, "wavelength_manager.xml" ).getAbsolutePath();

        m_ApplicationHeatMapConfigFilePath = new File( commonAppDataFolder, "heat_map_config.xml" ).getAbsolutePath();

        //User defaults
        setDefaultUserPreferences();
    }

    /**
     * Either reads the INI file to override application paths, or creates it from the current
     * defaults when it does not exist; it never does both in one call.
     */
    private void _retrieveApplicationDataFromFile()
    {
        File file = new File( m_ApplicationPreferenceIniFilePath );

        if ( file.exists() )
        {
            FileInputStream input = null;
            BufferedReader reader = null;

            Debug.info( this, "_retrieveApplicationDataFromFile() - Read application preferences from " + file.getName() );

            try
            {
                input = new FileInputStream( file );
                reader = new BufferedReader( new InputStreamReader( input ) );

                String currentLine = null;

                //Read in lines from data file. Each line is read in as:
                //  aKey=aValue
                //Continue until all lines are parsed.
                while ( ( currentLine = reader.readLine() ) != null )
                {
                    // The tokenizer collapses runs of '=', so "Key==v" yields two tokens and is
                    // accepted. "Key=" yields one token and "Key=a=b" yields three, so both are
                    // skipped.
                    StringTokenizer keyvalue = new StringTokenizer( currentLine, "=" );

                    if ( keyvalue.countTokens() == 2 )
                    {
                        // Both parts are trimmed; keys are matched case-sensitively, unknown keys
                        // are ignored, and a repeated key lets the last line win.
                        String key = keyvalue.nextToken().trim();
                        String value = keyvalue.nextToken().trim();

                        if ( key.equals( "AcquisitionProtocols" ) )
                        {
                            m_ApplicationAcquisitionProtocolDir = value;
                        }
                        else if ( key.equals( "AnalysisProtocols" ) )
                        {
                            m_ApplicationAnalysisProtocolDir = value;
                        }
                        else if ( key.equals( "PlateSlideDefinitions" ) )
                        {
                            m_UserPlateDefinitionDir = value;
                        }
                        else if ( key.equals( "FlatFieldCorrection" ) )
                        {
                            m_ApplicationFlatFieldCorrectionRepositoryDir = value;
                        }
                        else if ( key.equals( "BatchAnalysisQueue" ) )
                        {
                            m_ApplicationBatchAnalysisQueueFilePath = value;
                        }
                        else if ( key.equals( "WavelengthManager" ) )
                        {
                            m_ApplicationWavelengthManagerFilePath = value;
                        }
                        else if ( key.equals( "ImageStackDestination" ) )
                        {
                            // The flag makes the INI destination take precedence in
                            // getUserImageStackDestinationDir over anything the user stores.
                            m_IsUserImageStackDestinationDirDefinedInINIFile = true;
                            m_ApplicationImageStackDestinationDir = value;
                        }
                        else if ( key.equals( "BatchAnalysisProgram" ) )
                        {
                            m_IsBatchAnalysisProgramDefinedInINIFile = true;

                            if ( value != null && !value.trim().equals( "" ) )
                            {
                                // Matches by substring: "workstation pc" and "MyWorkstation" map
                                // to Workstation, while "dev" or "other" map to Developer.
                                if ( value.trim().toLowerCase().indexOf( PreferenceConfigInfo.BATCH_ANALYSIS_PROGRAM_WORKSTATION
                                        .toLowerCase() ) != -1 )
                                {
                                    m_ApplicationBatchAnalysisProgram = PreferenceConfigInfo.BATCH_ANALYSIS_PROGRAM_WORKSTATION;
                                }
                                else
                                {
                                    m_ApplicationBatchAnalysisProgram = PreferenceConfigInfo.BATCH_ANALYSIS_PROGRAM_DEVELOPER;
                                }
                            }
                        }
                    }
                }

                // The streams are closed here and again in the finally block; a second close on an
                // already closed stream of these types has no effect.
                reader.close();
                input.close();
            }
            catch ( Exception e )
            {
                // Any failure is only logged; keys parsed before the failure keep their INI
                // values, and the rest keep their defaults.
                Debug.warn( this, "Failed to read file " + file.getAbsolutePath(), e );
            }
            finally
            {
                try
                {
                    if ( reader != null )
                    {
                        reader.close();
                    }

                    if ( input != null )
                    {
                        input.close();
                    }
                }
                catch ( IOException e )
                {
                }
            }
        }
        else
        {
            FileOutputStream output = null;
            PrintStream printStream = null;

            // The path is absolute, so a parent exists; its result is ignored, and a failure shows
            // up when the stream below cannot be opened.
            file.getParentFile().mkdirs();

            Debug.info( this, "Trying to create file application preference file: " + file.getAbsolutePath() );

            try
            {
                output = new FileOutputStream( file );
                printStream = new PrintStream( output );

                // Only these six keys are written, so a freshly created file leaves both INI flags
                // false on this run and on the next.
                printStream.println( "AcquisitionProtocols=" + m_ApplicationAcquisitionProtocolDir );
                printStream.println( "AnalysisProtocols=" + m_ApplicationAnalysisProtocolDir );
                printStream.println( "PlateSlideDefinitions=" + m_UserPlateDefinitionDir );
                printStream.println( "FlatFieldCorrection=" + m_ApplicationFlatFieldCorrectionRepositoryDir );
                printStream.println( "BatchAnalysisQueue=" + m_ApplicationBatchAnalysisQueueFilePath );
                printStream.println( "WavelengthManager=" + m_ApplicationWavelengthManagerFilePath );

                printStream.close();
                output.close();
            }
            catch ( Exception e )
            {
                Debug.warn( this, "Failed to create application preference file", e );
            }
            finally
            {
                try
                {
                    if ( printStream != null )
                    {
                        printStream.close();
                    }

                    if ( output != null )
                    {
                        output.close();
                    }
                }
                catch ( IOException e )
                {
                }
            }
        }
    }

    /**
     * Each stored preference replaces its default only when it is non-null and non-blank, so a
     * blank stored value brings the default back on the next start. The visuals folder, the plate
     * folder and the color scheme are not read here.
     */
    private void _retrieveUserDataFromPreferences()
    {
        String preferenceValue = null;

        // Stored user values override the setDefaultUserPreferences defaults one key at a time, in
        // the order below.
        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserImageStackDestinationDir );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_UserImageStackDestinationDir = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserSavedImagesDir );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_UserSavedImagesDir = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserTempFolder );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_UserTempFolder = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserWavelengthManagerFilePath );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_UserWavelengthManagerFilePath = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserStartPage );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_StartPage = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserFileNamingConvention );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_FileNamingConvention = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserDefaultColorMapName );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_UserDefaultColorMapName = preferenceValue;
        }

        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserDefaultBrowserName );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_UserDefaultBrowserName = preferenceValue;
        }

        // StringUtils.split treats adjacent separators as one and drops empty pieces, so "a;;b;"
        // becomes [a, b]; clear() replaces the list contents instead of appending to them.
        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserMRU );
        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_MostRecentAQPs.clear();
            m_MostRecentAQPs.addAll( Arrays.asList( StringUtils.split( preferenceValue, ";" ) ) );

        }
        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameUserMRUxdce );
        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_MostRecentXDCEs.clear();
            m_MostRecentXDCEs.addAll( Arrays.asList( StringUtils.split( preferenceValue, ";" ) ) );
        }

        // getBatchAnalysisProgram returns this value whenever the INI file lacks
        // BatchAnalysisProgram, so the Workstation default stays until a value is stored.
        preferenceValue = m_BoxerPreferences.getUserPreference( AttributeNameBatchAnalysisProgram );

        if ( preferenceValue != null && !preferenceValue.trim().equals( "" ) )
        {
            m_BatchAnalysisProgram = preferenceValue;
        }
    }

    /**
     * Returns true only when the directory can be listed and has no entries. A missing folder or
     * any listing error is logged and gives false, so it is not reported as empty.
     */
    private static boolean isDirEmpty( final Path directory )
    {
        boolean hasDir = false;
        try ( DirectoryStream<Path> dirStream = Files.newDirectoryStream( directory ) )
        {
            // Opening the stream and checking for one entry avoids listing the whole folder;
            // try-with-resources closes the stream on every path.
            hasDir = !dirStream.iterator().hasNext();
        }
        catch ( Exception ex )
        {
            Debug.warn( "Failure to check directory contents." );
        }
        return hasDir;
    }

    /**
     * Creates each configured folder that is missing and collects a line for every folder it could
     * not create, plus some required folders found empty. It never throws; problems reach the user
     * only through one modal dialog shown at the end.
     */
    public void validate()
    {
        boolean foundProblem = false;
        String problemDetailList = "";
        //Locate main app resource folder
        File appResourceFolder = new File( m_ApplicationWavelengthManagerFilePath ).getParentFile();

        try
        {
            if ( !appResourceFolder.exists() )
            {
                // Each folder has its own try block, so one failure is recorded and the checks
                // after it still run.
                _createFolder( appResourceFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create app resource folder " + appResourceFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - Application resource folder & files: " + appResourceFolder.getAbsolutePath() + "\n";
        }

        //Locate user resource folder
        File userResourceFolder = new File( m_UserWavelengthManagerFilePath ).getParentFile();

        try
        {
            if ( !userResourceFolder.exists() )
            {
                _createFolder( userResourceFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create user resource folder " + userResourceFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - User resource folder & files: " + userResourceFolder.getAbsolutePath() + "\n";
        }

        //Locate main results folder
        File scanResultsFolder = new File( m_UserImageStackDestinationDir );

        try
        {
            if ( !scanResultsFolder.exists() )
            {
                _createFolder( scanResultsFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create scan results folder " + scanResultsFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - Image results folder: " + scanResultsFolder.getAbsolutePath() + "\n";
        }

        // Locate user visuals folder
        File visualsFolder = new File( m_UserVisualsDir );
        try
        {
            if ( !visualsFolder.exists() )
            {
                _createFolder( visualsFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create visuals folder " + visualsFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - User visuals folder: " + visualsFolder.getAbsolutePath() + "\n";
        }

        //Locate saved images folder
        File savedImagesFolder = new File( m_UserSavedImagesDir );
        try
        {
            if ( !savedImagesFolder.exists() )
            {
                _createFolder( savedImagesFolder );
            }
        }
        catch ( Exception e )
        {
            // Unlike the other folders, a failure here falls back to the default IMG path in
            // memory only; the stored preference keeps the old path, and a problem is reported
            // only if the default also cannot be created.
            Debug.warn( this, "Failed to create saved images folder " + savedImagesFolder.getAbsolutePath() + ". Restoring default...", e );

            m_UserSavedImagesDir = new File( BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "IMG" ).getAbsolutePath();
            File newlyAssignedSavedImagesFolder = new File( m_UserSavedImagesDir );
            try
            {
                if ( !newlyAssignedSavedImagesFolder.exists() )
                {
                    Debug.warn( this, "Recreating saved images folder " + newlyAssignedSavedImagesFolder.getAbsolutePath() + "..." );
                    _createFolder( newlyAssignedSavedImagesFolder );
                }
            }
            catch ( Exception e2 )
            {
                foundProblem = true;

                Debug.warn( this, "Failed to recreate default saved images folder " + newlyAssignedSavedImagesFolder.getAbsolutePath(), e2 );

                problemDetailList += " - User saved images folder: " + newlyAssignedSavedImagesFolder.getAbsolutePath() + "\n";
            }
        }

        //Locate temp folder
        File tempFolder = new File( m_UserTempFolder );
        try
        {
            if ( !tempFolder.exists() )
            {
                _createFolder( tempFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create temp folder " + tempFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - Temp folder: " + tempFolder.getAbsolutePath() + "\n";
        }

        //Locate AQP file folder
        File acquisitionProtocolFolder = new File( m_ApplicationAcquisitionProtocolDir );
        try
        {
            if ( !acquisitionProtocolFolder.exists() )
            {
                _createFolder( acquisitionProtocolFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create AQP file folder " + acquisitionProtocolFolder.getAbsolutePath() );
            foundProblem = true;
            problemDetailList += " - Acquisition protocol folder: " + acquisitionProtocolFolder.getAbsolutePath() + "\n";
        }
        // The empty check runs even right after this method creates the folder, so a newly created
        // acquisition protocol folder is always reported as empty.
        if ( isDirEmpty( acquisitionProtocolFolder.toPath() ) )
        {
            foundProblem = true;
            problemDetailList += " - Acquisition protocol folder is empty, " + acquisitionProtocolFolder.getAbsolutePath() + "\n";
        }

        //Locate ANP file folder
        File analysisProtocolFolder = new File( m_ApplicationAnalysisProtocolDir );
        try
        {
            if ( !analysisProtocolFolder.exists() )
            {
                _createFolder( analysisProtocolFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create analysis protocol folder " + analysisProtocolFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - Analysis protocol folder: " + analysisProtocolFolder.getAbsolutePath() + "\n";
        }

        //Locate ReviewScanAnalysis folder
        File reviewScanFolder = new File( m_ApplicationReviewScanAnalysisDir );
        try
        {
            if ( !reviewScanFolder.exists() )
            {
                _createFolder( reviewScanFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create ReviewScan folder " + reviewScanFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - ReviewScanAnalysis protocol folder: " + reviewScanFolder.getAbsolutePath() + "\n";
        }
        // As with the acquisition folder, a ReviewScanAnalysis folder created just above is
        // reported as empty.
        if ( isDirEmpty( reviewScanFolder.toPath() ) )
        {
            foundProblem = true;
            problemDetailList += " - ReviewScanAnalysis folder is empty, " + reviewScanFolder.getAbsolutePath() + "\n";
        }

        //Locate PointLists folder
        File pointListsFolder = new File( m_ApplicationPointListsDir );
        try
        {
            if ( !pointListsFolder.exists() )
            {
                _createFolder( pointListsFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create point list folder " + pointListsFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - Point lists folder: " + pointListsFolder.getAbsolutePath() + "\n";
        }

        //Locate PLT file folder
        File applicationPlateDefinitionFolder = new File( m_ApplicationPlateDefinitionDir );
        try
        {
            if ( !applicationPlateDefinitionFolder.exists() )
            {
                _createFolder( applicationPlateDefinitionFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create application plate definition folder " + applicationPlateDefinitionFolder.getAbsolutePath() );
            foundProblem = true;
            problemDetailList += " - Application plate definition folder: " + applicationPlateDefinitionFolder.getAbsolutePath() + "\n";
        }
        // This checks the factory plate folder only; the user plate folder below is created when
        // missing but never checked for contents.
        if ( isDirEmpty( applicationPlateDefinitionFolder.toPath() ) )
        {
            foundProblem = true;
            problemDetailList += " - Plate definition folder is empty, " + applicationPlateDefinitionFolder.getAbsolutePath() + "\n";
        }

        //Locate user PLT file folder
        File userPlateDefinitionFolder = new File( m_UserPlateDefinitionDir );
        try
        {
            if ( !userPlateDefinitionFolder.exists() )
            {
                _createFolder( userPlateDefinitionFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create user plate definition folder " + userPlateDefinitionFolder.getAbsolutePath() );
            foundProblem = true;
            problemDetailList += " - User plate definition folder: " + userPlateDefinitionFolder.getAbsolutePath() + "\n";
        }

        //Locate all other app resource folders
        //Locate FFC file folder
        File ffcFolder = new File( m_ApplicationFlatFieldCorrectionRepositoryDir );
        try
        {
            if ( !ffcFolder.exists() )
            {
                _createFolder( ffcFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create FFC folder " + ffcFolder.getAbsolutePath(), e );
            foundProblem = true;
            problemDetailList += " - FFC file folder: " + ffcFolder.getAbsolutePath() + "\n";
        }

        //Locate Batch Analysis folder
        File batchAnalysisFolder = new File( m_ApplicationBatchAnalysisQueueFilePath ).getParentFile();
        try
        {
            if ( !batchAnalysisFolder.exists() )
            {
                _createFolder( batchAnalysisFolder );
            }
        }
        catch ( Exception e )
        {
            Debug.warn( this, "Failed to create batch analysis folder " + batchAnalysisFolder.getAbsolutePath() );
            foundProblem = true;
            problemDetailList += " - Batch analysis folder: " + batchAnalysisFolder.getAbsolutePath() + "\n";
        }

        //Locate OTF file folder
        if ( !BaseApplication.getInstance().isConfocal() )
        {
            File otfFolder = new File( m_ApplicationOpticalTransformFunctionDir );
            try
            {
                if ( !otfFolder.exists() )
                {
                    _createFolder( otfFolder );
                }
            }
            catch ( Exception e )
            {
                Debug.warn( this, "Failed to create OTF folder " + otfFolder.getAbsolutePath() );
                foundProblem = true;
                problemDetailList += " - OTF file folder: " + otfFolder.getAbsolutePath() + "\n";
            }
            if ( isDirEmpty( otfFolder.toPath() ) )
            {
                foundProblem = true;
                problemDetailList += " - OTF file folder is empty, " + otfFolder.getAbsolutePath() + "\n";
            }
        }
        // Report Problems
        if ( foundProblem )
        {
            JOptionPane
                    .showMessageDialog(
                            null,
                            "Essential folders are either empty or absent. A list of issues is reported below.\nPlease review the folders and files shown in the \"Preferences\" dialog box.\nThe software may need to be restarted after the necessary files have been located.\n\nSummary of problems detected during initialization:\n"
                                    + problemDetailList, "Configuration Problem", JOptionPane.ERROR_MESSAGE );
        }

    }

    /**
     * Passes the user image destination to the preference store as the base image folder; like
     * validate(), it ignores any INI-defined destination.
     */
    public void refresh()
    {
        m_BoxerPreferences.setBaseImageFolderPath( m_UserImageStackDestinationDir );
    }

    // ---------------------------------------------------------------------------------------
    //Provide accessor methods

    public String getApplicationAcquisitionProtocolDir()
    {
        return m_ApplicationAcquisitionProtocolDir;
    }

    public String getApplicationReviewScanAnalysisDir()
    {
        return m_ApplicationReviewScanAnalysisDir;
    }

    public String getApplicationPointListsDir()
    {
        return m_ApplicationPointListsDir;
    }

    public String getApplicationAnalysisProtocolDir()
    {
        return m_ApplicationAnalysisProtocolDir;
    }

    public String getApplicationPlateDefinitionDir()
    {
        return m_ApplicationPlateDefinitionDir;
    }

    public String getUserPlateDefinitionDir()
    {
        return m_UserPlateDefinitionDir;
    }

    public String getApplicationFlatFieldCorrectionRepositoryDir()
    {
        return m_ApplicationFlatFieldCorrectionRepositoryDir;
    }

    public String getApplicationBatchAnalysisQueueFilePath()
    {
        return m_ApplicationBatchAnalysisQueueFilePath;
    }

    public String getApplicationOpticalTransformFunctionDir()
    {
        return m_ApplicationOpticalTransformFunctionDir;
    }

    public String getApplicationWavelengthManagerFilePath()
    {
        return m_ApplicationWavelengthManagerFilePath;
    }

    public String getApplicationHeatMapConfigFilePath()
    {
        return m_ApplicationHeatMapConfigFilePath;
    }

    /**
     * The INI entry wins whenever the key was present, even if the user stored a different folder
     * later.
     */
    public String getUserImageStackDestinationDir()
    {
        if ( m_IsUserImageStackDestinationDirDefinedInINIFile )
        {
            return m_ApplicationImageStackDestinationDir;
        }
        else
        {
            return m_UserImageStackDestinationDir;
        }
    }

    /**
     * Writes the preference before the field; while the INI file defines the destination, the
     * getter keeps returning the INI value, so this change is not seen through it.
     */
    public void setUserImageStackDestinationDir( String path )
    {
        m_BoxerPreferences.setUserPreference( AttributeNameUserImageStackDestinationDir, path );
        m_UserImageStackDestinationDir = path;
    }

    public boolean isUserImageStackDestinationDirDefinedInINIFile()
    {
        return m_IsUserImageStackDestinationDirDefinedInINIFile;
    }

    public boolean isBatchAnalysisProgramDefinedInINIFile()
    {
        return m_IsBatchAnalysisProgramDefinedInINIFile;
    }

    public String getApplicationImageStackDestinationDir()
    {
        return m_ApplicationImageStackDestinationDir;
    }

    public String getApplicationBatchAnalysisProgram()
    {
        return m_ApplicationBatchAnalysisProgram;
    }

    public String getUserVisualsDir()
    {
        return m_UserVisualsDir;
    }

    public String getUserSavedImagesDir()
    {
        return m_UserSavedImagesDir;
    }

    /**
     * This setter, like the temp, start page and naming convention setters below, stores the value
     * unchanged, whether null or blank, while reading at startup ignores blank values.
     */
    public void setUserSavedImagesDir( String path )
    {
        m_BoxerPreferences.setUserPreference( AttributeNameUserSavedImagesDir, path );
        m_UserSavedImagesDir = path;
    }

    public String getUserTempFolder()
    {
        return m_UserTempFolder;
    }

    public void setUserTempFolder( String path )
    {
        m_BoxerPreferences.setUserPreference( AttributeNameUserTempFolder, path );
        m_UserTempFolder = path;
    }

    public String getUserWavelengthManagerFilePath()
    {
        return m_UserWavelengthManagerFilePath;
    }

    public void setUserWavelengthManagerFilePath( String path )
    {
        m_UserWavelengthManagerFilePath = path;
        m_BoxerPreferences.setUserPreference( AttributeNameUserWavelengthManagerFilePath, path );
    }

    public String getUserStartPage()
    {
        return m_StartPage;
    }

    public void setUserStartPage( String path )
    {
        m_BoxerPreferences.setUserPreference( AttributeNameUserStartPage, path );
        m_StartPage = path;
    }

    //Returns the current file naming convention as an enum
    public FileNamingConvention getUserFileNamingConvention()
    {
        // Defaults to SORTING_FRIENDLY, so "Default", any unknown text and null all map to it;
        // only exact matches of the other two texts change the result.
        FileNamingConvention fileNamingConvention = FileNamingConvention.SORTING_FRIENDLY;

        if ( FILE_NAMING_ALPHANUM.equals( m_FileNamingConvention ) )
        {
            fileNamingConvention = FileNamingConvention.ALPHANUM;
        }
        else if ( FILE_NAMING_COMPACT.equals( m_FileNamingConvention ) )
        {
            fileNamingConvention = FileNamingConvention.COMPACT;
        }

        return fileNamingConvention;
    }

    //Sets the user preference for file naming convention using one of 3 string modes: 
    //FILE_NAMING_COMPACT, FILE_NAMING_SORTING_FRIENDLY, FILE_NAMING_ALPHANUM
    public void setUserFileNamingConvention( String convention )
    {
        // The value is not checked against the three texts; an unknown string is stored as is and
        // read back as SORTING_FRIENDLY.
        m_BoxerPreferences.setUserPreference( AttributeNameUserFileNamingConvention, convention );
        m_FileNamingConvention = convention;
    }

    public String getUserDefaultColorMapName()
    {
        return m_UserDefaultColorMapName;
    }

    public void setUserDefaultColorMapName( String name )
    {
        // Writes and notifies only when the name actually changes, so repeating the current value
        // raises no restart notice.
        if ( !m_UserDefaultColorMapName.equals( name ) )
        {
            m_BoxerPreferences.setUserPreference( AttributeNameUserDefaultColorMapName, name );
            m_UserDefaultColorMapName = name;

            // The new default display method is stored now but only takes effect after a restart,
            // which this notice tells the user.
            EventNotifier.notifyMainFrameRequest( 3, "Preference Change Requires Restart",
                    "The Default Display Method preference will apply after the next restart of the INCell client" );

        }
    }

    public String getUserDefaultBrowserName()
    {
        return m_UserDefaultBrowserName;
    }

    public void setUserDefaultBrowserName( String name )
    {
        // Same change check as the color map setter, but no notice is raised.
        if ( !m_UserDefaultBrowserName.equals( name ) )
        {
            m_BoxerPreferences.setUserPreference( AttributeNameUserDefaultBrowserName, name );
            m_UserDefaultBrowserName = name;
        }
    }

    /**
     * A null scheme clears the field and reapplies the look and feel without touching the stored
     * preference. A non-null scheme is applied when init is true, when none is set, or when it
     * differs from the current one.
     */
    public void setColorScheme( BoxerAppWindow owner, ColorSchemeEntry scheme, boolean init )
    {
        if ( scheme == null )
        {
            m_ColorScheme = null;
            IUIResources.chooseLookAndFeel( owner );
            return;
        }

        if ( init || ( m_ColorScheme == null || !m_ColorScheme.equals( scheme ) ) )
        {
            try
            {
                // The preference is written first; if that throws, the field keeps the old scheme.
                // If applying the look and feel throws, the new scheme is already stored and the
                // error is only logged.
                m_BoxerPreferences.setUserPreference( AttributeNameColorScheme, scheme.getClassName() );
                m_ColorScheme = scheme;
                IUIResources.chooseLookAndFeel( owner );
            }
            catch ( Exception e )
            {
                Debug.warn( "Error loading look and feel: " + e.getMessage() );
            }
        }
    }

    public ColorSchemeEntry getColorScheme()
    {
        return m_ColorScheme;
    }

    public String getBatchAnalysisProgram()
    {
        // The INI value wins whenever the key was present; otherwise the stored user value, or
        // the Workstation default, is returned.
        if ( m_IsBatchAnalysisProgramDefinedInINIFile )
        {
            return m_ApplicationBatchAnalysisProgram;
        }
        else
        {
            return m_BatchAnalysisProgram;
        }
    }

    /**
     * While the INI file defines BatchAnalysisProgram, getBatchAnalysisProgram keeps returning the
     * INI value, so the value stored here is not seen through it.
     */
    public void setBatchAnalysisProgram( String batchAnalysisProgram )
    {
        m_BoxerPreferences.setUserPreference( AttributeNameBatchAnalysisProgram, batchAnalysisProgram );
        m_BatchAnalysisProgram = batchAnalysisProgram;
    }

    /**
     * Returns the held list itself, so a caller's edits show here at once but are stored only when
     * setMostRecentXDCEs is called.
     */
    public List<String> getMostRecentXDCEs()
    {
        return this.m_MostRecentXDCEs;
    }

    public void setMostRecentXDCEs( List<String> mru )
    {
        // Joins the entries with ';', so [a, b] is stored as "a;b"; an entry that itself contains
        // ';' comes back as separate entries after a restart.
        String test = StringUtils.join( mru, ";" );
        m_BoxerPreferences.setUserPreference( AttributeNameUserMRUxdce, test );
        this.m_MostRecentXDCEs = mru;
    }

    public List<String> getMostRecentAQPs()
    {
        return this.m_MostRecentAQPs;
    }

    /**
     * Same storage as the XDCE list, under the acquisition protocol key; the list passed in
     * becomes the held list.
     */
    public void setMostRecentAQPs( List<String> mru )
    {
        String test = StringUtils.join( mru, ";" );
        m_BoxerPreferences.setUserPreference( AttributeNameUserMRU, test );
        this.m_MostRecentAQPs = mru;
    }

    // ---------------------------------------------------------------------------------------
    //Debug methods

    public void showInfo()
    {
        // Prints the configured paths and settings to standard output; the recent-item lists and
        // the heat map path are not printed.
        System.out.println( "m_ApplicationPreferenceIniFilePath = " + m_ApplicationPreferenceIniFilePath );
        System.out.println( "m_ApplicationAcquisitionProtocolDir           = " + m_ApplicationAcquisitionProtocolDir );
        System.out.println( "m_ApplicationAnalysisProtocolDir              = " + m_ApplicationAnalysisProtocolDir );
        System.out.println( "m_ApplicationReviewScanAnalysisDir            = " + m_ApplicationReviewScanAnalysisDir );
        System.out.println( "m_ApplicationPointListsDir                    = " + m_ApplicationPointListsDir );
        System.out.println( "m_ApplicationPlateDefinitionDir               = " + m_ApplicationPlateDefinitionDir );
        System.out.println( "m_ApplicationFlatFieldCorrectionRepositoryDir = " + m_ApplicationFlatFieldCorrectionRepositoryDir );
        System.out.println( "m_ApplicationBatchAnalysisQueueFilePath       = " + m_ApplicationBatchAnalysisQueueFilePath );
        System.out.println( "m_ApplicationOpticalTransformFunctionDir      = " + m_ApplicationOpticalTransformFunctionDir );
        System.out.println( "m_ApplicationWavelengthManagerFilePath        = " + m_ApplicationWavelengthManagerFilePath );
        System.out.println( "m_ApplicationImageStackDestinationDir         = " + m_ApplicationImageStackDestinationDir );
        System.out.println( "m_ApplicationBatchAnalysisProgram             = " + m_ApplicationBatchAnalysisProgram );
        System.out.println( "m_IsUserImageStackDestinationDirDefinedInINIFile = " + m_IsUserImageStackDestinationDirDefinedInINIFile );
        System.out.println( "m_IsBathAnalysisProgramDefinedInINIFile          = " + m_IsBatchAnalysisProgramDefinedInINIFile );
        System.out.println( "m_UserPlateDefinitionDir                      = " + m_UserPlateDefinitionDir );
        System.out.println( "m_UserImageStackDestinationDir                = " + m_UserImageStackDestinationDir );
        System.out.println( "m_UserVisualsDir                              = " + m_UserVisualsDir );
        System.out.println( "m_UserSavedImagesDir                          = " + m_UserSavedImagesDir );
        System.out.println( "m_UserTempFolder                              = " + m_UserTempFolder );
        System.out.println( "m_UserWavelengthManagerFilePath               = " + m_UserWavelengthManagerFilePath );

        System.out.println( "m_UserStartPage                               = " + m_StartPage );
        System.out.println( "m_FileNamingConvention                        = " + m_FileNamingConvention );

        System.out.println( "m_ColorScheme                                 = " + m_ColorScheme );

        System.out.println( "m_UserDefaultColorMapName                     = " + m_UserDefaultColorMapName );
        System.out.println( "m_UserDefaultBrowserName                      = " + m_UserDefaultBrowserName );
    }

    // ---------------------------------------------------------------------------------------
    //Support methods

    //Retrieves the very root folder for a given folder.
    private File _getRoot( File folder )
    {
        // Follows getParentFile to the top, so on a Unix-style path /a/b/c it returns /; a
        // relative path returns its first name element, and null returns null.
        if ( folder == null )
        {
            return null;
        }

        File parent = folder.getParentFile();

        if ( parent != null )
        {
            return _getRoot( parent );
        }
        else
        {
            return folder;
        }
    }

    //Makes folders recursively; ensures entire path structure is initiated successfully.
    private void _createFolder( File folder ) throws Exception
    {
        // Creates missing ancestors first and then this folder, so for /x/y/z with only /x
        // present, y and then z are made. It throws when it reaches a missing folder with no
        // parent or when mkdir fails. A path that already exists, even as a regular file, counts
        // as present and gets no error.
        if ( !folder.exists() )
        {
            File parent = folder.getParentFile();

            if ( parent == null )
            {
                throw new Exception( "Failed to create directory. Parent file was null." );
            }
            else
            {
                _createFolder( parent );

                if ( !folder.mkdir() )
                {
                    throw new Exception( "Failed to create directory" );
                }
            }
        }
    }
}
