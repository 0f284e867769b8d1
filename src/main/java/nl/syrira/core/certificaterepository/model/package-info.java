/**
 * The trusted-certificate list (TTP information) as JAXB beans. The XML is checked against
 * otis/ttp-information.xsd (a resource); certificates are base64-encoded DER.
 */
@XmlSchema(namespace = TTPInformation.NAMESPACE, elementFormDefault = XmlNsForm.QUALIFIED)
package nl.syrira.core.certificaterepository.model;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
