/*
 * Checks ValidatingXmlParserFacade, which validates XML against schemas that a SchemaResolver
 * supplies, through DOM via parseDocumentValidated with a DocumentBuilderFactory and through SAX
 * via parseDocumentValidated with a SAXParserFactory or createValidatingSAXParser. The resolvers
 * here hand out the single order.xsd resource either by namespace or by the location named in
 * xsi:schemaLocation, and return null for anything else. An optional XmlProcessorCustomizer
 * receives the DocumentBuilder and Validator the facade creates.
 */
package de.melletor.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidatingXmlParserFacadeTest {

    private static final String VALID = "<order xmlns='urn:order'><item>book</item></order>";
    private static final String INVALID = "<order xmlns='urn:order'><price>1</price></order>";
    private static final String WITH_LOCATION = "<o:order xmlns:o='urn:order'"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='urn:order order.xsd'>"
            + "<o:item>pen</o:item></o:order>";
    /** The location of order.xsd stands in the second pair, after a line break. */
    private static final String WITH_LOCATIONS = WITH_LOCATION.replace("urn:order order.xsd",
            "urn:other other.xsd&#10;urn:order order.xsd");

    private final ValidatingXmlParserFacade facade = ValidatingXmlParserFacade.newInstance();

    /** Gives order.xsd for its namespace. */
    private static final SchemaResolver BY_NAMESPACE = (namespaceUri, systemId) ->
            "urn:order".equals(namespaceUri) ? orderSchema() : null;

    /** Gives order.xsd for its location. */
    private static final SchemaResolver BY_LOCATION = (namespaceUri, systemId) ->
            "order.xsd".equals(systemId) ? orderSchema() : null;

    private static StreamSource orderSchema() {
        // A new stream on each call, since a stream can be read only once and the resolver may be
        // asked again for each document.
        return new StreamSource(ValidatingXmlParserFacadeTest.class.getResourceAsStream("/xml/order.xsd"));
    }

    /**
     * Each call wraps a fresh reader; the SAX tests pass two sources of the same text, as one
     * reader can't be read twice.
     */
    private static InputSource source(String xml) {
        return new InputSource(new StringReader(xml));
    }

    private static SchemaFactory schemaFactory() {
        return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    private Document parse(SchemaResolver resolver, XmlProcessorCustomizer customizer, String xml) throws Exception {
        return facade.parseDocumentValidated(DocumentBuilderFactory.newInstance(), customizer, schemaFactory(),
                resolver, source(xml));
    }

    /** Collects the local names of the elements and fails on validation errors. */
    private static class Collector extends DefaultHandler {
        final List<String> elements = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            elements.add(localName);
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            // DefaultHandler ignores recoverable errors, which is how schema validation errors
            // arrive; rethrowing makes them end the parse.
            throw e;
        }
    }

    @Test
    public void parsesAValidDocument() throws Exception {
        final List<Object> customized = new ArrayList<>();
        XmlProcessorCustomizer customizer = new XmlProcessorCustomizer() {
            @Override
            public void customize(DocumentBuilder builder) {
                customized.add(builder);
            }

            @Override
            public void customize(Validator validator) {
                customized.add(validator);
            }
        };
        Document document = parse(BY_NAMESPACE, customizer, VALID);
        assertEquals("book", document.getDocumentElement().getTextContent());
        // One call for the DocumentBuilder and one for the Validator.
        assertEquals(2, customized.size());
        // A null customizer is accepted, and here order.xsd is found through the schemaLocation
        // attribute instead of the namespace.
        assertEquals("pen", parse(BY_LOCATION, null, WITH_LOCATION).getDocumentElement().getTextContent());
    }

    @Test
    public void everySchemaLocationPairIsRead() throws Exception {
        assertEquals("pen", parse(BY_LOCATION, null, WITH_LOCATIONS).getDocumentElement().getTextContent());
        // The first source is read for its schema locations, then the parser parses the second;
        // the Collector makes any validation error fail the test.
        facade.createValidatingSAXParser(SAXParserFactory.newInstance(), schemaFactory(), BY_LOCATION,
                source(WITH_LOCATIONS)).parse(source(WITH_LOCATIONS), new Collector());
    }

    @Test
    public void invalidDocumentFails() {
        // INVALID has a price where VALID has an item, and order.xsd is expected to reject it.
        assertThrows(SAXException.class, () -> parse(BY_NAMESPACE, null, INVALID));
    }

    @Test
    public void parsesThroughSax() throws Exception {
        Collector collector = new Collector();
        // Validated through SAX with the schema found by namespace; the handler sees the element
        // names in document order.
        facade.parseDocumentValidated(SAXParserFactory.newInstance(), schemaFactory(), BY_NAMESPACE, collector,
                source(VALID), source(VALID));
        assertEquals(Arrays.asList("order", "item"), collector.elements);

        // the schemas come from the document given to validate, the parser then checks any document
        assertThrows(SAXException.class, () -> facade.createValidatingSAXParser(SAXParserFactory.newInstance(),
                schemaFactory(), BY_LOCATION, source(WITH_LOCATION)).parse(source(INVALID), new Collector()));
    }
}
