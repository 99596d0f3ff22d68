/*
 * Exposes one JavaBeans property of an object as a named tree node. The value is read through
 * introspection at construction and read again after each write, so the node holds what the getter
 * returns rather than the value passed in. Read failures surface as RuntimeException and write
 * failures as EditorException.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.transaction.editors.EditorException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public final class BeanProperty extends NamedTreeNode implements Property {
	private final Object bean;

	private final String propertyName;

	public BeanProperty(String label, Object bean, String propertyName) {
		// The value must be read before the fields are assigned, so a static helper takes the bean
		// and property name directly.
		super(label, BeanProperty.readProperty(bean, propertyName));
		this.bean = bean;
		this.propertyName = propertyName;
	}

	/**
	 * Builds a fresh PropertyDescriptor on every call; the null argument array invokes the getter
	 * with no arguments.
	 */
	private static Object readProperty(Object bean, String propertyName) {
		PropertyDescriptor pd;
		try {
			pd = new PropertyDescriptor(propertyName, bean.getClass());
			return pd.getReadMethod().invoke(bean, null);
		} catch (IntrospectionException ie) {
			throw new RuntimeException("Failed to instrospect property", ie);
		} catch (IllegalArgumentException iae) {
			throw new RuntimeException("Failed to instrospect property", iae);
		} catch (IllegalAccessException iaee) {
			throw new RuntimeException("Failed to instrospect property", iaee);
		} catch (InvocationTargetException ite) {
			throw new RuntimeException("Failed to instrospect property", ite);
		}
	}

	private void refresh() {
		setValue2(readProperty(bean, propertyName));
	}

	@Override
	public final void setValue(Object newValue) throws EditorException {
		PropertyDescriptor pd;
		try {
			pd = new PropertyDescriptor(propertyName, bean.getClass());
			pd.getWriteMethod().invoke(bean, newValue);
		} catch (IntrospectionException ie) {
			throw new EditorException("Failed to set property", ie);
		} catch (IllegalArgumentException iae) {
			throw new EditorException("Failed to set property", iae);
		} catch (IllegalAccessException iaee) {
			throw new EditorException("Failed to set property", iaee);
		} catch (InvocationTargetException ite) {
			// Unwraps the setter's own exception so the editor reports the underlying cause rather
			// than the reflection wrapper.
			throw new EditorException("Failed to set property", ite.getCause() != null ? ite.getCause() : ite);
		}
		// Reads the property back so the node reflects any conversion or rejection applied by the
		// setter.
		setValue2(readProperty(this.bean, this.propertyName));
	}

	@Override
	public final Class<?> getType() {
		PropertyDescriptor pd;
		try {
			pd = new PropertyDescriptor(this.propertyName, this.bean.getClass());
			return pd.getPropertyType();
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final boolean isEditable() {
		return false;
	}

	@Override
	public final void setType(Class<?> type) {
		throw new UnsupportedOperationException();
	}

}
