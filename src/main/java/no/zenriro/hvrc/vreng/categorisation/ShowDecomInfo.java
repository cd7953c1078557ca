/*
 * Shows radiological and decommissioning information for a clicked simulation object, either
 * inside the application's DecomUI or in this component's own dialog. A click is first lifted to
 * the enclosing pick group. getPanel then stacks collapsible panes in this order: averages
 * computed from the sample components on the object's children, categories derived from those
 * averages, the object's own decommissioning components (collapsed), and its children's components
 * without PhysicalProperties (expanded). getHtml and getPanel2 render the same data as an HTML
 * page instead.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.PickSettings;

public class ShowDecomInfo extends SimulationComponent {

	/**
	 * Created on the first show call and kept afterwards; closing only hides it, so later clicks
	 * refill and reshow the same window.
	 */
	private JDialog dialog;

	/**
	 * Demo entry point: renders the HTML view of a new object created with a PhysicalProperties
	 * component in a standalone frame, with no DecomUI involved.
	 */
	public static void main(String[] args) {
		SimulationObject object = SimulationObject.create(PhysicalProperties.class);
		JEditorPane editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.setText(getHtml(object));
		UIUtils.showComponentInJFrame(editorPane);
	}

	/**
	 * Runs on a click in the scene. It uses the DecomUI found through the application, with that
	 * UI's categorization parameters, and falls back to the private dialog with default parameters
	 * when none is registered.
	 */
	@EventMethod
	public void objectClicked(MouseEvent e, SimulationObject o) {
		// Get group in case a group member was clicked
		o = getGroup(o);
		DecomUI decomUI = getWorld().getApplication().get(DecomUI.class);
		if (decomUI != null) {
			decomUI.showObjectInformation(getPanel(o, decomUI.categorizationParameters));
		} else {
			show(o);
		}
	}

	/**
	 * Walks from o up through its parents and returns the first object, o included, whose
	 * PickSettings has group set; objects without PickSettings are passed over. If no object on
	 * the chain qualifies, o itself is returned.
	 */
	SimulationObject getGroup(SimulationObject o) {
		SimulationObject current = o;
		while (current != null) {
			PickSettings pickSettings = current.getComponent(PickSettings.class);
			if (pickSettings != null && pickSettings.group.get()) {
				return current;
			}
			current = current.getParent();
		}
		return o;
	}

	private void show(SimulationObject o) {
		if (dialog == null) {
			dialog = new JDialog(getWorld().getFrame(), "Filter", false);
			dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			dialog.pack();
			dialog.setLocationRelativeTo(getWorld().getFrame());
		}
		// The previous panel is removed and the dialog repacked on every call, so its size follows
		// the new content.
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(getPanel(o, PropertyOwnerFactory.create(CategorizationParameters.class)));
		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * The first two panes are computed here rather than read from components, so they reflect the
	 * current sample values each time the panel is built.
	 */
	public static JComponent getPanel(SimulationObject o, CategorizationParameters categorizationParameters) {
		Panes panes = new Panes();
		panes.add(calculateRadiologicalProperties(o), false);
		panes.add(calculateObjectCategorization(o, categorizationParameters), false);

		for (Class<? extends SimulationComponent> componentType : FilterParameters.getDecomTypes()) {
			panes.addAll(o.getComponents(componentType), false);
		}
		for (SimulationObject child : o.getTransform().getChildObjects()) {
			// PhysicalProperties is dropped for children, so only o's own physical properties are
			// listed, and child panes start expanded.
			for (Class<? extends SimulationComponent> componentType : ArrayUtils
					.remove(FilterParameters.getDecomTypes(), PhysicalProperties.class)) {
				panes.addAll(child.getComponents(componentType), true);
			}
		}

		JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setViewportView(panes.panes);
		// The object's name sits in the column header, so it stays in view while the panes scroll
		// vertically.
		scrollPane.setColumnHeaderView(
				new no.zenriro.hvrc.vred.ui.inspector.Header(o.getName(), SimulationObject.class));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Recomputes the radiological averages and maps the volume values through limit and the
	 * surface values through surfaceLimit. The waste category is the larger, by value, of the two
	 * concentration categories, and on a tie the surface one is taken. For example, concentration
	 * categories with values 2 and 1 give the volume one. The total activity and surface activity
	 * categories are only reported.
	 */
	private static PropertyOwner calculateObjectCategorization(SimulationObject o,
			CategorizationParameters categorizationParameters) {
		ObjectCategory c = PropertyOwnerFactory.create(ObjectCategory.class);

		RadiologicalProperties radiologicalProperties = calculateRadiologicalProperties(o);

		Category activityCategory = CategorizationVisualisation.categorize(categorizationParameters.limit,
				radiologicalProperties.activity.get());
		Category activityConcentrationCategory = CategorizationVisualisation.categorize(
				categorizationParameters.limit,
				radiologicalProperties.activityConcentration.get());
		Category surfaceActivityCategory = CategorizationVisualisation.categorize(
				categorizationParameters.surfaceLimit, radiologicalProperties.surfaceActivity.get());
		Category surfaceActivityConcentrationCategory = CategorizationVisualisation.categorize(
				categorizationParameters.surfaceLimit,
				radiologicalProperties.surfaceActivityConcentration.get());

		c.activityCategory.set(activityCategory.toString());
		c.activityConcentrationCategory.set(activityConcentrationCategory.toString());
		c.surfaceActivityCategory.set(surfaceActivityCategory.toString());
		c.surfaceActivityConcentrationCategory.set(surfaceActivityConcentrationCategory.toString());

		Category max;
		if (activityConcentrationCategory.value > surfaceActivityConcentrationCategory.value) {
			max = activityConcentrationCategory;
		} else {
			max = surfaceActivityConcentrationCategory;
		}

		c.radiologicalWasteCategory.set(max.toString());

		return c;
	}

	/**
	 * Alternative HTML view wrapped in a scroll pane that, unlike getPanel, can also scroll
	 * horizontally.
	 */
	public static JComponent getPanel2(SimulationObject o) {
		JEditorPane editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.setText(getHtml(o));
		return new JScrollPane(editorPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	/**
	 * Writes one heading and one table per property owner, in the same order as getPanel, and also
	 * prints the finished markup to standard output before returning it.
	 */
	public static String getHtml(SimulationObject o) {
		StringBuilder sb = new StringBuilder();

		sb.append("<html><style></style><body>");
		generatePropertyOwnerHtml(sb, calculateRadiologicalProperties(o));
		generateHtml(sb, o, FilterParameters.getDecomTypes());
		for (SimulationObject child : o.getTransform().getChildObjects()) {
			generateHtml(sb, child, ArrayUtils
					.remove(FilterParameters.getDecomTypes(), PhysicalProperties.class));
		}
		sb.append("</body></html>");
		System.out.println(sb.toString());
		return sb.toString();
	}

	private static void generateHtml(StringBuilder sb, SimulationObject o,
			Class<? extends SimulationComponent>[] componentTypes) {
		for (Class<? extends SimulationComponent> componentType : componentTypes) {
			generatePropertyOwnerListHtml(sb, o.getComponents(componentType));
		}
	}

	private static void generatePropertyOwnerListHtml(StringBuilder sb,
			List<? extends PropertyOwner> propertyOwners) {
		for (PropertyOwner poc : propertyOwners) {
			generatePropertyOwnerHtml(sb, poc);
		}
	}

	private static void generatePropertyOwnerHtml(StringBuilder sb, PropertyOwner poc) {
		sb.append("<h1>").append(poc.getClass().getSimpleName()).append("</h1>\n");
		generateHtmlTable(sb, poc);
	}

	/**
	 * Each row pairs a property name with its value's string form; a property called name, in any
	 * letter case, is left out.
	 */
	private static void generateHtmlTable(StringBuilder sb, PropertyOwner poc) {
		sb.append("<table>");
		for (Property p : poc) {
			if ("name".equalsIgnoreCase(p.getName())) {
				continue;
			}
			sb.append("<tr>").append("<td height=\"5px\">").append(p.getName()).append("</td>").append("<td>")
					.append(p.get()).append("</td>").append("</tr>\n");
		}
		sb.append("</table>");
	}

	/**
	 * Averages sample values found among the children of o. Surface activity averages the Activity
	 * of SurfaceContamination components plus the cps of PitData on o itself, and volume activity
	 * does the same with CoreSample and VolumeSample. The concentration averages use
	 * SpecificActivity the same way; the volume one again adds PitData cps, the surface one does
	 * not. Every value counts equally, so 10, 20 and 30 average to 20.
	 */
	public static RadiologicalProperties calculateRadiologicalProperties(SimulationObject o) {
		RadiologicalProperties rp = new RadiologicalProperties();
		List<SimulationObject> children = o.getTransform().getChildObjects();

		// Surface activities
		{
			List<Property> surfaceContaminations = Search
					.search(children, SurfaceContamination.class, "Activity").properties();
			surfaceContaminations
					.addAll(Search.search(Arrays.asList(o), PitData.class, "cps").properties());
			rp.surfaceActivity.set(average(sumDouble(getValues(surfaceContaminations)),
					surfaceContaminations.size()));

			List<Property> surfaceContaminationsS = Search
					.search(children, SurfaceContamination.class, "SpecificActivity").properties();
			rp.surfaceActivityConcentration.set(average(
					sumDouble(getValues(surfaceContaminationsS)), surfaceContaminationsS.size()));
		}

		// Activities
		{
			List<Property> coreSamples = Search.search(children, CoreSample.class, "Activity")
					.properties();
			coreSamples.addAll(
					Search.search(children, VolumeSample.class, "Activity").properties());
			coreSamples.addAll(
					Search.search(Arrays.asList(o), PitData.class, "cps").properties());
			rp.activity.set(
					average(sumDouble(getValues(coreSamples)), coreSamples.size()));

			List<Property> coreSamplesS = Search.search(children, CoreSample.class, "SpecificActivity")
					.properties();
			coreSamplesS.addAll(
					Search.search(children, VolumeSample.class, "SpecificActivity")
							.properties());
			coreSamplesS.addAll(
					Search.search(Arrays.asList(o), PitData.class, "cps").properties());
			rp.activityConcentration.set(average(sumDouble(getValues(coreSamplesS)),
					coreSamplesS.size()));
		}
		return rp;
	}

	/**
	 * Guards an empty sample list: an n of 0 gives 0 instead of the NaN that 0.0 / 0 would
	 * produce.
	 */
	private static double average(double sum, int n) {
		return (n != 0 ? sum / n : 0);
	}

	/**
	 * Every value must be a Double. The raw cast only defers the type check to the loop, where
	 * another type throws ClassCastException and a null fails unboxing with NullPointerException.
	 */
	private static double sumDouble(List<Object> list) {
		double sum = 0;
		for (double d : (List<Double>) (List) list) {
			sum += d;
		}
		return sum;
	}

	private static List<Object> getValues(Collection<Property> propertys) {
		return propertys.stream().map(p -> p.get()).collect(Collectors.toList());
	}

	/**
	 * Holds the category names shown in the info panel. Each starts as Low until
	 * calculateObjectCategorization overwrites all five with Category.toString values.
	 */
	public static class ObjectCategory extends DefaultPropertyOwner {
		public final Property<String> radiologicalWasteCategory = addObjectProperty(
				"RadiologicalWasteCategory", "Low");

		public final Property<String> activityConcentrationCategory = addObjectProperty(
				"ActivityConcentrationCategory", "Low");
		public final Property<String> surfaceActivityConcentrationCategory = addObjectProperty(
				"SurfaceActivityConcentrationCategory", "Low");

		public final Property<String> activityCategory = addObjectProperty("ActivityCategory",
				"Low");
		public final Property<String> surfaceActivityCategory = addObjectProperty(
				"SurfaceActivityCategory", "Low");
	}

	static class Panes {
		public final CollapsablePanes panes = new CollapsablePanes();

		void addAll(List<? extends PropertyOwner> poList, boolean expanded) {
			for (PropertyOwner po : poList) {
				add(po, expanded);
			}
		}

		void add(PropertyOwner po, boolean expanded) {
			panes.add(getCollapsablePane(po, expanded), "growx, push, wrap");
		}

		/**
		 * Adds a label pair, display name then value text, for each property shown in the editor,
		 * skipping one named exactly Name; null values appear as null. The header label is bold
		 * and two points larger than the default font.
		 */
		private JComponent getCollapsablePane(PropertyOwner po, boolean expanded) {
			CollapsablePanes panes2 = new CollapsablePanes();
			for (Property p : po) {
				if (p.showInEditor && !"Name".equals(p.getName())) {
					panes2.add(new JLabel(p.getDisplayName()));
					panes2.add(new JLabel(p.get() + ""));
				}
			}
			JLabel label = new JLabel(po.getClass().getSimpleName());
			Font font = label.getFont();
			label.setFont(font.deriveFont(font.BOLD, font.getSize() + 2));
			CollapsableHeader collapsableHeader = new CollapsableHeader(label);
			CollapsablePane collapsablePane = new CollapsablePane(collapsableHeader, panes2, expanded);
			return collapsablePane;
		}

	}

}
