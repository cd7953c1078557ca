/*
 * Holds an ordered list of PropertyChoice name/value pairs, with lookups by value or index and
 * operations that build new lists. Each change copies the current entries, edits the copy and
 * wraps it in a new instance, so the receiver keeps its own entries. Removals that match nothing
 * hand back the same instance. The static fromObjects methods turn plain objects or labels into
 * choices, using each object's toString as the name.
 */
package no.zenriro.hvrc.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * List with various helpful methods for accessing the values.
 * <p>
 * Beware: This class is <em>Immutable</em> (i.e. also Thread-Safe). All mutator
 * methods return a new instance.
 *
 */
public class PropertyChoices implements Iterable<PropertyChoice> {
	public static final PropertyChoices EMPTY = new PropertyChoices();

	private final List<PropertyChoice> choices;

	public PropertyChoices() {
		choices = Collections.emptyList();
	}

	public PropertyChoices(List<PropertyChoice> choices) {
		// Copies the given list, so later edits to the caller's list do not reach this instance.
		this.choices = Collections.synchronizedList(new ArrayList<>(choices));
	}

	public PropertyChoices add(PropertyChoice propertyChoice) {
		List<PropertyChoice> opt = new ArrayList<>(choices);
		opt.add(propertyChoice);
		return new PropertyChoices(opt);
	}

	public PropertyChoices add(PropertyChoices choices) {
		List<PropertyChoice> opt = new ArrayList<>(this.choices);
		opt.addAll(choices.choices);
		return new PropertyChoices(opt);
	}

	public boolean isEmpty() {
		return choices.isEmpty();
	}

	public int size() {
		return choices.size();
	}

	/**
	 * Returns the first entry whose value equals the given one, with null matching a null value,
	 * or null when none matches.
	 */
	public PropertyChoice getChoiceByEqualValue(Object value) {
		for (PropertyChoice c : choices) {
			if (Objects.equals(c.value, value)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Keeps every entry whose value differs; e.g. values a, b, a with value a leave just b.
	 */
	public PropertyChoices removeByEqualValue(Object value) {
		List<PropertyChoice> opt = new ArrayList<>();
		for (PropertyChoice c : this) {
			if (!Objects.equals(c.value, value)) {
				opt.add(c);
			}
		}
		// The same count means nothing was removed, so the current instance is returned as is.
		if (opt.size() == size()) {
			return this;
		}
		return new PropertyChoices(opt);
	}

	public PropertyChoice[] toArray() {
		if (isEmpty()) {
			return new PropertyChoice[0];
		}
		return choices.toArray(new PropertyChoice[size()]);
	}

	public List<PropertyChoice> toList() {
		return new ArrayList<>(choices);
	}

	public List<? extends Object> valuesToList() {
		List<Object> list = new ArrayList<>();
		for (PropertyChoice c : choices) {
			list.add(c.value);
		}
		return list;
	}

	/**
	 * Indexes at or past the size give null instead of an exception.
	 */
	public PropertyChoice get(int idx) {
		return (idx < choices.size()) ? choices.get(idx) : null;
	}

	public Object getValue(int idx) {
		return (idx < choices.size()) ? choices.get(idx).value : null;
	}

	/**
	 * Returns this instance when no entry equal to one in options was found.
	 */
	public PropertyChoices removeAll(PropertyChoices options) {
		List<PropertyChoice> opt = new ArrayList<>(choices);
		if (opt.removeAll(options.choices)) {
			return new PropertyChoices(opt);
		} else {
			return this;
		}
	}

	/**
	 * Orders by name in natural String order, which is case-sensitive.
	 */
	public PropertyChoices sortOnName() {
		ArrayList<PropertyChoice> choicesSorted = new ArrayList<>(choices);
		Collections.sort(choicesSorted, new Comparator<PropertyChoice>() {
			@Override
			public int compare(PropertyChoice o1, PropertyChoice o2) {
				return o1.name.compareTo(o2.name);
			}

		});
		return new PropertyChoices(choicesSorted);
	}

	@Override
	public Iterator<PropertyChoice> iterator() {
		return choices.iterator();
	}

	public static PropertyChoices fromObjects(List<String> labels, boolean sorted, boolean addEmpty) {
		if (sorted) {
			// Sorting works on a copy, so the caller's list keeps its order.
			labels = new ArrayList<>(labels);
			Collections.sort(labels);
		}
		if (addEmpty) {
			// The localised Empty label goes first, as a plain String choice.
			labels.add(0, PropertyI18N.get("Empty"));
		}
		return fromObjects(labels);
	}

	public static PropertyChoices fromObjects(Collection objects) {
		ArrayList<PropertyChoice> choices = new ArrayList<>();
		for (Object obj : objects) {
			// Null objects become the choice from createEmpty; any other object is its own value,
			// with its toString as the name.
			if (obj == null) {
				choices.add(PropertyChoice.createEmpty());
			} else {
				choices.add(new PropertyChoice(obj.toString(), obj));
			}
		}
		return new PropertyChoices(choices);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}

		PropertyChoices oChoices = (PropertyChoices) other;
		// Lists are compared element by element, so the same entries in another order are unequal.
		if (!choices.equals(oChoices.choices)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = choices.hashCode();
		return result;
	}

	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder("PropertyChoices {");
		for (PropertyChoice c : choices) {
			toString.append(c.name).append("=").append(c.value);
		}
		toString.append("}");
		return toString.toString();
	}
}
