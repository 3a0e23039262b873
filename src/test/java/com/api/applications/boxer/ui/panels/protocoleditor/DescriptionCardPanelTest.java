/*
 * Starts Mahi and drives the description card through two private fields, the protocol name field
 * and the admin lock box. _enter sets a name and fires the field's action, as pressing Enter
 * would, then returns the status label's text, so each rejected name is checked by its message.
 * stop shuts the program after every test, so each test starts fresh in its own JUnit folder.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.applications.boxer.Mahi;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.LockStateModifiedListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The description card's name rules and administrator lock.
 */
class DescriptionCardPanelTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    private String _enter(BoxerAppWindow window, JTextField name, String text) throws Exception
    {
        onEdt(() ->
        {
            name.setText(text);
            name.postActionEvent();
        });
        // The status label is found by the name status in the window's content pane.
        return find(window.getContentPane(), JLabel.class, "status").getText();
    }

    @Test
    void nameIsCheckedAndCleanedAsTheCardSays() throws Exception
    {
        BoxerAppWindow window = start(Mahi::new, m_Dir);
        JTextField name = field(find(window.getContentPane(), DescriptionCardPanel.class, null), "m_ProtocolNameField", JTextField.class);
        // A valid name comes first, so the rejected ones below can be shown to leave both the
        // field and the protocol at Screen 1.
        _enter(window, name, "Screen 1");

        assertEquals("Reserved name: Untitled is a reserved name. Please select a different protocol name.", _enter(window, name, "Untitled"));
        // 65 characters is past the 64 that the message names.
        assertEquals("Name too long: Please use a name shorter than 64 characters.", _enter(window, name, "x".repeat(65)));
        assertEquals("Invalid name: Avoid special characters.", _enter(window, name, "a/b"));
        assertEquals("Screen 1", name.getText());
        assertEquals("Screen 1", ProtocolConfig.getCurrentProtocol().getNameP());

        // Runs of spaces collapse to one. After the switch to the alphanumeric naming convention,
        // the space becomes an underscore instead.
        _enter(window, name, "Screen   two");
        assertEquals("Screen two", ProtocolConfig.getCurrentProtocol().getNameP());
        PreferenceConfigInfo.getSharedInstance().setUserFileNamingConvention(PreferenceConfigInfo.FILE_NAMING_ALPHANUM);
        _enter(window, name, "Screen three");
        assertEquals("Screen_three", ProtocolConfig.getCurrentProtocol().getNameP());
    }

    @Test
    void adminLockSetsTheProtocolTypeAndTellsTheLockListeners() throws Exception
    {
        BoxerAppWindow window = start(Mahi::new, m_Dir);
        JCheckBox lock = field(find(window.getContentPane(), DescriptionCardPanel.class, null), "m_LockProtocolCheckBox", JCheckBox.class);
        List<Object> reasons = new ArrayList<>();
        // Each event records its reason together with the window's protocol type at that moment.
        // The list therefore shows that the type has already changed when the listeners are told:
        // 1 after locking and 2 after unlocking.
        LockStateModifiedListener listener = event -> reasons.add(event.getReason() + " " + window.getCurrentProtocolType());
        EventNotifier.addPropertyListener(EventNotifier.LOCK_STATE_PROPERTY, listener);

        // Two clicks on the event thread lock and then unlock, leaving the protocol unlocked.
        onEdt(lock::doClick);
        onEdt(lock::doClick);
        assertEquals(List.of("ADMIN_LOCK_ON 1", "ADMIN_LOCK_OFF 2"), reasons);
        assertEquals(false, ProtocolConfig.getCurrentProtocol().isLockedByAdmin());
    }
}
