/*
 * Declares certificate creation: generateAndConfigureCertificate takes parameters, a KeyPair such
 * as generateKeyPair returns and a password such as generatePassword gives, and returns the
 * resulting file. The certificate type is held through a getter and setter. Progress of pending
 * requests goes to registered listeners, activation codes are requested separately, and
 * isActivationcodeRequestEnabled reports whether such requests are on.
 */
package nl.dorvolio.syrira.pvm.service.certificate;

import java.io.File;
import java.security.KeyPair;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.syrira.client.ClientErrorException;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateType;
import nl.syrira.core.certificate.casigned.PendingRequestProgress;

public interface CertificateService {

	public List<Model> getModels();

	KeyPair generateKeyPair() throws TechErrorException;
	
	File generateAndConfigureCertificate(CertificateParameters parameters, 
		KeyPair keyPair, String p12Password) throws TechErrorException;

	public String generatePassword();

	public CertificateType getCertificateType();

	public boolean isReady();

	void addListener(PendingRequestProgress listener);

	public void setCertificateType(CertificateType certificateType);

	Properties requestActivationcode(ActivationcodeRequest request) throws ClientErrorException;

	boolean isActivationcodeRequestEnabled();

}
