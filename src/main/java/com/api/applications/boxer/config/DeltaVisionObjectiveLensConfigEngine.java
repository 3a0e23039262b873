package com.api.applications.boxer.config;

import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICLenList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The DeltaVisionObjectiveLensConfigEngine class reads the lens database file,
 * which holds all of the configuration information, and parses its data into
 * the lens list. The main use of this class is for reading the file into storage
 * for the other classes to use.
 */
public class DeltaVisionObjectiveLensConfigEngine {
    public static final String DVLENSES_FILE_NAME = "dvlenses.tab";

    private static final float TYPE_AIR_RFI_STANDARD = 1.0f;
    private static final float TYPE_OIL_RFI_STANDARD = 1.515f;
    private static final float TYPE_WATER_RFI_STANDARD = 1.350f;
    private static final float TYPE_GLYCEROL_RFI_STANDARD = 1.470f;

    private int m_NumTimesUsed = 0;

    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String NA_TAG = "na";
    private static final String FL_TAG = "fl";
    private static final String MAGN_TAG = "magn";
    private static final String WD_TAG = "wd";
    private static final String TYPE_TAG = "type";
    private static final String PN_TAG = "pn";
    private static final String API_PN_TAG = "api#";

    private static DeltaVisionObjectiveLensConfigEngine s_Instance = null;
    private final String m_ConfigDir;
    private List<DeltaVisionObjectiveLensConfigInfo> m_LensesList;
    private Map<Integer, DeltaVisionObjectiveLensConfigInfo> m_LensesMap;
    private Map<Integer, DeltaVisionObjectiveLensConfigInfo> m_LensesMap_Unfiltered;
    private boolean m_IsConfigSuccess;

    /**
     * The directory is used only on the first call. Later calls return the existing engine
     * unchanged.
     */
    public static synchronized DeltaVisionObjectiveLensConfigEngine initInstance(String configDirectory) {
        if (s_Instance == null) {
            s_Instance = new DeltaVisionObjectiveLensConfigEngine(configDirectory);
        }

        return s_Instance;
    }

    public static synchronized DeltaVisionObjectiveLensConfigEngine getInstance() {
        // The assert runs only with assertions enabled. Otherwise this returns null before
        // initInstance has been called.
        assert s_Instance != null;
        return s_Instance;
    }

    private DeltaVisionObjectiveLensConfigEngine(String configDirectory) {
        m_ConfigDir = configDirectory;
        m_LensesList = new Vector<>();
        m_IsConfigSuccess = true;

        _startConfig();
        m_LensesMap = _mapLenses(m_LensesList);
        // Both fields refer to the same map object. filterLens assigns a new map instead of
        // changing this one, which is what keeps the full set reachable here.
        m_LensesMap_Unfiltered = m_LensesMap; // keep the unfiltered map for later
    }

