package no.zenriro.hvrc.vreng.parametric;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JFrame;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 *   A box that can be textured (The height has in fact a non-zero value to
 *   avoid lighting problems - a flat box is not always nice when lighting
 *   is used).
 */
public class ImageSurface extends CREATEParametricObject {

  /** The root BranchGroup */
  protected BranchGroup rootBG;

  /** The appearance of the box */
  protected Appearance appearance;

  /** The vrml path if the original model is in vrml - only used when
   * the model is generated to VRML. (in the exporter). */
  protected String relativeVrmlPath = null;

  /** The image used by the image surface */
  protected URL imageUrl = null;

  private BufferedImage image;

  /**
   * By this point the superclass constructor has already called getObject() and built the
   * geometry, so only the category and name are set here.
   */
  public ImageSurface() {
    ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");    
    setCategory( bundle.getString("Equipment"));
    setModelName( bundle.getString("ImageSurface"));

    // update the model as soon as anything is changed
    setUpdateMode( UPDATE_AUTOMATIC);
  }

  /** Update the model
   */
  public void update() {
    // remove the present object
    rootBG.removeAllChildren();

    // half of the width, height and depth
    float xofWidth = getWidth() / 2f;
    // Example: the default 1 x 0.01 x 1 surface gives corners at x and z of ±0.5 and y of ±0.005.
    float yofHeight = getHeight() / 2f;
    float zofDepth = getDepth() / 2f;

    // the coordinates of the 8 corners of the box
    float[] coordinates = {
        -xofWidth, -yofHeight, -zofDepth,
        xofWidth,  -yofHeight, -zofDepth,
        xofWidth,  -yofHeight, +zofDepth,
        -xofWidth, -yofHeight, +zofDepth,

        -xofWidth, +yofHeight, -zofDepth,
        xofWidth,  +yofHeight, -zofDepth,
        xofWidth,  +yofHeight, +zofDepth,
        -xofWidth, +yofHeight, +zofDepth
    };

    // the texture coordinates for the 8 corners of the box
    float[] texCoordinates = {
        0, 1,
        1, 1,
        1, 0,
        0, 0,

        0, 1,
        1, 1,
        1, 0,
        0, 0
    };

    // the vertices of the box that are going to be used to draw the
    // cube.
    int[] indices = {
      0, 1, 2, 3,
      7, 6, 5, 4,
      1, 0, 4, 5,
      2, 1, 5, 6,
      3, 2, 6, 7,
      0, 3, 7, 4
    };

    // create a new GeometryInfo object
    GeometryInfo info = new GeometryInfo( GeometryInfo.QUAD_ARRAY);

    // initialise the coordinates
    info.setCoordinates( coordinates);
    // Six quads of four indices each: bottom, top, then the four sides.
    info.setCoordinateIndices( indices);

    // initialise the texture coordinates.
    info.setTextureCoordinateParams( 1, 2);
    // Because texture coordinates are shared per corner, only the bottom and top faces get the
    // whole image. Each side face gets a single edge of the image stretched across it.
    info.setTextureCoordinates( 0, texCoordinates);

    // the texture coordinate indices are the same as the coordinate
    // indices.
    info.setTextureCoordinateIndices( 0, indices);

    // create a normal generator to generate the normals
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals( info);

    // retrieve the geometry array
    GeometryArray ga = info.getGeometryArray();

    // create a new branch group to hold the box
    BranchGroup bg = new BranchGroup();
    // Only a BranchGroup can be added to a live group, and ALLOW_DETACH lets removeAllChildren()
    // drop it on the next update.
    bg.setCapability( BranchGroup.ALLOW_DETACH);

    // create a shape containing the geometry and the appearance and add 
    // the shape to the branch group
    Shape3D s = new Shape3D( ga, appearance);
    bg.addChild( s);

    // add the branch group to the root branch group
    rootBG.addChild( bg);
  }

  public Color3f getColour() {
    Color3f c = new Color3f();
    appearance.getMaterial().getDiffuseColor( c);
    return c;
  }

  public void setColour( Color3f colour) {
    appearance.getMaterial().setDiffuseColor( colour);
    Color3f specular = new Color3f( colour);
    // Specular is kept at 0.2 of the diffuse colour, as in createAppearance(). For example, red
    // (1,0,0) gives (0.2,0,0).
    specular.scale( 0.2f);
    appearance.getMaterial().setSpecularColor( specular);
  }

  /** Can the width be changed 
   * @return True
   */
  public boolean isWidthResizable() {
    return true;
  }

  /** Can the height be changed 
   * @return True
   */
  public boolean isHeightResizable() {
    return true;
  }

