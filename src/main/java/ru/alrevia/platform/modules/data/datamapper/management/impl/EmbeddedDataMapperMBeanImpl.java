/*
 * Serves as the JMX bean for one embedded mapper, passing each operation straight to the wrapped
 * DataMapper. The only exception is put, which first turns its string target into a typed value.
 * The AnnotatedMBean base class is given the interface class, from which it derives what is
 * exported.
 */
package ru.alrevia.platform.modules.data.datamapper.management.impl;

import java.util.List;

import javax.management.NotCompliantMBeanException;

import org.apache.commons.lang3.math.NumberUtils;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.modules.data.datamapper.management.AbstractDataMapperMBean;
import ru.alrevia.platform.modules.data.datamapper.management.EmbeddedDataMapperMBean;
import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;

public class EmbeddedDataMapperMBeanImpl extends AnnotatedMBean<EmbeddedDataMapperMBean> implements EmbeddedDataMapperMBean {
	protected DataMapper dataMapper;

	protected EmbeddedDataMapperMBeanImpl(DataMapper dataMapper) throws NotCompliantMBeanException {
		// The annotated base class builds the exported attributes and operations from this
		// interface. It throws NotCompliantMBeanException if the interface is not compliant.
		super(EmbeddedDataMapperMBean.class);
		this.dataMapper = dataMapper;
	}

	/** {@inheritDoc} */
	public String getId() {
		return dataMapper.getId();
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listMaps() {
		return dataMapper.getMaps();
	}

	/** {@inheritDoc} */
	@Override
	public Object resolve(String mapName, String sourceValue, boolean isTrimForString) throws DataMapperException {
		return dataMapper.getMapValue(mapName, sourceValue, isTrimForString);
	}

	/** {@inheritDoc} */
	@Override
	public void put (String mapName, String sourceValue, String targetValue, String targetType) throws Exception {
		// A source value that fails CommonUtils.isValid is rejected before any conversion, which
		// leaves the map unchanged.
		if (! CommonUtils.isValid(sourceValue)) {
			throw new IllegalArgumentException("Source value is null");
		}

		// STRING is the default. A null or unknown targetType makes valueOf throw, and the catch
		// keeps STRING, so "number" or null stores the raw text.
		AbstractDataMapperMBean.VALUE_TYPE finalType = AbstractDataMapperMBean.VALUE_TYPE.STRING;
		try {
			finalType = AbstractDataMapperMBean.VALUE_TYPE.valueOf(targetType);
		} catch (Exception e) {

		}

		Object finalValue = null;
		switch (finalType) {
			case BOOLEAN:
				try {
					// parseBoolean never throws. It yields true only for "true" in any case, and
					// false for all other text, including null.
					finalValue = Boolean.parseBoolean(targetValue);
				} catch (Exception e) {
					finalValue = false;
				}
				break;
			case NUMBER:
				// createNumber chooses the numeric type from the text, for example "42" gives an
				// Integer. Unparsable text throws NumberFormatException to the caller before
				// anything is stored.
				finalValue = NumberUtils.createNumber(targetValue);
				break;
			default:
				finalValue = targetValue;
				break;
		}

		dataMapper.putMapValue(mapName, sourceValue, finalValue);
	}

	@Override
	public void remove(String mapName, String sourceValue) throws DataMapperException {
		dataMapper.removeMapValue(mapName, sourceValue);
	}

}
