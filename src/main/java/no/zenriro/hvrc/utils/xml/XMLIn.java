package no.zenriro.hvrc.utils.xml;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The reading side of XMLOut: keeps the objects read so far by their ids, so references between
 * elements can be resolved, and the work that has to wait until everything is read.
 * <p/>
 * get(id, consumer) hands the object to the consumer at once when the id is known, otherwise as
 * soon as doPostProcess finds it registered. doPostProcess also runs the post-processing steps;
 * a step that answers false is run again in a later round. Rounds go on while anything
 * resolves; what is still unresolved waits for the next doPostProcess.
 */
public class XMLIn {

    /**
     * Receives an object read from XML, or the object an id refers to.
     */
    public interface ParsedObjectConsumer {
        void accept(Object object) throws ParseException;
    }

    /**
     * A deferred step; answers false to be run again later.
     */
    public interface PostProcess {
        boolean process() throws ParseException;
    }

    private final Map<String, Object> idObjMap = new HashMap<>();
    private final Map<String, List<ParsedObjectConsumer>> waiting = new HashMap<>();
    private final List<PostProcess> postProcessing = new ArrayList<>();

    public XMLIn() {
    }

    /**
     * @param idObjMap objects known before reading, by id (ids are compared as text)
     */
    public XMLIn(Map<?, ?> idObjMap) {
        for (Map.Entry<?, ?> e : idObjMap.entrySet()) {
            this.idObjMap.put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /**
     * Registers the object read for the id. A null id is ignored.
     */
    public void addReference(String id, Object object) {
        if (id != null) {
            idObjMap.put(id, object);
        }
    }

    /**
     * @return the object registered for the id, or null.
     */
    public Object get(String id) {
        return idObjMap.get(id);
    }

    /**
     * Hands the object registered for the id to the consumer, now if it is known, else once
     * doPostProcess finds it.
     */
    public void get(String id, ParsedObjectConsumer consumer) throws ParseException {
        if (idObjMap.containsKey(id)) {
            consumer.accept(idObjMap.get(id));
        } else {
            waiting.computeIfAbsent(id, k -> new ArrayList<>()).add(consumer);
        }
    }

    public void addPostProcessing(PostProcess step) {
        postProcessing.add(step);
    }

    public void doPostProcess() throws ParseException {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (String id : new ArrayList<>(waiting.keySet())) {
                if (idObjMap.containsKey(id)) {
                    for (ParsedObjectConsumer c : waiting.remove(id)) {
                        c.accept(idObjMap.get(id));
                    }
                    progress = true;
                }
            }
            List<PostProcess> steps = new ArrayList<>(postProcessing);
            postProcessing.clear();
            for (Iterator<PostProcess> it = steps.iterator(); it.hasNext();) {
                if (it.next().process()) {
                    it.remove();
                    progress = true;
                }
            }
            postProcessing.addAll(0, steps);
        }
    }

    /**
     * @return every registered object with its id
     */
    public Map<Object, String> createObjectIdMap() {
        Map<Object, String> result = new HashMap<>();
        for (Map.Entry<String, Object> e : idObjMap.entrySet()) {
            result.put(e.getValue(), e.getKey());
        }
        return result;
    }
}
