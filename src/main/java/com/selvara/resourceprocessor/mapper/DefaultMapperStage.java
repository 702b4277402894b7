package com.selvara.resourceprocessor.mapper;

import com.selvara.resourceprocessor.mapper.worker.AtomEntryMapper;
import com.selvara.resourceprocessor.mapper.worker.AtomFeedMapper;

/**
 * Mapper stage with the Atom feed and entry mappers registered by default.
 */
public class DefaultMapperStage extends BasicMapperStage {
	public DefaultMapperStage() {
		registerDefaultWorkers();
	}
	
	/**
	 * These keys must equal the model names on incoming DecodedResource instances, because the
	 * lookup uses getModelName().
	 */
	public void registerDefaultWorkers() {
		this.register(new AtomFeedMapper(),"atom.feed");
		this.register(new AtomEntryMapper(),"atom.entry");
	}

}
