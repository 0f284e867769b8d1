/*
 * Splits the subject of a certificate into form values: name, address, postal code, city, e-mail,
 * first OU and key/value pairs from a ZTTP OU. The constructor does all parsing once, using
 * getLdapValue on the RFC 2253 subject name and the parent's subject DN; the getters only return
 * the stored results. Address splitting happens only for country NL. For other countries, postal
 * code and city stay null and the whole locality becomes the address.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.HashMap;
import java.util.Map;

import nl.syrira.core.certificate.CertificateInfo;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.jspecify.annotations.Nullable;

/**
 * Contains the values of a CertificateInfo, split into separate input values.
 *
 */
public class CertificateInputValues extends CertificateInfo {

    private final String name;
    private String firstOU;
    private final String address;
    private String postalCode;
    private final String email;
    private String city;
    private final Map<String, String> routeSpecificFields;

    public CertificateInputValues(CertificateInfo info) {
        super(info.getCertificate()); // parent parses certificate for us

        name = info.getSubjectCN().trim();
        
        String ldapName = info.getCertificate().getSubjectX500Principal().getName();
        String country = getLdapValue(ldapName, "C");
        String locality = getLdapValue(ldapName, "L");

        if ("NL".equalsIgnoreCase(country)) { // don't know what to do yet, if outside NL.
            // The greedy leading .{0,255} picks the last postcode-like match. For example,
            // locality "Amsterdam Hoofdstraat 1 1234 AB" gives "1234 AB". If nothing matches, the
            // locality comes back unchanged.
            postalCode = locality.replaceAll("(?i).{0,255}(\\d{4} ?[A-Z][A-Z]).{0,255}", "$1");
            // Accepts a digit followed by three to six characters. An unchanged locality is
            // therefore rejected unless it is itself that short and starts with a digit.
            if (postalCode.matches("\\d.{3,6}")) {                
                locality = locality.replace(postalCode, "").trim(); // remove postcode from address    
            } else {
                postalCode = "";
            }
            // The city is the first word left after removing the postcode; continuing the example,
            // this is "Amsterdam", leaving the address "Hoofdstraat 1". replace removes every
            // occurrence of that word, not just the first.
            city = locality.replaceAll(" .*", "");
            address = locality.replace(city, "").trim(); //remove city from address again
        } else {
            address = locality; // else (postcode for example!) we don't know how to deal with it.
        }

        email = findEmailAddress(info, ldapName);
        
        routeSpecificFields = routeSpecificsAsMap(info.getSubjectDN());

        String ou = getLdapValue(ldapName, "OU");
        // firstOU stays null when the OU starts with ZTTP; those values are read by
        // routeSpecificsAsMap instead.
        if (!ou.startsWith("ZTTP")) { //skip information relating to the zttp user by LSP
            firstOU = ou;
        }
    }

    private Map<String, String> routeSpecificsAsMap(String subjectName) {
        /*
            Expects something like:
                OU=ZTTP/Key1:Value1(code)/Key2:Value2/Rol:ZA

            And returns the key=value pairs, e.g.:
                Key1=Value1(code)
                Rol=ZA
        */
        HashMap<String,String> m = new HashMap<>();
        if (subjectName.contains("OU=ZTTP")) {
            // Only the text after "OU=ZTTP/" up to the first comma or space is parsed, so a value
            // containing a space is cut off there.
            String ou = StringUtils.substringAfter(subjectName, "OU=ZTTP/");
            ou = StringUtils.substringBefore(ou, ",");
            ou = StringUtils.substringBefore(ou, " ");
            for (String e : ou.split("/")) {
                if (e.contains(":")) {
                    // Splits at the first colon, so "A:b:c" gives key A and value "b:c". Entries
                    // without a colon or with a blank key are dropped, and a repeated key keeps
                    // its last value.
                    String key = StringUtils.substringBefore(e, ":");
                    String value = StringUtils.substringAfter(e, ":");
                    if (StringUtils.isNoneBlank(key)) {
                        m.put(key, value);
                    }
                }
            }
        }
        return m;
    }

    private @Nullable
    String findEmailAddress(CertificateInfo info, String ldapName) {
        String e = getLdapValue(ldapName, "EMAILADDRESS");
        if (StringUtils.isBlank(e)) {
            // The fallback reads the PKCS#9 emailAddress attribute via Bouncy Castle. Any
            // exception, including one from an empty RDN array, keeps the earlier result, which
            // may be blank.
            try {
                X500Name bcName = X500Name.getInstance(info.getCertificate().getSubjectX500Principal().getEncoded());
                e = bcName.getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress)[0].getFirst().getValue().toString();
            } catch (Exception ex) {
                // no e-mail address in the certificate
            }
        }
        return e;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }

    public String getFirstOU() {
        return firstOU;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns null for a key that the ZTTP OU did not contain.
     */
    public String getRouteSpecificValue(String key) {
        return routeSpecificFields.get(key);
    }

}
