/*
 * Holds a destination's name, description, certificate and two flags. Equality and hash code use
 * only the name, so two destinations with the same name but different certificates count as one in
 * sets and map keys, and renaming one held in a hash set breaks its lookup.
 */
package nl.dorvolio.syrira.pvm;

import java.util.Objects;

/**
 * A destination that a file is sent to; destinations are equal when their names are equal.
 */
public class Destination {

	private String name;
	private String description;
	private String certificate;
	private boolean editable;
	private boolean checked;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Destination destination && Objects.equals(name, destination.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		// Returns null when no name has been set.
		return name;
	}
}
