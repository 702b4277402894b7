/*
 * Extends BasicParserStage with JSON and XML parser workers registered at construction.
 */
package com.selvara.resourceprocessor.parser;

import com.selvara.resourceprocessor.parser.worker.JsonParser;
import com.selvara.resourceprocessor.parser.worker.XmlParser;

public class DefaultParserStage extends BasicParserStage {

	/**
	 * A new stage is ready to route JSON and XML content types without extra setup.
	 */
	public DefaultParserStage() {
		registerDefaultWorkers();
	}

	/**
	 * Public, so a caller can register the default workers again.
	 */
	public void registerDefaultWorkers() {
		register(new JsonParser(), "application/json");
		// One XmlParser instance serves all three XML content types, Atom included.
		register(new XmlParser(), "application/atom+xml", "application/xml", "text/xml");
	}
}
