package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Stand-in for l2fprod-common's ExtendedPropertyDescriptor (its property sheet module is served by
 * no registry): a bean property descriptor that also names the category the property sheet shows
 * the property under and the table cell renderer class that shows its value.
 */
public class ExtendedPropertyDescriptor extends PropertyDescriptor {

	private String category = "";
	private Class<?> rendererClass;

	/**
	 * The property's getter (or is-getter) and setter are looked up on the bean class.
	 */
	public ExtendedPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
		super(propertyName, beanClass);
	}

	public ExtendedPropertyDescriptor setCategory(String category) {
		this.category = category;
		return this;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * A TableCellRenderer class with a no-arg constructor; null shows the value as text.
	 */
	public void setPropertyTableRendererClass(Class<?> rendererClass) {
		this.rendererClass = rendererClass;
	}

	public Class<?> getPropertyTableRendererClass() {
		return rendererClass;
	}
}
