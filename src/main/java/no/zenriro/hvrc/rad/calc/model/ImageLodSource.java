package no.zenriro.hvrc.rad.calc.model;

/**
 * A quad source whose activity is spread by the weights of an image, given at several levels of
 * detail (coarsest first).
 */
public interface ImageLodSource extends QuadSource {

    ImageLod[] getLods();

    /**
     * One level: width x height cells, row by row from the quad's lower left corner, each with the
     * fraction of the activity it holds.
     */
    class ImageLod {

        public final int width;
        public final int height;
        public final float[] weights;

        public ImageLod(int width, int height, float[] weights) {
            this.width = width;
            this.height = height;
            this.weights = weights;
        }
    }
}
