/*
 * Callback contract UserTableModel uses to pass name and access-flag edits onward.
 */
package no.zenriro.hvrc.create.usertool;

import no.zenriro.hvrc.create.util.user.User;

interface UserTableModelListener {
    void updateFullname(String newFullname, User user);

    void updateAccessRights(User user, User loggedInUser);
}
