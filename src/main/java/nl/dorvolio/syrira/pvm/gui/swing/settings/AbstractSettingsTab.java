package nl.dorvolio.syrira.pvm.gui.swing.settings;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;

/**
 * Base for settings tabs that holds the title and tooltip keys and encrypts a value for storage.
 */
public abstract class AbstractSettingsTab implements SettingsTab {

    private String titleKey;
    private String tooltipKey;

    @Override
    public String getTitleKey(){
        return titleKey;
    }

    @Override
    public String getTooltipKey(){
        return tooltipKey;
    }

    public void setTitleKey(final String titleKey){
        this.titleKey = titleKey;
    }

    public void setTooltipKey(final String tooltipKey){
        this.tooltipKey = tooltipKey;
    }

    /**
     * Returns "encrypted:" followed by the configurer's crypto output, so the stored value carries
     * that marker before the ciphertext.
     */
    String encryptInput(PasswordDecryptingPropertyPlaceholderConfigurer configurer, final String value) {
        String cryptedPassword = configurer.getCrypto().encrypt(value);
        return "encrypted:" + cryptedPassword;
    }
}
