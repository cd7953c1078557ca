/*
 * Drives setModelProperty through a Controller whose two set overloads pass one value or a varargs
 * array to the model added with addModel; "Count" reaches setCount, so the property name follows
 * "set".
 */
package no.zenriro.hvrc.create.core.application.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A controller sets its models' properties through the models' setters. */
class AbstractControllerTest {

    /**
     * The setters are package-private and SubModel declares none, so the lookup must reach
     * inherited non-public methods; name starts as "old" so that the null write shows.
     */
    static class Model extends AbstractModel {
        String name = "old";
        int count;
        Collection<String> items;

        void setName(String name) {
            this.name = name;
        }

        void setCount(int count) {
            this.count = count;
        }

        void setItems(Collection<String> items, int count) {
            this.items = items;
            this.count = count;
        }
    }

    static class SubModel extends Model {
    }

    static class Controller extends AbstractController {
        void set(String property, Object value) {
            setModelProperty(property, value);
        }

        void set(String property, Object... values) {
            setModelProperty(property, values);
        }
    }

    @Test
    void nullsPrimitivesSupertypesAndInheritedSettersAreSet() {
        SubModel model = new SubModel();
        Controller controller = new Controller();
        controller.addModel(model);
        // The cast selects the single-value overload; a bare null would match the Object[] of the
        // varargs one.
        controller.set("Name", (Object) null);
        assertNull(model.name);
        controller.set("Count", 3);
        assertEquals(3, model.count);
        List<String> items = new ArrayList<>(List.of("a"));
        controller.set("Items", items, 4);
        assertEquals(items, model.items);
        assertEquals(4, model.count);
    }
}
