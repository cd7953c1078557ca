/*
 * Callback carrying a background geometry object; the senders here pass null to remove it.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry;

public interface BackgroundGeometryListener {
    public void setBackgroundGeometry(Object backgroundGeometry);
}
