/*
 * Builds a preferences tab from the categories and typed properties declared on a Builder and
 * keeps them in step with UserPreferences. The constructor gathers every property, loads stored
 * values into them, then lays out check boxes for Boolean properties and bound text fields for
 * Float properties. apply() writes each property back as text and calls applyListener.
 * Per-property user data holds the tooltip, an optional NumberFormat and the IO converter.
 */
package no.zenriro.hvrc.utils.preferences;

import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.property.ui.JTextFieldFloatBinding;

public class GenericPreferencesTab implements PreferenceTab
{
	private Builder builder;
	private UserPreferences prefs;

	private final JPanel centerPanel = new JPanel(new MigLayout("fill"));

	/**
	 * Flat list of every property in category order; apply and updateFields work from it.
	 */
	private final List<Property> allProperties = new ArrayList<>();
	
	public static final IO DEFAULT_IO = new DefaultIO();

	private GenericPreferencesTab(Builder builder, UserPreferences prefs)
	{
		this.builder = builder;
		this.prefs = prefs;

		JPanel container = new JPanel(new MigLayout("fill, insets 0", "[]20[]"));
		container.setOpaque(false);

		for (Category cat : builder.categoryList)
		{
			for (Property p : cat.properties)
			{
				allProperties.add(p);
			}
		}

		// Values are loaded before any widgets are built, so each check box and text field starts
		// from the stored value rather than the default.
		updateFields();
		
		for (Category cat : builder.categoryList)
		{
			if (!cat.properties.isEmpty())
			{
				if (cat != builder.categoryList.get(0))
				{
					container.add(new JLabel(), "h 14, wrap");
				}

				// The category name fills the first column beside its first property; later
				// properties get an empty label there so the columns stay aligned.
				container.add(new JLabel(cat.name));

				for (Property p : cat.properties)
				{
					if (p != cat.properties.get(0))
					{
						container.add(new JLabel());
					}
					
					// Only Boolean and Float properties get a widget; properties of other types
					// get no row of their own.
					if (Boolean.class.equals(p.getType()))
					{
						JCheckBox cb = new JCheckBox(new BooleanAction(p));
						cb.setContentAreaFilled(false);
						setToolTip(p, cb);
						container.add(cb, "span 2, wrap");
					}
					else if (Float.class.equals(p.getType()))
					{
						JTextField tf = new JTextField();
						JLabel label = new JLabel();
						label.setLabelFor(tf);
						label.setText(p.getDisplayName() + ":");
						label.setRequestFocusEnabled(false);
						label.setVerifyInputWhenFocusTarget(false);
						setToolTip(p, label);

						tf.setHorizontalAlignment(SwingConstants.RIGHT);
						tf.setText("" + p.get());
						tf.setMinimumSize(new Dimension(100, 1));

						Object nf = p.getUserData(NumberFormat.class);
						// Uses the property's own NumberFormat when one is set, otherwise the
						// binding's default format.
						if (!(nf instanceof NumberFormat))
						{
							nf = JTextFieldFloatBinding.DEFAULT_NUMBER_FORMAT;
						}
						
						new JTextFieldFloatBinding(tf, p, (NumberFormat) nf);

						container.add(label);
						container.add(tf, "wrap");
					}
				}
			}
		}

		if (builder.showRestartWarning)
		{
			JLabel warning = new JLabel(PreferencesI18N.get("This_application_must_be_restarted_for_changes_to_take_effect"));
			warning.setFont(warning.getFont().deriveFont(warning.getFont().getSize() - 1f));
			warning.setLabelFor(container);
			container.add(warning, "gap top 20, dock south, center");
		}

		centerPanel.setOpaque(false);
		centerPanel.add(container, "center");
	}

	private void setToolTip(Property p, JComponent c)
	{
		// The tooltip is set only when the stored value is a String, so a null tooltip leaves the
		// component without one.
		Object d = p.getUserData("tooltip");
		if (d instanceof String)
		{
			c.setToolTipText((String) d);
		}
	}

