package no.zenriro.hvrc.vreng.parametric;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * @brief Image loader "decorator".
 * 
 * This <em>transparent</em> decorator fetches an image designated by a
 * relative URL according to a given {@link Project},
 * and passes it onto a wrapped {@link SetGet} which handles the
 * image data.
 **/
public class ImageWrapper implements SetGet<RelativePath> {
    
    private Project project;
    private SetGet setGet;

    private RelativePath relPath = new RelativePath("", FileType.IMAGE);
    
    public ImageWrapper(Project proj, SetGet setGet) {
        this.project = proj;
        this.setGet = setGet;
    }
    
    /**
     * Re-applies the current path so the image is resolved against the new project.
     */
    public void setProject(Project proj) {
        this.project = proj;
        set(relPath);   // Force image re-load
    }

    @Override
    public Class getType() {
        return RelativePath.class;
    }

    /**
     * The path is stored before loading, so get() returns it even when the load fails. Any failure
     * to open or decode the image passes null to the wrapped SetGet instead of propagating.
     */
    @Override
    public void set(RelativePath relPath) {
        this.relPath = relPath;
        InputStream in = null;
        try {
            in = project.toStream(this.relPath);
            setGet.set(ImageIO.read(in));
        } catch (Exception ex) {
                setGet.set(null);
        } finally {
            if (in != null) {
                // A failed close is ignored; the image has already been handed on.
                try { in.close(); } catch (IOException ex) {}
            }
        }   
    }

    @Override
    public RelativePath get() {
        return relPath; 
    }

    
}
