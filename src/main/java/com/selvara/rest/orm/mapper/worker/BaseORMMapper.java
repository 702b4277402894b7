/*
 * Abstract mapper base that defines an extras key constant and requires subclasses to name their
 * entity.
 */
package com.selvara.rest.orm.mapper.worker;

import com.selvara.resourceprocessor.mapper.worker.BasicMapper;

public abstract class BaseORMMapper extends BasicMapper {
    public static final String EXTRAS_PARSER_MOC = "com.selvara.BaseORMMapper.EXTRAS_PARSER_MOC";

	abstract protected String getEntityName();
}
