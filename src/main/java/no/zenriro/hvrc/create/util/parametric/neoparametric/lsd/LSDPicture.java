/*
 * Groups the shapes of one named picture under an application name, renders them to export text,
 * and builds bare pictures from a label string.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds shapes for a specific label
 */
public class LSDPicture {

    public final String appName;
    public final String name;
    /**
     * Package-private so LSDWindow can read it directly; setShapes replaces the contents and
     * getShapes hands out a copy.
     */
    final List<LSDShape> shapes = new ArrayList<>();

    public LSDPicture(String appName, String label) {
        this.appName = appName;
        this.name = label;
    }

    public void setShapes(List<LSDShape> shapes) {
        this.shapes.clear();
        this.shapes.addAll(shapes);
    }

    public List<LSDShape> getShapes() {
        return shapes.stream().collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "::" + appName + "." + name;
    }

    /**
     * Wraps the name in double quotes unless they are already there, e.g. Pump becomes "Pump",
     * then adds one line per shape.
     */
    public String getExportString() {
        String labelName = this.name;
        if (!this.name.startsWith("\"")) {
            labelName = "\"" + labelName;
        }
        if (!this.name.endsWith("\"")) {
            labelName = labelName + "\"";
        }
        labelName += "\n";
        
        StringBuilder sb = new StringBuilder(labelName);
        for (LSDShape shape : shapes) {
            sb.append(shape.getExportString());
        }
        return sb.toString();
    }

    /**
     * Strings shorter than six characters give an empty list. Each '|'-separated label needs "&::"
     * followed by "app.name", e.g. "x&::App.Pic" gives appName App and name Pic. A label lacking
     * "&::" or a dot throws ArrayIndexOutOfBoundsException.
     */
    public static List<LSDPicture> asPictures(String labelString) {
        List<LSDPicture> pictures = new ArrayList<>();

        if (labelString.isEmpty() || labelString.length() < 6) {
            return pictures;
        }
        String[] labels = labelString.split("\\|");

        for (String label : labels) {
            String[] names = label.split("&::")[1].split("\\.");
            pictures.add(new LSDPicture(names[0], names[1]));
        }

        return pictures;
    }
}
