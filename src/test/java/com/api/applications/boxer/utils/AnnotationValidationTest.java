/*
 * Starts Mark2 so that AnnotationValidation runs with the live preferences, then checks a clean
 * annotation, a messy one and the alphanumeric naming convention. Each fix is reported as a
 * main-frame request, and the listener keeps the first value of each request, so the list shows
 * which fixes were made and in what order. The naming convention is set back and the listener
 * removed at the end, since the preferences and the notifier are shared with the rest of the run.
 */
package com.api.applications.boxer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Mark2;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.MainFrameListener;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cleaning a user annotation, with the running program's preferences.
 */
class AnnotationValidationTest
{
    @TempDir
    Path m_Dir;

    @Test
    void annotationIsCleanedAndEachFixIsReported() throws Exception
    {
        TestStarts.start(Mark2::new, m_Dir);
        List<Object> titles = new ArrayList<>();
        MainFrameListener listener = event -> titles.add(event.getValue0());
        EventNotifier.addPropertyListener(EventNotifier.MAINFRAME_REQUEST_PROPERTY, listener);
        PreferenceConfigInfo preferences = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();

        AnnotationValidation clean = new AnnotationValidation("Plate 7 run A", false);
        assertFalse(clean.hasIssues());
        assertEquals("Plate 7 run A", clean.getModifiedAnnotation());

        // Double spaces collapse, : and / become X, and the result is cut to 30 characters, ending
        // in a space that the cut leaves in place.
        AnnotationValidation messy = new AnnotationValidation("Plate  7:   a/b   run with far too many words", false);
        assertTrue(messy.containsDoubleSpacing() && messy.isTooLong() && messy.containsSpecialChars());
        assertEquals("Plate 7X aXb run with far too ", messy.getModifiedAnnotation());
        // The clean annotation reported nothing, so these three titles come only from the messy
        // one, in the order spaces, length, characters.
        assertEquals(List.of("Extra spaces removed", "Annotation too long", "Invalid annotation"), titles);

        preferences.setUserFileNamingConvention(PreferenceConfigInfo.FILE_NAMING_ALPHANUM);
        // Under the alphanumeric convention, spaces become underscores and replacedSpaces reports
        // that change.
        AnnotationValidation alphanumeric = new AnnotationValidation("Plate 7 run A", false);
        assertTrue(alphanumeric.replacedSpaces());
        assertEquals("Plate_7_run_A", alphanumeric.getModifiedAnnotation());
        preferences.setUserFileNamingConvention(PreferenceConfigInfo.FILE_NAMING_SORTING_FRIENDLY);
        EventNotifier.removePropertyListener(EventNotifier.MAINFRAME_REQUEST_PROPERTY, listener);
    }
}
