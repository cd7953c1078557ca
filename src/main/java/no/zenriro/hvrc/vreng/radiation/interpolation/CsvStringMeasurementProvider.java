/*
 * Takes CSV text from the Data property instead of a file. The string is encoded as UTF-8 bytes
 * for the inherited loader, and each edit to it triggers a reload.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import no.zenriro.hvrc.property.Property;

public class CsvStringMeasurementProvider extends CsvMeasurementProvider {
	public final Property<String> data = addObjectProperty("Data", "");	
	
	@Override
	protected void propertyChange(PropertyChangeEvent pce) {
		super.propertyChange(pce);
		if (pce.getSource() == data) reload();
	}
	
	@Override
	protected InputStream getCsvDataAsInputStream() {
		try {
			return new ByteArrayInputStream(data.get().getBytes("utf-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
