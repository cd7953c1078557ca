/*
 * Holds pairs of method signature and call, and dispatches queued call data to them in priority
 * order. invoke groups the queued data by signature, sorts the pairs by ascending priority, and
 * calls each pair once per matching data item; when not running, only calls marked to run in the
 * editor fire. Duplicate signatures stay as separate entries, and get returns the first match in
 * the current order.
 */
package no.zenriro.hvrc.vreng.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SortedMethods implements Iterable<SortedMethods.PriorityMethod> {

	public static class PriorityMethod implements Comparable<PriorityMethod> {
		public MethodSignature sig;
		public MethodCall call;

		public PriorityMethod(MethodSignature sig, MethodCall call) {
			this.sig = sig;
			this.call = call;
		}

		@Override
		public int compareTo(PriorityMethod rhs) {
			// Ascending priority: a call with priority 0 runs before one with priority 5.
			return this.call.getPriority() - rhs.call.getPriority();
		}

		@Override
		public String toString()
		{
			return sig.getMethodName();
		}
	}

	List<PriorityMethod> priorityMethods = new ArrayList<SortedMethods.PriorityMethod>();

	
	public SortedMethods() {
	}
	
	/**
	 * Copies only the list; the pair objects themselves are shared with the other instance.
	 */
	public SortedMethods(SortedMethods other)
	{
		this.priorityMethods.addAll(other.priorityMethods);
	}

	public void add(Map<MethodSignature, MethodCall> methods)
	{
		for (Map.Entry<MethodSignature, MethodCall> e : methods.entrySet())
		{
			add(e.getKey(), e.getValue());
		}
	}
	
	public void add(MethodSignature sig, MethodCall call)
	{
		priorityMethods.add(new PriorityMethod(sig, call));
	}


	public void add(List<PriorityMethod> methods)
	{
		priorityMethods.addAll(methods);
	}
	
	public void add(SortedMethods sortedMethods)
	{
		priorityMethods.addAll(sortedMethods.priorityMethods);
	}

	public void clear()
	{
		priorityMethods.clear();
	}
	
	public MethodCall get(MethodSignature sig) {
		for (PriorityMethod pm : this) {
			if (pm.sig.equals(sig)) {
				return pm.call;
			}
		}
		return null;
	}

	public int size()
	{
		return priorityMethods.size();
	}
	
	public void invoke(List<MethodCallData> callData, boolean running) {

		Map<MethodSignature, List<MethodCallData>> sigToArgs = new HashMap<MethodSignature, List<MethodCallData>>();
		for (MethodCallData md : callData) {
			List<MethodCallData> args = sigToArgs.get(md.signature);
			if (args == null) {
				args = new ArrayList<MethodCallData>();
				sigToArgs.put(md.signature, args);
			}
			args.add(md);
		}

		// Sorting reorders the stored list itself, so later iteration and get see the sorted
		// order; Collections.sort is stable, so equal priorities keep their insertion order.
		Collections.sort(priorityMethods);

		for (PriorityMethod pm : priorityMethods) {
			List<MethodCallData> args = sigToArgs.get(pm.sig);
			if (args != null) {
				for (MethodCallData md : args) {
					if (running || pm.call.runInEditor())
					{
						pm.call.invoke(md.args);
					}
				}
			}
		}
	}

	@Override
	public Iterator<PriorityMethod> iterator() {
		return priorityMethods.iterator();
	}
	
	@Override
	public String toString()
	{
		return priorityMethods.toString();
	}
}
