/*
 * Exposes a model database as a read-only tree. The constructor reads every category and its
 * models once, storing category directories in dirFiles and model paths in modelsMap, and all
 * later queries use only those two maps. Each model appears as category + "/" + id + ".wrl" and
 * resolves to the model's own URL.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.db.DBModelDatabase;

public class ModelBankArchive implements Archive {
    private final DBModelDatabase db;
    /**
     * When false, listFiles always returns an empty set, while lookups of known paths still work.
     */
    private final boolean listContent;
    private final Map<RelativePath, List<RelativePath>> dirFiles = new HashMap<>();
    private final Map<RelativePath, Model> modelsMap = new HashMap<>();
    
    public ModelBankArchive(DBModelDatabase db, boolean listContent) {
        this.db = db;
        this.listContent = listContent;
        List<RelativePath> rootFiles = new ArrayList<>();
        dirFiles.put(new RelativePath("", FileType.DIRECTORY), rootFiles);
        for (String category : db.getCategoryStructure().split("\\n")) {
           // Keeps the text after the last colon, or the whole line if there is none; e.g.
           // "x:Furniture/Chairs" gives "Furniture/Chairs". Every category, nested names included,
           // is listed directly under the root.
           String fullCategory = category.substring(category.lastIndexOf(":") + 1);
           RelativePath categoryPath = new RelativePath(fullCategory, FileType.DIRECTORY);
           rootFiles.add(categoryPath);
           List<RelativePath> paths = new ArrayList<>();
           // A repeated category line replaces the earlier list here but adds a second root entry,
           // which listFiles collapses through its set.
           dirFiles.put(categoryPath, paths);
           Model[] models = db.getModels(fullCategory, false);
           // A null result leaves the category as an empty directory.
           if (models != null) {
               for (Model m : models) {
                   RelativePath path = new RelativePath(fullCategory + "/" + m.getId() + ".wrl", FileType.MODEL);
                   paths.add(path);
                   modelsMap.put(path, m);
               }
           }
        }
    }
    
    @Override
    public boolean isDirectory(RelativePath relPath) {
    	return dirFiles.get(relPath) != null ? true : false;
    }
    
    @Override
    public boolean isFile(RelativePath relPath) {
    	return modelsMap.containsKey(relPath) ? true : false;
    }

    @Override
    public File toFile(RelativePath projectFileSystemRelativePath) {
        return null;
    }

    @Override
    public Set<RelativePath> listFiles(RelativePath relPath) {
        Set<RelativePath> set = new HashSet<>();
        if (listContent) {
            List<RelativePath> list = dirFiles.get(relPath);
            if (list != null)
                set.addAll(list);
        }
        return set;
    }

    @Override
    public RelativePath toRelativePath(File file, FileType fileType) {
        return null;
    }

    @Override
    public URL toURL(RelativePath relPath) {
        // An unknown path gives null; a malformed model URL is printed and also gives null.
        try {
            Model m = modelsMap.get(relPath);
            if (m == null) {
            	return null;
            } else {
                URL url = new URL(m.getModelURL());
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public boolean exists(RelativePath path) {
		return dirFiles.containsKey(path) || modelsMap.containsKey(path);
    }
    
    public Model getModel(RelativePath path) {
        return modelsMap.get(path);
    }
    
    /**
     * The root yields an empty list, since it holds only category paths, none of which maps to a
     * model.
     */
    public List<Model> getModels(RelativePath directoryPath) {
        List<Model> result = new ArrayList<>();
        List<RelativePath> files = dirFiles.get(directoryPath);
        if (files != null) {
            for (RelativePath p : files) {
                Model m = modelsMap.get(p);
                if (m != null)
                    result.add(m);
            }
        }
        return result;
    }

}
