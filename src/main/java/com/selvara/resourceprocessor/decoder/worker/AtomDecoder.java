/*
 * Turns a parsed Atom XML DOM into one feed DecodedResource with model name atom.feed, whose
 * fields map holds selected feed properties plus an "entries" list of entry resources. process
 * casts the document data to a DOM Document and delegates to getResourceFromXmlRepresentation,
 * which walks the first feed element's direct children and hands each entry child to
 * parseAtomEntryResource. Both builders use the stored "id" text as identifier and flatten chosen
 * child elements or attributes into combined keys such as authorname, linkhref or summarytype. The
 * returned list always holds exactly one resource.
 */
package com.selvara.resourceprocessor.decoder.worker;

import com.selvara.logutils.Log;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A decoder that transforms XML documents to Atom models.
 */
public class AtomDecoder extends BasicStageWorker {

	/**
	 * Assumes the ParsedDocument data is an org.w3c.dom.Document; any other type fails the cast
	 * with a ClassCastException.
	 */
	@Override
	public Object process(Object input, Map<String, Object> extras) throws PipelineException {
		ParsedDocument doc = (ParsedDocument) input;
		Document dom = (Document) doc.getData();
		List<DecodedResource> output = new ArrayList<DecodedResource>();
		
        // Even a document without a feed element yields a resource, holding only an empty entries
        // list and a null identifier.
        DecodedResource resourceFeed = getResourceFromXmlRepresentation(dom);
        output.add(resourceFeed);
        	
		return output;
	}

	/**
	 * decoding the atom feed
	 * @param dom - the atom document
	 * @return the decoded resource
	 */
	private DecodedResource getResourceFromXmlRepresentation(Document dom) {
		Map<Object, Object> decodedMap = new HashMap<Object, Object>();
        List<DecodedResource> entriesResources = new ArrayList<DecodedResource>();
        
		String  modelName = "atom.feed";
        String value = null;
		DecodedResource resourceFeed = null;
        
        // getElementsByTagName searches the whole document in document order, so a nested feed is
        // found too; only the first match is decoded.
        NodeList feedList = dom.getElementsByTagName("feed");

        if (feedList.getLength() > 0 ) {
        	Node feed = feedList.item(0);
        	
        	// Names are compared exactly against this list, so text nodes and any other element
        	// names are skipped.
        	List<String> feedFields = new ArrayList<String>(Arrays.asList("title", "subtitle", "id", "updated", "rights", "author", "link"));
        	// Only direct children of the feed are visited; deeper content is reached through
        	// getTextContent or the author and link branches.
        	for(int i = 0; i < feed.getChildNodes().getLength(); i++) {
        		Node fieldNode = feed.getChildNodes().item(i);

        		// property name for atom entries
        		if (fieldNode.getNodeName().equalsIgnoreCase("entry")) {
        			DecodedResource entryResource= parseAtomEntryResource(fieldNode);
        			entriesResources.add(entryResource);
        		}
        		else
        		{	// only the known feed properties are kept
        			if (feedFields.contains(fieldNode.getNodeName())) {
        				String fieldName = fieldNode.getNodeName();
        				String fieldValue = fieldNode.getTextContent();
        					
        				if (fieldNode.getNodeName().equalsIgnoreCase("author")) {
        					// the author name is held by a child node
        					for( int j = 0; j < fieldNode.getChildNodes().getLength(); j++) {
        						Node nameNode = fieldNode.getChildNodes().item(j);
        			
        						if (nameNode.getNodeName().equalsIgnoreCase("name")) {
        							// <author><name>X</name></author> is stored as authorname ->
        							// X; without a name child the key stays author with the
        							// element's whole text.
        							fieldName =  String.format(Locale.ENGLISH,"%s%s", fieldNode.getNodeName(), nameNode.getNodeName());
        							fieldValue = nameNode.getTextContent();
        							break;
        						}
        					}
        				}
        				else if (fieldNode.getNodeName().equalsIgnoreCase("link")) {
        					// the link target is held by the href attribute
	        				for(int j = 0; j < fieldNode.getAttributes().getLength(); j++) {     	
        						Node attributeNode = fieldNode.getAttributes().item(j);
        						
       							if (attributeNode.getNodeName().equalsIgnoreCase("href")) {
        							// <link href="/a"/> is stored as linkhref -> /a; a link
        							// without href keeps key link with its text content, and a
        							// later link element overwrites an earlier one.
        							fieldName =  String.format(Locale.ENGLISH,"%s%s", fieldNode.getNodeName(), attributeNode.getNodeName());
        							fieldValue = attributeNode.getTextContent();
        							break;
       							}
	        				}
        				}
        				
        				decodedMap.put(fieldName, fieldValue);
        				Log.v(AtomDecoder.class.getName(), fieldName + " field found for feed");        				
        			}
        		}
        	}
        }
        
        // Put after the loop so the key exists even when the feed has no entry children.
        decodedMap.put("entries", entriesResources);
        resourceFeed = new DecodedResource();
        
        resourceFeed.setModelName(modelName);
        // The cast holds because every feed field value comes from getTextContent; without an id
        // element the identifier is null.
        value = (String) decodedMap.get("id");
        resourceFeed.setIdentifier(value);
        resourceFeed.setFields(decodedMap);
                
		return resourceFeed;
	}

