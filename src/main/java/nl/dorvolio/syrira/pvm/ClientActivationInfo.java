package nl.dorvolio.syrira.pvm;

/**
 * Supplies the two codes used to activate a client: an activation code and a client code.
 */
public interface ClientActivationInfo {

  /**
   * Activeringscode afsluiten
   */
  String getActivationCode();

  /**
   * Afsluiter ID
   */
  String getClientCode();

}
