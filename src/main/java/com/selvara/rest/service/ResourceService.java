/*
 * Creates a new Pipeline for the given name.
 */
package com.selvara.rest.service;

import com.selvara.resourceprocessor.pipeline.Pipeline;

public interface ResourceService {
    Pipeline newPipeline(String name);
}
