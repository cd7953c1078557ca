package no.zenriro.hvrc.create.util.project.layout;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * This represents a single revision, given its <code>revision</code> and <code>designer</code>
 * properties, and its <code>creation</code> date.
 */
public class Revision {
    private String revision = null;
    private String designer = null;
    private String formattedDate = null;
    
    /**
     * Creates a new Revision.
     * @param revision The revision number, v1 for example.
     * @param designer The designer who made this revision
     * @param month The month the revision was made
     * @param day The day of the month
     * @param year The year
     */
    public Revision(String revision, String designer, String month, String day, String year) {
        this.revision = revision;
        // The designer must not be null. Underscores become spaces, so "a_b" is shown as "a b".
        this.designer = designer.replace('_', ' ');
        // The parts are joined day-first without validation, e.g. day "5", month "Mar", year
        // "2004" gives "5 Mar 2004".
        formattedDate = day + " " + month + " " + year;
    }

    /**
     * Creates a new Revision with date from dateAsLong.
     * @param revision The revision number, v1 for example.
     * @param designer The designer who made this revision
     * @param dateAsLong Date of this revision expressed as the number of milliseconds since the
     * standard base time known as "the epoch", namely January 1, 1970, 00:00:00 GMT (this is
     * what's returned by the <code>getTime()</code> methods in <code>java.util.Date</code>
     */
    public Revision(String revision, String designer, long dateAsLong) {
        this.revision = revision;
        this.designer = designer.replace('_', ' ');
        // Uses the default date style, locale and time zone of the running JVM, so the same
        // millisecond value can display differently on other machines.
        formattedDate = DateFormat.getDateInstance().format(new java.util.Date(dateAsLong));
    }

    /**
     * Gets the ID of this revision.
     * @return The revision string
     */
   public String toString() {
      return revision;
   }

   /**
    * Gets the ID of this revision.
    * @return The ID of revision
    */
   public String getRevision() {
      return revision;
   }
   
   /**
    * Gets the designer who made this revision.
    * @return The designer who made this revision.
    */
   public String getDesigner() { 
      return designer; 
   }

   /**
    * Gets the date of this revision.
    * @return The date of the revision as a formatted string.
    */
   public String getFormattedDate() {
      return formattedDate;
   }

    /**
     * Gets the HTML table headers as:<br>
     *   &lt;td&gt;&lt;strong&gt;revision&lt;/strong&gt;&lt;/td&gt;&lt;td&gt;&lt;strong&gt;dateCreated&lt;/strong&gt;&lt;/td&gt;&lt;td&gt;&lt;strong&gt;designer&lt;/strong&gt;&lt;/td&gt;
     * @return The formatted text string.
     */
    public static String getHtmlTableHeader() {
        StringBuffer sb = new StringBuffer();

        sb.append("<tr bgcolor=\"#eeeeee\">");
        sb.append("<td><strong>");
        // The column order, revision then date then designer, must match the cell order written by
        // toHtml.
        sb.append(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Revision"));
        sb.append("</strong></td>");
        sb.append("<td><strong>");
        sb.append(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Date"));
        sb.append("</strong></td>");
        sb.append("<td><strong>");
        sb.append(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Designer"));
        sb.append("</strong></td>");
        sb.append("</tr>");

        return sb.toString();
    }

    /**
     * Gets a HTML representation of this revision as a single HTML table row. Basic template
     * looks like:<br>
     * &lt;tr&gt;&lt;td&gt;Revision&lt;/td&gt;&lt;td&gt;creationDate&lt;/td&gt;&lt;td&gt;designer&lt;/td&gt;&lt;/tr&gt;
     * <p>However, if the <code>layoutName</code> parameter is not <code>null</code>, the revision number
     * is prepended with the layout name and a space.
     * <p>For example, if layoutName = FrontLayout, the table row looks like:<br>
     * &lt;tr&gt;&lt;td&gt;FrontLayout Revision&lt;/td&gt;&lt;td&gt;creationDate&lt;/td&gt;&lt;td&gt;designer&lt;/td&gt;&lt;/tr&gt;
     * @param layoutName The layout name.
     * @return The formatted text string.
     */
    public String toHtml(String layoutName) {
        StringBuffer sb = new StringBuffer();

        sb.append("<tr>");
        sb.append("<td>");
        // A null name gives just the revision, e.g. "v1". A non-null name gives e.g. "FrontLayout
        // v1".
        if (layoutName != null) {
            sb.append(TextUtils.htmlEncode(layoutName));
            sb.append(" ");
        }

        // String.valueOf makes a null field appear as the text "null" rather than throwing.
        sb.append(TextUtils.htmlEncode(String.valueOf(getRevision())));
        sb.append("</td><td>");
        sb.append(TextUtils.htmlEncode(String.valueOf(getFormattedDate())));
        sb.append("</td><td>");
        sb.append(TextUtils.htmlEncode(String.valueOf(getDesigner())));
        sb.append("</td>");
        sb.append("</tr>");

        return sb.toString();

   }
}
