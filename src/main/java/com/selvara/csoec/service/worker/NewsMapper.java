package com.selvara.csoec.service.worker;

import com.selvara.csoec.model.CsoecNews;

/**
 * Custom mapper to insert news into database
 */
public class NewsMapper extends BaseMapper {
    @Override
    protected String getEntityName() {
        // BaseMapper looks the entity up by this name, so it must match the data model.
        return CsoecNews.class.getSimpleName();
    }
}
