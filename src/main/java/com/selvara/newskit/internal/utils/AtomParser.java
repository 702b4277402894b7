/*
 * Parses an XML string into a DOM Document, then turns that document into model resources: one
 * "atom.feed" resource built from the first feed element, and one "atom.entry" resource for each
 * entry element directly under that feed. Call parseXml first and pass its result to the two
 * builders. Both builders accept a null document: the feed builder then returns a resource with no
 * fields and a null identifier, and the entries builder returns an empty list. In each resource,
 * fields are keyed by element name, with composed keys such as "authorname", "linkhref", "link"
 * plus the rel value, and "summarytype".
 */
package com.selvara.newskit.internal.utils;

import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.model.ModelResource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A ATOM helper.
 */
public final class AtomParser {
	
	/**
	 * Builds a XML Document from a XML string.
	 * 
	 * @param xmlString an xml string
	 * @return a Document or null if an error occurred.
	 */
	public static final Document parseXml(String xmlString) {
		// Stays null when any parse step throws, so callers receive null instead of an exception.
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Never resolve external entities
		dbf.setExpandEntityReferences(false);
		// setFeature throws on parsers that do not support these features; the exception is
		// swallowed, so parsing still goes ahead with only entity expansion disabled.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not supported by every parser implementation
		}

		try {

			DocumentBuilder db = dbf.newDocumentBuilder();			
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlString));
			doc = db.parse(is); 
			// Merges adjacent text nodes and drops empty ones, so each element's text is held in
			// one node.
			doc.getDocumentElement ().normalize(); 
			
		} catch (ParserConfigurationException e) {
			// Each parse failure is logged and swallowed, so the method returns the still-null
			// doc.
			Log.e(AtomParser.class.getSimpleName(), e.getMessage());
		} catch (SAXException e) {
			Log.e(AtomParser.class.getSimpleName(), e.getMessage());
		} catch (IOException e) {
			Log.e(AtomParser.class.getSimpleName(), e.getMessage());
		}
		
		return doc;
	}
	
	/**
	 * Builds a feed model resource from a ATOM XML file.
	 * 
	 * @param xmlDocument the XML document
	 * @return an atom.feed model resource 
	 */
	public static final ModelResource parseAtomFeedResource(Document xmlDocument) {
		Map<String, Object> fields = new HashMap<String, Object>();
		NodeList feedList = null;
		
		if (xmlDocument != null) {
			// Searches the whole tree in document order, so item(0) below is the first element
			// named exactly "feed", even if it is nested.
			feedList = xmlDocument.getElementsByTagName("feed");
		}
				
		if (feedList != null && feedList.getLength() > 0) {
			
			Node feedNode = feedList.item(0);
			
			// contains is case-sensitive, so only lowercase element names are picked up;
			// whitespace text nodes are named "#text" and are skipped.
			List<String> feedFieldsProperties = new ArrayList<String>(Arrays.asList(
					"title", "subtitle", "id", "updated", "rights", "author", "link"));	
			
			for (int feedChildrenIndex = 0; feedChildrenIndex < feedNode.getChildNodes().getLength(); feedChildrenIndex++) {
				Node childNode = feedNode.getChildNodes().item(feedChildrenIndex);
				if (feedFieldsProperties.contains(childNode.getNodeName())) {
					
					String fieldName = childNode.getNodeName();
					String fieldValue = childNode.getTextContent();
					
					// For an author element, the key becomes "authorname" and the value is the
					// text of its first name child. Without a name child, the key stays "author"
					// and the value is the concatenated text of all descendants of the author
					// element.
					if (childNode.getNodeName().equalsIgnoreCase("author")) {										
						for (int authorChildrenIndex = 0; authorChildrenIndex < childNode.getChildNodes().getLength(); authorChildrenIndex++) {
							Node childAuthorNode = childNode.getChildNodes().item(authorChildrenIndex);
							if (childAuthorNode.getNodeName().equalsIgnoreCase("name")) {
								fieldName = childNode.getNodeName() + childAuthorNode.getNodeName();
								fieldValue = childAuthorNode.getTextContent();
								break;
							}
						}					
					}
					else if (childNode.getNodeName().equalsIgnoreCase("link")) {
						// For a link element, the key becomes "linkhref" with the href attribute
						// as its value. Without an href attribute, the key stays "link" with the
						// element's text content, which is usually empty.
						for (int feedAttributesIndex = 0; feedAttributesIndex < childNode.getAttributes().getLength(); feedAttributesIndex++) {
							Node attributeNode = childNode.getAttributes().item(feedAttributesIndex);
							if (attributeNode.getNodeName().equalsIgnoreCase("href")) {
								fieldName = childNode.getNodeName() +  attributeNode.getNodeName();
								fieldValue = attributeNode.getTextContent();
								break;
							}
						}	
					}
					
					// Later children overwrite earlier ones with the same key. For example, with
					// two link elements, only the second link's href remains under "linkhref".
					fields.put(fieldName, fieldValue);
				}
			}
		}	

		ModelResource resource = new ModelResource();
		resource.setModel("atom.feed");
		// Null when the feed has no id child.
		resource.setIdentifier((String)fields.get("id"));
		resource.setFields(fields);
		
		return resource;
	}
	
	/**
	 * Builds a feed's entries model resource list from a ATOM XML file.
	 * 
	 * @param xmlDocument the XML document
	 * @return an atom.entry feed's entries model resource list.
	 */
	public static final List<ModelResource> parseAtomEntriesResources(Document xmlDocument) {
		List<ModelResource> entriesResources = new ArrayList<ModelResource>();
		
		NodeList feedList = null;
		
		if (xmlDocument != null) {
			feedList = xmlDocument.getElementsByTagName("feed");
		}
				
		if (feedList != null && feedList.getLength() > 0) {
			
			Node feedNode = feedList.item(0);	
			
			// Only direct children of the first feed are scanned, and entries keep their document
			// order.
			for (int feedChildrenIndex = 0; feedChildrenIndex < feedNode.getChildNodes().getLength(); feedChildrenIndex++) {
				Node childNode = feedNode.getChildNodes().item(feedChildrenIndex);
				
				if (childNode.getNodeName().equalsIgnoreCase("entry")) {
					
					ModelResource entryResource = parseAtomEntryResource(childNode);
					entriesResources.add(entryResource);					
				}
			}
		}
		
		return entriesResources;
	}
		
	
	/**
	 * Builds a feed entry model resource from a a Node.
	 * 
	 * @param entryNode a feed entry node XML
	 * @return an atom.entry model resource 
	 */
	private static final ModelResource parseAtomEntryResource(Node entryNode) {
		Map<String, Object> fields = new HashMap<String, Object>();
		
		List<String> entryFieldsProperties = new ArrayList<String>(Arrays.asList(
				"title", "summary", "id", "updated", "link"));	

		for (int entryChildrenIndex = 0; entryChildrenIndex < entryNode.getChildNodes().getLength(); entryChildrenIndex++) {
			Node childNode = entryNode.getChildNodes().item(entryChildrenIndex);
			
			if (entryFieldsProperties.contains(childNode.getNodeName())) {
				String fieldName = childNode.getNodeName();
				String fieldValue = childNode.getTextContent();
				
				if (childNode.getNodeName().equalsIgnoreCase("link")) {
					
					// The rel attribute is looked up first because its value becomes part of the
					// link's key.
					String relAttributeValue = null;
					for (int childAttributesIndex = 0; childAttributesIndex < childNode.getAttributes().getLength(); childAttributesIndex++) {
						Node attributeNode = childNode.getAttributes().item(childAttributesIndex);
						if (attributeNode.getNodeName().equalsIgnoreCase("rel")) {
							relAttributeValue = attributeNode.getTextContent();
							break;
                        }
					}
					
					// With both rel and href present, the text is first stored under "link", then
					// the href is stored under "link" plus the rel value. For example,
					// rel="alternate" gives "linkalternate". If either attribute is missing, only
					// "link" is stored, with the text content.
					if (relAttributeValue != null) {
						for (int feedAttributesIndex = 0; feedAttributesIndex < childNode.getAttributes().getLength(); feedAttributesIndex++) {
							Node attributeNode = childNode.getAttributes().item(feedAttributesIndex);
							if (attributeNode.getNodeName().equalsIgnoreCase("href")) {
								fields.put(fieldName, fieldValue);
								fieldName = childNode.getNodeName() + relAttributeValue;
								fieldValue = attributeNode.getTextContent();
								break;
							}
						}
					}
				}
				else if (childNode.getNodeName().equalsIgnoreCase("summary")) {
					// The text is stored under "summary" here. The key is then switched to
					// "summarytype" so that the put below stores the type attribute. Without a
					// type attribute, the put below writes "summary" again with the same value.
					fields.put(fieldName, fieldValue);
					
					for (int feedAttributesIndex = 0; feedAttributesIndex < childNode.getAttributes().getLength(); feedAttributesIndex++) {
						Node attributeNode = childNode.getAttributes().item(feedAttributesIndex);
						if (attributeNode.getNodeName().equalsIgnoreCase("type")) {
							fieldName = childNode.getNodeName() +  attributeNode.getNodeName();
							fieldValue = attributeNode.getTextContent();
							break;
						}
					}
				}
				
				fields.put(fieldName, fieldValue);
			}
		}

		ModelResource resource = new ModelResource();
		resource.setModel("atom.entry");
		resource.setIdentifier((String)fields.get("id"));
		resource.setFields(fields);
		
		return resource;
	}
}
