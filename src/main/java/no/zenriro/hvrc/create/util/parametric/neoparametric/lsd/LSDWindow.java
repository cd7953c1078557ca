/*
 * Holds the pictures parsed from one shapes file together with the image's URI path, and exports
 * them back into the same text format.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LSDWindow {
    final List<LSDPicture> pictures = new ArrayList<>();
    public final String imagePath;
    
    public LSDWindow(List<LSDPicture> pictures, String imagePath) {
        this.pictures.addAll(pictures);
        this.imagePath = imagePath;
    }
    
    /**
     * Flattens shapes in picture order, reading each picture's list directly.
     */
    public List<LSDShape> getShapes() {
        List<LSDShape> shapes = new ArrayList<>();
        for (LSDPicture picture: pictures) {
            shapes.addAll(picture.shapes);
        }
        return shapes;
    }
    
    public List<LSDPicture> getPictures() {
        return pictures.stream().collect(Collectors.toList());
    }

    /**
     * Each picture is followed by a blank line, the delimiter LSDParser.parse uses to close a
     * picture.
     */
    public String getExportString() {
        StringBuilder sb = new StringBuilder();
        for (LSDPicture picture: pictures) {
            sb.append(picture.getExportString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
