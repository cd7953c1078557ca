/*
 * Holds a project's id, details, user list, current layout and current review, plus one
 * configuration string and one filter string for each of three category types. Category codes 1, 2
 * and 4 select the models, manikins and rooms fields. Any other code prints a message to standard
 * error: setters then change nothing and getters return an empty string. getCurrentLayout creates
 * a default layout on demand, while getCurrentReview and getDetails return null until set.
 * toString returns the id.
 */
package no.zenriro.hvrc.create.util.project;

import java.util.ArrayList;

import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.review.Review;

/**
 * Basic class to carry all descriptive and administrative
 * information pertaining to a particular project and to
 * provide access to all other classes contained within a
 * project.
 */
public final class Project {

    // Basic project/descriptor library information
	private String id = null;

	private ProjectDetails details = null;

	private ArrayList<ProjectUser> projectUsers = null;

	// Project specific libraries
	private String modelsConfiguration = "";

	private String manikinsConfiguration = "";

	private String roomsConfiguration = "";

	private String modelsFilter = "";

	private String manikinsFilter = "";

	private String roomsFilter = "";


	private Layout currentLayout = null;
	private Review currentReview = null;

	public static final String DEFAULT_PROJECT_ID = "Project";
	public static final String DEFAULT_LAYOUT_ID = "Layout";

    /**
     * Default constructor to create a Project library of the
	 * given id.
	 *
	 * @param id label to be given to project.
     */
    public Project(String id) {

		this.id = id;
    }

	public String getId() {

		return id;
	}

	public void setId(String id) {

		this.id = id;
	}

	public void setCurrentLayout(Layout layout) {

		currentLayout = layout;
	}

	public Layout getCurrentLayout() {

		if (currentLayout == null) {
			// Creates and stores a layout named DEFAULT_LAYOUT_ID, so later calls return that same
			// instance; passing null to setCurrentLayout makes the next read create a fresh one.
			currentLayout = new Layout(DEFAULT_LAYOUT_ID);
		}

		return currentLayout;
	}

	public void setCurrentReview(Review review) {

		currentReview = review;
	}

	public Review getCurrentReview() {
		return currentReview;
	}

	public void setDetails(ProjectDetails newDetails) {
		details = newDetails;
	}

	public ProjectDetails getDetails() {
		return details;
	}
	@Override
	public String toString() {
		// May return null, since the constructor and setId both accept a null id.
		return getId();
	}

	// Category types: 1 = models, 2 = manikins, 4 = rooms
	public void setModelCategoryStructure(int catType, String structure) {

		// Codes are the values 1, 2 and 4, not 1 to 3; a code of 3 reaches the default branch and
		// leaves every field unchanged.
		switch (catType) {
		  case 1 :
			modelsConfiguration = structure;
			break;

		  case 2 :
			manikinsConfiguration = structure;
			break;

		  case 4 :
			roomsConfiguration = structure;
			break;

		  default :
			System.err.println("Project: setModelCategoryStructure() " +
							   "ignored request to set filter " + structure + " for" +
							   " unrecognised type " + catType);
			break;
		}
	}

	public String getModelCategoryStructure(int catType) {

		// Starts as "" so that an unknown code still returns an empty string after the error
		// message.
		String structure = "";

		switch (catType) {
		  case 1 :
			structure = modelsConfiguration;
			break;

		  case 2 :
			structure = manikinsConfiguration;
			break;

		  case 4 :
			structure = roomsConfiguration;
			break;

		  default :
			System.err.println("Project: getModelCategoryStructure() " +
							   "Uknown type " + catType);
			break;
		}

		return structure;
	}

	public void setModelFilter(int catType, String filter) {

		switch (catType) {
		  case 1 :
			modelsFilter = filter;
			break;

		  case 2 :
			manikinsFilter = filter;
			break;

		  case 4 :
			roomsFilter = filter;
			break;

		  default :
			System.err.println("Project: setModelFilter() ignored request to set" +
							   " filter " + filter + " for unrecognised type " + catType);
			break;
		}
	}

	public String getModelFilter(int catType) {

		String filter = "";

		switch (catType) {
		  case 1 :
			filter = modelsFilter;
			break;

		  case 2 :
			filter = manikinsFilter;
			break;

		  case 4 :
			filter = roomsFilter;
			break;

		  default :
			System.err.println("Project: getModelFilter() Uknown type " + catType);
			break;
		}

		return filter;
	}

	/**
	 * Stores the given list reference itself, so getProjectUsers hands callers that same list; it
	 * stays null until this is called.
	 */
	protected void setProjectUsers(ArrayList<ProjectUser> projectUsers) {

		this.projectUsers = projectUsers;
	}

	public ArrayList<ProjectUser> getProjectUsers() {

		return projectUsers;
	}
}
