/*
 * Decoder stage whose constructor registers a JSON worker and an Atom worker, keyed by the content
 * types BasicDecoderStage routes on.
 */
package com.selvara.resourceprocessor.decoder;

import com.selvara.resourceprocessor.decoder.worker.AtomDecoder;
import com.selvara.resourceprocessor.decoder.worker.DjangoJsonDecoder;

public class DefaultDecoderStage extends BasicDecoderStage {

	public DefaultDecoderStage() {
		registerDefaultWorkers();
	}

	public void registerDefaultWorkers() {
		register(new DjangoJsonDecoder(), "application/json");
		register(new AtomDecoder(), "application/atom+xml");
	}
	
}
