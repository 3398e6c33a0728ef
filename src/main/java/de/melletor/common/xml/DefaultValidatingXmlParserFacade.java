/*
 * Builds XML parsers that validate against schemas found from the namespaces and
 * xsi:schemaLocation pairs of an input document. Each path first collects a map whose keys are a
 * schema location or a namespace and whose values are a namespace. The SAX path collects it with a
 * handler and the DOM path with a tree walk. createSchema then resolves each entry through the
 * SchemaResolver into a top-level Source, and registers an LSResourceResolver that sends imports
 * and includes to the same resolver. The SAX path sets the schema on the factory and returns a new
 * parser, while the DOM path validates the parsed Document with a Validator and returns it.
 */
package de.melletor.common.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Default implementation of the ValidatingXmlParserFacade where the validating
 * document builder is using the source (xml instances) declared namespaces for
 * schema resolving.
 * 
 */

public class DefaultValidatingXmlParserFacade extends ValidatingXmlParserFacade {

	/** Log */
	private static final Log LOGGER = LogFactory
			.getLog(DefaultValidatingXmlParserFacade.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseDocumentValidated(SAXParserFactory parserFactory,
			SchemaFactory schemaFactory, final SchemaResolver schemaResolver,
			DefaultHandler handler, InputSource sourceToValidate,
			InputSource sourceToParse)

			throws ParserConfigurationException, SAXException, IOException,
			Exception {

		// The schema set comes only from sourceToValidate and is fixed before any content of
		// sourceToParse is read, so the two sources may differ.
		SAXParser saxParser = createValidatingSAXParser(parserFactory,
				schemaFactory, schemaResolver, sourceToValidate);

		// Validation happens during this same parse, driven by the schema that
		// createValidatingSAXParser put on the factory.
		saxParser.parse(sourceToParse, handler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SAXParser createValidatingSAXParser(SAXParserFactory parserFactory,
			SchemaFactory schemaFactory, final SchemaResolver schemaResolver,
			InputSource sourceToValidate) throws ParserConfigurationException,
			SAXException, IOException, Exception {

		SAXParser result = null;

		// The handler below needs namespace URIs, and the same settings carry over to the
		// validating parser built later from this factory.
		parserFactory.setNamespaceAware(true);
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);

		final Map<String, String> nsNames = new HashMap<String, String>();

		// This parser is created before setSchema, so this first pass only gathers namespaces and
		// does not validate.
		SAXParser parsingParser = parserFactory.newSAXParser();
		parsingParser.parse(sourceToValidate, new DefaultHandler() {
			@Override
			public void startPrefixMapping(String prefix, String uri)
					throws SAXException {
				// Declared prefixes count even if no element uses them, so their schemas are
				// resolved too.
				nsNames.put(uri, uri);
			};

			@Override
			public void startElement(String uri, String localName,
					String name, Attributes attributes) throws SAXException {
				// Elements without a namespace are skipped together with their schemaLocation
				// attribute, and noNamespaceSchemaLocation is never read.
				if (uri != null && uri.trim().length() > 0) {

					String schemaLocMapping = attributes.getValue(
							"http://www.w3.org/2001/XMLSchema-instance",
							"schemaLocation");
					if (schemaLocMapping != null) {
						putSchemaLocations(nsNames, schemaLocMapping);
					}
					// The element's namespace maps to itself. The same key written again keeps only
					// the last namespace.
					nsNames.put(uri, uri);
				}
			};
		});

		// The LS implementation is used only to create LSInput objects in the resource resolver.
		// If neither lookup finds one, every import resolves to null.
		DOMImplementationLS domImplLS = (DOMImplementationLS) DOMImplementationRegistry
				.newInstance().getDOMImplementation("LS");

		if (domImplLS == null) {
			domImplLS = (DOMImplementationLS) DocumentBuilderFactory
					.newInstance().newDocumentBuilder().getDOMImplementation()
					.getFeature("LS", "3.0");
		}

		Schema schema = createSchema(schemaFactory, schemaResolver,
				domImplLS, nsNames);
		// The schema stays on the caller's factory, so later parsers from that factory validate
		// against it too.
		parserFactory.setSchema(schema);

		result = parserFactory.newSAXParser();

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document parseDocumentValidated(
			DocumentBuilderFactory documentBuilderFactory,
			XmlProcessorCustomizer customizer, SchemaFactory schemaFactory,
			final SchemaResolver schemaResolver, InputSource sourceToValidate)
			throws NullPointerException, ParserConfigurationException,
			SAXException, IOException {

		Document result = null;

		documentBuilderFactory.setNamespaceAware(true);
		// This turns off DTD validation only, because the schema check runs separately after
		// parsing.
		documentBuilderFactory.setValidating(false);
		documentBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);

		DocumentBuilder parsingBuilder = documentBuilderFactory
				.newDocumentBuilder();

		// The customizer gets the builder before the parse, so handlers it sets apply to parsing.
		if (customizer != null) {
			customizer.customize(parsingBuilder);
		}

		// The document is parsed once without validation, and the walk and the validator both use
		// this same tree.
		Document parsedDocument = parsingBuilder.parse(sourceToValidate);
		
		// getFeature may return null, in which case the resolver answers null for every import.
		Schema schema = createSchema(schemaFactory, schemaResolver, (DOMImplementationLS) parsingBuilder
				.getDOMImplementation().getFeature("LS", "3.0"),
				getNamespaces(parsedDocument));

		Validator validator = schema.newValidator();
		if (customizer != null) {
			customizer.customize(validator);
		}

		// The Document is returned only if validate returns normally.
		validator.validate(new DOMSource(parsedDocument));

		result = parsedDocument;

		return result;
	}

	protected Schema createSchema(SchemaFactory schemaFactory,
			final SchemaResolver schemaResolver,
			final DOMImplementationLS domImplementationLS,
			final Map<String, String> nsNames) throws SAXException {

		Schema result = null;

		// The resolver is set on the caller's factory and replaces any resolver that was there
		// before.
		schemaFactory.setResourceResolver(new LSResourceResolver() {

			/**
			 * {@inheritDoc}<br>
			 * <br>
			 * Will be called by Schema to resolve any imports/includes.<br>
			 * <br>
			 * Returns an LSInput containing the resolved schema data, or
			 * <code>null</code> if it could not be resolved.
			 */
			@Override
			public LSInput resolveResource(String type, String namespaceURI,
					String publicId, String systemId, String baseURI) {

				LSInput result = null;

				LOGGER.info("-> resolveResource( " + type + ", " + namespaceURI
						+ ", " + publicId + ", " + systemId + ", " + baseURI
						+ " )");

				// The same resolver serves both top-level schemas and nested imports or includes.
				Source schemaSource = schemaResolver.resolveSchema(
						namespaceURI, systemId);

				// A null result leaves resolution of the systemId to the schema factory's default
				// behaviour.
				if (schemaSource != null && domImplementationLS != null) {
					result = domImplementationLS.createLSInput();
					// Copying the identifiers lets relative includes inside the resolved schema be
					// resolved against them.
					result.setBaseURI(baseURI);
					result.setPublicId(publicId);
					result.setSystemId(systemId);

					if (schemaSource instanceof StreamSource) {

						// Only the byte stream of a StreamSource is passed on.
						result
								.setByteStream(((StreamSource) schemaSource)
										.getInputStream());
					} else if (schemaSource instanceof DOMSource) {

						try {
							// A DOM schema is serialized to bytes with an identity transformer.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							TransformerFactory.newInstance().newTransformer()
									.transform((DOMSource) schemaSource,
											new StreamResult(baos));
							result.setByteStream(new ByteArrayInputStream(baos
									.toByteArray()));
						} catch (TransformerException te) {
							LOGGER.error("Error transforming schema!", te);
							// A failed transformation is treated like an unresolved schema.
							result = null;
						}
					} else if (schemaSource instanceof SAXSource) {
						// Only the character stream of the SAXSource's InputSource is passed on.
						result
								.setCharacterStream(((SAXSource) schemaSource)
										.getInputSource().getCharacterStream());
					}
				}

				LOGGER.info("<- resolveResource( " + namespaceURI + "): "
						+ result);
				return result;
			}

		});

		ArrayList<Source> schemaInputSources = new ArrayList<Source>();

		for (Map.Entry<String, String> entry : nsNames.entrySet()) {
			// The value is the namespace and the key is the systemId. For example,
			// "urn:a"->"urn:a" calls resolveSchema("urn:a","urn:a") and "a.xsd"->"urn:a" calls
			// resolveSchema("urn:a","a.xsd"). Entries the resolver cannot resolve are dropped.
			Source schemaSource = schemaResolver.resolveSchema(entry.getValue(), entry
					.getKey());
			if (schemaSource != null) {
				schemaInputSources.add(schemaSource);
			}
		}

		// HashMap order is unspecified, so the order of the top-level sources can vary between
		// runs.
		result = schemaFactory.newSchema(schemaInputSources.toArray(new Source[0]));

		return result;
	}

	/**
	 * The schemaLocation attribute holds pairs of namespace and location, separated by white
	 * space. For example, "urn:a a.xsd urn:b b.xsd" gives the entries "a.xsd" -> "urn:a" and
	 * "b.xsd" -> "urn:b". A token without a partner is ignored.
	 */
	private static void putSchemaLocations(Map<String, String> nsNames, String schemaLocMapping) {
		// Trimming first avoids an empty leading token, so " urn:a a.xsd" splits into two tokens,
		// not three.
		String[] schemaLocTokens = schemaLocMapping.trim().split("\\s+");
		// With three tokens only i=0 runs, since 2+1<3 is false, so the third token is dropped.
		for (int i = 0; i + 1 < schemaLocTokens.length; i += 2) {
			nsNames.put(schemaLocTokens[i + 1], schemaLocTokens[i]);
		}
	}

	protected Map<String, String> getNamespaces(Node n) {
		// A fresh map is created here and then filled by the recursive walk.
		return getNamespaces(n, null);
	}

	protected Map<String, String> getNamespaces(Node n,
			Map<String, String> nsSet) {
		// A given map is filled in place and returned, so one map collects the entries of the
		// whole tree.
		Map<String, String> result = nsSet;
		
		if (result == null) {
			result = new HashMap<String, String>();
		}
		// Only nodes with a namespace, which here are elements, are read, and getAttributes is
		// called only on them. Text nodes and the Document node are passed over but their children
		// are still visited.
		if (n.getNamespaceURI() != null) {

			String ns = n.getNamespaceURI();

			// try to find schemaLocation!
			Node sl = n.getAttributes().getNamedItemNS(
					"http://www.w3.org/2001/XMLSchema-instance",
					"schemaLocation");

			if (sl != null) {

				String schemaLocMapping = sl.getTextContent();

				putSchemaLocations(result, schemaLocMapping);
			}

			// As in the SAX pass, the namespace maps to itself after the pairs.
			result.put(ns, ns);
		}
		// The recursion goes as deep as the element nesting, and attributes are not child nodes,
		// so they are not visited.
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			result.putAll(getNamespaces(nl.item(i), result));
		}

		return result;
	}

}
