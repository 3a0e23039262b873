/*
 * Cleans a user-entered annotation in one pass inside the constructor and records which
 * corrections were made. The steps run in a fixed order: runs of spaces are collapsed, the text is
 * cut to the maximum length, special characters are replaced with X, and spaces become underscores
 * under the ALPHANUM naming convention. Each step works on the previous step's output. The getters
 * only report stored results, so each annotation needs a new instance.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.events.EventNotifier;

import javax.swing.JOptionPane;

public class        AnnotationValidation
{
    /**
     * Cleared when double spaces are found; no other step changes it.
     */
    private boolean m_StatusOK = true;
    private String  m_OriginalAnnotation = null;
    private String  m_ModifiedAnnotation = null;
    private String  m_ReplacementText = "X";
    private int     m_MaxLength = 30;
    
    private boolean m_TooLong = false;
    private boolean m_ContainsDoubleSpacing = false;
    private boolean m_ContainsSpecialChars = false;
    private boolean m_ReplacedSpaces = false;
    
    /**
     * A null annotation throws NullPointerException at the first contains check.
     */
    public AnnotationValidation(String annotation, boolean showDialogs)
    {
        m_StatusOK = true;
        m_OriginalAnnotation = annotation;
        m_ModifiedAnnotation = m_OriginalAnnotation;
        
        // check for double spaces
        while (m_ModifiedAnnotation.contains("  "))
        {
            m_StatusOK = false;
            m_ContainsDoubleSpacing = true;
            // Each replace collapses non-overlapping pairs, so the loop repeats until none remain;
            // for example, 'a' plus three spaces plus 'b' has two spaces after one pass and one
            // after the second.
            m_ModifiedAnnotation = m_ModifiedAnnotation.replace("  ", " ");
        }
        if (m_ContainsDoubleSpacing)
        {
            EventNotifier.notifyMainFrameRequest(3, "Extra spaces removed",
                "Annotations may not contain consecutive spaces.");
        }
        
        // check for max length
        if (m_ModifiedAnnotation.length() > m_MaxLength)
        {
            EventNotifier.notifyMainFrameRequest(3, "Annotation too long",
                                                     "Max length is " + m_MaxLength + " characters.");
            // Truncation runs after space collapsing, so text that was long only because of extra
            // spaces is not cut; a 35-character result is cut to its first 30.
            m_ModifiedAnnotation = m_ModifiedAnnotation.substring(0, m_MaxLength);
            m_TooLong = true;
        }
        
        // special characters?
        if (BoxerUtil.getSharedInstance().containsSpecialCharacters(m_ModifiedAnnotation))
        {
            // The message shows the text after collapsing and truncation but before any
            // replacement.
            EventNotifier.notifyMainFrameRequest(3, "Invalid annotation",
                                                     "Avoid special characters. \"" + m_ModifiedAnnotation + "\"");
            
            m_ContainsSpecialChars = true;
            m_ModifiedAnnotation = BoxerUtil.getSharedInstance().replaceSpecialCharacters(m_ModifiedAnnotation, m_ReplacementText);
            
            // The main-frame notification is always sent in this branch, and showDialogs only
            // controls the extra modal dialog.
            if (showDialogs)
            {
                JOptionPane.showMessageDialog(null,
                                              "<HTML>Special characters replaced with \"" + m_ReplacementText + "\"."
                                              ,"Invalid annotation."
                                              , JOptionPane.INFORMATION_MESSAGE);
            }
        }
        
        
        // alphanum?
        PreferenceConfigInfo pci = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
        if (pci.getUserFileNamingConvention() == PreferenceConfigInfo.FileNamingConvention.ALPHANUM)
        {
            // Replacing each space with one underscore keeps the length unchanged.
            m_ModifiedAnnotation = m_ModifiedAnnotation.replaceAll(" ", "_");
            // Set whenever the convention is ALPHANUM, even if the text had no spaces, so
            // hasIssues then always returns true.
            m_ReplacedSpaces = true;
        }
    }
    
    public boolean  hasIssues()
    {
        if (m_TooLong || 
            m_ContainsDoubleSpacing || 
            m_ContainsSpecialChars  ||
            m_ReplacedSpaces)
        {
            return true;
        }
        // ^ otherwise
        return false;
    }
    
    public boolean  isTooLong()
    {
        return m_TooLong;
    }
    public boolean  containsDoubleSpacing()
    {
        return m_ContainsDoubleSpacing;
    }
    public boolean  containsSpecialChars()
    {
        return m_ContainsSpecialChars;
    }
    public boolean  replacedSpaces()
    {
        return m_ReplacedSpaces;
    }
    
    public String   getModifiedAnnotation()
    {
        return m_ModifiedAnnotation;
    }
    public String   getOriginalAnnotation()
    {
        return m_OriginalAnnotation;
    }
    public int      getMaxLength()
    {
        return m_MaxLength;
    }
    
}
