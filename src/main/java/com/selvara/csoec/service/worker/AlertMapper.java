package com.selvara.csoec.service.worker;

import com.selvara.csoec.model.CsoecAlert;

/**
 * Custom mapper to insert Alert into database
 */
public class AlertMapper extends BaseMapper {
    @Override
    protected String getEntityName() {
        // BaseMapper looks the entity up by this name, so it must match the data model.
        return CsoecAlert.class.getSimpleName();
    }
}
