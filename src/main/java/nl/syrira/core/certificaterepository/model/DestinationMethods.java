/*
 * JAXB bean for one destination of the trusted list. The required name attribute gives its name,
 * and each repeated method element adds one list entry, in document order. Equality and hash code
 * compare the name and the whole method list. So the same methods in a different order, or with a
 * duplicate, give unequal values.
 */
package nl.syrira.core.certificaterepository.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The pseudonym methods ("SHA", "SYRIRA") that one destination accepts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DestinationMethods {

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlElement(name = "method")
	private List<String> methods = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<String> getMethods() {
		return methods;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DestinationMethods other && Objects.equals(name, other.name)
				&& Objects.equals(methods, other.methods);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, methods);
	}
}
