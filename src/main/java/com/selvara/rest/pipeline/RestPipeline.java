/*
 * Builds the REST pipeline from five stages added in order: fetcher, parser, decoder, mapper and
 * an ORM merger, each under its DefaultPipeline tag.
 */
package com.selvara.rest.pipeline;

import android.content.Context;

import com.selvara.resourceprocessor.decoder.DefaultDecoderStage;
import com.selvara.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.resourceprocessor.mapper.BasicMapperStage;
import com.selvara.resourceprocessor.parser.DefaultParserStage;
import com.selvara.resourceprocessor.pipeline.DefaultPipeline;
import com.selvara.rest.orm.merger.ORMMergerStage;
import com.selvara.rest.orm.merger.worker.ORMMerger;

public class RestPipeline extends DefaultPipeline {
    public RestPipeline(Context context) {
        super(context);
    }

    public RestPipeline() {
        super();
    }

    @Override
    protected void buildPipeline(Context context) {
        DefaultFetcherStage fetcher = new DefaultFetcherStage(context);
        DefaultParserStage parser = new DefaultParserStage();
        DefaultDecoderStage decoder = new DefaultDecoderStage();
        BasicMapperStage mapper = new BasicMapperStage();

        ORMMergerStage merger = new ORMMergerStage();
        // The worker keeps its stage so it can ask it about expectedInCache; the stage in turn
        // holds the registered worker. No cache is set here.
        ORMMerger merge = new ORMMerger(merger);
        merger.register(merge);

        add(fetcher, DefaultPipeline.FETCHER_TAG);
        add(parser, DefaultPipeline.PARSER_TAG);
        add(decoder, DefaultPipeline.DECODER_TAG);
        add(mapper, DefaultPipeline.MAPPER_TAG);
        add(merger, DefaultPipeline.MERGER_TAG);
    }
}
