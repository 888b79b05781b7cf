/*
 * Finds its XStream bean by naming convention, e.g. class FooData uses bean fooDataXStream.
 * initFrom copies bean properties from the unmarshalled object, which must be of this same class
 * or the cast throws.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.XStream;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

public abstract class BaseSerializableData extends AbstractSerializableData {
	private static final long serialVersionUID = -6724995904889029542L;

	@Override
	protected XStream getXStreamObject() {
		String xStreamBeanName = StringUtils.uncapitalize(getClass().getSimpleName()) + XStream.class.getSimpleName();
		return SpringService.getInstance().getBean(xStreamBeanName, XStream.class);
	}
	
	@Override
	protected void initFrom(IXDBSerializable xDbObject) {
		BeanUtils.copyProperties(getClass().cast(xDbObject), this);
	}
}
