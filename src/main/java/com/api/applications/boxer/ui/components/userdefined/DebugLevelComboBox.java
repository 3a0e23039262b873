/*
 * Lets the user pick the log level from four fixed entries, from Verbose (4) down to Fatal (1).
 * Unless the box is read-only, the choice is applied through Debug.setDebugMode. Selecting by
 * level works by building a nameless DebugLevel, whose equals compares only m_Level, so it matches
 * the listed entry with that level. "performance" events with key "debug_level" and an Integer
 * value update the selection the same way.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PerformancePropertyEvent;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class DebugLevelComboBox extends JComboBox<Object> implements PerformancePropertyListener {
    public static final String toolTip = "<HTML>Select the level of messages to be written to the log file";

    /**
     * Default constructor
     */
    public DebugLevelComboBox() {
        this(false);
    }

    /**
     * Constructor if read only is true, does not change the debug mode
     *
     * @param isReadOnly if read only, selecting an item does not change the debug mode
     */
    public DebugLevelComboBox(boolean isReadOnly) {
        super();
        this.addItem(new DebugLevel("Verbose", 4));
        this.addItem(new DebugLevel("Info", 3));
        this.addItem(new DebugLevel("Warn", 2));
        this.addItem(new DebugLevel("Fatal", 1));

        // If the current debug mode is outside 1 to 4, no entry matches and the box keeps Verbose,
        // the first item added, without changing the mode.
        this.setSelectedItem(new DebugLevel("", Debug.getDebugMode()));
        this.setToolTipText(toolTip);

        if (!isReadOnly) {
            // Added after the initial selection, so building the box never changes the debug mode.
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    DebugLevel debugLevel = (DebugLevel) DebugLevelComboBox.this.getSelectedItem();
                    Debug.setDebugMode(debugLevel.m_Level);
                }
            });
        }

        EventNotifier.addPropertyListener("performance", this);
    }

    public int getDebugLevel() {
        // Expects an item to be selected; a null selection would throw.
        return ((DebugLevel) getSelectedItem()).m_Level;
    }

    public void setDebugLevel(int level) {
        setSelectedItem(new DebugLevel("", level));
    }

    @Override
    public void performancePropertyChange(PerformancePropertyEvent event) {
        String key = event.getProperty();
        if (key.equals("debug_level") && (event.getValue() instanceof Integer)) {
            this.setSelectedItem(new DebugLevel("", (Integer) event.getValue()));
        }
    }

    private class DebugLevel {
        public String m_Name;
        public int m_Level;

        public DebugLevel(String name, int level) {
            this.m_Name = name;
            this.m_Level = level;
        }

        /**
         * Example: new DebugLevel("", 3) equals the listed "Info" entry, because the name is not
         * compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DebugLevel other = (DebugLevel) obj;

            if (m_Level != other.m_Level) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            // The name is the text shown in the list.
            return m_Name;
        }
    }
}
