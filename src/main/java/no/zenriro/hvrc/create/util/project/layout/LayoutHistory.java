package no.zenriro.hvrc.create.util.project.layout;

import java.util.List;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Contains the methods to do stuff with layout revisions.
 */
public final class LayoutHistory {
    private Layout thisLayout = null;
    private Project thisProject = null;
    private ProjectDatabase thisDatabase = null;
    
    //our list of revisions
    private List<Revision> revisions = null;
    private ResourceBundle bundle;

    {
        // Looked up once per instance. A missing bundle makes construction throw
        // MissingResourceException.
        bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");
    }

    /**
     * Creates a new LayoutHistory object.
     *
     * @param thisDatabase A reference to the database to be used
     * @param thisProject The project that thisLayout is a part of
     * @param thisLayout The layout to get the history from
     */
    public LayoutHistory(ProjectDatabase thisDatabase, Project thisProject, Layout thisLayout) {
        this.thisProject = thisProject;
        this.thisLayout = thisLayout;
        this.thisDatabase = thisDatabase;
        
        // The database is queried during construction. After that the list is only reloaded by
        // refreshRevisions().
        refreshRevisions();
    }
    
    /**
     * Reloads the revisions from the database.
     */
    public void refreshRevisions() {
        // Replaces the list reference, so a list obtained earlier from getRevisions() keeps the
        // old contents.
        revisions = thisDatabase.getLayoutRevisions(thisProject, thisLayout);
    }

    /**
     * Gets the revisions of the layout.
     *
     * @return The revisions.
     */
    public List<Revision> getRevisions() {
        // Returns the stored list itself, so changes made by the caller show up in later reports.
        return revisions;
    }

    /**
     * Gets the layout this history is for.
     *
     * @return thisLayout
     */
    public Layout getLayout() {
        return thisLayout;
    }

    /**
     * Gets the project this layout history belongs to.	
     *
     * @return thisProject
     */
    public Project getProject() {
        return thisProject;
    }

    //produces an HTML table containing the contents of the list (last entry first)
    private String formatRevisions(String history, List<Revision> revs) {
        StringBuffer sb = new StringBuffer();

        sb.append("<table width=\"80%\">\n");
        sb.append(Revision.getHtmlTableHeader());

        // Walks the list from the end, so rows appear in reverse list order. An empty list yields
        // just the header row.
        for (int i = revs.size() - 1; i >= 0; i--) {
            sb.append(revs.get(i).toHtml(history));
        }

        sb.append("</table>\n");

        return sb.toString();
    }

    /**
     * Gets a HTML-formatted report on the revision history of this layout.
     * @return The report - a HTML document as a String.
     */
    public String getReport() {
        StringBuffer sb = new StringBuffer();

        sb.append("<html>\n");
        sb.append("<head>\n<title>");
        sb.append(bundle.getString("Version_History"));
        sb.append(": ");
        sb.append(bundle.getString("Layout"));
        sb.append(" \"");
        sb.append(TextUtils.htmlEncode(getLayout().getId()));
        sb.append("\" ");
        sb.append("</title>\n");
        sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=");
        // The declared charset matches the one the report window uses when writing this text to
        // disk.
        sb.append(TextUtils.getDefaultCharset());
        sb.append("\">\n");
        sb.append("</head>\n");
        
        sb.append("<body>\n");
        sb.append("<h1>");
        sb.append(bundle.getString("History_of"));
        sb.append(" \"");
        sb.append(TextUtils.htmlEncode(getLayout().getId()));
        sb.append("\"</h1>\n");
        sb.append("<p><strong>");
        sb.append(bundle.getString("Project"));
        sb.append(":</strong> ");
        // String.valueOf renders a null project as "null" instead of throwing.
        sb.append(TextUtils.htmlEncode(String.valueOf(thisProject)));
        sb.append("<br><strong>");
        sb.append(bundle.getString("Layout"));
        sb.append(":</strong> ");
        sb.append(TextUtils.htmlEncode(getLayout().getId()));
        sb.append("</p>\n");
        sb.append("&nbsp;<br>");
        // Passing the layout id prefixes every revision cell with it, e.g. "FrontLayout v1".
        sb.append(formatRevisions(getLayout().getId(), revisions));
        sb.append("</body>\n</html>\n");

        return sb.toString();
    }
}