  /** Can the depth be changed 
   * @return True
   */
  public boolean isDepthResizable() {
    return true;
  }

  protected Node getObject() {
    // This runs from the superclass constructor before this class's fields are initialised, so
    // rootBG is created lazily here. rootBG has no initialiser, so the value set here survives.
    if (rootBG == null) {
      // Writes the live dimensions vector directly, so no update() runs yet. The box stays nearly
      // flat without a zero height.
      getDimensions().y = 0.01f;

      appearance = createAppearance();

      rootBG = new BranchGroup();
      rootBG.setCapability( BranchGroup.ALLOW_DETACH);
      rootBG.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND);
      rootBG.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE);

      // update() needs appearance and rootBG to be set first. The compensation then lifts the box
      // by half its height (0.005), and later height changes do not move it again.
      update();
      // move the bottom of the box to the ground
      setCompensationPosition( new Vector3f( 0, getHeight() * 0.5f, 0));
    }
    return rootBG;
  }

  /**
   * Create the appearance, with the diffuse colour, ... 
   * @return The new appearance
   */
  protected Appearance createAppearance() {

    Material material = new Material();
    
    // allow colour reads and changes
    material.setCapability( Material.ALLOW_COMPONENT_READ);
    material.setCapability( Material.ALLOW_COMPONENT_WRITE);

    // set up a shininess
    material.setShininess( 32f);

    // set the specular colour to 0.2 * the diffuse colour
    Color3f diffuse = new Color3f();
    // A new Material starts with a white diffuse colour, so the specular becomes (0.2, 0.2, 0.2).
    material.getDiffuseColor( diffuse);
    diffuse.scale( 0.2f);
    material.setSpecularColor( diffuse);
    
    Appearance app = new Appearance();
    // Lets setImage() change the texture after the surface is live.
    app.setCapability( Appearance.ALLOW_TEXTURE_WRITE);
    app.setMaterial( material);
    return app;
  }

  /*
   * ==========================================================
   * Method from CREATEParametricObject, overridden to add the
   * textureUrl
   * ==========================================================
   */
  public String getVRML() {
    HashMap textureUrl = vrmlTool.getTextureUrlMap();
    // Cleared first so only the current texture is mapped. Without a relative VRML path, the
    // texture gets no entry.
    textureUrl.clear();
    Texture texture = appearance.getTexture();
    if (texture != null) {
      if (relativeVrmlPath != null) {
        textureUrl.put( texture, relativeVrmlPath);
      }
    }

    return super.getVRML();
  }

  /*
  * ==========================================================
  * Method: To be used when setting a texture
  * ==========================================================
  */
  public void setRelativeVrmlPath( String relativeVrmlPath) {
    this.relativeVrmlPath = relativeVrmlPath;
  }

  /*
  * ==========================================================
  * Method: To be used when getting a relative path
  * ==========================================================
  */
  public String getRelativeVrmlPath() {
    return this.relativeVrmlPath;
  }


  /** Get the image used by the image surface
   * @return The image
   */
  public BufferedImage getImage() {
    return image;
  }

  /** Set the image used by the image surface
   * @param image The image
   */
  public void setImage( BufferedImage image) {
    this.image = image;
    if (image != null) {
      // Mipmaps are generated from the image; passing null removes the texture instead.
      TextureLoader loader = new TextureLoader( image, TextureLoader.GENERATE_MIPMAP);
      appearance.setTexture( loader.getTexture());
    } else {
      appearance.setTexture( null);
    }
  }

  /** A hack to show the use of the class
   * @param argv Not used
   */
  public static void main( String[] argv) {
    ImageSurface b = new ImageSurface();
    b.setColour( new Color3f(1,0,0));

    System.out.println(b.getVRML());

    Canvas3D canvas = new Canvas3D( SimpleUniverse.getPreferredConfiguration());
    canvas.setSize( 640, 480);
    SimpleUniverse univ = new SimpleUniverse( canvas);

    // The view platform transform maps camera to world, so the lookAt view matrix is inverted. The
    // camera sits at (2,5,5) facing the origin.
    TransformGroup tg = univ.getViewingPlatform().getMultiTransformGroup().getTransformGroup( 0);
    Transform3D t3d = new Transform3D();
    t3d.lookAt( new Point3d( 2, 5, 5), new Point3d( 0, 0, 0), new Vector3d( 0, 1, 0));
    t3d.invert();
    tg.setTransform( t3d);

    univ.addBranchGraph( b);

    JFrame bs = new JFrame();
    bs.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE);
    bs.setLayout( new BorderLayout());
    bs.add( "Center", canvas);
    bs.pack();
    bs.setVisible( true);
  }
}
