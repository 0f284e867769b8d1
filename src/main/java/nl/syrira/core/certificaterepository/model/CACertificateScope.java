package nl.syrira.core.certificaterepository.model;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * What a CA certificate in the trusted list is trusted for.
 */
@XmlEnum
public enum CACertificateScope {
	/** The CA issues the certificates of senders (the users of the PVM). */
	SENDER
}
