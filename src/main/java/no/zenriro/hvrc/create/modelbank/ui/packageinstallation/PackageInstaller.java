package no.zenriro.hvrc.create.modelbank.ui.packageinstallation;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.zip.ZipHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 This class installs Model Bank packages into the Model Bank
 */
public class PackageInstaller {
   
   // Strings for packageinfo.xml
   private static final String PACKAGE_INFO_FILE_NAME = "packageinfo.xml";
   /**
    * Element names matched exactly, case included, in packageinfo.xml; any other element is
    * ignored by the handler.
    */
   private static final String NAME = "name";
   private static final String DESCRIPTION = "description";
   private static final String COPYRIGHT = "copyright";
   private static final String OVERWRITE = "overwrite";
   private static final String CATEGORY = "category";

   
   /**
    * Filled by PackageInfoXMLHandler during parsePackageInfo and read right after it. They are
    * instance state, so values from one parse are still here when the next parse starts.
    */
   private String name = null;
   private String description = null;
   private String copyright = null;
   private String overwrite = null;
   private String category = null;

   /**
    * Parent window for the chooser, the info, progress and error dialogs; it may be null.
    */
   private JFrame owner;


   public PackageInstaller(JFrame owner) {
      this.owner = owner;
   }
   
   
   /**
    Shows file chooser and lets the user select file. Installs selected
    package if the user selects a package file.
    @return true if package installed successfully, false otherwise
    */
   public boolean installPackage(ModelDatabase modeldb, String category) {
      // Stays false when the user cancels the chooser.
      boolean success = false;

      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      // Drops the first choosable filter, which in a default chooser is the accept-all filter, so
      // only the package filter below is offered.
      fileChooser.removeChoosableFileFilter(fileChooser.getChoosableFileFilters()[0]);

      fileChooser.setFileFilter(new FileFilter() {
         public boolean accept(File f) {
            // Directories must pass so the user can browse into them and can pick an unzipped
            // package directory.
            if (f.isDirectory()) {
               return true;
            }

            String s = f.getName();
            int i = s.lastIndexOf('.');

            // The extension is taken only when the dot is neither first nor last, so "a.mbp"
            // yields "mbp", while ".mbp" or "a." are compared whole and fail; a name with no dot
            // at all, such as "mbp", is compared whole and passes.
            if (i > 0 &&  i < s.length() - 1) {
               s = s.substring(i + 1).toLowerCase();
            };

            return (s.equalsIgnoreCase("mbp"));
         }
         public String getDescription() { return "Model Bank Data"; }
      });

      int result = fileChooser.showOpenDialog(owner);
      if (result == JFileChooser.APPROVE_OPTION) {
         success = installPackage(modeldb, category, fileChooser.getSelectedFile());
      }

      return success;
   }


