/*
 * Starts the application in a temporary folder and checks the shared objective-lens engine it
 * loads. Lookups by id answer the lens values from the table. After filterLens, the engine's list
 * and its plain lookup hold only installed ids that the table knows, while the two-argument lookup
 * still reaches the full table.
 */
package com.api.applications.boxer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.api.applications.boxer.Blink;
import com.api.applications.boxer.TestStarts;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICLenList;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lens table that the program loads from dvlenses.tab at start.
 */
class LensTableTest
{
    @TempDir
    Path m_Dir;

    @Test
    void lensesAreAnsweredByIdAndFilteredToTheInstalledOnes() throws Exception
    {
        // The application must be started before the shared config engine is read, because the
        // lens table is loaded during start.
        TestStarts.start(Blink::new, m_Dir);
        DeltaVisionObjectiveLensConfigEngine engine = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine();

        DeltaVisionObjectiveLensConfigInfo lens = engine.getDeltaVisionObjectiveLensConfigInfoById(12111);
        assertEquals("Plan Apo 10X/0.45", lens.getDescription());
        assertEquals(0.45f, lens.getNumericalAperture());
        assertEquals(10f, lens.getMagnification());
        assertEquals(4.0f, lens.getWorkingDistance_mm());
        // The refractive index is compared with a tolerance of 0.01, not exactly like the float
        // values above, so 1.515 matches anything from 1.505 to 1.525.
        assertEquals(1.515, engine.getDeltaVisionObjectiveLensConfigInfoById(12161).getRefractiveIndex(), 0.01);

        ICLenList installed = new ICLenList();
        // Id 99999 is not in the table and adds nothing, so only 12140 and 12111 remain after
        // filtering.
        for (int id : new int[] { 12140, 12111, 99999 })
        {
            ICLen icLen = new ICLen();
            icLen.setId(id);
            installed.getLensList().add(icLen);
        }
        engine.filterLens(installed);
        assertEquals(List.of(12140, 12111), engine.getDVObjectiveLensConfigList().stream().map(DeltaVisionObjectiveLensConfigInfo::getId).toList());
        // 12120 is in the table but not installed, so the one-argument lookup answers null, while
        // the two-argument form with true still finds it.
        assertNull(engine.getDeltaVisionObjectiveLensConfigInfoById(12120));
        assertEquals("Plan Apo 20X/0.75", engine.getDeltaVisionObjectiveLensConfigInfoById(12120, true).getDescription());
    }
}
