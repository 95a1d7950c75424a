package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for l2fprod-common's BaseBeanInfo (its property sheet module is served by no registry):
 * a BeanInfo whose properties are the ones added through addProperty, in that order. A property's
 * display name comes from the resource bundle named after the bean class plus "RB" (for example
 * DataObjectRB), or that of the nearest superclass holding the key; else it is the property name.
 */
public class BaseBeanInfo extends SimpleBeanInfo {

	private final Class<?> type;
	private final List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();

	public BaseBeanInfo(Class<?> type) {
		this.type = type;
	}

	public ExtendedPropertyDescriptor addProperty(String propertyName) {
		ExtendedPropertyDescriptor descriptor;
		try {
			descriptor = new ExtendedPropertyDescriptor(propertyName, type);
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			try {
				descriptor.setDisplayName(ResourceBundle.getBundle(c.getName() + "RB", Locale.getDefault(), c.getClassLoader()).getString(propertyName));
				break;
			} catch (MissingResourceException e) {
				// No bundle or no such key for this class: the superclass is tried next
			}
		}
		properties.add(descriptor);
		return descriptor;
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		return properties.toArray(new PropertyDescriptor[0]);
	}
}