   /**
    Installs the selected package file into the Model Bank.
    @return true if the package installed successfully, false otherwise
    */
   public boolean installPackage(ModelDatabase modeldb, String category, File file) {
      boolean success = false;
      boolean showBadZipInputFileError = false;
      ZipFile zipFile = null;

      try {
         // If we have a directory, we need to create a ZIP file first and select that instead
         if (file.isDirectory() && new File(file, PACKAGE_INFO_FILE_NAME).exists()) {
            if (CREATEVersion.DEBUG) {
               System.out.println("PackageInstaller: Directory contains Model Bank Package info file");
            }
            
            String tmpDir = System.getProperty("java.io.tmpdir");
            if (tmpDir == null) {
               System.err.println("PackageInstaller: installPackage(): Failed to access temporary directory.");
            } else {
               // Normalises backslashes to the platform separator before the path is handed to
               // ZipHelper.
               tmpDir = tmpDir.replace('\\', File.separatorChar);
            }
            ZipHelper zipHelper = new ZipHelper(file, tmpDir, false);
            file = zipHelper.getFile();
            // The temporary archive is removed when the JVM exits, not after this method.
            file.deleteOnExit();
         }

         zipFile = new ZipFile(file);
         
         ZipEntry zipEntry = zipFile.getEntry(PACKAGE_INFO_FILE_NAME);

         // A ZIP without a top-level packageinfo.xml is treated as not being a package; the
         // IOException routes it to the shared warning dialog.
         if (zipEntry == null) {
            System.out.println("MBT: PackageInstaller: Cannot locate " + PACKAGE_INFO_FILE_NAME);
            throw new IOException("Failed to access " + PACKAGE_INFO_FILE_NAME);
         }
         
         InputStream packageInfoInputStream = zipFile.getInputStream(zipEntry);
         // A category named in packageinfo.xml overrides the caller's category, and a value of
         // exactly "/" forces installation at the root, where category is null. With no category
         // element, the argument is kept.
         if (parsePackageInfo(packageInfoInputStream)) {
            if (this.category != null) {
               if (this.category.compareTo("/") == 0) {
                  category = null; // Package is installed in the root
               } else {
                  category = this.category;
               }
            }

            // Remove a trailing "/" from the category
            if (category != null && category.endsWith("/")) {
               // Example: a category "Vehicles/Cars/" becomes "Vehicles/Cars"; only one trailing
               // slash is removed.
               category = category.substring(0, category.length() - 1);
            }

            // Show the package information and let the user confirm the installation
            InstallPackageInfoDialog packageInfo = new InstallPackageInfoDialog(owner, true, category);
            packageInfo.setInfo(name, copyright, description, overwrite);

            int dialogResult = packageInfo.showDialog();

            // Any other dialog answer skips installation and leaves success false, with no error
            // shown.
            if (dialogResult == InstallPackageInfoDialog.INSTALL) {
               final ProgressMonitor waitDialog = new ProgressMonitor(owner,
                  ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Install_Package"));
               waitDialog.setProgress(
                  ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Installing..."));

               // Create a SwingWorker that does the actual work on a background thread and
               // hides the progress dialog when done
               final class UploadWorker extends SwingWorker {
                  private String category;
                  private File file;
                  private ModelDatabase modeldb;

                  /**
                   * Written on the worker thread by construct and read on this thread only after
                   * the progress dialog has been closed by finished.
                   */
                  public int result;
                    
                  public UploadWorker(ModelDatabase modeldb, File file, String category) {
                     this.category = category;
                     this.file = file;
                     this.modeldb = modeldb;
                  }
                  
                  public Object construct() {
                     // The file passed here is the temporary ZIP when a directory was chosen.
                     result = modeldb.addModelPackage(file, category);
                     return result;
                  }
                  
                  public void finished() {
                     if (waitDialog != null) {
                        waitDialog.setVisible(false);
                     }
                  }
               }
               
               // The worker is started before the dialog is shown, so finished may hide the dialog
               // before it appears; the order of these calls must be kept so the dialog exists
               // when finished runs.
               UploadWorker worker = new UploadWorker(modeldb, file, category); 
               worker.start();

               // Show (blocking) progress dialog
               waitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               waitDialog.setVisible(true);
               waitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               
               // Only a database result of 1 counts as an installed package; any other value shows
               // the installation error.
               if (worker.result != 1) {
                  JOptionPane.showMessageDialog(owner, 
                        ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("An_error_occured_during_package_installation.") +
                        "\n" + ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("The_package_was_not_installed."),
                        ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Package_Installation_Error"),
                        JOptionPane.ERROR_MESSAGE);
               } else {
                  success = true;
               }
            }

         } else {
            // A packageinfo.xml that could not be parsed is reported with the same warning as an
            // unreadable archive.
            showBadZipInputFileError = true;
         }

      } catch (HeadlessException e) {
         System.err.println("MBT: PackageInstaller: Error examining package (headless exception)");
         e.printStackTrace();
         showBadZipInputFileError = true;
      } catch (java.util.zip.ZipException e) {
         System.err.println("MBT: PackageInstaller: Error examining package (archive exception)");
         e.printStackTrace();
         showBadZipInputFileError = true;
      } catch (IOException e) {
         System.err.println("MBT: PackageInstaller: Error examining package (IO exception)");
         e.printStackTrace();
         showBadZipInputFileError = true;
      } catch (NullPointerException e) {
         System.err.println("MBT: PackageInstaller: Error examining package (null pointer exception)");
         e.printStackTrace();
         showBadZipInputFileError = true;
      } finally {
         // The archive is closed on every path, including after the background import has
         // finished.
         if (zipFile != null) {
            try {
               zipFile.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }


      // The warning is shown after the archive is closed, and it forces the result to false.
      if (showBadZipInputFileError) {
         JOptionPane.showMessageDialog(owner, 
            ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("An_error_occured_during_package_installation.") +
            "\n" + ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("The_file_may_be_corrupt_or_is_not_a_package_file") +
            "\n" + ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("No_data_has_been_installed"),
            ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Package_Installation_Error"),
            JOptionPane.WARNING_MESSAGE);
            
         success = false;
      }
      
      return success;
   }

   
   /**
    Parses the packageInfo (XML) input stream and stores the information
    in the corresponding instance variables.
    @param packageInfoInputStream the packageinfo.xml data
    @return true if parsing succeeded
    */
   private boolean parsePackageInfo(InputStream packageInfoInputStream) {
      // The result becomes true only when the parse runs to the end without an exception. Elements
      // it never finds simply leave their fields unchanged.
      boolean success = false;
      
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

      try {
         // Do not resolve external entities or DTDs from the package file
         saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         SAXParser saxParser = saxParserFactory.newSAXParser();
         PackageInfoXMLHandler packageInfoXMLHandler = new PackageInfoXMLHandler();
         saxParser.parse(packageInfoInputStream, packageInfoXMLHandler);
         success =  true;
      } catch (javax.xml.parsers.ParserConfigurationException e) {
         System.err.println("PackageInstaller: Failed to parse package information data");
         System.err.println("PackageInstaller: (Parser configuration exception)");
         e.printStackTrace();
      } catch (SAXException e) {
         System.err.println("PackageInstaller: Failed to parse package information data");
         System.err.println("PackageInstaller: (Parser exception)");
         e.printStackTrace();
      } catch (IOException e) {
         System.err.println("PackageInstaller: Failed to parse package information data");
         System.err.println("PackageInstaller: (IO exception)");
         e.printStackTrace();
      }
      
      return success;
   }

   
   /**
    * SAX callback that copies the text of each recognised element into the enclosing installer's
    * fields.
    */
   private class PackageInfoXMLHandler extends DefaultHandler {
      private String elementName;
      private StringBuffer currentContent;


      public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
         // The buffer is replaced at every start tag, so an element's stored text is only what
         // follows its last child's start. For plain leaf elements such as name, that is the whole
         // text.
         currentContent = new StringBuffer(128);
      }

         
      public void endElement(String uri, String localName, String name)
            throws SAXException {
         // Without namespace processing the local name arrives empty, so the qualified name is
         // used instead.
         elementName = localName;
         if (elementName.equalsIgnoreCase("")) {
            elementName = name;
         }
            
         if (elementName.equals(NAME)) {
            PackageInstaller.this.name = currentContent.toString();
         } else if (elementName.equals(DESCRIPTION)) {
            PackageInstaller.this.description = currentContent.toString();
         } else if (elementName.equals(COPYRIGHT)) {
            PackageInstaller.this.copyright = currentContent.toString();
         } else if (elementName.equals(OVERWRITE)) {
            PackageInstaller.this.overwrite = currentContent.toString();
         } else if (elementName.equals(CATEGORY)) {
            // Only the category is trimmed, so surrounding whitespace does not defeat the "/" root
            // check; the other values keep their whitespace.
            PackageInstaller.this.category = currentContent.toString().trim();
         }
      }

         
      public void characters(char[] ch, int start, int length)
            throws SAXException {
         // The parser may deliver one element's text in several calls, so the pieces are appended
         // rather than assigned.
         String chars = new String(ch, start, length);
         currentContent.append(chars);
      }

         
      public void startDocument() throws SAXException {
         if (CREATEVersion.DEBUG) {
            System.out.println("Started parsing " + PACKAGE_INFO_FILE_NAME);
         }
      }

         
      public void endDocument() throws SAXException {
         if (CREATEVersion.DEBUG) {
            System.out.println("Finished parsing " + PACKAGE_INFO_FILE_NAME);
         }
      }
   }
}
