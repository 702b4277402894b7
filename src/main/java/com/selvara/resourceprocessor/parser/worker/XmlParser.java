/*
 * Parses a FetchedData stream into a W3C DOM Document with a JAXP DocumentBuilder and returns it
 * in a ParsedDocument carrying the fetched content type. The whole stream is first read into a
 * string and then parsed from a StringReader. The parser therefore receives characters, and any
 * encoding named in the XML declaration plays no part in decoding. Configuration, SAX and I/O
 * failures are each wrapped in a ParserStageException.
 */
package com.selvara.resourceprocessor.parser.worker;

import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.parser.ParserStageException;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is an implementation of {@link StageWorker} which enables to parse
 * InputStream from {@link FetchedData} into a DOM Document.
 * 
 */
public class XmlParser extends BasicStageWorker {

  @Override
  public Object process(Object in, Map<String, Object> extras)
      throws PipelineException {
    FetchedData data = (FetchedData) in;
    Document xmlDoc = null;
    try {
      // Decodes with the platform default charset. Each line keeps a line break, so words and
      // attributes split across lines stay apart.
      BufferedReader streamReader = new BufferedReader(new InputStreamReader(
          data.getStream()));
      StringBuilder responseStrBuilder = new StringBuilder();

      String input;
      while ((input = streamReader.readLine()) != null) {
        responseStrBuilder.append(input).append('\n');
      }
      // A new factory and builder are made on each call. The factory keeps its defaults, so
      // parsing is not namespace-aware.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      // never resolve external entities
      db.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // Each external entity gets an empty source, so a DOCTYPE that points to an external DTD
          // still parses, with that DTD read as empty.
          return new InputSource(new StringReader(""));
        }
      });
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(responseStrBuilder.toString()));

      xmlDoc = db.parse(is);
      // normalize merges adjacent text nodes and drops empty ones below the root, so each run of
      // text reads back as a single node.
      xmlDoc.getDocumentElement().normalize();

    } catch (ParserConfigurationException e) {
      throw new ParserStageException(e);
    } catch (SAXException e) {
      throw new ParserStageException(e);
    } catch (IOException e) {
      throw new ParserStageException(e);
    }

    ParsedDocument out = new ParsedDocument();
    out.setContentType(data.getContentType());
    out.setData(xmlDoc);

    return out;
  }
}
