package no.zenriro.hvrc.create.util.rules.io;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.vreng.io.OutTarget;

/**
 * Writes the files of a guideline set's review data (rule set, tags, manikin set) to files the
 * user picks.
 */
public class Exporter {

  /**
   * Asks for a file to save to.
   *
   * @param defaultName the suggested name, without extension
   * @return the chosen file with the extension, or null if cancelled
   */
  public static File selectFile(CustomFilter filter, String extension, String defaultName) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(filter);
    chooser.setSelectedFile(new File(defaultName + "." + extension));
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
      return null;
    return FileUtils.toNewExtension(chooser.getSelectedFile(), extension);
  }

  /**
   * Asks for a directory to save to.
   *
   * @return the chosen directory, or null if cancelled
   */
  public static File selectDirectory() {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
      return null;
    return chooser.getSelectedFile();
  }

  /**
   * @return true if the directory exists or was created; false for null
   */
  public static boolean createDir(File dir) {
    return dir != null && (dir.isDirectory() || dir.mkdirs());
  }

  public static boolean export(RuleSet ruleSet, File file) {
    return RuleSetOut.writeRuleSetToFile(ruleSet, file, OutTarget.SAVE);
  }

  /**
   * Writes the tags as a tags file, read back by TagUtils.parseTags.
   */
  public static boolean export(List<Tag> tags, File file) {
    XMLElement tagsElem = XMLElement.create("tags");
    for (Tag tag : tags) {
      XMLElement tagElem = tagsElem.createChild("tag");
      tagElem.createChild("name", tag.name);
      tagElem.createChild("description", tag.description);
    }
    return export(RuleSetOut.HEADER + tagsElem.toString(), file);
  }

  public static boolean export(String text, File file) {
    return RuleSetOut.writeToFile(text, file);
  }
}