    /**
     * The method parses the lens database file into the m_LensesList storage object.
     */
    private void _startConfig() {
        m_NumTimesUsed++;

        BufferedReader reader;
        int thisLineID = 0;

        // Read the file into the object's local memory
        try {
            File lensdatfile = new File(m_ConfigDir, DVLENSES_FILE_NAME);
            reader = new BufferedReader(new FileReader(lensdatfile));

            String currentLineStr;
            DeltaVisionObjectiveLensConfigInfo lensdat = null;

            while ((currentLineStr = reader.readLine()) != null) {
                // Only a '#' in the first column marks a comment. An indented '#' line is still
                // tokenized.
                if (currentLineStr.startsWith("#")) {
                    continue;
                }

                // StringTokenizer merges adjacent '=' and drops empty tokens. Only the first two
                // tokens are used, so "name=a=b" stores "a", and "id=" is skipped.
                StringTokenizer tokener = new StringTokenizer(currentLineStr, "=");

                if (tokener.countTokens() < 2) {
                    continue;
                }

                // Every tag except "id" applies to the most recent "id" entry. Tags that appear
                // before the first "id" are dropped.
                String name = tokener.nextToken();
                String data = tokener.nextToken();

                if (name.trim().equals(ID_TAG)) {
                    lensdat = new DeltaVisionObjectiveLensConfigInfo();
                    // This parse has no inner catch. A non-numeric id ends the whole read through
                    // the outer catch, keeping the entries added so far.
                    lensdat.setId(Integer.parseInt(data.trim()));
                    m_LensesList.add(lensdat);
                    thisLineID++;
                } else if (name.trim().equals(NAME_TAG)) {
                    if (lensdat != null) {
                        lensdat.setDescription(data.trim());
                    }
                } else if (name.trim().equals(NA_TAG)) {
                    if (lensdat != null) {
                        try {
                            lensdat.setNumericalAperture(Float.parseFloat(data.trim()));
                        } catch (Exception e) {
                            // A bad number only marks the load as failed. The field keeps its
                            // default of 0 and parsing continues.
                            m_IsConfigSuccess = false;
                        }
                    }
                } else if (name.trim().equals(FL_TAG)) {
                    if (lensdat != null) {
                        try {
                            lensdat.setFocalLength_mm(Float.parseFloat(data.trim()));
                        } catch (Exception e) {
                            m_IsConfigSuccess = false;
                        }
                    }
                } else if (name.trim().equals(MAGN_TAG)) {
                    if (lensdat != null) {
                        try {
                            lensdat.setMagnification(Float.parseFloat(data.trim()));
                        } catch (Exception e) {
                            m_IsConfigSuccess = false;
                        }
                    }
                } else if (name.trim().equals(WD_TAG)) {
                    if (lensdat != null) {
                        try {
                            lensdat.setWorkingDistance_mm(Float.parseFloat(data.trim()));
                        } catch (Exception e) {
                            m_IsConfigSuccess = false;
                        }
                    }
                } else if (name.trim().equals(TYPE_TAG)) {
                    if (lensdat != null) {
                        lensdat.setImmersionType(data.toLowerCase().trim());
                    }
                } else if (name.trim().equals(PN_TAG)) {
                    if (lensdat != null) {
                        lensdat.setManufacturerPN(data.trim());
                    }
                } else if (name.trim().equals(API_PN_TAG)) {
                    if (lensdat != null) {
                        lensdat.setApiPN(data.trim());
                    }
                }
            }

            reader.close();
            // thisLineID counts "id" entries, not file lines.
            Debug.info(this, "Loaded the lens database (" + thisLineID + " entries, " + m_NumTimesUsed + " reloads)");
        } catch (Exception e) {
            e.printStackTrace();
            m_IsConfigSuccess = false;
        }
    }

    /**
     * Returns the focus increment based on the numerical aperture and the
     * refractive index of the immersion type of the given objective lens.
     *
     * @param objectiveId The id of the objective lens
     * @return (double) the focus incrementation for autofocus
     */
    public double getFocusIncrement_um(int objectiveId) {
        // 2.0 is returned for an unknown id.
        double focusIncrement = 2.0;

        DeltaVisionObjectiveLensConfigInfo lensData = getDeltaVisionObjectiveLensConfigInfoById(objectiveId);
        
        if (lensData != null) {
            double rfiStandard = getRFIStandard(lensData.getImmersionType());
            double subAngle;

            if (rfiStandard > 0) {
                subAngle = Math.asin(lensData.getNumericalAperture() / rfiStandard);
                // Example: NA 1.4 with oil (1.515) gives asin(0.924) = 1.18 rad and tan = 2.42.
                // The result is pi / 5.85, about 0.54 um.
                focusIncrement = Math.PI / Math.pow(Math.tan(subAngle), 2);
            } else {
                focusIncrement = 10.0;
            }

            if (Double.isNaN(focusIncrement) || Double.isInfinite(focusIncrement) || focusIncrement < (1.0E-4)) { // filter dumb cases
                focusIncrement = 2.0;
            }
        }

        return focusIncrement;
    }

    /**
     * Gets a lens profile for a given lens id from the filtered list
     *
     * @param id The lens id to retrieve.
     * @return A lens configuration profile, or null if there is none
     */
    public DeltaVisionObjectiveLensConfigInfo getDeltaVisionObjectiveLensConfigInfoById(int id) {
        return getDeltaVisionObjectiveLensConfigInfoById(id, false);
    }

    /**
     * Gets a lens profile for a given lens id from the currently configured list
     *
     * @param id The lens id to retrieve.
     * @param unfiltered Whether to search the unfiltered or default (filtered) list
     * @return A lens configuration profile, or null if there is none
     */
    public DeltaVisionObjectiveLensConfigInfo getDeltaVisionObjectiveLensConfigInfoById(int id, boolean unfiltered) {
        // Ids below 1 never match.
        if (id < 1) {
            return null;
        }
        
        // Until filterLens runs, both maps are the same object.
        return (unfiltered && m_LensesMap_Unfiltered != null) ?
                m_LensesMap_Unfiltered.get(id) :
                m_LensesMap.get(id);
    }

