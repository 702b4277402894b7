/*
 * Builds a five-stage pipeline that runs in the order fetcher, parser, decoder, mapper, merger.
 * Each stage is registered under a public tag, so callers can look it up or swap it in place
 * through add(stage, tag). Only the fetcher receives the Android Context, and the no-argument
 * constructor passes null.
 */
package com.selvara.resourceprocessor.pipeline;

import android.content.Context;

import com.selvara.resourceprocessor.decoder.DefaultDecoderStage;
import com.selvara.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.resourceprocessor.mapper.DefaultMapperStage;
import com.selvara.resourceprocessor.merger.DefaultMergerStage;
import com.selvara.resourceprocessor.parser.DefaultParserStage;
import com.selvara.resourceprocessor.pipeline.stage.Stage;

public class DefaultPipeline extends BasicPipeline {

	public final static String FETCHER_TAG = "DefaultPipeline.FETCHER_TAG";
	public final static String PARSER_TAG = "DefaultPipeline.PARSER_TAG";
	public final static String DECODER_TAG = "DefaultPipeline.DECODER_TAG";
	public final static String MAPPER_TAG = "DefaultPipeline.MAPPER_TAG";
	public final static String MERGER_TAG = "DefaultPipeline.MERGER_TAG";

	public DefaultPipeline() {
		this(null);
	}

	public DefaultPipeline(Context context) {
		super();
		buildPipeline(context);
	}

	/**
	 * Runs from the constructor, so an override in a subclass executes before that subclass's own
	 * fields are initialised. The add order below sets the execution order, and the five tags
	 * differ, so none replaces another.
	 */
	protected void buildPipeline(Context context) {
		Stage fetcherStage = new DefaultFetcherStage(context);
		Stage parserStage = new DefaultParserStage();
		Stage decoderStage = new DefaultDecoderStage();
		Stage mapperStage = new DefaultMapperStage();
		Stage mergerStage = new DefaultMergerStage();
		this.add(fetcherStage, FETCHER_TAG);
		this.add(parserStage, PARSER_TAG);
		this.add(decoderStage, DECODER_TAG);
		this.add(mapperStage, MAPPER_TAG);
		this.add(mergerStage, MERGER_TAG);
	}
}
