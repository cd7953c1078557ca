package no.zenriro.hvrc.create.util.project;

import static no.zenriro.hvrc.create.core.about.CREATEVersion.DEBUG;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.create.core.license.License;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.util.guideline.AnnotatedGuideline;
import no.zenriro.hvrc.create.util.guideline.Attachment;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.layout.Revision;
import no.zenriro.hvrc.create.util.project.review.Review;
import no.zenriro.hvrc.create.util.user.User;
import no.zenriro.hvrc.create.util.user.UserDatabase;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.db.Database;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;

/**
 * Encapsulates all interaction with the CREATE project database.
 *
 */
public final class ProjectDatabase implements Database 
{
	/**
	 * Remains null until setModelDatabase is called. getModelConfigURL dereferences it in its
	 * all-models branch.
	 */
	private ModelDatabase modeldb;

    /** Project category key. */
    public static final int PROJECT = 0;
    /** Layout category key. */
    public static final int LAYOUT = 1;                   
    /** Review category key. */
    public static final int REVIEW = 2;

    private static boolean isAdmin = false;

    
    /**
     * Layout filename.
     */
    public static final String LAYOUT_FILE_NAME = "model.world";
    
    
    /**
     * Layout filename.
     * 
     * For use with (old) layout files previously published in wrl format.
     */
    public static final String LAYOUT_LEGACY_FILE_NAME = "model.wrl";

    /**
     * Project structure.
     */
    private Project currentProject = null;

    /**
     * Unique reference to the ProjectDatabase. 
     */
    private static final ProjectDatabase selfRef = new ProjectDatabase(); 

    private ProjectDatabase() {
    	// A placeholder project is set at construction, so getCurrentProject returns non-null
    	// unless null is set explicitly. getRelativeDocumentUrl depends on this.
    	this.currentProject = new Project("Project");
    }
    /**
     * Gets unique reference to the ProjectDatabase. 
     * @return the project database 
     */
    public static ProjectDatabase getInstance()
    {
        return selfRef;
    }


