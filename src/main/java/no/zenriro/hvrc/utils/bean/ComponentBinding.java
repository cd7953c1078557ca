/*
 * Keeps a Swing component or model and one bean property in step. Listener events on the component
 * push the adapter's value into the setter, and property-change events from the bean push the
 * getter's value back through the adapter. Callers keep no reference, because the registered
 * listeners hold the binding.
 */
package no.zenriro.hvrc.utils.bean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.utils.util.ReflectUtil;

public class ComponentBinding {
	private final Object comp;
	private final Object bean;
	private final Method setter;
	private final Method getter;
	private Adapter adapter;

	/**
	 * Converts between the component and the property value; get receives the getter's return type
	 * and returns null when the component holds no usable value.
	 */
	public interface Adapter {
		public void set(Object value);

		public Object get(final Class type);
	}

	public ComponentBinding(Object comp, Object bean, String propertyName, Adapter adapter) throws IllegalArgumentException {
		this.comp = comp;
		this.bean = bean;
		this.adapter = adapter;

		addActionListener();
		addFocusListener();
		addChangeListener();

		BeanInfo beanInfo = null;
		try {
			beanInfo = Introspector.getBeanInfo(bean.getClass());
		} catch(IntrospectionException e) {
			System.err.println(getClass().getSimpleName() + " failed to get bean info: " + e.getMessage());
		}

		try {
			// Any change to any bean property, not only this one, refreshes the component; a bean
			// without that event set is only logged.
			if(beanInfo != null)
				BeanUtils.getEvent(beanInfo, "propertyChange").invoke(bean, new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						applyToSwingComponent();
					}
				});
		} catch(Exception e) {
			System.err.println("ComponentBinding failed to add propertyChangeListener to bean " + bean);
		}

		PropertyDescriptor property = BeanUtils.getProperty(beanInfo, propertyName);
		if(property != null) {
			getter = property.getReadMethod();
			setter = property.getWriteMethod();
		} else {
			// When no descriptor has this name, the methods are looked up through ReflectUtil,
			// with the setter's parameter matched to the getter's return type.
			getter = ReflectUtil.getReadMethod(bean, propertyName);
			setter = ReflectUtil.getWriteMethod(bean, propertyName, getter.getReturnType());
		}

		// Runs after the getter is set, so the component starts out showing the bean's current
		// value.
		applyToSwingComponent();
	}

	public Class getType() {
		return getter.getReturnType();
	}

	/**
	 * Reflection lets any component type be bound: one lacking this method throws, and the catch
	 * skips it, so a SpinnerNumberModel gets only the change listener.
	 */
	private ComponentBinding addActionListener() {
		try {
			comp.getClass().getMethod("addActionListener", ActionListener.class).invoke(comp, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					applyToProperty();
				}
			});
		} catch(Exception e) {
		}
		return this;
	}

	private ComponentBinding addFocusListener() {
		try {
			comp.getClass().getMethod("addFocusListener", FocusListener.class).invoke(comp, new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent event) {
					applyToProperty();
				}
			});
		} catch(Exception e) {
		}
		return this;
	}

	private ComponentBinding addChangeListener() {
		try {
			comp.getClass().getMethod("addChangeListener", ChangeListener.class).invoke(comp, new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent event) {
					applyToProperty();
				}
			});
		} catch(Exception e) {
		}
		return this;
	}

	private void applyToProperty() {
		try {
			Object o = adapter.get(getter.getReturnType());
			// Null means the adapter could not convert, for example unparsable text in
			// JTextFieldFloatBinding, so the component is reset to the bean's value instead.
			if(o != null)
				setter.invoke(bean, o);
			else
				applyToSwingComponent();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void applyToSwingComponent() {
		try {
			adapter.set(getter.invoke(bean));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
