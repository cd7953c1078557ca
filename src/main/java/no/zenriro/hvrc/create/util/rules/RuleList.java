/*
 * Holds an ordered list of rules and runs their evaluation against a world, either on the calling
 * thread or in a background worker. It also keeps a Swing table model in step with the list. Each
 * structural edit (add, insert, remove, move) is wrapped in the model's notifyWillChange,
 * fireTableDataChanged and notifyHasChanged sequence, so rebuild listeners see a before and an
 * after. Added rules get one shared listener, which turns any change on a rule into a model
 * refresh and relays the event outward. Read-only and locked flags block edits, and the forced
 * flag lets destroy get past them.
 */
package no.zenriro.hvrc.create.util.rules;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.progress.ProgressLoader;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.vreng.application.Application;

public class RuleList {
	/**
	 * Copy-on-write lists iterate over a snapshot. The evaluation loops, including the one on the
	 * worker thread, therefore never throw ConcurrentModificationException if the list is edited
	 * at the same time.
	 */
	private final List<Rule> rules = new CopyOnWriteArrayList<Rule>();
	private final RuleTableModel tableModel = new RuleTableModel();
	/**
	 * One instance is shared by every added rule, so a change to any single rule refreshes the
	 * whole table.
	 */
	private PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			notifyModelChanged();
			for (PropertyChangeListener listener : listeners)
				listener.propertyChange(event);
		}
	};
	private final ListenerList<PropertyChangeListener> listeners = new ListenerList<PropertyChangeListener>();
	private boolean readOnly = false;
	private boolean isLocked = false;
	private boolean forced = false;

	public RuleTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Pushes the flag into every current rule, and add applies it to rules added later.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		for (Rule rule : rules)
			rule.readOnly.forceSet(readOnly);
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public void add(Rule rule) {
		// Edits are silently ignored while locked or read-only, with no exception and no
		// notification.
		if (isLocked || readOnly) return;
		rule.addWeakPropertyChangeListener(listener);
		tableModel.notifyWillChange();
		rules.add(rule);
		tableModel.fireTableDataChanged();
		tableModel.notifyHasChanged();
		rule.readOnly.forceSet(readOnly);
	}

	public void insert(int index, Rule rule) {
		if (isLocked || readOnly) return;
		// Clamps the index into 0..size. For example, with 3 rules an index of 7 becomes 3
		// (append) and an index of -2 becomes 0.
		int max = Math.max(0, Math.min(rules.size(), index));
		rule.addWeakPropertyChangeListener(listener);
		tableModel.notifyWillChange();
		rules.add(max, rule);
		tableModel.fireTableDataChanged();
		tableModel.notifyHasChanged();
	}

	public void remove(Rule rule) {
		// Removal while locked or read-only is allowed only when forced, and only destroy sets
		// forced. The rule is destroyed afterwards, so it must not be added again.
		if (rule == null || ((isLocked || readOnly) && !forced)) return;
		rule.removePropertyChangeListener(listener);
		tableModel.notifyWillChange();
		rules.remove(rule);
		tableModel.fireTableDataChanged();
		tableModel.notifyHasChanged();
		rule.destroy();
	}

	/**
	 * The batch form wraps all removals in a single willChange/hasChanged pair and one table
	 * refresh. Null entries are skipped, and an empty array does nothing.
	 */
	public void remove(Rule... rules) {
		if (rules.length == 0 || ((isLocked || readOnly) && !forced)) return;
		tableModel.notifyWillChange();
		for (Rule rule : rules) {
			if (rule == null) continue;
			rule.removePropertyChangeListener(listener);
			this.rules.remove(rule);
			rule.destroy();
		}
		tableModel.fireTableDataChanged();
		tableModel.notifyHasChanged();
	}

	public List<Rule> getAll() {
		// Returns a copy, so callers cannot change the list without going through the methods that
		// fire notifications.
		return new ArrayList<Rule>(rules);
	}

	public Rule get(int index) {
		// An out-of-range index gives null instead of an exception.
		return index < 0 || index >= rules.size() ? null : rules.get(index);
	}

	public int indexOf(Rule rule) {
		return rules.indexOf(rule);
	}

	public int size() {
		return rules.size();
	}

	public void addWeakPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addWeakListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removeListener(listener);
	}

	public void destroy() {
		// Forcing lets the batch remove run even on a locked or read-only list, and the flag is
		// reset straight after. The final clear empties whatever is left.
		forced = true;
		remove(rules.toArray(new Rule[rules.size()]));
		forced = false;
		rules.clear();
	}

	public void evaluate(NeoWorld world) {
		// A locked list skips evaluation completely, and no listener is told. Inactive rules are
		// skipped, and hasBeenEvaluated fires once after the whole pass.
		if (isLocked) return;
		long startTime = System.currentTimeMillis();
		for (Rule rule : rules) {
			if (!rule.active.get()) continue;
			rule.evaluate(world);
		}
		if (CREATEVersion.DEBUG)
			System.err.println("Elapsed time for evaluation: "
					+ (System.currentTimeMillis() - startTime) + " millis");
		tableModel.notifyHasBeenEvaluated();
	}

	/**
	 * The same loop runs in construct, off the calling thread, with finished following it.
	 * Progress is shown only when requested and when the application is a ProgressLoader.
	 * hasBeenEvaluated fires from the worker after each rule, and once more in finished.
	 */
	public void evaluateInSwingWorker(final NeoWorld neoWorld, final boolean showProgressDialog) {
		if (isLocked) return;
		SwingWorker worker = new SwingWorker() {
			long startTime;
			ProgressLoader progressLoader;
			Object loadKey;
			
			@Override
			public Object construct() {
				Application application = neoWorld.getWorld().getApplication();
				if (showProgressDialog && application instanceof ProgressLoader) {
					progressLoader = (ProgressLoader) application;
					// loadKey marks the overall progress entry and is stopped in finished. Each
					// per-rule token is stopped right after that rule is evaluated.
					loadKey = progressLoader.startProgress(RulesI18N.get("Evaluating"));
				}
				// Set in construct and read in finished, for the debug timing.
				startTime = System.currentTimeMillis();
				for (Rule rule : rules) {
					if (!rule.active.get()) continue;
					Object token = null;
					if (showProgressDialog && progressLoader != null) {
						token = progressLoader.startProgress(RulesI18N.get("Evaluating") + " "
								+ RulesI18N.get("Rule") + ": "
								+ rule.toString());
					}
					rule.evaluate(neoWorld);
					tableModel.notifyHasBeenEvaluated();
					if (showProgressDialog && token != null)
						progressLoader.stopProgress(token);
				}
				return null;
			}

			@Override
			public void finished() {
				if (CREATEVersion.DEBUG)
					System.err.println("Elapsed time for evaluation: "
							+ (System.currentTimeMillis() - startTime)
							+ " millis");
				tableModel.notifyHasBeenEvaluated();
				if (showProgressDialog && progressLoader != null && loadKey != null)
					progressLoader.stopProgress(loadKey);
			}
		};
		worker.start();
	}

	public Rule.Status evaluate(Rule rule, NeoWorld world) {
		// While locked, returns the rule's current status without evaluating it.
		if (isLocked) return rule.status.get();
		Rule.Status status = rule.evaluate(world);
		tableModel.notifyHasBeenEvaluated();
		return status;
	}

	public void setAllActive(boolean active) {
		if (isLocked) return;
		for (Rule rule : rules)
			setActive(rule, active);
	}

	public void setActive(Rule rule, boolean active) {
		if (isLocked) return;
		rule.active.set(active);
	}

	/**
	 * Takes the rule out, then reinserts it at index+offset, clamped against the shortened list.
	 * For example, with 4 rules, index 1 and offset -3 give max(0, min(3, -2)) = 0, so the rule
	 * goes to the top. Index 2 and offset 5 give min(3, 7) = 3, so it goes to the end. An invalid
	 * index does nothing.
	 */
	void moveRule(int index, int offset) {
		if (index >= 0 && index < rules.size()) {
			tableModel.notifyWillChange();
			Rule rule = rules.remove(index);
			int max = Math.max(0, Math.min(rules.size(), index + offset));
			rules.add(max, rule);
			tableModel.fireTableDataChanged();
			tableModel.notifyHasChanged();
		}
	}

	/**
	 * Called by the shared rule listener, so each rule property change becomes a full table
	 * refresh between the two rebuild notifications.
	 */
	protected void notifyModelChanged() {
		tableModel.notifyWillChange();
		tableModel.fireTableDataChanged();
		tableModel.notifyHasChanged();
	}

	/**
	 * Reads straight from the outer live list, with four columns: name, rule class simple name,
	 * status and active flag.
	 */
	public class RuleTableModel extends AbstractTableModel {
		private static final int RULE_DESCRIPTION_COLUMN = 0;
		private static final int RULE_CLASS_NAME_COLUMN = 1;
		private static final int STATUS_COLUMN = 2;
		private static final int ACTIVE_COLUMN = 3;
		/**
		 * Rebuild listeners get willChange before an edit, hasChanged after the table refresh, and
		 * hasBeenEvaluated after evaluation.
		 */
		public ListenerList<RebuildListener> listeners = new ListenerList<RebuildListener>();

		void notifyWillChange() {
			for (RebuildListener listener : listeners)
				listener.willChange();
		}

		void notifyHasChanged() {
			for (RebuildListener listener : listeners)
				listener.hasChanged();
		}

		void notifyHasBeenEvaluated() {
			for (RebuildListener listener : listeners)
				listener.hasBeenEvaluated();
		}

		public int getRowCount() {
			return rules.size();
		}

		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex == RULE_DESCRIPTION_COLUMN)
				return RulesI18N.get("Rule_Name");
			if (columnIndex == RULE_CLASS_NAME_COLUMN)
				return RulesI18N.get("Rule_Type");
			if (columnIndex == STATUS_COLUMN)
				return RulesI18N.get("Status");
			if (columnIndex == ACTIVE_COLUMN)
				return RulesI18N.get("Active");
			return "";
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class getColumnClass(int columnIndex) {
			if (columnIndex == STATUS_COLUMN)
				return Rule.Status.class;
			else if (columnIndex == ACTIVE_COLUMN)
				return Boolean.class;
			return String.class;
		}

		@SuppressWarnings("unchecked")
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Unlike RuleList.get, an invalid row throws here instead of returning null.
			Rule rule = rules.get(rowIndex);
			if (columnIndex == RULE_DESCRIPTION_COLUMN)
				return rule.name.get();
			if (columnIndex == RULE_CLASS_NAME_COLUMN)
				return rule.getClass().getSimpleName();
			if (columnIndex == STATUS_COLUMN)
				return rule.status.get();
			if (columnIndex == ACTIVE_COLUMN)
				return rule.active.get();
			return "";
		}

		public boolean isCellEditable(int row, int column) {
			// && binds tighter than ||, so this means: the name column when not read-only, or the
			// active column even when read-only. Nothing is editable while locked.
			return (column == RULE_DESCRIPTION_COLUMN && !readOnly || column == ACTIVE_COLUMN)
					&& !isLocked;
		}

		@SuppressWarnings("unchecked")
		public void setValueAt(Object value, int row, int column) {
			if (isLocked) return;
			Rule rule = rules.get(row);
			// The value is cast to match getColumnClass. The status and class columns are ignored.
			if (column == RULE_DESCRIPTION_COLUMN)
				rule.name.set((String) value);
			if (column == ACTIVE_COLUMN)
				rule.active.set((Boolean) value);
		}
	}

	public interface RebuildListener {
		public void willChange();

		public void hasChanged();

		public void hasBeenEvaluated();
	}
}
