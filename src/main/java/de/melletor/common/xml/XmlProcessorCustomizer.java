package de.melletor.common.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.validation.Validator;

/**
 * 
 * Callback interface to be used by the {@link ValidatingXmlParserFacade}
 */
public interface XmlProcessorCustomizer {

	/**
	 * Will be called by a {@link ValidatingXmlParserFacade} for customization if a DocumentBuilder instance has been
	 * created.
	 * 
	 * @param builder
	 *            The document builder created by the xml processor.
	 * 
	 * @see DocumentBuilder
	 */
	void customize(DocumentBuilder builder);

	/**
	 * Will be called by a {@link ValidatingXmlParserFacade} for customization if a Validator instance has been created.
	 * 
	 * @param validator
	 *            The validator created by the xml processor.
	 * 
	 * @see Validator
	 */
	void customize(Validator validator);
}
