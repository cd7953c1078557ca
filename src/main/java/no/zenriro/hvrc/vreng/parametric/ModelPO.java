/*
 * Keeps one branch group for the object's whole lifetime and swaps its content whenever the URL
 * changes. setUrl stores the string and reloads: the old children are removed and the scene group
 * from PluggableLoader is added.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.net.URL;

import no.zenriro.hvrc.parametric.j3d.J3DParametricObject;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;

/**
 * @brief Parametric object for handling an external model loaded from a URL.
 * The model is reloaded whenever the URL is set.
 */
public class ModelPO implements J3DParametricObject {

    private String url;
    private BranchGroup bg = SGUtils.createBranchGroup();
    
    @Override
    public BranchGroup getBranchGroup() {
        return bg;
    }
    
    public void setUrl(String url) {
        this.url = url;
        reload();
    }
    
    public String getUrl() {
        return url;
    }
    
    /**
     * Removing first keeps at most one loaded scene under bg.
     */
    private void reload() {
        bg.removeAllChildren();
        bg.addChild(load());
    }
    
    private BranchGroup load() {
        try {
            return PluggableLoader.load(new URL(url)).getSceneGroup();
        } catch (Exception ex) {
            System.err.println(getClass().getSimpleName() + " failed to load " + url);
            return SGUtils.createBranchGroup();
        }
    }
}