    @SuppressFBWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="Legacy design: isAdmin flag is shared state for project administration configuration")
    public void setIsAdmin(boolean isAdmin)
    {
        // The flag is static but shared through the single instance. It affects which model list
        // getModelConfigURL returns.
        ProjectDatabase.isAdmin = isAdmin;
    }


    /**
     * Gets the current project.
     * @return the project from the project database
     */
    public Project getCurrentProject()
    {
        return this.currentProject;
    }


    /**
     * Sets the current project.
     * @param project the project to set
     */
    public void setCurrentProject(Project project)
    {
        this.currentProject = project;
    }


    /*************************************************************************************
     * Database access methods =========================================================== 
     *************************************************************************************/

    /**
     * Gets the project structure URL.
     * @param pId the project id
     * @param lId the id of the layout
     * @return the project structure URL
     */
    public String getProjectStructure(int pId, int lId)
    {
        return Server.getHost() + "CREATEscripts/projectdb/getProjectStructure.pl?" + pId + "+" + lId;
    }

    /**
     * Gets the project data root.
     * @param p the project
     * @return the project data root
     */
    public String getProjectDataRoot(Project p)
    {
        return Server.getHost() + "CREATE/projects/" + p.getId() + "/";
    }


    /**
     * Retrieve the state of the lock on the current layout from the server.
     * @param p the project
     * @param l the current layout
     * @return 1 if the lock status was retrieved, 0 otherwise
     */
    public int refreshLockStatus(Project p, Layout l) 
    {
        // The return value reports only whether the request itself threw. DENIED or unrecognised
        // responses still return 1.
        int ret = 1;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/isLayoutLocked.pl?"
            + p.getId() + "+" + l.getId();
        String response = null;

        try {
            response = TextUtils.getTextContentFromURL(
                URI.create(url_str).toURL().openConnection());
        } catch (Exception e) {
            System.err.println(e);
            ret = 0;
        }

        if (response != null) {
            if (response.startsWith("OK")) {
                if (response.endsWith("NOT_LOCKED")) {
                    l.setLocked(false, null);
                    if (DEBUG) System.out.println("ProjectDatabase: refreshLockStatus(): Layout not locked.");
                } else {
                    // The lock owner is taken as the text after the last space. A response without
                    // a space gives the whole response as the username.
                    int start = response.lastIndexOf(" ");
                    String username = response.substring(start + 1);
                    l.setLocked(true, username);
                    if (DEBUG) {
                        System.out.println("ProjectDatabase: refreshLockStatus(): "
                                           + "Layout lock owned by " + username);
                    }
                }
            } else if (DEBUG && response.startsWith("DENIED")) {
                if (response.endsWith("LAYOUT_UNEXISTING")) {
                    System.out.println(
                        "ProjectDatabase: refreshLockStatus(): Layout does not exist)");
                }
            }
        }

        return ret;
    }


    /**
     * Request lock on layout.
     * @param p The project which this layout is part of.
     * @param l The layout to lock.
     */
    public boolean requestLock(Project p, Layout l)
    {
        boolean ret = true;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/lockLayout.pl?"
            + p.getId() + "+" + l.getId() + "+true";
        String response = null;

        try {
            response = TextUtils.getTextContentFromURL(
                URI.create(url_str).toURL().openConnection());
        } catch (Exception e) {
            ret = false;
        }
        if (response != null) {
            if (response.startsWith("OK")) {
                l.setLocked(true, getUsername());
                if (DEBUG) System.out.println("ProjectDatabase: requestLock(): Lock acquired");
            } else if (response.startsWith("DENIED")) {
                if (DEBUG) {
                    System.out.println(
                        "ProjectDatabase: requestLock(): Request denied (already locked)");
                }                
                // After a denial, the current owner is fetched so that the layout shows who holds
                // the lock.
                refreshLockStatus(p, l);
                ret = false;
            } else {
                ret = false;
            }
        } else {
            ret = false;
            System.err.println("ProjectDatabase: requestLock() Call failed for " + l.getId());
        }
        return ret;
    }


    /**
     * Release lock on layout.
     * @param project the project
     * @param layout the layout to unlock
     */
    public boolean releaseLock(Project project, Layout layout)
    {
        boolean ret = true;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/lockLayout.pl?"
            + project.getId() + "+" + layout.getId() + "+false";
        String response = null;

        try {
            response = TextUtils.getTextContentFromURL(URI.create(url_str).toURL().openConnection());
        } catch (Exception e) {
            ret = false;
        }
        if (response != null) {
            if (response.startsWith("OK")) {
                // Any OK response clears the local lock, whether the server removed a lock or none
                // existed.
                layout.setLocked(false, null);
                if (DEBUG && response.endsWith("ALREADY_UNLOCKED")) {
                    System.out.println("ProjectDatabase: releaseLock(): Already unlocked");
                } else if (DEBUG && response.endsWith("LOCK_REMOVED")) {
                    System.out.println("ProjectDatabase: releaseLock(): Lock released");
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
            System.err.println(
                "ProjectDatabase: releaseLock(): Call failed for (for " + layout.getId() + ")");
        }
        return ret;
    }


    /**
     * Forwards info for creation of new project to server.
     * @param name First part of uri to the new project on the server.
     * @return 1 if success.
     */
    public int initNewProject(String name)
    {
        int i = 0;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/createNewProject.pl?" + name;
        try
        {
            i = HttpUtils.callScript(URI.create(url_str).toURL());
        }
        catch(MalformedURLException exception)
        {
            return 0;
        }
        return i;
    }


    /**
     * Forwards delete request to server.
     * @param p The project to delete.
     * @return 1 if success.
     */
    public int deleteProject(Project p)
    {
        int i = 0;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/deleteProject.pl?" + p.getId();

        try
        {
            i = HttpUtils.callScript(URI.create(url_str).toURL());
        }
        catch(MalformedURLException exception)
        {
            return 0;
        }
        return i;
    }


    /**
     * Sends the project members and managers to the http-server.
     * @param project the project
     * @param users the project users
     * @return the transfer result, 1 if success, 0 on error
     */
    public int setProjectUsers(Project project, ArrayList<ProjectUser> users)
    {
        StringBuffer buf = new StringBuffer();
        // Only members and managers are sent, four lines each: name, designer, reviewer, manager.
        // An empty selection sends an empty body.
        for (ProjectUser user : users) {
        	if (user.isProjectMember() || user.isProjectManager()) {
                buf.append(user.getUsername()).append("\n");
                buf.append(user.isDesigner()).append("\n");
                buf.append(user.isReviewer()).append("\n");
                buf.append(user.isProjectManager()).append("\n");
        	}
        }
        String url_str = Server.getHost() + "CREATEscripts/projectdb/setProjectUserData.pl?" + project.getId();
        int ok = 0;
        try {
            ok = HttpUtils.transferText(URI.create(url_str).toURL(), buf.toString());
            // The local project list is replaced only after the server has accepted the data with
            // result 1.
            if (ok == 1) {
                project.setProjectUsers(users);
            }
        } catch (MalformedURLException e) {
            ok = 0;
        }
        return ok;
    }


    /**
     * Gets all project users from a http-server
     * @param project the project
     * @param users the user database
     * @return a list with all project users, null if the list could not be loaded
     */
    public ArrayList<ProjectUser> getProjectUsers(Project project, UserDatabase users)
    {
        ArrayList<ProjectUser> pUsers = new ArrayList<ProjectUser>();
        String url_str = Server.getHost() + "CREATE/projects/" + project.getId() + "/users/"
                + "users.txt";
        String response = null;

        try
        {
            response = TextUtils.getTextContentFromURL(
                    URI.create(url_str).toURL().openConnection());
        }
        catch(IOException e)
        {
            pUsers = null;
        }
        if (response != null) {
            StringTokenizer tokens = new StringTokenizer(response);
            // users.txt is whitespace separated in groups of four: username, designer flag,
            // reviewer flag, manager flag. This is the same order setProjectUsers writes. Only
            // whole groups are counted.
            int N = tokens.countTokens() / 4;
            try {
                for (int i = 0; i < N; i++) {
                    String name = tokens.nextToken();
                    User user = users.getUser(name);
                    // If user does not exist, the user has been deleted from the system
                    if (user != null && user.isEnabled()) {
                        ProjectUser pUser = new ProjectUser(user);
                        // Boolean.valueOf gives true only for "true", ignoring case. Any other
                        // token reads as false.
                        pUser.setDesigner(Boolean.valueOf(tokens.nextToken()));
                        pUser.setReviewer(Boolean.valueOf(tokens.nextToken()));
                        pUser.setProjectManager(Boolean.valueOf(tokens.nextToken()));
                        pUser.setProjectMember(true);
                        pUsers.add(pUser);
                    } else {
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        if (DEBUG) System.out.println("ProjectDatabase: getProjectUsers() Skipping " +
                                                       name + " (no longer pertinent)");
                    }
                }
            } catch (Exception e) {
                if (DEBUG) e.printStackTrace();
                // Any parse failure discards the whole list rather than returning some users.
                pUsers = null;
            }
        }
        // The project is updated even when loading failed, in which case it is given null.
        project.setProjectUsers(pUsers);
        return pUsers; 
    }


    /**
     * Gets the guideline configuration file.
     * @param project The current project.
     * @param glset The interested guideline set.
     * @return the URL to the configuration file 
     */
    public String getGuidelineConfiguration(Project project, GuidelineSet glset) 
    {
        return Server.getHost() + "CREATE/projects/" + project.getId() + "/guidelines/"
            + glset.getTypeName() + "/index.txt";
    }


    /**
     * Gets the local index URL of a temporary guideline set.
     * @param project the project
     * @param current the current layout
     * @param type the guideline set type
     * @param user the name of the user
     * @return the URL to the guideline set index, null if the type is unknown
     */
    public String getTmpGuidelineSetIndex(Project project, Layout current, int type, String user)
    {
    	String url = UserPreferences.getPrefs().getPropertyHandler().getDirectory().toURI().toString()
    			+"projects/"+project.getId()+"/"+GuidelineSet.getTypeName(type)+"/";
    	switch (type) {
    	// Type 1 has one index per project. Type 2 has one per layout and user, under <layout
    	// id>/<user>. Other types give null.
    	case 1:
    		url +="index.html";
    		break;
    	case 2:
    		url += current.getId()+"/"+user+"/index.html";
        	break;
    	default:  
    		System.err.println("ProjectDatabase: getGuidelineSetIndex() " +
                    "Unknown guideline set type requested (type=" + type + ")");
            url = null;
    	}
        return url;
    }

    /**
     * Only types 1, 2 and 4 are mapped. Any other value, including 3, logs an error and returns
     * null, which the URL builders above cannot use.
     */
    private String getModelFilterString(int modelType) {
        String ret = null;
        switch(modelType) {
            case 1:
                ret = "models";
                break;
            case 2:
                ret = "manikins";
                break;
            case 4:
                ret = "rooms";
                break;
            default:
                System.err.println("ProjectDatabase: Unknown type passed to " +
                                                   "getModelFilterString:" + modelType);
        }
        return ret;
    }


    /**
     * Gets the model configuration file.
     *
     * @param project The current project.
     * @param modelType The model type specified as the corresponding string
     * @return the URL 
     */
    public String getModelConfigurationURL(Project project, String modelType)
    {
        return getModelConfigURL(project, modelType, modelType);
    }


    /**
     * Gets the Model filterURL.
     * @param project the Project
     * @param modelType the model type as String
     * @return The URL to the project filter for the model type.
     */
    protected String getModelFilterURL(Project project, String modelType)
    {
        return getModelConfigURL(project, modelType, "filter");

    }


    /**
     * Gets a character representing the hiVR database category model type.
     * <pre>
     *      "models"   => 'N' (Normal)
     *      "manikins" => 'M' (Manikin)
     *      "rooms"    => 'R' (Room)
     *      unknown    => 'N' (Normal)
     * </pre>
     * @param modelType The String to get the code for
     * @return the character that represents the type in the database
     *
     */
    private static char getCategoryTypeChar(String modelType)
    {
        int v;
        switch(modelType)
        {
            // A switch on a String throws NullPointerException for null, so the default case
            // covers only unknown non-null names.
            case "models":    v = 'N'; break;
            case "manikins":  v = 'M'; break;
            case "rooms":     v = 'R'; break;
            default: System.err.println("Model: Unknown type passed to getType(String). Using default NORMAL");
                     v = 'N'; 
                     break;
        }
        return (char)v;
    }


    /**
     * filename is the base name of a .txt file under the project's model-type folder. For example,
     * project 7 with "rooms" and "filter" gives "<host>CREATE/projects/7/rooms/filter.txt".
     */
    String getModelConfigURL(Project project, String modelType, String filename) {
        String url = null;
        License license = Server.getLicense();
        // The project's own list is used whenever the model type is manikins or the filter file is
        // asked for. Otherwise the whole model database is used only when the license is
        // restricted-standalone, or when a standalone, non-admin user has
        // "create.lt.mb.showAllWhenStandalone" set.
        if (!license.isRestrictedStandalone() && 
            (isAdmin ||
             !license.isStandalone() ||
             !UserPreferences.getPrefs().getBooleanProperty(
                                                    "create.lt.mb.showAllWhenStandalone")) ||
            modelType.equalsIgnoreCase("manikins") ||
            filename.equalsIgnoreCase("filter")) {
            if (DEBUG) System.out.println(
                    "ProjectDatabase: getModelConfigURL() Will only show project models");
            url = Server.getHost() + "CREATE/projects/" + project.getId() + "/"
                                          + modelType + "/" + filename + ".txt";
        } else {
            if (DEBUG) System.out.println("ProjectDatabase: getModelConfigURL() Will show ALL models");
            // This branch needs setModelDatabase to have been called first, and needs a non-null
            // modelType for the string switch in getCategoryTypeChar.
            url = this.modeldb.getCategoryStructureURL(getCategoryTypeChar(modelType));
        }
        return url;
    }


    /**
     * Calls the server to retrieve model categories for the current layout.
     *
     * @param modelType The model type as specified in the Model class.
     * @param project The current project.
     * @return 1 if success.
     */
    public int getModelConfiguration(Project project, int modelType)
    {
        int i = 1;
        Object model = null;

        // getInstance() returns this same singleton, so these calls are equivalent to calling
        // through this.
        model = getInstance().getModelConfigurationURL(project, getModelFilterString(modelType));
        String con = null;
        try {
            con = TextUtils.getTextContentFromURL(URI.create((String)model).toURL().openConnection());
        } catch (Exception e) {
            // A failure of either fetch makes the result 0, but the second fetch is still
            // attempted.
            i = 0;
        }
        if (con == null) {
            // Both the category structure and the filter are always set, to "" on failure or to
            // the text plus a trailing newline. Callers therefore never see a missing entry.
            project.setModelCategoryStructure(modelType, "");
        } else {
            project.setModelCategoryStructure(modelType, con + "\n");
        }

        model = getInstance().getModelFilterURL(project, getModelFilterString(modelType));
        try {
            con = TextUtils.getTextContentFromURL(URI.create((String)model).toURL().openConnection());
        } catch (Exception e) {
            i = 0;
            // con is reset so that the category text from the first fetch is not stored as the
            // filter when this fetch fails.
            con = null;
        }
        if (con == null) {
            project.setModelFilter(modelType, "");
        } else {
            project.setModelFilter(modelType, con + "\n");
        }
        return i;
    }

    /**
     * Forwards Model configuration to server
     * @param c category (layout, normal, manikin)
     * @param cId the category id (project id or layout id)
     * @param text
     * @return 1 if accepted
     */
    public int setModelConfig(Project project, String c, String cId, String text)
    {
        int i = 1;
        URL url = null;
        String urlStr = Server.getHost() + "CREATEscripts/projectdb/setProjectData.pl?" 
            + project.getId() + "+" + c + "+" + cId;
        try {
            url = URI.create(urlStr).toURL();
        } catch (MalformedURLException e) {
            if (DEBUG) e.printStackTrace();
            i = 0;
        }
        // The transfer is attempted only when the URL was built, and its result becomes the return
        // value.
        if (i != 0) {
            i = HttpUtils.transferText(url, text);
        }
        return i;
    }


    /**
     * Gets the guideline set index URL for the given guideline set type and the current project.
     * @param project the project
     * @param type the guideline set type
     * @return the URL
     */
    public String getGuidelineSetIndex(Project project, int type)
    {
        String url_str = Server.getHost() + "CREATE/projects/" + project.getId() + "/guidelines/" + GuidelineSet.getTypeName(type)
            + "/index.txt";
        return url_str;
    }


    /**
     * Send the current guideline index to the server.
     * @param project The current project.
     * @param guidelineSet the guidelineSet to be stored to the web-server.
     * @return 1 if OK
     */
    public int setGuidelineSetIndex(Project project, GuidelineSet guidelineSet)
    {
        int i = 1;
        URL url = null;
        String urlStr = Server.getHost() + "CREATEscripts/projectdb/setProjectGuidelinesData.pl?"
            + project.getId() + "+" + guidelineSet.getTypeName();
        try {
            url = URI.create(urlStr).toURL();
        } catch (MalformedURLException e) {
            if (DEBUG) e.printStackTrace();
            i = 0;
        }
        if (i != 0) {
            i = HttpUtils.transferText(url, guidelineSet.getData());
        }
        return i;
    }


    /**
     * Gets the guideline tags
     * @param project The current project
     * @return A List with the available tags.
     */
    public List<Tag> getGuidelineTags(Project project) {
    	// set.txt sits next to the type-2 guideline index and holds a relative path under
    	// CREATE/guidelines. String.replace swaps every occurrence of "index.txt" in the URL.
    	String relativeL2 = getContentFromUrl(getGuidelineSetIndex(project, 2).replace("index.txt", "set.txt"));
    	String url_str = Server.getHost() + "CREATE/guidelines/"+relativeL2+"/review/default.tags";
    	List<Tag> tags = new ArrayList<Tag>();
    	XMLElement tagData = TagUtils.getXmlTagsFromPath(url_str);
    	// No tag data gives an empty list, never null.
    	if (tagData != null)
    	{
    		tags = TagUtils.parseTags(tagData);
    	}
    	return tags;
    }


    /**
     * Gets the project details.
     * @return a ProjectDetails instance with the project details of the current project, or null
     * if the info can not be loaded.
     * @param project the project for which to find details
     */
    public ProjectDetails getProjectDetails(Project project)
    {
        ProjectDetails details = null;
        String response = null;

        boolean failed = false;
        try
        {
            response = TextUtils.getTextContentFromURL(URI.create(Server.getHost() + "CREATE/projects/" + project.getId() +
                    "/info.txt").toURL().openConnection());
        }
        catch(MalformedURLException e)
        {
            if (DEBUG) e.printStackTrace();
            failed = true;
        }
        catch(IOException e)
        {
            if(DEBUG) e.printStackTrace();
            failed = true;
        }
        finally {
            // The details text is parsed only after a successful fetch. The project's details are
            // replaced only when parsing succeeds.
            if(failed)
                details = null;
            else {
                try {
                    details = new ProjectDetails(response, false);
                    project.setDetails(details);
                } catch(IOException e) {
                    if(DEBUG) e.printStackTrace();
                    details = null;
                }
            }
        }
        return details;
    }


    /**
     * Sets the project details.
     * @param project the project
     * @param details the new project details
     */
    public int setProjectDetails(Project project, ProjectDetails details)
    {
        int i = 1;
        URL url = null;
        String urlStr = Server.getHost()+"CREATEscripts/projectdb/setProjectDetailsData.pl?"
            + project.getId();
        try {
            url = URI.create(urlStr).toURL();
        } catch (MalformedURLException e) {
            if (DEBUG) e.printStackTrace();
            i = 0;
        }
        if (i != 0) {
            i = HttpUtils.transferText(url, details.getDetails());
            // The local details are updated whenever the URL could be built, whatever the transfer
            // returned.
            project.setDetails(details);
        }
        return i;
    }


    /**
     * Returns a URL to the project info HTML page.
     * @param p The project for which to retrieve info.
     * @return The URL
     */
    public URL getProjectDetailsReportURL(Project p) {
        URL url = null;
        try {
            url = URI.create(Server.getHost() + "CREATE/projects/" + p.getId()
                             + "/details.html").toURL();

            // Reading one byte is enough to prove that details.html can be served. The stream is
            // then closed.
            try {  // Check if project specific details exist
                InputStream is = url.openStream();
                is.read();
                is.close();
                if (DEBUG) {
                    System.out.println("ProjectDatabase: Connection ok to " + url);
                }
            } catch (IOException e) {  // No project specific details file. Use default
                // The fallback to info.html is not probed, so it is returned even if that page is
                // missing too.
                System.err.println("ProjectDatabase: No project details found for " + p.getId());
                url = URI.create(Server.getHost() + "CREATE/projects/" + p.getId()
                                          + "/info.html").toURL();
                if (DEBUG) {
                    System.out.println("ProjectDatabase: reverted to default " + url);
                }
            }
        } catch (Exception me) {
            // url is null only when the first URL could not be built. Otherwise it holds the last
            // URL assigned before the failure.
            if (url == null) {
                System.err.println("ProjectDatabase: Error loading project info");
            } else {
                System.err.println("ProjectDatabase: Error loading project info from " + url);
            }
            if (DEBUG) {
                me.printStackTrace();
            }
        }
        return url;
    }


    /**
     * Gets the layout notes for the given project and layout.
     * @param p the project
     * @param l the layout
     * @return the layout notes URL.
     */
    public URL getLayoutNotesURL(Project p, Layout l)
    {
        URL url = null;
        try {
            url = URI.create(Server.getHost() + "CREATE/projects/" + p.getId()
                             + "/versions/" + l.getId()
                             + "/model/layoutnotes.html").toURL();
            if (DEBUG) System.out.println(url);
        } catch (MalformedURLException me) {
            System.err.println("Invalid layout notes location: " + url);
            url = null;
        }
        return url;        
    }


    /**
     * Gets the URL to the review report archive.
     * @param project the project
     * @param layout the layout
     * @param reviewerId the id of the reviewer
     * @return the URL to the report  
     */
    @Deprecated
    public URL getReviewReportURL(Project project, Layout layout, String reviewerId)
    {
        URL url = null;
        try {
            url = URI.create(Server.getHost() 
                                      + "CREATEscripts/projectdb/getReportZip.pl?" 
                                      + project.getId() + "+" + layout.getId() + "+" + reviewerId).toURL(); 
            if (DEBUG) System.out.println(url);
        } catch (MalformedURLException me) {
            System.err.println("Invalid report location: " + url);
            url = null;
        }
        return url;        
    }


    /**
     * Returns the list with review data for the given project and layout
     * @param project the project
     * @param layout the layout
     * @param parent the component responsible for displaying error messages
     * @return the review data as a text, null if none was foud
     */
    public String getReviewerList(Project project, Layout layout, Component parent)
    {
        // This overload adds only the information dialog when no list exists. The returned value
        // is the same.
        String revList = getReviewerList(project, layout);
        if(revList == null){
            JOptionPane.showMessageDialog(parent, 
                   ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("No_review_contexts_have_been_created_yet_for_this_project_and_layout."),                    
                   ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("No_Review_Contexts"),
                    JOptionPane.INFORMATION_MESSAGE);            
        }
        return revList;
    }


    /**
     * Returns the list with review data for the given project and layout
     * @param project the project
     * @param layout the layout
     * @return the review data as a text, null if none was foud
     */
    String getReviewerList(Project project, Layout layout)
    {
        String response = null;
		try
		{
			response = TextUtils.getTextContentFromURL(
                URI.create(Server.getHost() + "CREATEscripts/projectdb/getReviewerList.pl?" 
					   + project.getId() + "+" + layout.getId()).toURL().openConnection());
		}
		catch(MalformedURLException e)
		{
			response = null;
		}
		catch(IOException e)
		{
			response = null;
		}
		return response;
    }


    /**
     * Checks if a reviewer has started reviewing a project layout.
     * @param project the project
     * @param layout the layout
     * @param reviewerId the id of the reviewer
     * @return true is the reviewer has started reviewing
     */
    public boolean hasStartedReview(Project project, Layout layout, String reviewerId)
    {
        boolean started = false;
        String reviewList = getReviewerList(project, layout); 
        if (reviewList == null) {
            return started;
        }
        StringTokenizer st = new StringTokenizer(reviewList, "\n");
        // Each line of the reviewer list holds one reviewer id. Matching ignores case and
        // surrounding whitespace, and stops at the first match.
        while (st.hasMoreTokens() && !started) {
            String token = st.nextToken();
            if (token.trim().equalsIgnoreCase(reviewerId)) {
                started = true;
            }
        }
        return started;
    }


    /**
     * Retrieves the notes for the given review guideline.
     * @param project the project
     * @param layout the layout
     * @param review the review
     * @param guideline the gudeline to collect data for
     * @return 1 if review is found
     */
    @Deprecated
    public int getReviewGuidelineNotes(Project project, Layout layout, Review review, AnnotatedGuideline guideline)
    {
        int ret = 1;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/getReview.pl?" 
            + project.getId() + "+" + layout.getId() + "+" + review.getReviewerId() + "+"
			+ guideline.getId();

        try 
        {
        	String data = TextUtils.getTextContentFromURL(
				URI.create(url_str).toURL().openConnection());
            if (ret == 1) {
            	guideline.setNotes(data);
            }
        } catch (IOException e) {
            System.err.println("Invalid guideline note location: " + url_str);
            ret = 0;
        }
        return ret;        
    }


    /**
     * Stores review data from the client on the server.
     * @param p the project
     * @param l the layout
     * @param r the review
     * @param f the file to transmit 
     * @return 1 if the transmission was complete
     */
    public int setReviewData(Project p, Layout l, Review r, File f) 
    {
        int ret = 1;
        URL url = null;
        String urlStr = Server.getHost() + "CREATEscripts/projectdb/setReviewData.pl?" 
            + p.getId() + "+" + l.getId() + "+" 
            + r.getReviewerId();
        try {
            url = URI.create(urlStr).toURL();
        } catch (MalformedURLException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            ret = 0;
        }
        
        if (ret != 0) {
            ret = HttpUtils.transferBinary(url, f);
        }
        return ret;
    }


    /**
     * @param p the project
     * @param l the layout
     * @param u the project user to load data from
     * @throws MalformedURLException 
     */
    public URL getReviewDataURL(Project p, Layout l, ProjectUser u) 
        throws MalformedURLException
    {
        return URI.create(Server.getHost() + "CREATE/projects/" + p.getId() + "/versions/"
                          + l.getId() + "/users/" + u.getId() + "/review.bin").toURL();
    }


    /**
     * Resize an image file and transfer the two images to server.
     *
     * @param sourcePath Path to the image file.
     * @param fullSnapshotURL URL to where to write the full sized image to the server.
     * @param thumbSnapShotURL URL to where to write the thumb sized image to the server.
     * @param deleteImageFileOnExit Delete local image file on exit.
     */
    private void transferSnapshot(String sourcePath, URL fullSnapshotURL, 
        URL thumbSnapShotURL, boolean deleteImageFileOnExit)
    throws IOException
    {
        try {
            // The thumbnail is written next to the source, with "_" appended to the path, at 110
            // by 70 in jpg format. It is deleted again after upload.
            ImageUtil.resizeImage(sourcePath, sourcePath + "_", 110, 70, "jpg");
        } catch (IOException e) {
            throw new IOException(
                ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Failed_to_create_thumbnail_image_to_transfer_to_server"));
        }
        try {
            if (HttpUtils.transferBinary(fullSnapshotURL, new File(sourcePath)) != 1
                    || HttpUtils.transferBinary(thumbSnapShotURL, new File(sourcePath + "_")) != 1) {
                throw new IOException();
            }
            if (!new File(sourcePath + "_").delete()) {
                System.err.println(
                        "ProjectDatabase: Failed to delete thumbnail for file " + sourcePath);
            }
        } catch (Exception e) {
            throw new IOException(
                ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Failed_to_transfer_data_to_server."));
        }

        // The source image is removed only on request. The thumbnail is always removed once
        // uploaded.
        if (deleteImageFileOnExit) {
            if (!new File(sourcePath).delete()) {
                System.err.println("ProjectDatabase: Failed to delete file " + sourcePath);
            }
        }
    }

    /**
     * Stores a new snap.
     * @param p the project
     * @param l the layout
     * @param u the review to store
     * @param g the gudeline to store
     * @param filePath the path to the snapshot
     * @param deleteFileOnExit if true the snapshot file is deleted
     * @throws IOException 
     */
    public void addReviewSnapshot(Project p, Layout l, Review u, 
        AnnotatedGuideline g, String filePath, boolean deleteFileOnExit) throws IOException
    {
        // The snapshot id combines layout id, reviewer id and the current time in milliseconds.
        // For example, layout "L3", reviewer "r1" and time 12345 give "L3-r1-img-12345.jpg".
        String id = l.getId() + "-" + u.getReviewerId() + "-img-"
            + System.currentTimeMillis() + ".jpg";
        String urlStr = Server.getHost() + "CREATEscripts/projectdb/addSnapshot.pl?" + p.getId() 
                        + "+" + l.getId() + "+" + u.getReviewerId() + "+"
                        + g.getId() + "+" + id;


        // The full image and the thumbnail go to the same script with the same id and differ only
        // by the last argument, "+fullsize" or "+thumb".
        transferSnapshot(filePath, URI.create(urlStr + "+fullsize").toURL(), 
            URI.create(urlStr + "+thumb").toURL(), deleteFileOnExit);

        // The attachment is recorded locally only if both transfers completed without an
        // exception.
        Attachment a = new Attachment(id, g.getFullName(), "");
        g.getAttachments().add(a);
    }


    /**
     * Deletes a comoplete snapshot.
     * @param p the project
     * @param l the layout
     * @param u the user
     * @param g the guideline
     * @param id the id of the snapshot set to delete
     * @return 1 if success
     * @throws IOException 
     */
    public int deleteReviewSnapshot(Project p, Layout l, Review u, AnnotatedGuideline g, String id)
    throws IOException
    {
        int ret = 0;
        URL snapshotURL = URI.create(Server.getHost() 
                                          + "CREATEscripts/projectdb/delSnapshots.pl?" 
                                          + p.getId() + "+" + l.getId() + "+" 
                                          + u.getReviewerId() + "+" + g.getId() + "+" + id).toURL();
        
        URLConnection connection = snapshotURL.openConnection();
        InputStream is = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
        String response = reader.readLine();

        // Only the first line of the reply counts. 1 means ok, 2 means denied or
        // permission_denied, and anything else, including "error" or no reply, leaves 0.
        if (response != null && !response.equalsIgnoreCase("error")) {
            if (response.equalsIgnoreCase("ok")) {                
                ret = 1; // Success
                if (DEBUG) System.out.println("deleteReviewSnapshot: Deleted " + id);
            } else if (response.equalsIgnoreCase("denied") || 
                response.equalsIgnoreCase("permission_denied")) {
                ret = 2; // Permission denied
            }
        }

        try {
            reader.close();
        } catch (IOException e) {
            if (DEBUG) e.printStackTrace();
        }
        return ret;
    }


    /**
     * Gets the URL to a given snapshot.
     * @param p the project
     * @param l the layout
     * @param r the reviewer
     * @param g the guideline
     * @param a the attachment
     * @return the URL to the image
     * @throws MalformedURLException 
     */
    public URL getReviewSnapshotURL(Project p, Layout l, Review r, AnnotatedGuideline g, Attachment a) 
        throws MalformedURLException
    {
    	return URI.create(Server.getHost() + "CREATE/projects/" + p.getId() + "/versions/"
    			+ l.getId() + "/users/" + r.getReviewerId()
    			+ "/snap/" + g.getId() + "/thumb/" + a.getId()).toURL();
    }


    /**
     * Collects all attachments for the given review and stores these in the given target directory.
     * @param p the project
     * @param l the corresponding layout
     * @param r the review containing the guidelines to look for images in
     * @param toXML the target directory to store the images in
     * @throws IOException 
     */
	void getAllAttachments(Project p, Layout l, Review r, File toXML) throws IOException
	{
		String msg = null;
		boolean error = false;
        ArrayList<?> gs = r.getReview().getGuidelines();

        for (int i = 0; i < gs.size(); i++) {
            AnnotatedGuideline g = (AnnotatedGuideline) gs.get(i);
            // Only active, non-header guidelines with a non-zero status have their images
            // collected.
            if (g.isActive() && !g.isHeader() && g.getStatus() != 0) {
                ArrayList<?> imgs = g.getAttachments();
                for (int j = 0; j < imgs.size(); j++) {
                    Attachment img = (Attachment) imgs.get(j);
                    String url = Server.getHost() + "CREATE/projects/" + p.getId()
                                 + "/versions/" + l.getId()
                                 + "/users/" + r.getReviewerId()
                                 + "/snap/" + g.getId() + "/fullsize/"
                                 + img.getId();
                    try {
                    	if (DEBUG)
                    		System.out.println("ProjectDatabase.getAllAttachments: Retrieving "+url);
                        // Images are fetched from the fullsize folder, which parallels the thumb
                        // folder used by getReviewSnapshotURL.
                        FileUtils.copyURLToFile(url, toXML.getCanonicalPath());
                    } catch (IOException e) {
                        System.err.println(e.getLocalizedMessage());
                        System.err.println("Skipping " + img.getId()
                                + "(Failed to create valid URL to retrieve it)");
                        // A failed image does not stop the loop. The remaining images are still
                        // copied, and only the last error message is kept.
                        error = true;
                        msg = e.getLocalizedMessage();
                    }
                }
            }
        }
        if (error) {
        	// The error is raised after all copies have been attempted, so the target directory
        	// holds every image that could be retrieved.
        	throw new IOException(msg);
        }
	}


    /**
     * Gets the URL to the snapshots of the given review guideline.
     * @param p the project
     * @param l the layout 
     * @param u the review
     * @param g the guideline
     * @return the URL to the snapshots
     * @throws MalformedURLException 
     */
    @Deprecated
    public URL getReviewSnapshots(Project p, Layout l, Review u, AnnotatedGuideline g)
        throws MalformedURLException
    {
        return URI.create(Server.getHost() + "CREATEscripts/projectdb/getSnapshots.pl?" 
                + p.getId() + "+" + l.getId() + "+" 
                + u.getReviewerId() + "+" + g.getId()).toURL();   
    }


    /**
     * Retrieves the review status of the given guideline from the server and sets it.
     * @param p the project
     * @param l the layout 
     * @param u the review
     * @param g the guideline to collect status for
     * @return 1 if the operation completes ok
     */
    @Deprecated
    public int getReviewStatus(Project p, Layout l, Review u, AnnotatedGuideline g)
    {
        int result = 1;
        String url_str = Server.getHost() + "CREATEscripts/projectdb/getGdlStatus.pl?" 
            + p.getId() + "+" + l.getId() + "+" 
            + u.getReviewerId() + "+" + g.getId();
        try {
        	String data = TextUtils.getTextContentFromURL(
			URI.create(url_str).toURL().openConnection());
            if (data != null) {
                int status = Integer.parseInt(data);
                g.setStatus(status);
                if (DEBUG) System.out.println("getReviewStatus: Status for "
                                   + g.getFullName() + " set to " + status);
            }
        } catch (IOException e) {
            System.err.println("Guideline status query failed: " + e.getLocalizedMessage());
            result =  0;
        } catch (NumberFormatException e) {
        	System.err.println("Invalid guideline status received");
        	result = 0;
        }
        return result;
    }


    /**
     * Sends a message to the message log of the given project layout.
     * @param p the project
     * @param l the corresponding layout
     * @param parent the parent component responsible for dispalyong the message (modality)
     * @param forum the forum flag
     * @param sender the sender id
     * @param messageData the message data
     * @return 1 if OK, 2 if denied (readonly) or another code if error
     */
    public int logMessage(Project p, Layout l, Component parent, 
                          int forum, String sender, String messageData)
    {
        // Script arguments are positional and joined with "+". A null sender is sent as "none".
        String url_str = Server.getHost() + "CREATEscripts/projectdb/logMessage.pl?" 
                    + p.getId() + "+" + l.getId() + "+"
                    + (sender == null ? "none" : sender) + "+" + forum;
        URL url = null;
        try {
            url = URI.create(url_str).toURL();
        } catch (Exception e) {
        	JOptionPane.showMessageDialog(parent,
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("An_error_occurred_while_attempting_to_send_message"),
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Invalid_Server_Address_Error"), 
        			JOptionPane.ERROR_MESSAGE);
            return 0;
        }
        int value = HttpUtils.transferText(url, messageData);
        // 1 means stored and 2 means read-only. Every other value, including 0, is shown as a
        // communications error. The raw value is returned in all cases.
        switch (value) {
        case 1:
        	break;
        case 2:  // Denied. Read only
        	String solution = null;
        	// forum selects the hint appended to the read-only message. Forum 0 and unknown values
        	// get no hint.
        	switch (forum) {
        	case 0:
        		break;
        	case 1: 
        		solution = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("(layout_needs_to_be_saved_first?)");
        		break;
        	case 2:
        		solution = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("(work_needs_to_be_started_on_context_first?)");
        		break;
        	default: System.err.println("ProjectDatabase: logMessage() " +
        			"Unrecognised forum " + forum );
        	}
        	JOptionPane.showMessageDialog(parent,
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("This_message_log_is_read-only") 
        			+ (solution == null ? "" : "\n" + solution), 
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Request_Denied"), JOptionPane.ERROR_MESSAGE);
            break;
        default:
        	JOptionPane.showMessageDialog(parent,
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("An_error_occurred_while_attempting_to_send_message"),
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Communications_Error"), 
        			JOptionPane.ERROR_MESSAGE);
            break;
        }
        return value;
    }


    /**
     * Retrieves review guideline status labels from server.
     *
     * Aborts with error message if no labels are found.
     *
     * @param parent the parent component
     * @param project the current project
     * @return an array containing the retrieved status labels
     */
    @Deprecated
    public String[] getReviewStatusLabels(Project project, Component parent)
    {
        String response = null;

        try
        {
            response = TextUtils.getTextContentFromURL(
                URI.create(Server.getHost() 
                + "CREATEscripts/projectdb/getReviewStatusLabels.pl?" 
                + project.getId()).toURL().openConnection());
        }
        catch(IOException e)
        {
        	JOptionPane.showMessageDialog(parent,
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Failed_to_retrieve_guideline_status_items_from_server."),
        			ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Error"), JOptionPane.ERROR_MESSAGE);
            response = null;
        }
        String[] values;
        if(response == null)
        {
            System.err.println(
                "ReviewerReportGenerator: " + "retrieveReviewStatusLabels() "
                + "Found no labels");

            return null;
        }
        // StringTokenizer skips empty lines, so blank lines do not produce labels. Each label is
        // trimmed.
        StringTokenizer st = new StringTokenizer(response, "\n");
        int N = st.countTokens();
        // A reply with no labels shows a dialog and returns null, the same as a failed fetch.
        if (N == 0) {
        	JOptionPane.showMessageDialog(parent,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("This_guideline_set_is_missing_status_labels.") 
					+ "\n" + ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_report_this_error_to_your_CREATE_system_administrator.") , 
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Missing_Review_Status_Labels_Error"), JOptionPane.ERROR_MESSAGE);
			return null;
        }
        values = new String[N];
        for (int i = 0; i < N; i++) {
            values[i] = st.nextToken().trim();
        }
        return values;
    }


    /**
     * Gets the project manikins.
     * @param project the project
     * @param w the frame to display messages on
     * @param modelDB the model database to look up manikin ids in
     * @return the filtered manikin id list, or an empty string if no manikin data was found
     */
    public String getFilteredProjectManikins(Project project, JFrame w, ModelDatabase modelDB)
    {
        boolean run = true;
        String con = null;
        StringBuilder manikins = new StringBuilder();

        String modelConfigurationURL = this.getModelConfigurationURL(project, "manikins");
        String filterURL = getModelFilterURL(project, "manikins");

        try
        {
            con = TextUtils.getTextContentFromURL(URI.create(modelConfigurationURL).toURL().openConnection());
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(w,
            	ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString(
    				"An_error_occurred_while_attempting_to_retrieve_manikin_data"),
    				ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString(
    				"Invalid_Server_Address_Error"), 
    				JOptionPane.ERROR_MESSAGE);
            con = null;
            run = false;
        }
        if(con == null)
        {
            // run is already false when the fetch threw and the error dialog has been shown. This
            // keeps the no-data warning to the case where the fetch returned null.
            if(run)
                JOptionPane.showMessageDialog(w, 
                	ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("No_project_manikin_data_was_found_on_the_server"),
                	ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Project_Manikin_Database_Warning"),
                	JOptionPane.WARNING_MESSAGE);
            run = false;
        }

        if(!run)
            return "";
        String filter = null;
        try {
            filter = TextUtils.getTextContentFromURL(URI.create(filterURL).toURL().openConnection());
        } catch (Exception e) {
            filter = null;
        }
        // A filter fetch failure does not abort the method. The filter text is simply passed on as
        // null.
        Hashtable manikinFilters = ModelDatabase.updateFiltersHashtable(filter);
        StringTokenizer tokens = new StringTokenizer(con, "\n");
        String name = "";
        int i = 1;
        int j = 1;
        // The path is built by string prefixing, so every segment starts with "/" and the top
        // level is the empty string.
        String bróur = "";
        do
        {
            if(!tokens.hasMoreTokens())
                break;
            Object obj2 = tokens.nextToken().trim();
            StringTokenizer t2 = new StringTokenizer(((String) (obj2)), ":");
            while(t2.hasMoreTokens()) 
            {
                // Each manikin line holds four colon-separated fields: an integer nesting level, a
                // type code, an ignored field, and a name. A non-numeric level throws
                // NumberFormatException, and a line with fewer than four fields throws
                // NoSuchElementException. Neither exception is caught here.
                i = Integer.parseInt(t2.nextToken());
                if(i > j)
                {
                    // A deeper level appends the previous entry's name to the path. For example,
                    // after "1:C:x:A" a following "2:M:y:B" makes the path "/A", and the manikin
                    // is looked up as "/A/B".
                    bróur = bróur + "/" + name;
                } 
                else if(i < j)
                {
                    // A shallower level drops one path segment per level climbed. Continuing the
                    // example, a following "1:M:z:C" goes from level 2 to level 1, cuts "/A" back
                    // to "", and looks up "/C".
                    for(int k = j; k > i; k--) {
                        bróur = bróur.substring(0, bróur.lastIndexOf('/'));
                    }
                }
                String c = t2.nextToken();
                // The third field is read only to advance past it.
                t2.nextToken();
                name = t2.nextToken();
                // Only entries with type code 'M' contribute ids. Other entries still shape the
                // path, through name and j.
                if(c.equalsIgnoreCase(String.valueOf('M')))
                {
                	manikins.append(modelDB.getModelIdList(bróur + "/" + name, manikinFilters));
                }
                // j always holds the level of the previous entry, which drives the next push or
                // pop.
                j = i;
            }
        } while(true);
        return manikins.toString();
    }
    
    public static String getManikinSet(Project currentProject)
    {
    	String ret = "";
    	if (currentProject != null)
    	{
    		Layout layout = currentProject.getCurrentLayout();
    		if (layout != null)
    		{
    			// The layout's own manikin set takes precedence over the project default.
    			ret = getContentFromUrl(Server.getHost() + "CREATE/projects/" + currentProject.getId() + "/versions/"
    	                + layout.getId() + "/model/default.manikinset");
    		}
    		// The project default is also used when there is no current layout.
    		if (ret.isEmpty()) {
    			ret = getContentFromUrl(Server.getHost() + "CREATE/projects/" + currentProject.getId()
        		                  + "/manikins/default.manikinset");
    		}
    	}
    	return ret;
    }


    /**
     * Gets a list of the project layouts.
     * @param project the project
     * @param parent the parent component to display error messages on
     * @param includeGuidelines if false,  review guidelines are not included in the list
     * @return an a array containing the layouts. Null if none foud.
     */
    public String[] getLayouts(Project project, Component parent, boolean includeGuidelines)
    {
        Object obj = null;
        String excludeGuidelines = "0";
        // true sends "1" and false sends "0" as the second script argument.
        if (includeGuidelines) excludeGuidelines = "1"; 
        try
        {

        	obj = TextUtils.getTextContentFromURL(URI.create(Server.getHost() + 
                    "CREATEscripts/projectdb/getLayouts.pl?" + project.getId() + "+" + excludeGuidelines).toURL().openConnection());
        }
        catch(Exception e)
        {
            if (DEBUG) e.printStackTrace();
            JOptionPane.showMessageDialog(parent,
            		ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Failed_to_retrieve_layout_list_for")
            		+ " " + project.getId(),
            		ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Project_Server_Error"), 
            		JOptionPane.ERROR_MESSAGE);
            obj = null;
        }
        if(obj != null)
        {
            // Layout entries are split on whitespace, so one entry per token is returned.
            StringTokenizer st = new StringTokenizer((String)obj);
            int l = st.countTokens();
            String strArray[] = new String[l];
            try
            {
                for (int i = 0; i < l; i++) {
                    strArray[i] = st.nextToken();
                }
            }
            catch(Exception e)
            {
            	if (DEBUG) e.printStackTrace();
            }
            return strArray;
        } 
        else
        {
            return null;
        }
    }


    /**
     * Loads all available revisions for the given project layout.
     * @param p the project
     * @param l the corresponding layout
     * @return an ArrayList containing the available layout revisions 
     */
    public List<Revision> getLayoutRevisions(Project p, Layout l) 
    {
        ArrayList<Revision> revisions = new ArrayList<Revision>();
        String response = null;
        try {
            response = TextUtils.getTextContentFromURL(
                URI.create(Server.getHost() 
                   + "CREATEscripts/projectdb/getLayoutVersions.pl?" 
                   + p.getId() + "+" + l.getId()).toURL().openConnection());
         } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            System.err.println(
                "ProjectDatabase: Failed to access revision data on " 
                + Server.getHost() + " for "
                + l);
            response = null;
        }

        if (response == null) {
            System.err.println(
                "ProjectDatabase: No revision data found on " 
                + Server.getHost() + " for "
                + l);
            return revisions;
        }
        StringTokenizer st = new StringTokenizer(response);
        int sz = st.countTokens();
        // Revision data is whitespace separated, six tokens per revision: three date/time tokens,
        // user, description, and id. A description containing spaces therefore shifts all later
        // fields. Leftover tokens short of a full group are ignored.
        int N = sz / 6;

        // No full group only logs a message. An empty list is returned either way.
        if (N == 0) {
            System.err.println(
                    "ProjectDatabase: Failed to decode revision data from " 
                    + Server.getHost() + " for "
                    + l);
        } 

        try {
            for (int i = 0; i < N; i++) {
                // The three date/time tokens are rejoined with single spaces. For example, "a",
                // "b" and "c" become "a b c".
                String dateTime = st.nextToken().trim();
                dateTime += " " + st.nextToken().trim();
                dateTime += " " + st.nextToken().trim();
                String user = st.nextToken().trim();
                String description = st.nextToken().trim();
                String id = st.nextToken().trim();
                // The first Revision argument is the position in the server list as a string ("0",
                // "1", ...), not the server id.
                revisions.add(new Revision(Integer.toString(i), id, user, dateTime, 
                        description));
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            System.err.println(
                "ProjectDatabase: Failed to decode revision data from "
                + Server.getHost() + " for "
                + l);
                // Any decoding error empties the list, so callers get either all revisions or
                // none, never a partial list.
                revisions.clear();
        }
        return revisions;
    }


    /**
     * Returns an URL to the current published model.
     * @param p the current (relevant) project
     * @param l the current (relevant) layout 
     * @return An URL to the published world file or null if no file exists on server.
     */
    public String getPublishedLayoutURL(Project p, Layout l) {
        if (!l.isPublished()) {
            return null;
        }
        String urlroot = Server.getHost() + "CREATE/projects/"
                               + p.getId() + "/versions/" + l.getId() + "/model/";
        // The current world file is preferred, and the legacy .wrl file is tried only when it is
        // absent.
        String urlStr = urlroot + LAYOUT_FILE_NAME;
        if (exists(urlStr))
            return urlStr;
        
        urlStr = urlroot + LAYOUT_LEGACY_FILE_NAME;
        if (exists(urlStr))
            return urlStr;
        
        return null;
    }

    /**
     * Returns true if a HTTP request for the given URL returns a response code other than 404.
     * 
     * @param urlStr the string of the URL
     * @return true if a HTTP request for the given URL returns a response code other than 404.
     */
    private boolean exists(String urlStr) {
        try {
            // The cast needs Server.getHost() to produce an http or https URL. Any other scheme
            // fails with ClassCastException, which is not caught here.
            HttpURLConnection conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
            conn.setRequestMethod("HEAD");
            // HEAD avoids downloading the model. Every status other than 404, including server
            // errors, counts as present.
            return conn.getResponseCode() != 404;
        } catch (IOException e) {
            if (DEBUG)
                e.printStackTrace();
            return false;
        }
    }

    
    /**
     * Returns an URL to the current published annotations file.
     * @param p the current (relevant) project
     * @param l the current (relevant) layout 
     * @return An URL to the published annotations file or null if the layout is not published.
     */
    public String getPublishedAnnotationsURL(Project p, Layout l) {
        if (!l.isPublished()) {
            return null;
        }
        String urlStr = Server.getHost() + "CREATE/projects/"
                               + p.getId() + "/versions/"
                               + l.getId() + "/model/"
                               + "annotations.xml";
        return urlStr;
    }


    /**
     * Get filter for the specified project models.
     * @param p The current project
     * @param modelType The type of models to get the filter for. Can be "manikin", "room" or "model".
     *              Any other value selects the "model" filter.
     * @return The models filter as an Hashtable or null if no filter is found.
     */
    public Hashtable getProjectFilter(Project p, String modelType) 
    {
        Hashtable fhash = null;
        String folder = "models";
        // Singular names "manikin" and "room" are matched, ignoring case. Everything else,
        // including the plural names, selects the models folder.
        if (modelType.equalsIgnoreCase("manikin")) {
            folder = "manikins";
        } else if (modelType.equalsIgnoreCase("room")) {
            folder = "rooms";
        }

        String urlStr = Server.getHost() + "CREATE/projects/" + p.getId()
                          + "/" + folder + "/filter.txt";

        String filter = null;
        try {
            filter = TextUtils.getTextContentFromURL(URI.create(urlStr).toURL().openConnection());
        } catch (IOException e) {
            if (DEBUG) System.out.println("ProjectDatabase: getProjectFilter() " +
                                               "No filter set for " + modelType);
        }
        // A missing or empty filter yields null, not an empty table.
        if (filter != null && !filter.equals("")) {
            fhash = ModelDatabase.updateFiltersHashtable(filter);
        }
        return fhash;
    }


    /**
     * Returns a directory where to store cache information for the given project or null if no
     * directory could be created.
     * @param project the project
     * @return a directory where to store cache information for the given project or null if no
     * directory could be created
     */
    public File getLocalCacheDirectory(Project project)
    {
    	return getLocalCacheDirectory(project, null);
    }

    /**
     * Returns a directory where to store cache information for the given project and layout or null if no
     * directory could be created.
     * @param project the project
     * @param layout the layout, or null for the project directory
     * @return a directory where to store cache information for the given project and layout or null if no
     * directory could be created
     */
    File getLocalCacheDirectory(Project project, Layout layout)
    {
    	File targetDirectory = null;
    	if (project == null)
    		return targetDirectory;
    	
        File cacheDirectory = UserPreferences.getPrefs().getPropertyHandler().getDirectory();
        // The resulting paths are <prefs dir>/projects/<id> for the project and <prefs
        // dir>/projects/<id>/layouts/<layout id or tmp> for a layout.
        File projectDirectory = new File(cacheDirectory.getAbsoluteFile() + File.separator
                + "projects" + File.separator + project.getId());

        // null is returned as soon as the project directory cannot be created. The layout
        // directory is never attempted in that case.
        if(!projectDirectory.exists())
            if(!projectDirectory.mkdirs()){
                System.err.println("ProjectDatabase: " + "Cannot create directory "
                    + projectDirectory.getAbsolutePath());
                return targetDirectory;
            }

        if (layout == null) {
        	// Store global project documents in projectdirectory
        	targetDirectory = projectDirectory;
        } else {
        	// Store layout specific documents in sub-directory
	        String layoutDirName = layout.getId();
	        // All new, unsaved layouts of a project share the single "tmp" directory.
	        if (layout.isNewLayout())
	        {
	        	layoutDirName = "tmp";
	        }
	      	//--------------------------------------------------- CREATE CACHED LAYOUT DIRECTORY
	        targetDirectory = new File(projectDirectory.getAbsoluteFile() + File.separator + "layouts"
	            + File.separator + layoutDirName);
	        if( !targetDirectory.exists() )
	        {
	        	//-------------------------------------------- Create layout dir in project dir
	            if( !targetDirectory.mkdirs() )
	            {
	        		System.err.println("ProjectDatabase: Cannot create directory "
	        				+ targetDirectory.getAbsolutePath());
	        		targetDirectory=null;
	            }
	        }
        }
        //-------------------------------------------------------------------------- Ok, dir exists?
        if (targetDirectory != null && !targetDirectory.canWrite())
        {
    		// An existing but read-only directory is also reported as null, so a non-null result
    		// is always writable at the time of the check.
    		System.err.println("ProjectDatabase: Cannot write to directory "
    				+ targetDirectory.getAbsolutePath());
    		targetDirectory=null;
        }

        return targetDirectory;
    }


    /*************************************************************************************
     * I/O methods ======================================================================= 
     *************************************************************************************/
    /**
	 * Exports an XML document with the currently collected document.
	 * 
	 * @return The file where the XML data was exported
	 * @param p the project 
	 * @param l the corresponding layout
	 * @param r the parent review 
	 * @param view the view that may be put in front (modality when prompt for filename) 
	 * @param file the target file, or null to prompt for one
	 */
	public File exportReportData(JFrame view, Project p, Layout l, Review r, File file)
	{
		//--------------------------------------------------------------------- No file given, prompt for one
		if (file == null)
		{
	        // A cancelled file prompt leaves file null, and nothing is written.
	        file = FileFactory.getTargetFile(view, "Export Report Data", null, null, 
	                new FileNameExtensionFilter(null,"xml"));
		}
		
		//------------------------------------------------------------------- Ok, we got a file. Process it!
		if (file != null)
		{
		    FileOutputStream fileStream = null;
		    try {
		    	fileStream = new FileOutputStream(file);
		        fileStream.write(r.toXML(p, l).getBytes(TextUtils.getDefaultCharset()));
		        fileStream.flush(); 
		        fileStream.close();

		        //------------------------- Copy attachments to the dir where we stored the compiled report
		        getInstance().getAllAttachments(p, l, r, file.getParentFile());
		        // The review DTD from the class path is copied next to the exported XML, together
		        // with the attachments.
		        FileUtils.copyURLToFile(
		        	ClassLoader.getSystemResource("no/zenriro/hvrc/create/util/project/review/review.dtd").toString(),
		        	file.getParentFile().toString());

		    } catch (IOException e) {
		        if (fileStream != null) {
		            try {
		            	fileStream.close();
		            } catch (IOException ioe) {
		                if (DEBUG) ioe.printStackTrace();
		            }
		        }
		        // Any I/O failure, including one in attachment copying after the XML was written,
		        // makes the method return null.
		        file = null;
		        
		        if (DEBUG) e.printStackTrace();
		        JOptionPane.showMessageDialog(view, 
		        	e.getMessage(), 
		        	ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Error"), 
		        	JOptionPane.ERROR_MESSAGE);
		    }
		}
		return file;
	}


    /**
     * Loads a serialized review document from the given URL.
     * @param url the location of the review document
     * @return the loaded review document, or null if none could be read.
     */
    public Review loadReview(URL url)
    {
        Review review = null;
        ObjectInputStream inStream = null;
        File test = null;
        FileInputStream fis = null;
        try {
            // The document is first copied to a local temporary file, and deserialisation then
            // reads that copy rather than the network stream.
            test = File.createTempFile("reviewdoc", "bin");
            FileUtils.copyURLToFile(url.toExternalForm(), test);
            try {
                fis = new FileInputStream(test);
                inStream = new ObjectInputStream(fis);
                // The filter must be installed before the first readObject call. ObjectInputStream
                // does not allow the filter to be changed once reading has started.
                inStream.setObjectInputFilter(ProjectDatabase::checkReviewClass);
                Object obj = inStream.readObject();
                // A stream that decodes to some other allowed class is logged and yields null, the
                // same as a read failure.
                if (obj instanceof Review) {
                    review = (Review)obj;
                    // Guideline URLs are rebased before the review is handed out, so callers see
                    // references to the current host.
                    validateReviewDocument(review);
                } else {
                    System.err.println("ProjectDatabase: Failed to read file " 
                            + url.getFile() + " as a review document");
                }
            } catch (FileNotFoundException e) {
            }
        } catch (IOException e) {
            if (DEBUG) e.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            if (DEBUG) cnfe.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    if (DEBUG) e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    if (DEBUG) e.printStackTrace();
                }
            }
            if (test != null && !test.delete()) {
                System.err.println("ProjectDatabase: Failed to delete file " + test);
            }
        }
        return review;
    }


    /*************************************************************************************
     * Attribute accessors =================================================================
     *************************************************************************************/
    /** {@inheritDoc} */
    @Override
    public boolean isLoggedIn()
    {
        return Server.isLoggedIn();
    }


    /** {@inheritDoc} */
    @Override
    public String getUsername()
    {
        return Server.getUsername();
    }


    /** {@inheritDoc} */
    @Override
    public String getHost()
    {
	return Server.getHost();
    }


    /**
     * Gets the current CREATE host's IP address.
     * @return the IP address of the current login host, or an empty string if not found
     */
    public String getIpAddress()
    {
        return Server.getHostIpAddress();
    }


    /**
     * Gets the current CREATE host's DNS name.
     * @return the DNS name of the current login host, or an empty string if not found
     */
    public String getHostDNSEntry()
    {
        return Server.getHostDNSEntry();
    }


    /**
     * Gets the relative URL to the document directory of the current project.
     * @return the url to the document directory of the current project
     */
    public String getRelativeDocumentUrl()
    {
        // Built from whatever project is current at call time, with no host prefix.
        return "CREATE/projects/" + ProjectDatabase.getInstance().getCurrentProject().getId() + "/documents/";
    }


    /**
     * Get content from url
     * @param urlStr the url as a string
     * @return the content from the url, or an empty string if no content was loaded
     */
    public static String getContentFromUrl(String urlStr)
    {
		String content = "";
		try 
		{
			// Every exception is swallowed here, and the initial "" is returned in its place.
			content = TextUtils.getTextContentFromURL(URI.create(urlStr).toURL().openConnection());
		} 
		catch (Exception e) 
		{
		}
		return content;
	}


	/**
	 * Sets the model Database.
	 *
	 * @param modeldb the modeldb to set
	 */
	public void setModelDatabase(
			ModelDatabase modeldb) {
		this.modeldb = modeldb;
	}


	/**
	 * Gets the model Database.
	 *
	 * @return the modeldb
	 */
	public ModelDatabase getModelDatabase() 
	{
		return modeldb;
	}


	/* **************************************************************************************
	 * +++++++++++ PRIVATE METHODS +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */
	//===============================================================================================
	/**
	 * Restricts the classes of a serialized review document to the application's own classes
	 * and the classes of the Java platform.
	 *
	 * @param info the filter information for the class being read
	 * @return the filter status for the class
	 */
	private static ObjectInputFilter.Status checkReviewClass(ObjectInputFilter.FilterInfo info)
	{
		Class<?> cls = info.serialClass();
		// The filter is also called for depth, reference and array-length checks, where there is
		// no class to look at. UNDECIDED leaves those checks to any process-wide filter or the
		// default, which is to allow.
		if (cls == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		// Arrays are judged by their innermost element type. For example, a no.zenriro.hvrc class
		// nested two array levels deep is accepted, and an array of a class from a custom loader
		// is rejected.
		while (cls.isArray()) {
			cls = cls.getComponentType();
		}
		// Classes from this application's own package tree and primitive types are accepted at
		// once. Everything else must pass the class-loader test below.
		if (cls.isPrimitive() || cls.getName().startsWith("no.zenriro.hvrc.")) {
			return ObjectInputFilter.Status.ALLOWED;
		}
		ClassLoader loader = cls.getClassLoader();
		// A null loader means the bootstrap loader. Together with the platform loader, this admits
		// the Java platform classes. Classes loaded by the application or any other loader are
		// rejected, and readObject then fails with an InvalidClassException.
		if (loader == null || loader == ClassLoader.getPlatformClassLoader()) {
			return ObjectInputFilter.Status.ALLOWED;
		}
		// A rejected class makes readObject throw an IOException subclass. loadReview catches it
		// and returns null.
		return ObjectInputFilter.Status.REJECTED;
	}

	//===============================================================================================
	/**
	 * Validates the review guidelines for the given review document. If the first guideline
	 * does not point to the current host, the URLs of all guidelines are updated to the current host.
	 *
	 * @param review the review
	 */
	private void validateReviewDocument(Review review)
	{
		if (review == null) {
			return;
		}
		String currentHost = getHost();
		//------------------------------------------ Compare the host of the first guideline
		ArrayList<?> guidelines = review.getReview().getGuidelines();
		
		if (guidelines.size() > 0)
		{
			// Only the first guideline's host is compared. When it differs, every guideline is
			// rebased.
			Guideline toCompare = (Guideline) guidelines.get(0);
			if (!toCompare.getURL().getHost().equalsIgnoreCase(URI.create(currentHost).getHost()))
			{
				if(DEBUG)
					System.out.print("Review created on different host. Updating guideline references... ");
				//-------------------------------------------- Modify references to point to current host
				for(int i = 0; i < guidelines.size(); i++)
				{
					Guideline guideline = (Guideline) guidelines.get(i);
					try 
					{
						// The new URL keeps the old path and replaces everything before it with
						// the current host string. A guideline that fails is logged, and the rest
						// are still updated.
						guideline.setURL(URI.create(currentHost + guideline.getURL().getPath()).toURL());
					} 
					catch (MalformedURLException e) 
					{
						System.err.println("Warning: Failed to update reference for guideline "
								+ guideline.getFullName());
						e.printStackTrace();
					}
				}
				if(DEBUG)
					System.out.println("[done]");
			}
		}
	}

}
