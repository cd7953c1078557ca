/*
 * Holds a set of participating properties and an ordered list of slides, each mapping those
 * properties to stored values. Mutators are synchronized and notify listeners only after a real
 * change. Copying deep-copies each slide's map, so undo snapshots never share maps with the live
 * model, though they share the property objects and the values. Applying a slide writes its stored
 * values back into the properties.
 */
package no.zenriro.hvrc.vreng.slideshow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.collection.CollectionUtils;

/** Store properties that participate in slideshow, followed by slideshow frames. */
public class SlideshowModel {
	/**
	 * A HashSet, so the order of properties is not kept.
	 */
	private final Set<Property> properties = new HashSet<>();
	private final List<Slide> slides = new ArrayList<>();
	/**
	 * CopyOnWriteArrayList lets listeners be added or removed even while a notification is
	 * iterating over them.
	 */
	public final List<Listener> listeners = new CopyOnWriteArrayList<>();

	public SlideshowModel() {
	}

	public SlideshowModel(SlideshowModel o) {
		set(o);
	}

	/**
	 * Final because the copy constructor calls it. A fresh copy has no listeners yet, so copying
	 * notifies no one, while set on the live model notifies its listeners.
	 */
	public synchronized final void set(SlideshowModel o) {
		properties.clear();
		properties.addAll(o.properties);
		slides.clear();
		for (Slide slide : o.slides)
			slides.add(new Slide(slide));
		notifySlideshowChanged();
	}
	public void notifySlideshowChanged() {
		for (Listener listener : listeners)
			listener.slideshowChanged(this);
	}

	public synchronized void setProperties(Collection<Property> newProperties) {
		if (newProperties.equals(properties))
			return;
		// Only the difference is applied to existing slides. Replacing {A, C} with {B, C} removes
		// A from every slide, keeps each slide's C value and stores B's present value.
		Set<Property> removedProperties = new HashSet<>(properties);
		removedProperties.removeAll(newProperties);
		Set<Property> addedProperties = new HashSet<>(newProperties);
		addedProperties.removeAll(properties);
		for (Slide slide : slides) {
			for (Property removedProperty : removedProperties)
				slide.keyValueMap.remove(removedProperty);
			for (Property addedProperty : addedProperties)
				slide.keyValueMap.put(addedProperty, addedProperty.get());
		}
		// There was a change, do the change
		properties.clear();
		properties.addAll(newProperties);
		notifySlideshowChanged();
	}

	public synchronized int size() {
		return slides.size();
	}

	public synchronized boolean hasSlides() {
		return slides.size() > 0;
	}

	public synchronized boolean removeSlide(int index) {
		boolean wasModified = false;
		// An out-of-range index changes nothing and returns false, which callers use to skip
		// creating an edit.
		if (index >= 0 && index < slides.size()) {
			wasModified = true;
			slides.remove(index);
		}
		if (wasModified)
			notifySlideshowChanged();
		return wasModified;
	}

	/** Insert a new Slide at index, holding the current values of the properties. */
	public synchronized void insertSlideFromCurrentState(int index) {
		Slide slide = new Slide();
		for (Property<?> property : properties)
			slide.keyValueMap.put(property, property.get());
		// The index must lie between 0 and size(); ArrayList.add throws for any other index.
		slides.add(index, slide);
		notifySlideshowChanged();
	}

	/** Copy the current property values into the slide at index */
	public synchronized void copyPropertyValuesToToSlide(int index) {
		if (index >= 0 && index < slides.size()) {
			Map<Property, Object> map = slides.get(index).keyValueMap;
			// Only keys already in the slide are refreshed; putting an existing key does not
			// change the key set being iterated.
			for (Property property : map.keySet())
				map.put(property, property.get());
			notifySlideshowChanged();
		}
	}

	public synchronized void applySlideValuesToProperties(int index) {
		if (index >= 0 && index < slides.size()) {
			slides.get(index).applySlideValuesToProperties();
			notifySlideshowChanged();
		}
	}

	@Override public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SlideshowModel "+properties.size()+" "+slides.size()+"\n");
		for (Property property : new ArrayList<>(properties)) {
			sb.append("   property "+property+"\n");
		}
		for (Slide slide : new ArrayList<>(slides)) {
			sb.append("  slide "+slide.keyValueMap.size()+"\n");
			for (Map.Entry<Property, Object> entry : slide.keyValueMap.entrySet()) {
				sb.append("    propValue "+entry.getKey().getName()+" = "+entry.getValue()+"\n");
			}
		}
		return sb.toString();
	}

	public synchronized boolean removeProperties(List<Property> property) {
		if (properties.removeAll(property)) {
			for (Slide slide : slides)
				CollectionUtils.removeAllKeys(slide.keyValueMap, property);
			notifySlideshowChanged();
			return true;
		}
		return false;
	}

	public synchronized void insertSlide(int index, Map<Property, Object> map) {
		// The map's keys must match the participating properties exactly, so every slide covers
		// the same properties.
		if (!map.keySet().equals(properties)) {
			throw new IllegalArgumentException("Keys do not match properties");
		}
		Slide slide = new Slide();
		slide.keyValueMap.putAll(map);
		slides.add(index, slide);
		notifySlideshowChanged();
	}

	public synchronized Set<Property> getProperties() {
		// Returns a copy, so callers cannot change the model's set.
		return new HashSet<>(properties);
	}

	public synchronized List<Slide> getSlides() {
		return new ArrayList<>(slides);
	}

	public interface Listener {
		void slideshowChanged(SlideshowModel model);
	}

	public static class Slide {
		public Map<Property, Object> keyValueMap = new HashMap<>();

		public Slide() {
		}

		public Slide(Slide slide) {
			keyValueMap.putAll(slide.keyValueMap);
		}

		public void applySlideValuesToProperties() {
			for (Map.Entry<Property, Object> entry : keyValueMap.entrySet())
				entry.getKey().set(entry.getValue());
		}

		@Override
		public String toString() {
			return "Slide{" + keyValueMap + '}';
		}
	}

	public boolean containsProperty(Property property) {
		return properties.contains(property);
	}

	public synchronized boolean setSlidePropertyValue(int slideIndex, Property property, Object newValue) {
		boolean wasChanged = false;
		if (slideIndex >= 0 && slideIndex < slides.size()) {
			// replace acts only on an existing key and returns null for a missing one. That is why
			// the key check is needed, and a change is reported only when the stored value
			// differs.
			Object oldValue = slides.get(slideIndex).keyValueMap.replace(property, newValue);
			wasChanged = slides.get(slideIndex).keyValueMap.containsKey(property) && !Objects.equals(oldValue, newValue);
		}
		if (wasChanged)
			notifySlideshowChanged();
		return wasChanged;
	}
}
