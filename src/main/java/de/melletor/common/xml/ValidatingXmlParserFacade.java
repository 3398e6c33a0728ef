package de.melletor.common.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Facade to parse an xml document validated against possibly several schemas.<br>
 * The schemas to validate against will be determined by the xml instance
 * namespaces or by means of a {@link SchemaResolver}.<br>
 * <br>
 * 
 */
public abstract class ValidatingXmlParserFacade {

	/**
	 * Creates new instance
	 */
	public static ValidatingXmlParserFacade newInstance() {
		// Always yields the default implementation, which derives the schemas from the namespaces
		// and schemaLocation attributes of the instance document.
		return new DefaultValidatingXmlParserFacade();
	}

	/**
	 * 
	 * Parses the given source document using the given document builder factory validated
	 * @see #parseDocumentValidated(DocumentBuilderFactory, XmlProcessorCustomizer, SchemaFactory, SchemaResolver, org.xml.sax.InputSource).
	 */
	public Document parseDocumentValidated(
			DocumentBuilderFactory documentBuilderFactory,
			SchemaFactory schemaFactory, SchemaResolver schemaResolver,
			InputSource sourceToValidate) throws NullPointerException,
			ParserConfigurationException, SAXException, IOException {

		// With a null customizer, neither the document builder nor the validator is customized.
		return parseDocumentValidated(documentBuilderFactory, null, schemaFactory, 
				schemaResolver, sourceToValidate);

	}

	/**
	 * 
	 * Parses the given source document using the given document builder factory. The created document
	 * builder will be customized by the given customizer after creation. The created validator
	 * will be customized by the given customizer after creation.
	 * 
	 * @param documentBuilderFactory
	 *            The factory for document builder instances. It will be set to namespace aware.
	 * @param customizer
	 *            An instance of the document builder customizer. Can be <code>null</code>.
	 * @param schemaFactory
	 *            the factory for xml schema instances.
	 * @param schemaResolver
	 *            Provides mappings for namespace uri and xml document systemId to schema source.
	 * 
	 * @param sourceToValidate
	 *            The source to parse and than validate.
	 * 
	 * @return The parsed, customized and validaed document.
	 * 
	 * @throws NullPointerException
	 *             Will be thrown if schema not valid or cannot be resolved.
	 * @throws ParserConfigurationException
	 *             If a DocumentBuilder cannot be created which satisfies the configuration requested.
	 * @throws SAXException
	 *             If an error during parsing or validation occurs.
	 * @throws IOException
	 *             If the source data cannot be read.
	 */

	public abstract Document parseDocumentValidated(
			DocumentBuilderFactory documentBuilderFactory,
			XmlProcessorCustomizer xmlProcessorCustomizer,
			SchemaFactory schemaFactory,
			SchemaResolver schemaResolver, InputSource sourceToValidate)
			throws NullPointerException, ParserConfigurationException,
			SAXException, IOException;

	/**
	 * 
	 * Parses the <b>sourceToParse</b> and performs a validation against the schemas which will be derived by
	 * means of the <b>saxParserFactory</b>, the <b>schemaResolver</b> and the <b>schemaFactory</b>. Content 
	 * of the parse process will be passed to the <b>handler</b>.<br>
	 * 
	 * @param saxParserFactory
	 *            The factory for sax parser instances. Must not be null.
	 * 
	 * @param schemaFactory
	 *            The factory for <code>Schema</code> instances to be used. Must not be null.
	 * 
	 * @param schemaResolver
	 *            The provider of resources (<code>XSD'</code>). In case only a namespace is available in the
	 *            source to validate (none of them shall have a schemaLocation) this <code>XSD</code>
	 *            <b>must be resolvable</b>.
	 * 
	 * @param handler
	 *            The parse result handler.
	 * 
	 * @param sourceToValidate
	 *            The source to validate this must be as short as possible for performance reasons. The only
	 *            expected kind of elements are the group of imported and included elements, no root elements
	 *            or content relevant elements are allowed. This shall only contain <code>import</code> or
	 *            <code>include</code> elements without any intermediate element. Definitely no elements
	 *            residing inside an <code>include</code> or <code>import</code> element.
	 * 
	 * @param sourceToParse
	 *            The source to unmarshall.
	 * 
	 * @throws ParserConfigurationException
	 *             If a <code>SAXParser</code> cannot be created which satisfies the configuration
	 *             requested.
	 * 
	 * @throws SAXException
	 *             If an error during parsing or validation occurs.
	 * 
	 * @throws IOException
	 *             If the data can not be read.
	 * 
	 * @throws Exception
	 *             In any other case.
	 */
	public abstract void parseDocumentValidated(
			SAXParserFactory saxParserFactory,
			SchemaFactory schemaFactory,
			SchemaResolver schemaResolver,
			DefaultHandler handler,
			InputSource sourceToValidate,
			InputSource sourceToParse) throws ParserConfigurationException,
			SAXException, IOException, Exception;

	/**
	 * 
	 * @param saxParserFactory
	 *            The factory for sax parser instances. Must not be null.
	 * @param schemaFactory
	 *            The factory for <code>Schema</code> instances to be used. Must not be null.
	 * @param schemaResolver
	 *            The provider of resources (<code>XSD'</code>). In case only a namespace is available in the
	 *            source to validate (none of them shall have a schemaLocation) this <code>XSD</code>
	 *            <b>must be resolvable</b>.
	 * 
	 * @param sourceToValidate
	 *            The source to validate this must be as short as possible for performance reasons. The only
	 *            expected kind of elements are the group of imported and included elements, no root elements
	 *            or content relevant elements are allowed. This shall only contain <code>import</code> or
	 *            <code>include</code> elements without any intermediate element. Definitely no elements
	 *            residing inside an <code>include</code> or <code>import</code> element.
	 * 
	 * @return The validating saxParser
	 * 
	 * @throws ParserConfigurationException
	 *             If a <code>SAXParser</code> cannot be created which satisfies the configuration
	 *             requested.
	 * 
	 * @throws SAXException
	 *             If an error during parsing or validation occurs.
	 * 
	 * @throws IOException
	 *             If the data can not be read.
	 * 
	 * @throws Exception
	 *             In any other case.
	 */
	public abstract SAXParser createValidatingSAXParser(
			SAXParserFactory saxParserFactory, SchemaFactory schemaFactory,
			SchemaResolver schemaResolver, InputSource sourceToValidate)
			throws ParserConfigurationException, SAXException, IOException,
			Exception;
}
