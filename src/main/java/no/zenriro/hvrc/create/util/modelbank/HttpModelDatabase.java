package no.zenriro.hvrc.create.util.modelbank;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.zip.ZipHelper;

/**
 * HttpModelDatabase. Retrieves information from the model bank scripts on an
 * HTTP server, with data transfer using streams and zip files.
 */
public class HttpModelDatabase extends ModelDatabase
{
    ZipHelper ziphelper = null;

    public HttpModelDatabase()
    {
        if (CREATEVersion.DEBUG)
            System.out.println("HttpModelDatabase: Using HTTP Model Bank");
    }

    /**
     * Get array of results from search.
     * @param query the search query to use
     * @param searchSubCategories not used
     * @return Model[] the list of models found
     */
    @Override
    public Model[] getModels(String query, boolean searchSubCategories)
    {
        // The counters i and j feed the five-line record parser below, and index advances once per
        // complete record.
        int i = -1, j = 1, index = 0;
        BufferedReader br = null;
        List models = new ArrayList();
        if (CREATEVersion.DEBUG)
            System.out.println("HttpModelDatabase: getModels(): " + query);

        InputStream is = null;

        try
        {
            URL scriptURL = URLUtils.createURL(Server.getModelBankScripts() + "getItems.pl?" + query);
            // Read information from server
            is = scriptURL.openStream();
            br = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
            // Read the number of entries
            int numberOfEntries = Integer.parseInt(br.readLine());
            if (numberOfEntries < 0)
                throw new IOException("Invalid number of entries: " + numberOfEntries);
            // Computed as a long so that a large announced count cannot overflow int; each record
            // takes five lines, so 3 entries allow at most 15 lines.
            long maxLines = 5L * numberOfEntries;
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null)
            {
                if (lines.size() >= maxLines)
                    throw new IOException("Response has more entries than announced");
                lines.add(line);
            }
            // Rounds up so that a trailing partial record still gets a slot; 12 lines give 3
            // slots, and the third holds only a URL and a base name.
            int count = (lines.size() + 4) / 5;
            // Local fields
            String[] urls = new String[count];
            String[] baseNames = new String[count];
            String[] relativePaths = new String[count];
            String[] revs = new String[count];
            String[] modifyDates = new String[count];

            for (int n = 0; n < lines.size(); n++)
            {
                line = lines.get(n);
                // Records are five lines in the order URL, base name, relative path, revision,
                // modify date; j starts at 1, so j % 5 == 1 marks the first line of each record.
                if (j % 5 == 1)
                    urls[index] = prefix(line);
                else if (j % 5 == 2)
                    baseNames[index] = prefix(line);
                else if (j % 5 == 3)
                    relativePaths[index] = line;
                else if (j % 5 == 4)
                    revs[index] = line;
                else if (j % 5 == 0)
                {
                    modifyDates[index] = line;
                    index++;    // increment after last entry per record
                }
                j++;
            }
            // Clear the stale results only if data for new results has been successfully retrieved
            models.clear();
            for (int k = 0; k < baseNames.length; k++)
            {
                // A record cut off before its revision line leaves revs[k] null and is dropped
                // rather than built with missing fields.
                if (revs[k] != null)
                    models.add(new Model(modifyDates[k], revs[k], relativePaths[k], baseNames[k], urls[k]));
                else
                    System.err.println("HttpModelDatabase: getModels(): Skipped missing model");
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a missing or non-numeric count line or an over-long response,
            // makes the method return an empty array rather than partial results.
            System.err.println("HttpModelDatabase: getModels(): Error retrieving script values\n" + ex + "\n");
            models.clear();
        }
        finally
        {
            // don't leave any open streams
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (is != null)
                    is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Return the new list of models
        Model[] m = new Model[0];
        // The result is never null; with no models a zero-length array is returned.
        if (models.size() > 0)
            m = (Model[]) models.toArray(m);
        return m;
    }

    /**
     * Normalizes a server url.
     *
     * @param url String
     * @return String
     */
    public static String prefix(String url)
    {
        // Shared by the readers so all server URLs go through the same normalisation.
        return HttpUtils.normalizeServerUrl(url);
    }

    /**
     * Not implemented; always returns null.
     *
     * @param modelPath The path of the model without server prefix
     * @param date Date
     * @return Model
     */
    public Model getModel(String modelPath, Date date)
    {
        if (CREATEVersion.DEBUG)
            System.out.println("HttpModelDatabase: getModel(modelPath, date): NOT IMPLEMENTED");
        return null;
    }

    /**
     * Post a message to the installPackage.pl script to install a new package, given a zip file.
     *
     * @param file File
     * @param query String
     * @return int
     */
    @Override
    public int addModelPackage(File file, String query)
    {
        URL url;
        String link;
        // Starts at 1 and drops to 0 only on a malformed URL or when the transfer result is not 1.
        int retCode = 1;
        if (CREATEVersion.DEBUG)
            System.out.println("HttpModelDatabase: installPackage(): " + file);
        link = Server.getModelBankScripts() + "installPackage.pl";
        // A null query sends the request without a query string.
        if (query != null)
            link += "?" + query;
        try
        {
            url = URLUtils.createURL(link);
            if (url != null)
            {
                if (HttpUtils.transferBinary(url, file) != 1)
                    retCode = 0;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            retCode = 0;
        }
        return retCode;
    }

    /**
     * Set the given attributes of a model to the given values.
     * Returns true for success.
     */
    @Override
    public boolean setModelAttributes(String query, Date date, String attributes[], String values[])
    {
        // Mismatched array lengths fail at once without contacting the server.
        if (attributes.length != values.length)
        {
            return false;
        }
        else
        {
            // The XML pieces are joined with no separator before sending.
            String[] xml = createXML(attributes, values);
            String scriptUrl = Server.getModelBankScripts() + "setAttributes.pl?" + query;
            return sendTextData(scriptUrl, xml);
        }
    }

    /**
     * Reads information about resources from the server.
     *
     * @param modelName       String identifying a model uniquely
     * @param date            Date
     * @return The ResourceInfo values
     */
    @Override
    public ResourceInfo[] getResourceInfo(String modelName, Date date)
    {
        ArrayList ilist = new ArrayList();
        String line = "";
        BufferedReader br = null;

        try
        {
            InputStream stream = URLUtils.createURL(Server.getModelBankScripts() + "getResources.pl?" + modelName).openStream();
            br = new BufferedReader(new InputStreamReader(stream, TextUtils.getDefaultCharset()));

            // Step through matching resources
            while ((line = br.readLine()) != null && !line.equalsIgnoreCase("END"))
            {
                int type = 0;
                // Read number of occurences for this type
                int num = Integer.parseInt(br.readLine());
                // Map the resource type
                if (line.equalsIgnoreCase("imagetexture"))
                {
                    type = 1;
                }
                else if (line.equalsIgnoreCase("inline"))
                {
                    type = 2;
                }
                else if (line.equalsIgnoreCase("movietexture"))
                {
                    type = 4;
                }
                else if (line.equalsIgnoreCase("externproto"))
                {
                    type = 16;
                }
                else if (line.equalsIgnoreCase("audioclip"))
                {
                    type = 8;
                }
                else
                {
                    type = 16;
                }

                for (int i = 0; i < num; i++)
                {
                    String m = HttpUtils.normalizeServerUrl(br.readLine());
                    ilist.add(new ResourceInfo(
                            m, // URL
                            br.readLine(), // relative path
                            br.readLine(), // id
                            type));
                }
            }

            br.close();
        }
        catch (Exception ex)
        {
            System.err.println("getModelAttributes: getResourceInfo(): Error reading resource info from server");
            System.err.println(ex.toString());
            // On any parse or read error all resources gathered so far are discarded, so callers
            // get either the full list or an empty array.
            ilist.clear();
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Each stored URL is passed through prefix() once more before the array is returned.
        ResourceInfo[] rs_array = new ResourceInfo[ilist.size()];
        for (int i = 0; i < ilist.size(); i++)
        {
            rs_array[i] = (ResourceInfo) ilist.get(i);
            rs_array[i].setURL(prefix(rs_array[i].getURL()));
        }

        return rs_array;
    }

    private boolean sendTextData(String urlString, String[] sdata)
    {
        try
        {
            URL url = URLUtils.createURL(urlString);

            StringBuffer body_string = new StringBuffer();
            for (int i = 0; i < sdata.length; i++)
            {
                body_string.append(sdata[i]);
            }

            // Only a transfer result of exactly 1 counts as success; any exception also gives
            // false.
            if (HttpUtils.transferText(url, body_string.toString()) == 1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            System.err.println("HttpModelDatabase: sendText(): Error sending text to server");
            System.err.println(ex.toString());
            return false;
        }
    }

    /**
     * Get the requested attributes of a model revision, one line of the server
     * response per array element. Returns null on error.
     *
     * @param url
     * @param rev
     * @param attributes
     */
    @Override
    public String[] getModelAttributes(String url, Date rev, String[] attributes)
    {
        String[] comments = null;
        StringBuffer surl = new StringBuffer();
        surl.append(Server.getHost());
        // This URL is built from the host and a fixed script path rather than from
        // Server.getModelBankScripts() as in the other methods.
        surl.append("CREATEscripts");
        surl.append("/itembank/getAttributes.pl?");
        surl.append(url);
        // Each requested attribute name is appended after a '+', so url "a/b" with attributes
        // Comments and Author queries "a/b+Comments+Author".
        for (int i = 0; i < attributes.length; i++)
        {
            surl.append("+");
            surl.append(attributes[i]);
        }
        BufferedReader br = null;
        InputStream is = null;
        try
        {
            is = URLUtils.createURL(surl.toString()).openStream();
            br = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
            int numberOfEntries = Integer.parseInt(br.readLine());
            if (numberOfEntries < 0)
                throw new IOException("Invalid number of entries: " + numberOfEntries);
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null)
            {
                // More lines than announced fail the whole call with null; fewer lines are
                // accepted and give a shorter array, and a count of 0 with no lines gives an empty
                // array.
                if (lines.size() >= numberOfEntries)
                    throw new IOException("Response has more lines than announced");
                lines.add(line);
            }
            comments = lines.toArray(new String[lines.size()]);
        }
        catch (Exception ex)
        {
            System.err.println("HttpModelDatabase: getModelAttributes(): Error reading model attributes on server.");
            System.err.println(ex.toString());
            comments = null;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return comments;
    }

    /**
     * Get a single attribute of the comments for a specific revision of an item.
     * Returns the text contents of the requested attribute, which could be
     * a multi-line string, or null on error.
     *
     * @param url
     * @param rev
     * @param attribute
     */
    @Override
    public String getModelAttribute(String url, Date rev, String attribute)
    {
        String attval = null;
        try
        {
            StringBuffer urlstr = new StringBuffer();
            urlstr.append(Server.getModelBankScripts());
            urlstr.append("getAttributes.pl?");
            urlstr.append(url);
            urlstr.append("+");
            urlstr.append(attribute);
            attval = TextUtils.getTextContentFromURL(URLUtils.createURL(urlstr.toString()).openConnection());
        }
        catch (IOException ex)
        {
            System.err.println("HttpModelDatabase: getModelAttribute(): Error reading comments on server");
            System.err.println(ex.toString());
            attval = null;
        }
        if (attval != null)
        {
            // Strip the url on the first line
            int p = attval.indexOf('\n');
            if (p != -1)
                attval = attval.substring(p);
            else
                attval = ""; // A bit ambiguous....
        }
        return attval;
    }

    /**
     * Get the comments associated with a model given model url and revision.
     *
     * @param url
     * @param rev
     * @return String
     */
    public String getModelComments(String url, Date rev)
    {
        String line = null;
        String str = null;
        try
        {
            URL scriptUrl = URLUtils.createURL(Server.getModelBankScripts()
                    + "getAttributes.pl?" + url + "+Comments");
            str = TextUtils.getTextContentFromURL(scriptUrl.openConnection());
            // Strip the url on the first line
            line = (str.substring(str.indexOf('\n') + 1)).trim();
        }
        catch (MalformedURLException ex)
        {
            System.err.println("HttpModelDatabase: getModelComments(): Failed to get comments from server (malformed URL)");
            ex.printStackTrace();
            line = null;
        }
        catch (IOException ioe)
        {
            System.err.println("HttpModelDatabase: getModelComments(): Failed to get comments from server");
            ioe.printStackTrace();
            line = null;
        }
        return line;
    }

    /**
     * Send a request to the server, to export a model revision.
     *
     * @param modelName name of model (URL)
     * @param destdir destination directory locally
     * @param rev revision to export, or 0 for the latest
     */
    @Override
    public boolean exportModel(String modelName, Date date, File destdir, int rev)
    {
        boolean ok = false;
        int retCode = 0;
        // Compose the parameters
        String postParams = modelName.substring(0, modelName.lastIndexOf('/')) + "+";
        String mdl = modelName.substring(modelName.lastIndexOf('/') + 1, modelName.length());
        String localRevPath = Server.getModelBankHome() + modelName + "/currentVersion.zip";
        postParams = postParams + mdl;
        if (rev > 0)
            postParams = postParams + "+" + rev;

        // Zip and export the model files to web-accessible place (specific revision).
        if (HttpUtils.callScript(Server.getModelBankScripts() + "zipItemVersion.pl?" + postParams) == 1)
        {
            ok = true;
        }
        // If the rev. zip file could not be created, try exporting
        // the latest revision instead
        if (!ok)
        {
            if (rev > 0)
            {
                // Drops the trailing "+rev" so the fallback asks zipItem.pl for the latest
                // revision; with rev <= 0 the same parameters are sent again.
                postParams = postParams.substring(0, postParams.lastIndexOf("+"));
                localRevPath = Server.getModelBankHome() + modelName
                        + "/currentVersion.zip";
            }

            retCode = HttpUtils.callScript(Server.getModelBankScripts()
                    + "zipItem.pl?" + postParams);
            if (retCode == 1)
                ok = true;
        }
        try
        {
            // Download
            if (ok)
            {
                // The download always uses currentVersion.zip under the model's home path,
                // whichever script produced it.
                URL url = URLUtils.createURL(localRevPath);
                retCode = HttpUtils.downloadAndExtractZip(url, destdir);
                if (retCode != 1)
                    ok = false;
            }
        }
        catch (MalformedURLException mfue)
        {
            System.err.println("HttpModelDatabase: exportModel(): Malformed URL Exception.");
            mfue.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Read a comments template from server.
     *
     * @return Vector with keys and values, or null on error
     */
    @Override
    public Vector getDetailsTemplate()
    {
        Vector ret = new Vector();
        String line = null;
        InputStream is = null;
        BufferedReader br = null;
        try
        {
            // Contact server/cgi script
            is = URLUtils.createURL(Server.getModelBankScripts() + "getCommentsTemplate.pl").openStream();
            br = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
            int numberOfEntries = Integer.parseInt(br.readLine());
            if (numberOfEntries < 0)
                throw new IOException("Invalid number of template entries: " + numberOfEntries);
            List<String> keyList = new ArrayList<String>();
            List<String> valList = new ArrayList<String>();
            // The announced count is in lines, and each entry takes a key line and a value line,
            // so 7 gives 3 pairs and an odd last line is ignored.
            while ((keyList.size() < numberOfEntries / 2) && ((line = br.readLine()) != null))
            {
                keyList.add(line);
                // If the stream ends after a key, its value is stored as null.
                valList.add(br.readLine());
            }
            String[] keys = keyList.toArray(new String[keyList.size()]);
            String[] vals = valList.toArray(new String[valList.size()]);
            // The returned Vector holds exactly two elements, the key array and then the value
            // array, of equal length.
            ret.add(keys);
            ret.add(vals);
        }
        catch (Exception ex)
        {
            System.err.println("HttpModelDatabase: readDetailsTemplate(): Error reading comments template from server!");
            ex.printStackTrace();
            // A failure is reported to the user through a modal dialog as well as on stderr, and
            // the method returns null.
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Failed_to_retrieve_comments_template"), ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Error"), JOptionPane.ERROR_MESSAGE);
            ret = null;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Get model/item id result list. A list of ids of items/models
     * for filtering combos in CREATE tools.
     * Items are filtered against the url list stored in filterPaths for relPath, if any.
     *
     * @param relPath
     * @param filterPaths
     * @return String
     */
    @Override
    public String getModelIdList(String relPath, Hashtable filterPaths)
    {
        StringBuffer sb = new StringBuffer(1024);
        String line = null, subpath = "", name = "", rev = "", url = "";
        InputStream is = null;
        BufferedReader br = null;
        int numberOfEntries = 0, j = 1;
        String subpath2 = relPath;
        boolean do_checks = false;
        // The filter table is keyed by the path with a trailing '/' and without a leading one, so
        // "/a/b" is looked up as "a/b/".
        if (!subpath2.endsWith("/"))
            subpath2 += "/";
        if (subpath2.startsWith("/"))
            subpath2 = subpath2.substring(1, subpath2.length());
        // Filter by the urls registered for this path, if any
        Vector v = (Vector) filterPaths.get(subpath2);
        if (v != null)
            do_checks = true;
        try
        {
            // Contact server/cgi script
            is = URLUtils.createURL(Server.getModelBankScripts() + "getItems.pl?" + relPath).openStream();
            br = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
            // Skips the leading entry-count line, which this method does not check.
            line = br.readLine();
            while ((line = br.readLine()) != null)
            {
                // Same five-line records as getModels; the second line is not used here.
                if (j % 5 == 1)
                    url = prefix(line);
                else if (j % 5 == 3)
                    subpath = line;
                else if (j % 5 == 4)
                    name = line;
                else if (j % 5 == 0)
                {
                    rev = line;
                    numberOfEntries++;
                    // Only records whose URL matches a registered filter URL after trimming are
                    // kept; a URL listed twice in the filter is emitted twice.
                    if (do_checks && v != null)
                    {
                        for (int i = 0; i < v.size(); i++)
                        {
                            if (url.equals(((String) v.elementAt(i)).trim()))
                            {
                                // Each kept record adds three lines: subpath/name, rev and url.
                                sb.append(subpath).append("/").append(name).append("\n");
                                sb.append(rev).append("\n");
                                sb.append(url).append("\n");
                            }
                        }
                    }
                    else
                    {
                        sb.append(subpath).append("/").append(name).append("\n");
                        sb.append(rev).append("\n");
                        sb.append(url).append("\n");
                    }
                }
                j++;
            }
            line = sb.toString();
        }
        catch (IOException ex)
        {
            System.err.println("HttpModelDatabase: getModelIdList(): Error retrieving script values\n" + ex + "\n");
            // An I/O error returns null instead of a partial list.
            line = null;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Add a model to the model db from the model contained in the directory
     * indicated by the given File object. The directory is zipped into the
     * temporary directory and uploaded.
     * @param itemDir the model directory
     * @param item the model 'item' query
     * @param rev the revision date
     */
    public String addModel(File itemDir, String item, Date rev)
    {
        URL url = null;
        try
        {
            String scriptUrl = Server.getModelBankScripts() + "addItem.pl?" + item;
            url = URLUtils.createURL(scriptUrl);
        }
        catch (MalformedURLException e)
        {
            System.err.println("HttpModelDatabase: addModel(): Malformed URL " + e.toString());
            url = null;
        }
        if (url == null)
        {
            return "ERROR";
        }

        if (CREATEVersion.DEBUG)
        {
            System.out.println("HttpModelDatabase: addModel(): " + item);
            System.out.println("HttpModelDatabase: addModel(): --> " + url);
        }
        String ret = "";
        try
        {
            // Get the system temporary directory
            String tmpDirName = System.getProperty("java.io.tmpdir");
            // Every failure in this method is reported by returning the string "ERROR" instead of
            // throwing.
            if (tmpDirName == null)
            {
                System.err.println("HttpModelDatabase: addModel(): Failed to access temporary directory.");
                ret = "ERROR";
            }
            else
            {
                // Backslashes are turned into the platform separator before a '/' is appended,
                // giving the directory prefix passed to the zip helper.
                tmpDirName = tmpDirName.replace('\\', File.separatorChar);
                tmpDirName += "/";
                // The helper is kept in the field and reused, so later calls zip into it through
                // makeZipOfDirectory.
                if (ziphelper == null)
                    ziphelper = new ZipHelper(itemDir, tmpDirName);
                else
                    ziphelper.makeZipOfDirectory(itemDir, tmpDirName);
                ret = HttpUtils.transferBinaryFile(url, ziphelper.getFile());
            }
        }
        catch (Exception e)
        {
            System.err.println("HttpModelDatabase: addModel(): Error zipping folder.");
            e.printStackTrace();
            ret = "ERROR";
        }
        // The temporary zip is deleted whether or not the upload succeeded.
        if (ziphelper != null && ziphelper.getFile() != null)
        {
            FileUtils.delete(ziphelper.getFile());
        }
        return ret;
    }

    /**
     * Commit a model, indicating that model files have been added and that the model can now be used.
     *
     * @param url
     * @param added
     */
    @Override
    public int commitModel(String url, Date added)
    {
        String query = Server.getModelBankScripts() + "finishedAddingItem.pl?" + url;
        return HttpUtils.callScript(query);
    }

    /**
     * Creates a new category. Receives a full path starting with the category
     * that is to be created.
     *
     * @param pathToCategory A new category with full path
     * @param filter Kind of category to be created, sent to the server as a single letter
     * @return int result of the server script
     */
    @Override
    public int addCategory(String pathToCategory, int filter)
    {
        // The letter is held as an int and cast back to char when appended; without the cast 'M'
        // would be sent as the number 77.
        int finalFilter = 'N';
        // Filter 2 sends 'M', 4 sends 'R', and any other value sends 'N'.
        switch (filter)
        {
            case 2:
                finalFilter = 'M';
                break;
            case 4:
                finalFilter = 'R';
                break;
            default:
                finalFilter = 'N';
        }
        return HttpUtils.callScript(Server.getModelBankScripts() + "newCategory.pl?"
                + pathToCategory + "+" + (char) finalFilter);
    }

    /**
     * Deletes a category given a specified path down to a category.
     */
    @Override
    public int deleteCategory(String url)
    {
        return HttpUtils.callScript(Server.getModelBankScripts() + "deleteCategory.pl?" + url);
    }

    /**
     * Deletes a model given a specified path to a model.
     */
    @Override
    public int deleteModel(String modelName, Date date)
    {
        int ret = HttpUtils.callScript(Server.getModelBankScripts() + "deleteItem.pl?" + modelName);
        return ret;
    }

    /**
     * Renames a category. Spaces are converted to underscores.
     *
     * @param pathToCategory The full relative path down to models stored under a category
     * @param newname New name of category
     * @return int result of the server script
     */
    @Override
    public int setCategoryId(String pathToCategory, String newname)
    {
        // "My Models" is sent as "My_Models".
        newname = newname.replace(' ', '_');
        return HttpUtils.callScript(Server.getModelBankScripts() + "renameCategory.pl?" + pathToCategory + "+" + newname);
    }

    /**
     * Moves source model or category to the target. The target denotes a category.
     * Returns 1 for success, 2 if denied and 0 on error.
     */
    @Override
    public int moveEntry(String oldname, String newname)
    {
        int ret = 1;
        // A null or "/" target means the top level and is sent as an empty name after the '+'.
        if (newname == null || newname.compareTo("/") == 0)
        {
            newname = "";
        }
        String retstr = HttpUtils.callServerScript(Server.getModelBankScripts()
                + "mergeDirectory.pl?" + oldname + "+" + newname);
        // A null reply or one starting with "ERROR" gives 0, one starting with "DENIED" gives 2,
        // and any other reply counts as success with 1.
        if ((retstr == null) || (retstr.startsWith("ERROR")))
        {
            ret = 0;
            System.err.println("HttpModelDatabase: moveEntry(): Response = " + retstr);
        }
        else if (retstr.startsWith("DENIED"))
        {
            ret = 2;
            System.err.println("HttpModelDatabase: moveEntry(): Response = " + retstr);
        }
        return ret;
    }

    /**
     * Checks the given path with the server's checkCategoryExists script.
     */
    @Override
    public boolean isCategory(String categoryLink)
    {
        // A script result of 1 gives false, and any other result gives true.
        if (HttpUtils.callScript(Server.getModelBankScripts() + "checkCategoryExists.pl?"
                + categoryLink) == 1)
            return false;
        else
            return true;
    }

    /**
     * Get model url from model db, given item, version, path
     */
    @Override
    public String getModelURL(String item, int version, String categoryPath, Date date)
    {
        // categoryPath is joined to item with no separator, so it must end with '/'; home + "cat/"
        // with item "chair" and version 3 gives "cat/chair/3/chair/chair.wrl".
        return Server.getModelBankHome() + categoryPath + item + "/" + version + "/" + item + "/" + item + ".wrl";
    }

    /**
     * Get model metadata url from model db, given item, version, path
     */
    @Override
    public String getModelMetaDataURL(String item, int version, String categoryPath, Date date)
    {
        // Same layout as getModelURL, pointing at the version directory's CREATE_ITEM_METADATA
        // file.
        return Server.getModelBankHome() + categoryPath + item + "/" + version + "/CREATE_ITEM_METADATA";
    }

    /**
     * Get model icon url from model db, given item, version, path
     */
    @Override
    public String getModelIconURL(String item, int version, String categoryPath, Date date)
    {
        return Server.getModelBankHome() + categoryPath + item + "/" + version + "/" + item + "/" + item + ".jpg";
    }

    /**
     * Gets the URL of the category structure script.
     */
    @Override
    public String getCategoryStructureURL()
    {
        return Server.getModelBankScripts() + "getCategoryStructure.pl?";
    }

    /**
     * Gets the URL of the category structure script for a filter.
     */
    @Override
    public String getCategoryStructureURL(char filter)
    {
        return Server.getModelBankScripts() + "getCategoryStructure.pl?" + filter;
    }

    /**
     * Is client logged in on server
     */
    @Override
    public boolean isLoggedIn()
    {
        return Server.isLoggedIn();
    }

    @Override
    public String getUsername()
    {
        return Server.getUsername();
    }

    @Override
    public void shutdown()
    {
    }

    @Override
    public String getHost()
    {
        return Server.getHost();
    }

    /**
     * Not supported; always returns false.
     *
     * @param url          key string identifier
     * @param date          2nd key string identifier
     * @param name string identifier
     * @param value string identifier
     * @return false
     */
    public boolean setModelProperty(String url, Date date, String name, String value)
    {
        return false;
    }

    /**
     * Not supported; always returns null.
     *
     * @param name string identifier
     * @param value string identifier
     * @return null
     */
    public List<Model> findModelWithProperty(String name, String value)
    {
        return null;
    }

    /**
     * Get full information about category structure of model db.
     *
     * @return String contents with list of categories. "" for failure.
     */
    @Override
    public String getCategoryStructure()
    {
        String str = null;
        try
        {
            str = TextUtils.getTextContentFromURL(URLUtils.createURL(getCategoryStructureURL()).openConnection());
        }
        catch (Exception ioe)
        {
            System.err.println("HttpModelDatabase: getCategoryStructure()Failed to retrieve data from "
                    + getCategoryStructureURL() + "\n" + ioe);
            ioe.printStackTrace();
            // Failure returns an empty string rather than null, so callers cannot tell it apart
            // from an empty structure.
            str = "";
        }
        return str;
    }

    /**
     * Get information about category structure of model db which matches filter.
     *
     * @param filter type of category
     * @return String contents with list of categories. "" for failure.
     */
    @Override
    public String getCategoryStructure(char filter)
    {
        String str = null;
        try
        {
            str = TextUtils.getTextContentFromURL(URLUtils.createURL(
                    getCategoryStructureURL(filter)).openConnection());
        }
        catch (Exception ioe)
        {
            System.err.println("HttpModelDatabase: getCategoryStructure()"
                    + "Failed to retrieve data from " + getCategoryStructureURL(filter)
                    + "\n" + ioe);
            ioe.printStackTrace();
            // As in the unfiltered version, failure gives an empty string, not null.
            str = "";
        }
        return str;
    }
}