	public String getTitle()
	{
		return builder.title;
	}

	public JComponent getComponent()
	{
		return centerPanel;
	}

	public void apply()
	{
		for (Property p : allProperties)
		{
			// Each value becomes text through its IO; for example, a Float of 2.5 with DefaultIO
			// is stored as "2.5" under the property name.
			String value = getIO(p).toString(p);
			prefs.setProperty(p.getName(), value);
		}
		if (applyListener != null)
		{
			// The listener runs only after every property has been stored, and it receives the
			// whole list.
			applyListener.accept(allProperties);
		}
	}

	@Override
	public void updateFields()
	{
		for (Property p : allProperties)
		{
			String value = prefs.getProperty(p.getName());
			// A key missing from the preferences leaves the property at its current value, such as
			// its default.
			if (value != null)
			{
				getIO(p).fromString(p, value);
			}
		}
	}

	private IO getIO(Property p)
	{
		Object io = p.getUserData(IO.class);

		// property() called without an IO stores null, which falls back to DEFAULT_IO here.
		return io == null ? DEFAULT_IO : (IO) io;
	}

	public static class Builder
	{
		final String title;
		final List<Category> categoryList = new ArrayList<>();
		boolean showRestartWarning;

		public Builder(String title)
		{
			this.title = title;
		}

		public void showRestartWarning(boolean b)
		{
			showRestartWarning = b;
		}

		/**
		 * Properties always join the most recently added category, so category() must be called
		 * before the first property() call.
		 */
		public Builder category(String string)
		{
			categoryList.add(new Category(string));

			return this;
		}

		public Property property(String name, String displayName, String tooltip, Class type, Object defaultValue)
		{
			return property(name, displayName, tooltip, type, defaultValue, null);
		}

		public Property floatProperty(String name, String displayName, String tooltip, float defaultValue, NumberFormat nf)
		{
			Property p = createProperty(name, displayName, tooltip, Float.class, defaultValue, DEFAULT_IO);
			p.setUserData(NumberFormat.class, nf);
			return p;
		}

		public Property property(String name, String displayName, String tooltip, Class type, Object defaultValue, IO io)
		{
			return createProperty(name, displayName, tooltip, type, defaultValue, io);
		}

		private Property createProperty(String name, String displayName, String tooltip, Class type, Object defaultValue, IO io)
		{
			// If no category exists yet, get(-1) throws IndexOutOfBoundsException.
			Category cat = categoryList.get(categoryList.size() - 1);

			Property p = new Property // @formatter:off
					(	null, 
						null, 
						name,
						new ObjectSetGet(type, defaultValue)
					) // @formatter:on
			;
			p.setDisplayName(displayName);
			p.setUserData(IO.class, io);
			p.setUserData("tooltip", tooltip);

			cat.properties.add(p);

			return p;
		}

		public GenericPreferencesTab create()
		{
			return new GenericPreferencesTab(this, UserPreferences.getPrefs());
		}
	}

	static class Category
	{
		final String name;

		final List<Property> properties = new ArrayList<>();

		public Category(String name)
		{
			this.name = name;
		}
	}

	interface IO
	{
		public String toString(Property p);

		public void fromString(Property p, String value);
	}

	static class DefaultIO implements IO
	{
		@Override
		public String toString(Property p)
		{
			return "" + p.get();
		}

		@Override
		public void fromString(Property p, String value)
		{
			// Boolean.valueOf gives false for any text other than "true" in any case.
			// Float.valueOf throws NumberFormatException on text that isn't a number. Values of
			// other types are left unchanged.
			if (Boolean.class.equals(p.getType()))
				p.set(Boolean.valueOf(value));
			else if (Float.class.equals(p.getType()))
				p.set(Float.valueOf(value));
		}
	}
	
	public Consumer<List<Property>> applyListener = null;
}
