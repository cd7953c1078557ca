/*
 * Saves and loads sets of viewpoints as XML files and tracks the viewpoints that were added from
 * outside those files. Saving takes the XML from Viewpoint.printXML and wraps it in a root
 * element. Opening parses a file with ViewpointParser and passes each result to
 * Viewpoint.addViewpoint. Each saved or opened file is recorded with its ViewpointData array in a
 * map for its kind and in a combined map. As a registered ViewpointListener, the handler collects
 * viewpoints added elsewhere, skips its own additions through the ourViewpoint flag, and reports
 * additions, removals and clear() to its own listeners.
 */
package no.zenriro.hvrc.navigation.viewpoints.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import no.zenriro.hvrc.navigation.Viewpoint;
import no.zenriro.hvrc.navigation.ViewpointData;
import no.zenriro.hvrc.navigation.ViewpointListener;

public class ViewpointIOHandler implements ViewpointListener {
  private ViewpointParser viewpointParser;
  /**
   * Keyed by File and valued by the ViewpointData array read from or written to it; opening or
   * saving the same File again replaces its entry.
   */
  Map openedFilesViewpointMap = new Hashtable();
  Map savedFilesViewpointMap = new Hashtable();
  /**
   * Union of the opened and saved maps; when a File is both opened and saved, it holds whichever
   * array was recorded last.
   */
  Map viewpointFilesMap = new Hashtable();
  /**
   * Viewpoints reported through viewpointAdded while ourViewpoint was false, so it never includes
   * viewpoints loaded by addViewpoints.
   */
  Vector addedViewpoints = new Vector();
  /**
   * Snapshot of Viewpoint.getViewpoints() taken at the last clear().
   */
  Vector modelViewpoints = new Vector();
  /**
   * True only while addViewpoints runs, so that viewpointAdded ignores the viewpoints this handler
   * loads itself.
   */
  boolean ourViewpoint;
  Vector listeners;

  public ViewpointIOHandler() {
    // Registers at construction, so every instance receives viewpoint notifications from then on.
    Viewpoint.addViewpointListener(this);
    listeners = new Vector();
  }

  /**
   * Passing null makes createViewpointXML write the whole model; the maps are updated even when
   * the write fails, and are skipped only when the model has no list.
   */
  public boolean saveViewpoints(File viewpointFile) {
    String vp = createViewpointXML(null);
    boolean ok = saveString(viewpointFile, vp);
    if (Viewpoint.getViewpoints() != null) {
      ViewpointData[] data = new ViewpointData[Viewpoint.getViewpoints().size()];
      Viewpoint.getViewpoints().toArray(data);
      savedFilesViewpointMap.put(viewpointFile, data);
      viewpointFilesMap.put(viewpointFile, data);
    }
    return ok;
  }

  public boolean saveViewpoints(File viewpointFile, ViewpointData[] data) {
    String vp = createViewpointXML(data);
    boolean ok = saveString(viewpointFile, vp);
    savedFilesViewpointMap.put(viewpointFile, data);
    viewpointFilesMap.put(viewpointFile, data);
    return ok;
  }

  /**
   * Returns false only when the file cannot be opened; ViewpointParser catches parse errors
   * itself, so a broken file is still recorded with the viewpoints read before the error, or with
   * an empty array.
   */
  public boolean openViewpoints(File viewpointFile) {
    boolean ok = true;
    InputStream is = getInputStream(viewpointFile);
    if (is != null) {
      viewpointParser = new ViewpointParser(is);
      ViewpointData[] vd = viewpointParser.getViewpointData();
      // the parser returns null when the file holds no viewpoints
      if (vd == null)
        vd = new ViewpointData[0];
      addViewpoints(vd);
      openedFilesViewpointMap.put(viewpointFile, vd);
      viewpointFilesMap.put(viewpointFile, vd);
    }
    else
      ok = false;
    return ok;
  }

  /**
   * Forgets all file records and added viewpoints, then takes the current model as the new
   * baseline before notifying listeners.
   */
  public void clear() {
    openedFilesViewpointMap.clear();
    savedFilesViewpointMap.clear();
    viewpointFilesMap.clear();
    addedViewpoints.clear();
    modelViewpoints.clear();
    modelViewpoints.addAll(Viewpoint.getViewpoints());
    ViewpointIOHandlerEvent event = new ViewpointIOHandlerEvent();
    event.setCommand(ViewpointIOHandlerEvent.VIEWPOINTS_CLEARED);
    callListeners(event);
  }

  /**
   * Returns null rather than an empty array when nothing was opened; the order follows Hashtable
   * key iteration, not the order in which files were opened.
   */
  public File[] getOpenedViewpointFiles() {
    if (openedFilesViewpointMap.size() < 1)
      return null;
    File[] f = new File[openedFilesViewpointMap.size()];
    Vector v = new Vector(openedFilesViewpointMap.keySet());
    for (int i = 0; i < v.size(); i++) {
      f[i] = (File)v.get(i);
    }
    return f;
  }

