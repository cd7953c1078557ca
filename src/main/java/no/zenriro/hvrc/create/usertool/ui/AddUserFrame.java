/*
 * A Swing form that collects a user name, full name and a password typed twice, or only the
 * password pair when built with a user. Pressing OK runs okPressed, which applies its checks in a
 * fixed order; the first failing check shows a warning and leaves the form open. When every check
 * passes, the window is disposed and the owning MainFrame is called with one of three requests:
 * set a password, bring back a deleted user, or create a user.
 */
package no.zenriro.hvrc.create.usertool.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.create.usertool.MainFrame;
import no.zenriro.hvrc.create.util.user.User;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Form of the User Tool for adding a user (user name, full name, password twice) or, given a user,
 * for setting that user's password. A user name that belongs to a deleted user can be brought
 * back. The work is done by the owning MainFrame.
 */
public class AddUserFrame extends JFrame {

    private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/create/usertool/usertool");
    /**
     * okPressed tests this length together with TextUtils.checkPasswordQuality. For example, a
     * seven-character password gets the format warning whatever its characters.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final MainFrame owner;
    private final User user;
    private final JTextField usernameField = new JTextField(20);
    private final JTextField fullnameField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JPasswordField confirmField = new JPasswordField(20);

    /**
     * Add a new user.
     */
    public AddUserFrame(MainFrame owner) {
        // A null user selects add mode in initComponents and okPressed.
        this(owner, null);
    }

    /**
     * Set the password of the user; with null, add a new user.
     */
    public AddUserFrame(MainFrame owner, User user) {
        this.owner = owner;
        this.user = user;
        initComponents();
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Zero rows lets the grid grow by one row for each label and field pair added below.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        // In password mode the name fields are left out of the grid. The hidden usernameField is
        // still filled so that the emptiness check in okPressed passes, while the empty full name
        // is only checked when user is null.
        if (user == null) {
            fields.add(new JLabel(bundle.get("Username") + ":"));
            fields.add(usernameField);
            fields.add(new JLabel(bundle.get("Full_name") + ":"));
            fields.add(fullnameField);
        } else {
            usernameField.setText(user.getUsername());
        }
        fields.add(new JLabel(bundle.get("Password") + ":"));
        fields.add(passwordField);
        fields.add(new JLabel(bundle.get("Confirm_password") + ":"));
        fields.add(confirmField);

        JButton okButton = new JButton(bundle.get("OK"));
        okButton.addActionListener(e -> okPressed());
        JButton cancelButton = new JButton(bundle.get("Cancel"));
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);
        // Pressing Enter anywhere in the form triggers okPressed.
        getRootPane().setDefaultButton(okButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setResizable(false);
    }

    private void okPressed() {
        // Trimming and lowercasing come before the legality check and the isDisabled lookup, so "
        // Alice " is handled as "alice".
        String username = usernameField.getText().trim().toLowerCase();
        String fullname = fullnameField.getText().trim();
        char[] password = passwordField.getPassword();
        char[] confirm = confirmField.getPassword();
        String pass = new String(password);
        // A full name is required only when adding a user.
        if (username.isEmpty() || (user == null && fullname.isEmpty()) || pass.isEmpty()) {
            warn("All_fields_in_this_form_must_be_filled_in.", "Missing_data_Error");
        } else if (user == null && !TextUtils.checkLegalFileName(username)) {
            warn("The_user_name_may_only_contain_english_letters_and_numbers.", "Illegal_Name");
        } else if (!Arrays.equals(password, confirm)) {
            warn("The_passwords_supplied_are_not_the_same.", "Password_Error");
        } else if (pass.length() < MIN_PASSWORD_LENGTH || !TextUtils.checkPasswordQuality(pass)) {
            warn("Please_use_at_least_eight_english_letters_and_numbers.", "Password_Format_Error");
        } else if (user != null) {
            // The form closes before the owner is called, so the owner's work happens after the
            // window is gone.
            dispose();
            owner.setPassword(user.getUsername(), pass, user);
        } else if (owner.isDisabled(username)) {
            if (JOptionPane.showConfirmDialog(this,
                    bundle.get("A_deleted_user_has_this_user_name.") + "\n" + bundle.get("Do_you_want_to_bring_the_user_back?"),
                    bundle.get("Confirmation_Request"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                dispose();
                owner.enableUser(username, fullname, pass);
            }
        } else {
            dispose();
            owner.createUser(username, fullname, pass);
        }
        // Both arrays are overwritten on every path, including the paths that only warned.
        Arrays.fill(password, ' ');
        Arrays.fill(confirm, ' ');
    }

    /**
     * Both arguments are bundle keys, for the message text and the dialog title.
     */
    private void warn(String key, String titleKey) {
        JOptionPane.showMessageDialog(this, bundle.get(key), bundle.get(titleKey), JOptionPane.WARNING_MESSAGE);
    }
}
