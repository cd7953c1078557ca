package no.zenriro.hvrc.create.util.project;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Basic class to carry all descriptive and details
 * information pertaining to a particular project.
 */
public class ProjectDetails {

	private String fullname = null;

    // Basic project/descriptor library information
	private String startDate = null;

	private String dueDate = null;

	private String reference = null;

	private String description = null;

	public ProjectDetails(String fullname, String reference,
						  String startDate, String dueDate, String description) {

		this.fullname = fullname;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.reference = reference;
		this.description = description;
	}

	public ProjectDetails(String descriptor, boolean forServer) throws IOException {

		parseDetails(descriptor, forServer);
	}

	private void parseDetails(String details, boolean forServer)
		throws IOException {

		String[] lines = details.split("\n", -1);
		Iterator<String> st = Arrays.asList(lines).iterator();

		// Empty lines are kept, so each field is read at the line getDetails writes it on and
		// count - 4 is the number of description lines. Fewer than four lines end in an
		// IOException.
		int count = lines.length;

		StringBuffer descBuf = new StringBuffer();

		try {
			// Token 1 is the project name
			fullname = st.next().trim();

			// Token 2 is the project reference
			reference = st.next().trim();

			// Token 3 is the start date
			startDate = st.next().trim();

			// Token 4 is the project due date
			dueDate = st.next().trim();

			// Remaining tokens make up the description
			for (int i = 0; i < count - 4; i++) {
				descBuf.append(st.next().trim());
				descBuf.append("\n");
			}

			description = descBuf.toString().trim();

			// Reference and description are kept; only the name and dates are blanked.
			if (forServer) {
				fullname = "";
				startDate = "";
				dueDate = "";
			}
		} catch (NoSuchElementException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public String getDetails() {

		StringBuffer details = new StringBuffer();

		// fullname must not be null here. An empty name is replaced by the current project from
		// ProjectDatabase. The lines below follow the order parseDetails reads.
		if (fullname.equalsIgnoreCase("")) {
			details.append(ProjectDatabase.getInstance().getCurrentProject());
		} else {
			details.append(fullname);
		}

		details.append("\n");
		details.append(reference);
		details.append("\n");
		details.append(startDate);
		details.append("\n");
		details.append(dueDate);
		details.append("\n");
		details.append(description);
		details.append("\n");

		return details.toString();
	}

	public String getFullname() {

		return fullname;
	}

	public String getStartDate() {

		return startDate;
	}

	public String getDueDate() {

		return dueDate;
	}

	public String getReference() {

		return reference;
	}

	public String getDescription() {

		return description;
	}

	@Override
	public String toString() {

		return getDetails();
	}
}