  public File[] getSavedViewpointFiles() {
    if (savedFilesViewpointMap.size() < 1)
      return null;
    File[] f = new File[savedFilesViewpointMap.size()];
    Vector v = new Vector(savedFilesViewpointMap.keySet());
    for (int i = 0; i < v.size(); i++) {
      f[i] = (File)v.get(i);
    }
    return f;
  }

  public File[] getViewpointFiles() {
    if (viewpointFilesMap.size() < 1)
      return null;
    File[] f = new File[viewpointFilesMap.size()];
    Vector v = new Vector(viewpointFilesMap.keySet());
    for (int i = 0; i < v.size(); i++) {
      f[i] = (File)v.get(i);
    }
    return f;
  }

  public boolean viewpointsAdded() {
    return !addedViewpoints.isEmpty();
  }

  /**
   * Returns the live Vector, so callers see later additions and can change its contents.
   */
  public Vector getAddedViewpoints() {
    return addedViewpoints;
  }

  public Vector getModelViewpoints() {
    return modelViewpoints;
  }

  //ViewpointListener methods
  public void viewpointAdded(ViewpointData vd) {
    if(!ourViewpoint) {
      addedViewpoints.add(vd);
      ViewpointIOHandlerEvent event = new ViewpointIOHandlerEvent();
      event.setCommand(ViewpointIOHandlerEvent.NEW_VIEWPOINT_ADDED);
      event.setViewpointData(vd);
      callListeners(event);
    }
  }

  /**
   * Only removals of viewpoints in addedViewpoints are reported; removing a viewpoint loaded from
   * a file raises no event.
   */
  public void viewpointRemoved(ViewpointData vd) {
    if(addedViewpoints.contains(vd)) {
      addedViewpoints.remove(vd);
      ViewpointIOHandlerEvent event = new ViewpointIOHandlerEvent();
      event.setCommand(ViewpointIOHandlerEvent.NEW_VIEWPOINT_REMOVED);
      event.setViewpointData(vd);
      callListeners(event);
    }
  }

  public void viewpointsChanged(Vector viewpoints) {
    //ignored
  }

  public void addListener(ViewpointIOHandlerListener listener) {
    if(listener != null && !listeners.contains(listener))
      listeners.add(listener);
  }

  public void removeListener(ViewpointIOHandlerListener listener) {
    if(listener != null)
      listeners.remove(listener);
  }

  private void callListeners(ViewpointIOHandlerEvent event) {
    if(event != null) {
      for(int i=0; i< listeners.size(); i++) {
        ((ViewpointIOHandlerListener)listeners.get(i)).viewpointIOHandlerEvent(event);
      }
    }
  }

  /**
   * For a body B the result is the header, then a <viewpoints> line, then B, then </viewpoints>;
   * the root tag is inserted at the header's length, so the header must go in first.
   */
  private String createViewpointXML(ViewpointData[] vp) {
    StringBuffer buffer;
    if (vp == null)
      buffer = Viewpoint.printXML();
    else
      buffer = Viewpoint.printXML(vp);
    buffer.insert(0, createXMLHeader());
    buffer.insert(createXMLHeader().length(), "<viewpoints>\n");
    buffer.append("</viewpoints>");
    return buffer.toString();
  }

  private String createXMLHeader() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  }

  private boolean saveString(File file, String s) {
    boolean ok = true;
    // try-with-resources closes the writer and the file stream even when writing fails; output is
    // always UTF-8, which matches the encoding declared in the header.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
      writer.write(s, 0, s.length());
      writer.flush();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
      ok = false;
    }
    return ok;
  }

  private String openString(File file) {
    String s = null;
    StringBuffer sb = null;
    FileReader reader = null;
    BufferedReader bufReader = null;
    try {
      reader = new FileReader(file);
      sb = new StringBuffer();
      bufReader = new BufferedReader(reader);
      while ( (s = bufReader.readLine()) != null) {
        sb.append(s + "\n");
      }
      s = sb.toString();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
      s = null;
    }
    finally {
      try {
        if (reader != null)
          reader.close();
        if (bufReader != null)
          bufReader.close();
      }
      catch (IOException ioe) {}
    }
    return s;
  }

  /**
   * Returns null when the file cannot be opened, and openViewpoints treats that as failure.
   */
  private InputStream getInputStream(File file) {
    BufferedInputStream bis = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
    }
    catch (Exception e) {
      e.printStackTrace();
      bis = null;
    }
    return bis;
  }

  private void addViewpoints(ViewpointData[] vd) {
    // The flag surrounds the loop, so each viewpointAdded callback that arrives during it is not
    // counted as added from outside.
    ourViewpoint = true;
    for(int i=0; i< vd.length; i++){
      Viewpoint.addViewpoint(vd[i]);
    }
    ourViewpoint = false;
  }

}
