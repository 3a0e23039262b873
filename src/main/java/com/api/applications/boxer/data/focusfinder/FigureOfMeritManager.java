/*
 * Keeps the registered figures of merit and feeds each snapshot to the active ones. The list is
 * copy-on-write, so figures can be added while calculateAll iterates, and getFiguresOfMerit hands
 * out that live list.
 */
package com.api.applications.boxer.data.focusfinder;

import com.api.icsconnector.hardware.ICScanner;
import com.api.image.formats.ScannerImage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The focus finder's figures of merit, computed together on each of its snapshots.
 */
public class FigureOfMeritManager
{
    private List<FigureOfMerit> m_FiguresOfMerit = new CopyOnWriteArrayList<>();

    public void add(FigureOfMerit figureOfMerit)
    {
        m_FiguresOfMerit.add(figureOfMerit);
    }

    public List<FigureOfMerit> getFiguresOfMerit()
    {
        return m_FiguresOfMerit;
    }

    /**
     * Computes each active figure of merit of the snapshot, at the Z the camera took it at.
     */
    public void calculateAll(ScannerImage image)
    {
        if (image == null)
        {
            return;
        }
        // Z is read once from the camera when the call is made, so every active figure records the
        // same Z for this snapshot.
        double z_cc = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
        for (FigureOfMerit figureOfMerit : m_FiguresOfMerit)
        {
            if (figureOfMerit.isActive())
            {
                figureOfMerit.calculate(image, z_cc);
            }
        }
    }
}
