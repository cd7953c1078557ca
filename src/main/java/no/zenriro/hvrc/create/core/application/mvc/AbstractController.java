package no.zenriro.hvrc.create.core.application.mvc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relays every change from registered models to all registered views, and pushes values into
 * models through reflectively found setters.
 */
public abstract class AbstractController implements PropertyChangeListener {
	private static final Logger log = Logger.getLogger(AbstractController.class.getName());

	private ArrayList<AbstractView> registeredViews = new ArrayList<>();
	private ArrayList<AbstractModel> registeredModels = new ArrayList<>();
        
	
	/**
	 * Adds a model to this controller and registers this controller as a
	 * {@link PropertyChangeListener} on that model.
	 * 
	 * @param model
	 *            The {@link AbstractModel} to add
	 */
	public void addModel(AbstractModel model) {
            log.log(Level.FINE, "Model added {0}", model);
            // There is no duplicate check. Adding a model twice registers this listener twice, so
            // views receive each change twice.
            registeredModels.add(model);
            model.addPropertyChangeListener(this);
	}

	/**
	 * Removes a model from this controller and removes the registering of this controller as a
	 * {@link PropertyChangeListener} on that model.
	 * 
	 * @param model
	 *            The {@link AbstractModel} to remove
	 */
	public void removeModel(AbstractModel model) {
		boolean removed = registeredModels.remove(model);
                model.removePropertyChangeListener(this);
		log.log(Level.FINE, "Remove model {0} (Actually removed: {1})", new Object[] { model, removed });
	}

	/**
	 * Adds a view to this controller.
	 * 
	 * @param view
	 *            The {@link AbstractView} to add
	 */
	public void addView(AbstractView view) {
		this.registeredViews.add(view);
	}

	/**
	 * Removes a view from this controller. 
	 * 
	 * @param view
	 *            The {@link AbstractView} to remove
	 */
	public void removeView(AbstractView view) {
		this.registeredViews.remove(view);
	}
	
	/**
	 * This method is called when the value on a registered model was changed. 
	 * This method pass on the change to all registered views and can therefore be extended
	 * with generic handling of property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent changeEvent) {
            log.log(Level.FINER,"{0}", changeEvent);
            // Views are notified in the order they were added. Adding or removing a view from
            // inside modelPropertyChange throws ConcurrentModificationException.
            registeredViews.forEach(view -> {
                view.modelPropertyChange(changeEvent);
            });
	}

	protected void setModelProperty(String propertyName, Object newValue) {
		for (AbstractModel model:registeredModels){
			try {
				// A model without the setter fails here and is logged per model without reaching
				// the caller.
				Method method = findSetter(model.getClass(), "set" + propertyName, newValue);
				method.setAccessible(true);
				log.log(Level.FINE, "{0}\n{1}", new Object[]{method, newValue});

				method.invoke(model, newValue);
			} catch (Exception e) {
				log.log(Level.SEVERE, e.toString(), e);
			}
		}
	}

	/**
	 * A single argument resolves to the overload above.
	 */
	protected void setModelProperty(String propertyName, Object... newValue) {
		StringBuffer d = new StringBuffer();
		Class[] classes =  new Class[newValue.length];
		for (int i=0; i<newValue.length; i++){
			classes[i] = newValue[i] == null ? Object.class : newValue[i].getClass();
			d.append(newValue[i]);
			d.append(" (");
			d.append(classes[i].getSimpleName());
			d.append("), ");
		}
		String description = d.toString();
		for (AbstractModel model:registeredModels){
			try {
				Method method = findSetter(model.getClass(), "set" + propertyName, newValue);
				method.setAccessible(true);
				log.log(Level.FINE, "{0}\n{1}", new Object[]{method, description});

				// The array is spread as the setter's arguments.
				method.invoke(model, newValue);
			} catch (Exception e) {
				log.log(Level.SEVERE, e.toString(), e);
			}
		}
	}

	/**
	 * The setter on the class or a superclass whose parameters take the values: a primitive takes
	 * its wrapper, a class its subclasses, and any but a primitive takes null.
	 */
	private static Method findSetter(Class<?> type, String name, Object... values) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] p = m.getParameterTypes();
				boolean takes = m.getName().equals(name) && p.length == values.length;
				for (int i = 0; takes && i < p.length; i++) {
					takes = values[i] == null ? !p[i].isPrimitive() : MethodType.methodType(p[i]).wrap().returnType().isInstance(values[i]);
				}
				if (takes) {
					return m;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	protected void setModelProperty(String propertyName, Class[] classes, Object[] newValue) {
		StringBuffer d = new StringBuffer();
		// A mismatch is only logged. The lookup still runs, and invoke then fails and is logged
		// for each model.
		if (classes.length != newValue.length) {
			log.log(Level.SEVERE, "Number of classes ({0}) does not match number of values ({1})", new Object[]{classes.length, newValue.length});
		} else {
			for (int i = 0; i < classes.length; i++) {
				d.append(newValue[i]);
				d.append(" (");
				d.append(classes[i].getSimpleName());
				d.append("), ");
			}
		}
		String description = d.toString();
		for (AbstractModel model:registeredModels){
			try {
				Method method = model.getClass().getDeclaredMethod("set" + propertyName, classes);
				method.setAccessible(true);
				log.log(Level.FINE, "{0}\n{1}", new Object[]{method, description});

				method.invoke(model, newValue);
			} catch (Exception e) {
				log.log(Level.SEVERE, e.toString(), e);
			}
		}
	}
}
