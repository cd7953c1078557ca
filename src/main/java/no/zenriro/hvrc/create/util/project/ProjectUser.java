package no.zenriro.hvrc.create.util.project;

import java.io.Serializable;

import no.zenriro.hvrc.create.util.user.User;

/**
 * Class to hold particular User specifics to Projects
 * (e.g. whether a user is a member of a particular project).
 *
 */
public final class ProjectUser extends User implements Serializable {

    /**
     * Changing this value stops previously serialized instances from being read back.
     */
    private static final long serialVersionUID = 1L;

    private boolean isDesigner = false;

    private boolean isReviewer = false;

    private boolean isProjectMember = false;

    private boolean isProjectManager = false;

    public ProjectUser() {
		super();
    }

    public ProjectUser(String username, String fullname) {
		super(username, fullname);
    }

    public ProjectUser(User user) {

		super(user.getUsername(), user.getFullname());
		copyRights(user);
    }

    public boolean isDesigner() {

		return isDesigner;
    }

    public void setDesigner(boolean newDesigner) {

		isDesigner = newDesigner;
    }

    public boolean isReviewer() {

		return isReviewer;
    }

    public void setReviewer(boolean newReviewer) {

		isReviewer = newReviewer;
    }

	/**
	 * A user who has been granted the rights to access project
	 * management tools has project manager rights.
	 */
    public boolean hasProjectManagerRights() {

		// This is derived from isUsesPMT alone and ignores isProjectManager, so the two can
		// disagree.
		return isUsesPMT();
    }

    public boolean isProjectMember() {

		return isProjectMember;
    }

    public void setProjectMember(boolean newMember) {

		isProjectMember = newMember;
    }

    public boolean isProjectManager() {

		return isProjectManager;
    }

    public void setProjectManager(boolean newManager) {

		isProjectManager = newManager;
    }

    @Override
	public String toString() {

		return getFullname();
    }
}