	/**
	 * parse the resource that corresponds to an atom entry
	 * @param entryNode - current atom entry
	 * @return - the decoded resource associated with this entry
	 */
	private final static DecodedResource parseAtomEntryResource(Node entryNode) {
		String modelName = "atom.entry";
		String value = null;
		Map<Object, Object> decodedMap = new HashMap<Object, Object>();
		
       	// Same exact-name filter as the feed, with summary and content in place of subtitle and
       	// author.
       	List<String> feedFields = new ArrayList<String>(Arrays.asList("title", "summary", "content", "rights", "id", "updated", "link"));
    	for(int i = 0; i < entryNode.getChildNodes().getLength(); i++) {
    		Node fieldNode = entryNode.getChildNodes().item(i);
		
   			if (feedFields.contains(fieldNode.getNodeName())) {
			
   				String fieldName = fieldNode.getNodeName();
				String fieldValue = fieldNode.getTextContent();
				
   				if (fieldNode.getNodeName().equalsIgnoreCase("link")) {
   					// The first pass only finds rel; href is looked up just when rel exists, so a
   					// link with href but no rel is stored only as link -> its text.
   					String linkRelation = null;
   					
   					for (int j = 0; j < fieldNode.getAttributes().getLength(); j++) {
   						Node rel = fieldNode.getAttributes().item(j);
   						
    					if (rel.getNodeName().equalsIgnoreCase("rel")) {
   							linkRelation = rel.getTextContent();
   							break;
    					}
   					}
   						
   					if (linkRelation != null) {
   						for(int j = 0; j < fieldNode.getAttributes().getLength(); j++) {     	
   							Node attributeNode = fieldNode.getAttributes().item(j);
   						
   							if (attributeNode.getNodeName().equalsIgnoreCase("href")) {
   								
   								// Stores the plain link text, then rewrites the key so the href is
   								// put after the branch under link plus rel: <link rel="alternate"
   								// href="/a"/> gives link -> empty text and linkalternate -> /a.
   								decodedMap.put(fieldName, fieldValue);
   						 		Log.v(AtomDecoder.class.getName(), fieldName + " field found for entry");
   								
   								fieldName =  String.format(Locale.ENGLISH, "%s%s", fieldNode.getNodeName(), linkRelation);
   								fieldValue = attributeNode.getTextContent();
   								
   								break;
   							}
   						}
   					}
       			}
   				else if (fieldNode.getNodeName().equalsIgnoreCase("summary")) {
						
   					// Stored now because the key may be rewritten below; <summary
   					// type="html">hi</summary> yields summary -> hi and summarytype -> html, while
   					// without a type attribute the same pair is simply put twice.
   					decodedMap.put(fieldName, fieldValue);
   					Log.v(AtomDecoder.class.getName(), fieldName + " field found for entry");

   					for(int j = 0; j < fieldNode.getAttributes().getLength(); j++) {     	
   						Node attributeNode = fieldNode.getAttributes().item(j);
   				    						
   						if (attributeNode.getNodeName().equalsIgnoreCase("type")) {
   							fieldName =  String.format(Locale.ENGLISH, "%s%s", fieldNode.getNodeName(), attributeNode.getNodeName());
   							fieldValue = attributeNode.getTextContent();
   				    								
   							break;
   						}
    					}
    				}

    				// One shared put for every branch, holding either the unchanged element pair
    				// or the rewritten attribute pair.
    				decodedMap.put(fieldName, fieldValue);
    				Log.v(AtomDecoder.class.getName(), fieldName + " field found for entry");
       			}
		}

    	DecodedResource decodedResource = new DecodedResource();
		decodedResource.setModelName(modelName);
		// As for the feed, the identifier is the entry's id text, or null when the entry has none.
		value = (String) decodedMap.get("id");
		decodedResource.setIdentifier(value);
		decodedResource.setFields(decodedMap);
		
		return decodedResource;
	}
}
