/*
 * Static lookups over a BeanInfo: the add-listener method of a named event set, and a named
 * property's descriptor, read or write method, or display name.
 */
package no.zenriro.hvrc.utils.bean;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class BeanUtils {
	/**
	 * Returns the add-listener method of the matching event set, so "propertyChange" yields the
	 * method that registers a PropertyChangeListener; no match throws.
	 */
	public static Method getEvent(BeanInfo beanInfo, String eventName) throws IllegalArgumentException {
		for(EventSetDescriptor eventSetDescriptor : beanInfo.getEventSetDescriptors()) {
			if(eventName.equals(eventSetDescriptor.getName()))
				return eventSetDescriptor.getAddListenerMethod();
		}
		throw new IllegalArgumentException("BeanInfo " + beanInfo + " do not contain event " + eventName);
	}

	public static Method getGetter(BeanInfo beanInfo, String propertyName) {
		return getProperty(beanInfo, propertyName).getReadMethod();
	}

	public static Method getSetter(BeanInfo beanInfo, String propertyName) {
		return getProperty(beanInfo, propertyName).getWriteMethod();
	}

	/**
	 * Linear search by programmatic name; returns null when beanInfo is null or no property
	 * matches.
	 */
	public static PropertyDescriptor getProperty(BeanInfo beanInfo, String propertyName) {
		if(beanInfo == null)
			return null;
		for(PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
			if(propertyName.equals(propertyDescriptor.getName()))
				return propertyDescriptor;
		}
		return null;
	}

	/**
	 * Introspects the bean's class on each call; any exception prints its trace and falls back to
	 * propertyName itself.
	 */
	public static String getDisplayName(Object bean, String propertyName) {
		try {
			return getProperty(Introspector.getBeanInfo(bean.getClass()), propertyName).getDisplayName();
		} catch(Exception e) {
			e.printStackTrace();
			return propertyName;
		}
	}
}
