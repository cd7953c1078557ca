package no.zenriro.hvrc.viewer.util.backgroundgeometry.ui;

import no.zenriro.hvrc.utils.file.CustomFilter;

/**
 * File filter for the geometry files the background geometry action loads (VRML).
 */
public class GeometryFileFilter extends CustomFilter {

    public GeometryFileFilter() {
        super("wrl");
    }
}
