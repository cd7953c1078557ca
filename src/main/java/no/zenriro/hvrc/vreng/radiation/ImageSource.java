/*
 * A rectangular radiation source drawn as a quad of the given width and height, textured with an
 * image from the project. The calculation model gets the world transform, the size and a
 * level-of-detail split of the same image. The split is cached and rebuilt only after the texture
 * property changes. Property changes resize the quad or reload the texture, and attaching to the
 * world loads the texture and adds the content to the object's transform.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.InputStream;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.rad.calc.model.ImageLodSource.ImageLod;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableImageLodSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.dosim.split.ImageLodSplitterUtil;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableQuad;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;

@I18N
public class ImageSource extends IsotopeSource {
	public final Property<Float> width = addObjectProperty("Width", 1.0f);
	public final Property<Float> height = addObjectProperty("Height", 1.0f);
	@I18N(bundle = "no/zenriro/hvrc/vreng/primitives/primitives")
	public final Property<RelativePath> texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));
	
	private final ResizableQuad model;
	private final Shape3D shape;
	private final ContentGroup content;
	/**
	 * LODs handed to the calculation model; lodsDirty marks that they must be rebuilt from the
	 * texture.
	 */
	private ImageLod[] lodsCache;
	private boolean lodsDirty;

	public ImageSource() {
		this.model = new ResizableQuad();
		this.shape = new Shape3D(model.geometry, AppearanceType.createAppearanceInstance());
		shape.getAppearance().getMaterial().setDiffuseColor(new Color3f(1,0,1));
		shape.getAppearance().setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		this.content = new ContentGroup(this, shape);
		// The default is a single 1x1 level with value 1.0, used until an image has been read.
		lodsCache = new ImageLod[]{new ImageLod(1,1,new float[]{1.0f})};
		lodsDirty = true;
		updateModel();
	}

	@Override
	public ImmutableSource createImmutableSource(){
		Transform transform = getTransform();
		Matrix4f t = null;
		if(transform != null){
			 // The world transform is rotated by Euler angles (90, 0, 0) degrees before it goes to
			 // the calculation model. With no transform, the identity matrix is used.
			 t = transform.getWorldTransform().rotateEulerDeg(90, 0, 0).getMatrix4f();
		}else{
			t = new Matrix4f();
			t.setIdentity();
		}
		return new ImmutableImageLodSource(
				0,
				this.getActivities(),
				this.getShielding(),
				width.get(),
				height.get(),
				t,
				createLods()
				);
	}
	
	private ImageLod[] createLods(){
		// The flag is cleared before loading, so a failed load is not retried until the texture
		// property changes again.
		if(lodsDirty){
			lodsDirty = false;			
			try{
				if(getWorld() != null){
					try(InputStream in = getWorld().getProject().toStream(this.texture.get())){
					BufferedImage bufferedImage = ImageIO.read(in);
					if(bufferedImage != null){
						lodsCache = ImageLodSplitterUtil.createLods(bufferedImage);
					}else{
						// When ImageIO finds no reader for the data and returns null, the cache
						// falls back to the single 1x1 level.
						lodsCache = new ImageLod[]{new ImageLod(1,1,new float[]{1.0f})};
					}
					}
				}
			}catch(Exception e){
				// On any failure the previous cache is kept and returned.
				e.printStackTrace();
			}		
		}
		return lodsCache;
	}


	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);			
		// The superclass handles the change first; width and height then resize the quad, and a
		// texture change marks the LODs dirty and reloads the displayed image.
		if(event.getSource() == width || event.getSource() == height){
			updateModel();
		}else if(event.getSource() == this.texture){
			this.lodsDirty = true;
			reloadTexture();
		}
	}
	
	private void reloadTexture(){
		try{
			if(getWorld() != null && getProject() != null){
				try(InputStream is = getWorld().getProject().toStream(this.texture.get())){
				if(is != null){
					java.awt.image.BufferedImage bufferedImage = ImageIO.read(is);				
					TextureLoader textureLoader = new TextureLoader(bufferedImage, TextureLoader.Y_UP);
					Texture texture = textureLoader.getTexture();        
					if(texture != null){
						// Point filtering shows each image pixel as a sharp block, and clamping
						// stops the edges from wrapping around.
						texture.setMagFilter(Texture.BASE_LEVEL_POINT);
						texture.setMinFilter(Texture.BASE_LEVEL_POINT);
						texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
						texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
						shape.getAppearance().setTexture(texture);
					}else{
						shape.getAppearance().setTexture(null);
					}
				}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// After a failed load the quad shows no texture instead of the previous image.
			shape.getAppearance().setTexture(null);
		}
	}

	public void updateModel() {
		float w = this.width.get();
		float h = this.height.get();
		// The quad is centred on the origin: a width of 2 and a height of 1 give a rectangle from
		// (-1, -0.5) with size 2 by 1.
		model.set(new Rectangle2D.Float(-w / 2, -h / 2, w, h));
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	
	@Override
	protected void attachedToWorld() {
		// The texture is loaded here because it can only be read once the component has a world
		// and a project.
		reloadTexture();
		getSimulationObject().getTransform().addContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
}
