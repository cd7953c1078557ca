/*
 * Turns comma-separated text from a subclass-supplied stream into MeasuredRadData and hands it out
 * in world coordinates. reload parses the stream into the hidden measurements property in local
 * coordinates, then rebuilds the Date property's choices from the distinct dates found.
 * getMeasurements loads first if nothing has been loaded yet, then applies the object's current
 * world transform to each row. Changes to the column spec, header count or date format trigger a
 * reload, and subclasses add their own sources.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;

import org.jogamp.vecmath.Vector3f;

public abstract class CsvMeasurementProvider extends MeasurementProvider {
	/**
	 * Column names in file order, trimmed when read. The x and value columns are required; y, z
	 * and date are optional.
	 */
	public final Property<String> csvSpec = addObjectProperty("CsvSpec", "x,y,z,value");
	/**
	 * Lines skipped before the first data row on load, and written as blank lines on save.
	 */
	public final Property<Integer> headerLines = addObjectProperty("HeaderLines", 0);
	/**
	 * SimpleDateFormat pattern used both to parse the date column and to label the date choices.
	 */
	public final Property<String> dateFormat = addObjectProperty("DateFormat", "");	
	public final Property<String> date = addObjectProperty("Date", "");
	public final Property<Unit> unit = addObjectProperty("Unit", Unit.mSvh);
	/**
	 * Parsed rows in local coordinates. reload rebuilds them from the source, so they are neither
	 * edited nor serialized.
	 */
	public final Property<ArrayList<MeasuredRadData>> measurements = addObjectProperty("Measurements", new ArrayList<>());
	
	private boolean dirty = true;

	public CsvMeasurementProvider() {
		measurements.showInEditor = false;
		measurements.serialize = false;
		
		// Initial choices; every reload that has a world replaces them with the loaded dates.
		PropertyChoices choices = new PropertyChoices()
				.add(new PropertyChoice("A"))
				.add(new PropertyChoice("B"));		
		date.setChoices(choices);		
	}
	
	@Override
	protected void propertyChange(PropertyChangeEvent pce) {
		if (pce.getSource() == csvSpec || pce.getSource() == headerLines || pce.getSource() == dateFormat) {
			reload();
		}
	}
	
	@Override
	public final List<MeasuredRadData> getMeasurements() {		
		if (dirty) reload();
		
		String date = this.date.get();
		SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormat.get());
		// The transform is read on each call, so moving the object moves the results without
		// reloading. Under a translation of (5,0,0), the local point (1,0,0) comes out at (6,0,0).
		Mat4 worldTransform = getTransform().getWorldTransform();
		List<MeasuredRadData> result = measurements.get().stream()
				.filter(r -> acceptDate(r, date, dateFormat))
				.map(rad -> transform(rad, worldTransform))
				.collect(Collectors.toList());
		return result;
	}
	
    @Override
    public final long getLastChangeToMeasurements() {
    	// A transform change also raises the stamp that callers compare.
    	return getTransform() != null ?
        		Math.max(getLastChange(), getTransform().getLastChangeToPath()) : getLastChange();            	
	}	
	
	@Override
	public final Unit getUnit() {
		return unit.get();
	}
	
	protected final static MeasuredRadData transform(MeasuredRadData rad, Mat4 t) {			
		Vec3 pos = t.transformAsPoint(new Vec3(rad.position));
		return new MeasuredRadData(rad.value, pos, rad.direction, rad.date);
	}
	
	private boolean acceptDate(MeasuredRadData r, String date, SimpleDateFormat dateFormat) {		
		//all measurements are accepted regardless of date
		return true;		
	}

	protected final void reload() {	
		if (getWorld() != null) {
			measurements.set(loadMeasurements(getCsvDataAsInputStream()));
			
			Set<Long> dates = measurements.get().stream()				
					.map(m-> m.date != null ? m.date.getTime() : 0l)
					.collect(Collectors.toSet());
			
			SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormat.get());
						
			List<PropertyChoice> choices = new ArrayList<>();
			choices.add(new PropertyChoice("All", null));
			
			for (Long d : dates) {
				PropertyChoice choice = new PropertyChoice(dateFormat.format(new Date(d)));
				choices.add(choice);		
			}
			
			PropertyChoices dateChoices = new PropertyChoices(choices);			
			date.setChoices(dateChoices);		
		}
	}
	
	protected abstract InputStream getCsvDataAsInputStream();

	private ArrayList<MeasuredRadData> loadMeasurements(InputStream io) {		
		if (io == null) return new ArrayList<>();
		
		Map<String, Integer> csvType = new HashMap<>();		
		int i = 0;
		String[] specArray = csvSpec.get().split(",");
		for (String str : specArray) {
			csvType.put(str.trim(), i);
			i++;
		}
		
		ArrayList<MeasuredRadData> data = new ArrayList<>();
			
		try (BufferedReader in = new BufferedReader(new InputStreamReader(io))) {
			// Cleared only once a stream is open, so a null stream keeps the provider dirty and
			// the load is retried on the next request.
			dirty = false;
			
			for (int a = 0; a < headerLines.get(); a++) in.readLine();
			
			SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormat.get());

			String line = in.readLine();			
			while (line != null) {
				if (!line.trim().isEmpty()) {
					String[] s = line.trim().split(",");
					
				    float x = Float.parseFloat(s[csvType.get("x")]);	    
				    float y = csvType.get("y") != null ? Float.parseFloat(s[csvType.get("y")]): 0.0f;	    
				    float z = csvType.get("z") != null ? Float.parseFloat(s[csvType.get("z")]) : 0.0f;	    
				    
				    float value = Float.parseFloat(s[csvType.get("value")]);
				    // A date that does not match the pattern throws ParseException and stops
				    // loading.
				    Date date = csvType.get("date") != null ? parseDate(s[csvType.get("date")], dateFormat) : null;
				    Vector3f pos = new Vector3f(x, y, z);
				    
				    data.add(new MeasuredRadData(value, pos, null, date));
				}
			    line = in.readLine();
			}	    	    
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();			
		}	    	
	    
	    return data;
	}

	private Date parseDate(String dateString, SimpleDateFormat dateFormat) throws ParseException {
		return dateFormat.parse(dateString);
	}
	
	@Override
	public final List<? extends SimulationComponent> getDependantComponents() {
		return Collections.singletonList(this);
	}

	@Override
	public final List<MeasuredRadData> getMeasurementsAtTime(float time, KeyframedRadiationCalc krc) {
		// The object krc returns for this provider and time t is cast back to this class, then
		// asked for its measurements.
		CsvMeasurementProvider mp = (CsvMeasurementProvider) krc.createObjectWithClone(this, time);
		return mp.getMeasurements();		
	}	
}
