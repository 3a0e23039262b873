/*
 * A lazily created singleton that gathers the application's configuration objects. The constructor
 * resolves the config folder under the application directory and builds the application config
 * info. It then takes the shared preference objects, validating the preference config before
 * refreshing it, and starts the lens engine with the same path. Last, it registers itself as a
 * listener on the "incell" user preferences, so that a change to the wavelength-file key reloads
 * the wavelengths. The wavelength and heat-map infos stay null until updateUserDefinedWavelengths
 * or loadHeatMapConfiguration is called.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.BoxerPreferences;
import com.api.framework.util.Platform;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

public class BoxerConfigEngine implements PreferenceChangeListener {
    private static BoxerConfigEngine s_Instance = null;

    private BoxerApplicationConfigInfo m_BoxerApplicationConfigInfo = null;
    private DeltaVisionObjectiveLensConfigEngine m_DeltaVisionObjectiveLensConfigEngine = null;
    private UserDefinedWavelengthConfigInfo m_UserDefinedWavelengthConfigInfo = null;
    private HeatMapConfigInfo m_HeatMapConfigInfo = null;
    private PreferenceConfigInfo m_PreferenceConfigInfo = null;

    private BoxerPreferences m_BoxerPreferences = null;
    private String m_ConfigPathString = null;
    private File m_ConfigFolder = null;

    /**
     * Synchronized, so concurrent first calls create only one instance, and the file and
     * preference setup in the constructor runs once.
     */
    public static synchronized BoxerConfigEngine getSharedInstance() {
        if (s_Instance == null) {
            s_Instance = new BoxerConfigEngine();
        }

        return s_Instance;
    }

    /**
     * Reports whether getSharedInstance has already built the instance, without triggering that
     * construction.
     */
    public static boolean isReady() {
        return s_Instance != null;
    }

    private BoxerConfigEngine() { 
        // This must run first: getConfigPath caches m_ConfigPathString, and the lens engine below
        // reads that field directly rather than through the getter.
        m_ConfigFolder = new File(getConfigPath());

        m_BoxerApplicationConfigInfo = new BoxerApplicationConfigInfo(m_ConfigFolder);
        m_BoxerPreferences = BoxerPreferences.getSharedInstance();
        m_PreferenceConfigInfo = PreferenceConfigInfo.getSharedInstance();
        m_PreferenceConfigInfo.validate();
        m_PreferenceConfigInfo.refresh();
        // initInstance builds the lens engine only on its first call. Any later call returns the
        // existing engine whatever path it is given.
        m_DeltaVisionObjectiveLensConfigEngine = DeltaVisionObjectiveLensConfigEngine.initInstance(m_ConfigPathString);

        //Catch if there's a change to the user defined wavelength file
        //so we can update the list of wavelengths as well
        BoxerPreferences.getSharedInstance().getApplicationPreferences().getUserPreferences("incell").addPreferenceChangeListener(this);
    }

    public String getConfigPath() {
        if (m_ConfigPathString == null) {
            m_ConfigPathString =  Platform.getApplicationDir() + File.separator + "config";
        }

        return m_ConfigPathString;
    }

    public static Path getFontFolder() {
        // Static and rebuilt on every call, so it can be used before the engine exists.
        return Paths.get(Platform.getApplicationDir() + File.separator + "fonts");
    }

    public BoxerApplicationConfigInfo getBoxerApplicationConfigInfo() {
        return m_BoxerApplicationConfigInfo;
    }

    public UserDefinedWavelengthConfigInfo getUserDefinedWavelengthConfigInfo() {
        // Returns null until updateUserDefinedWavelengths has run at least once.
        return m_UserDefinedWavelengthConfigInfo;
    }

    public HeatMapConfigInfo getHeatMapConfigInfo() {
        // Returns null until loadHeatMapConfiguration has run.
        return m_HeatMapConfigInfo;
    }

    public File getDeltaVisionObjectiveLensConfigPath() {
        // Builds the lens file path inside the config folder. It does not check that the file
        // exists.
        return new File(m_ConfigFolder, DeltaVisionObjectiveLensConfigEngine.DVLENSES_FILE_NAME);
    }

    public DeltaVisionObjectiveLensConfigEngine getDeltaVisionObjectiveLensConfigEngine() {
        return m_DeltaVisionObjectiveLensConfigEngine;
    }

    public BoxerPreferences getBoxerPreferences() {
        return m_BoxerPreferences;
    }
    
    public PreferenceConfigInfo getPreferenceConfigInfo() {
        return m_PreferenceConfigInfo;
    }

    /**
     * Update/reload the User Defined Wavelengths
     */
    public void updateUserDefinedWavelengths() {
        // Created on the first call only. Later calls refill the same object, so callers already
        // holding it see the reloaded data.
        if (m_UserDefinedWavelengthConfigInfo == null) {
            m_UserDefinedWavelengthConfigInfo = new UserDefinedWavelengthConfigInfo();
        }
        
        // The order is clear first, then application-defined wavelengths, then user-defined ones.
        m_UserDefinedWavelengthConfigInfo.clearUserDefinedWavelengthList();
        m_UserDefinedWavelengthConfigInfo.loadApplicationDefinedWavelengths();
        m_UserDefinedWavelengthConfigInfo.loadUserDefinedWavelengths();
    }

    public void showInfo() {
        System.out.println("\n ============== Application Config Info =================");
        // Prints a header and then only the application config info. The other config objects are
        // not shown.
        m_BoxerApplicationConfigInfo.showInfo();
    }

    public PlateTypeConfigInfo defaultPlate() {
        // Returns a new object on each call, with 8 rows × 12 columns = 96 wells and all
        // dimensions in micrometres.
        PlateTypeConfigInfo info = new PlateTypeConfigInfo();
        info.setColumns(12);
        info.setPlateName("PE ViewPlate-96 6005182 96-well plate");
        info.setPlateShape("round");
        info.setPlateType("plate");
        info.setRows(8);
        info.setTypeId("API1006");
        info.setWellOriginX_um(14500.0F);
        info.setWellOriginY_um(11000.0F);
        info.setWellSizeX_um(6500.0F);
        info.setWellSizeY_um(6500.0F);
        info.setWellSpacingX_um(9000.0F);
        info.setWellSpacingY_um(9000.0F);
        return info;
    }
    
    /**
     * Part of the PreferenceChangeListener interface. Listens for preference
     * changes and updates config info as well
     */
    @Override
    public void preferenceChange(PreferenceChangeEvent event) {
        // Events for any other key are ignored.
        if (event.getKey().equals("_UserWavelengthManagerFilePath")) {
            updateUserDefinedWavelengths();
        }
    }

    public void loadHeatMapConfiguration() {
        // Replaces any earlier heat-map config with a new instance on each call.
        m_HeatMapConfigInfo = new HeatMapConfigInfo();
    }
}
