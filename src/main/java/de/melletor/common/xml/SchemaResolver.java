package de.melletor.common.xml;

import javax.xml.transform.Source;

/**
 * Interface for <code>XSD</code> resolving. The resolving method will be called by the
 * <code>Schema</code> parsing process. It should try to resolve/determine the <code>XSD</code> for given
 * <b>namespaceUri</b> and <b>systemId</b> attributes.
 * 
 */
public interface SchemaResolver {

	/**
	 * 
	 * Will be called by <code>Schema</code> to resolve any imports/includes.
	 * 
	 * @param namespaceUri
	 *            The namespace of the schema document, or the <code>targetNamespace</code> of the imported
	 *            or included schemas, or <code>null</code> if the imported schema does not have a
	 *            <code>targetNamespace</code>.
	 * 
	 * @param systemId
	 *            The <code>XSD</code> document location, this attribute may be used to determine the resource
	 *            filename or location.
	 * 
	 * @return A <code>Source</code> containing the resolved schema data.
	 * 
	 * @see javax.xml.validation.Schema
	 * 
	 */
	public Source resolveSchema(String namespaceUri, String systemId);
}
