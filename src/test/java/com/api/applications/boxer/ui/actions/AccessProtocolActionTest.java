/*
 * Starts the application with a role argument, saves a protocol with a chosen password and admin
 * lock, and opens it through the toolbar Open button and the file chooser. The tests then read the
 * dialogs that come up and the window's access state. _startAndOpen does the setup, _errorShown
 * reads and closes an option-pane dialog, and _nameField reads the card's m_ProtocolNameField,
 * whose disabled state shows the protocol stayed restricted. The application is stopped after
 * every test so each start begins anew.
 */
package com.api.applications.boxer.ui.actions;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Blink;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.DescriptionCardPanel;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a protected protocol goes through the access dialog as the user's role allows.
 */
class AccessProtocolActionTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        // Runs after every test, including the one that already stopped and restarted the
        // application midway.
        TestStarts.stop();
    }

    /**
     * Writes a protocol with the given password and lock, and opens it from the toolbar.
     */
    private BoxerAppWindow _startAndOpen(String role, String password, boolean locked) throws Exception
    {
        // The role given here decides which access dialog opening the protocol leads to.
        BoxerAppWindow window = start(Blink::new, m_Dir, "role=" + role);
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        protocol.setNameP("Protected");
        // Password and verification get the same value; the lock tests pass null for no password.
        protocol.setPassword(password);
        protocol.setVerifyPassword(password);
        protocol.setLockedByAdmin(locked);
        File file = m_Dir.resolve("Protected.xaqp").toFile();
        ProtocolConfig.saveFile(protocol, file);
        // clickLater lets the test go on to answer the chooser that the click opens.
        clickLater(find(window.getContentPane(), JButton.class, "Open"));
        chooseFile("Open Acquisition Protocol", file);
        return window;
    }

    private String _errorShown(String title) throws Exception
    {
        JDialog dialog = waitForDialog(title);
        // The option pane is found with null text; String.valueOf turns its message object into
        // text.
        String message = String.valueOf(find(dialog.getContentPane(), JOptionPane.class, null).getMessage());
        // Disposed so a later wait for a dialog of the same title does not find this one.
        onEdt(dialog::dispose);
        return message;
    }

    private JTextField _nameField(BoxerAppWindow window) throws Exception
    {
        return field(find(window.getContentPane(), DescriptionCardPanel.class, null), "m_ProtocolNameField", JTextField.class);
    }

    @Test
    void wrongOrEmptyPasswordKeepsTheProtocolLocked() throws Exception
    {
        BoxerAppWindow window = _startAndOpen("Default", "opensesame", false);
        JDialog passwordDialog = waitForDialog("Enter Protocol Password");
        JPasswordField field = find(passwordDialog.getContentPane(), JPasswordField.class, null);
        JButton ok = find(passwordDialog.getContentPane(), JButton.class, "OK");
        // Both a wrong and an empty password get the same error, and the password dialog stays
        // open, so the same field and OK button are reused for each attempt.
        for (String attempt : new String[] { "guess", "" })
        {
            onEdt(() -> field.setText(attempt));
            clickLater(ok);
            assertEquals("Please try again using the correct password", _errorShown("Invalid Password"));
        }
        // Cancelling instead of entering the password leaves the protocol password-restricted.
        onEdt(() -> find(passwordDialog.getContentPane(), JButton.class, "Cancel").doClick());
        assertTrue(window.getAccessState().isPasswordRestricted());
        assertFalse(_nameField(window).isEnabled());
    }

    @Test
    void analystIsRefusedAnAdministratorLockedProtocol() throws Exception
    {
        // No password, only the admin lock: the analyst is refused without any password dialog.
        BoxerAppWindow window = _startAndOpen("Analyst", null, true);
        assertEquals("Protocol was locked by administrator.", _errorShown("Error Message"));
        assertTrue(window.getAccessState().isAdminLockRestricted());
        assertFalse(_nameField(window).isEnabled());
    }

    /**
     * Saves the current protocol from the toolbar and answers whether the file keeps the fingerprint.
     */
    private boolean _savedKeepsFingerprint(BoxerAppWindow window, String password, String name) throws Exception
    {
        File file = m_Dir.resolve(name + ".xaqp").toFile();
        clickLater(find(window.getContentPane(), JButton.class, "Save"));
        chooseFile("Save Acquisition Protocol", file);
        // Saving finishes after the click, so the file is awaited before it is read.
        waitFor(file::exists);
        // The file must contain PasswordManager's fingerprint of the password, not the password
        // itself.
        String fingerprint = PasswordManager.getSharedInstance().getProtocolPasswordFingerPrint(password);
        return Files.readString(file.toPath()).contains(fingerprint);
    }

    @Test
    void saveAfterOpeningKeepsThePassword() throws Exception
    {
        BoxerAppWindow window = _startAndOpen("Default", "opensesame", true);
        JDialog passwordDialog = waitForDialog("Enter Protocol Password");
        onEdt(() -> find(passwordDialog.getContentPane(), JPasswordField.class, null).setText("opensesame"));
        clickLater(find(passwordDialog.getContentPane(), JButton.class, "OK"));
        // Waits for the dialog to close before the card is read.
        waitFor(() -> !passwordDialog.isShowing());
        DescriptionCardPanel card = find(window.getContentPane(), DescriptionCardPanel.class, null);
        JPasswordField passwordField = field(card, "m_PasswordField", JPasswordField.class);
        // The card's password field is filled only after access is granted, so the test waits for
        // it.
        waitFor(() -> "opensesame".equals(new String(passwordField.getPassword())));
        assertTrue(_savedKeepsFingerprint(window, "opensesame", "Administrator"));
    }

    @Test
    void analystCannotOpenAPasswordProtectedProtocol() throws Exception
    {
        // A password alone, without the admin lock, is enough for analysts to be refused.
        _startAndOpen("Analyst", "opensesame", false);
        assertEquals("Analysts cannot access the protocol.", _errorShown("Error Message"));
    }

    @Test
    void closingTheRemovePasswordBoxKeepsThePassword() throws Exception
    {
        BoxerAppWindow window = _startAndOpen("Administrator", "opensesame", false);
        JDialog passwordDialog = waitForDialog("Enter Protocol Password");
        // Reset opens the Remove Password confirmation.
        clickLater(find(passwordDialog.getContentPane(), JButton.class, "Reset"));
        JDialog confirm = waitForDialog("Remove Password");
        // Closing the window, instead of pressing one of its buttons, must leave the password in
        // place.
        onEdt(() -> confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !confirm.isShowing());
        // The password dialog is still open after the confirmation closes and is cancelled here.
        onEdt(() -> find(passwordDialog.getContentPane(), JButton.class, "Cancel").doClick());
        assertTrue(window.getAccessState().isPasswordRestricted());
        assertFalse(_nameField(window).isEnabled());
    }

    @Test
    void anAdministratorLockedProtocolSavedAfterASubfolderChangeStaysLockedForAnalysts() throws Exception
    {
        // An administrator opening a locked protocol with no password gets unrestricted access.
        BoxerAppWindow window = _startAndOpen("Administrator", null, true);
        waitFor(() -> window.getAccessState().isUnrestricted());
        JCheckBox subfolders = field(find(window.getContentPane(), DescriptionCardPanel.class, null), "m_UseSubFolderCheckBox", JCheckBox.class);
        // Toggling the subfolder box changes the protocol before it is saved.
        onEdt(subfolders::doClick);
        File file = m_Dir.resolve("Subfolders.xaqp").toFile();
        clickLater(find(window.getContentPane(), JButton.class, "Save"));
        chooseFile("Save Acquisition Protocol", file);
        waitFor(file::exists);

        // The same temporary folder is reused, so the analyst opens the file the administrator
        // saved.
        TestStarts.stop();
        BoxerAppWindow analyst = start(Blink::new, m_Dir, "role=Analyst");
        clickLater(find(analyst.getContentPane(), JButton.class, "Open"));
        chooseFile("Open Acquisition Protocol", file);
        // The admin lock survives the save after the change.
        assertEquals("Protocol was locked by administrator.", _errorShown("Error Message"));
    }
}