    /**
     * Gets the RFI standard (related to lens algorithms) for a given immersion type of a lens
     *
     * @param immersionType The immersion type to get the standard for.
     * @return The RFI standard
     */
    public float getRFIStandard(String immersionType) {
        // Matching is case-insensitive, and "glycerine" is accepted as glycerol. A null type
        // throws NullPointerException.
        if (immersionType.equalsIgnoreCase("oil")) {
            return TYPE_OIL_RFI_STANDARD;
        } else if (immersionType.equalsIgnoreCase("air")) {
            return TYPE_AIR_RFI_STANDARD;
        } else if (immersionType.equalsIgnoreCase("water")) {
            return TYPE_WATER_RFI_STANDARD;
        } else if (immersionType.equalsIgnoreCase("glycerol")) {
            return TYPE_GLYCEROL_RFI_STANDARD;
        } else if (immersionType.equalsIgnoreCase("glycerine")) {
            return TYPE_GLYCEROL_RFI_STANDARD;
        }

        // Any unrecognised type, including an empty one, is treated as air.
        return 1.0f;    //air type
    }

    /**
     * Tells if the config was successful loading data from dvlenses.tab
     *
     * @return true if the data was loaded without problems, otherwise false
     */
    public boolean isConfigSuccessful() {
        // False if the file could not be read or any numeric field failed to parse. Entries that
        // did load are still kept.
        return m_IsConfigSuccess;
    }

    /**
     * Get the list of Objective Lens Data profiles
     *
     * @return A List of Lens Data profiles
     */
    public List<DeltaVisionObjectiveLensConfigInfo> getDVObjectiveLensConfigList() {
        // Returns the internal list itself. After filterLens, this is the filtered list.
        return m_LensesList;
    }

    /**
     * Filters the list of lenses according to the list of lens installed on the current BOXER.
     *
     * @param icLenList The list of lenses installed on the microscope
     */
    public void filterLens(ICLenList icLenList) {
        // With a null argument nothing changes. Each call filters the current list, so a lens
        // removed by an earlier call cannot return.
        if ((m_LensesList != null) && (icLenList != null)) {
            List<DeltaVisionObjectiveLensConfigInfo> currentList = new ArrayList<>();

            Vector list = icLenList.getLensList();
            int counter = 0;
            // The result follows the installed order, not the file order. Installed ids missing
            // from the database are dropped, and a repeated installed id adds the same entry
            // twice.
            for (int id, i; counter < list.size(); counter++) {
                id = ((ICLen)list.elementAt(counter)).getId();
                if (id <= 0) {
                    continue;
                }

                //find the lens data object. The last objects in m_LensesList take priority
                //so I go through the list in reverse order.
                boolean notFound = true;
                // Searching backwards picks the last entry for a duplicated id. That matches
                // _mapLenses, where a later put overwrites an earlier one.
                for (i = (m_LensesList.size() - 1); ((i > -1) && notFound); i--) {
                    DeltaVisionObjectiveLensConfigInfo currentObjective = m_LensesList.get(i);
                    if ((currentObjective != null) && (id == currentObjective.getId())) {
                        currentList.add(currentObjective);
                        notFound = false;
                    }
                }
            }

            m_LensesList = currentList;
            m_LensesMap = _mapLenses(m_LensesList);
        }
    }

    /**
     * map the list of DeltaVisionObjectiveLensConfigInfo that we have to a hash table for
     * faster lookup later
     *
     * @param list, the list of configured objectives.
     */
    private Map<Integer, DeltaVisionObjectiveLensConfigInfo> _mapLenses(List<DeltaVisionObjectiveLensConfigInfo> list) {
        Map<Integer, DeltaVisionObjectiveLensConfigInfo> map = new HashMap<>();
        if (list != null) {
            for (DeltaVisionObjectiveLensConfigInfo lensConfigInfo : list) {
                // For duplicate ids the later list entry wins. A null list yields an empty map.
                map.put(lensConfigInfo.getId(), lensConfigInfo);
            }
        }

        return map;
    }
}
