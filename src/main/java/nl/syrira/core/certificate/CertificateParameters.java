/*
 * A mutable holder for the certificate request values, filled through its setters. The country
 * starts as "NL" and keeps that value until setCountry is called. Route-specific values are stored
 * by field name in a LinkedHashMap, so they keep the order in which they were first added.
 */
package nl.syrira.core.certificate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the user entered for a new certificate: the subject fields, the activation code for a
 * CA-signed certificate, and the route-specific values (by field name, in entry order).
 */
public class CertificateParameters {

	private String name;
	private String department;
	private String address;
	private String zipcode;
	private String city;
	private String email;
	private String activationCode;
	/**
	 * setCountry(null) stores null; the "NL" default is not restored.
	 */
	private String country = "NL";
	private final Map<String, String> routeSpecificValues = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Adding a field name that is already present replaces its value but keeps its original
	 * position, so adding "A", "B", then "A" again gives the order A, B.
	 */
	public void addRouteSpecificValue(String fieldName, String value) {
		routeSpecificValues.put(fieldName, value);
	}

	/**
	 * Returns the map itself, not a copy, so changes a caller makes to it alter these parameters.
	 */
	public Map<String, String> getRouteSpecificValues() {
		return routeSpecificValues;
	}
}
