/*
 * For a super user, createComponent lists the internal properties in key order with one editor per
 * key, and onSubmit copies the edited values back and stores them to file. isSuperUser rereads the
 * super-user resource on each call. It is checked both when the component is built and at submit,
 * so a non-super user gets no component and no write. createComponent fills internalLabels and
 * internalFields and updateInternalProperties reads them, so the component must be built before
 * submit can write anything.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab for super users only; shows every internal property and writes the edited values back to
 * the file they were loaded from (META-INF/internal.properties).
 */
final class InternalPropertiesTab extends AbstractSettingsTab implements SystemSettingsTab {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalPropertiesTab.class);

    private PropertiesLoader propertiesLoader;
    private PropertiesUtil propertiesUtil;
    private ITranslator translator;

    /**
     * Keys in display order, and their editors by key. Both are replaced on each createComponent
     * and read together at submit.
     */
    private List<String> internalLabels = new ArrayList<>();
    private Map<String, JComponent> internalFields = new HashMap<>();

    @Override
    public boolean isSubmitButtonEnabled() {
        return true;
    }

    @Override
    public JComponent createComponent(final Properties userProperties) {
        // A non-super user gets null instead of a component.
        if(!isSuperUser()){
            return null;
        }
        // Fresh collections keep a second build from adding the same keys to the list twice.
        internalLabels = new ArrayList<>();
        internalFields = new HashMap<>();

        JPanel warningPanel = new JPanel();
        FlowLayout warningFlowLayout = new FlowLayout();
        warningFlowLayout.setAlignment(FlowLayout.LEFT);
        warningPanel.setLayout(warningFlowLayout);
        JLabel warning = new JLabel(translator.getText("settingsdialog.tab.internal.warning"));
        warning.setForeground(Color.RED);
        warningPanel.add(warning);

        JPanel internalPropertiesPanel = new JPanel();
        internalPropertiesPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Two constraint objects are reused for every row. GridBagLayout copies the constraints
        // when a component is added, so changing gridy later does not move earlier rows.
        gridBagConstraints.insets = new Insets(10,10,10,10);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.insets = new Insets(10,10,10,30);

        Properties internalProperties = propertiesLoader.getInternalProperties();

        // Easier to read if sorted
        List<String> alphabetizedKeys = new ArrayList<>();
        // Keys are cast to String, so a non-String key would throw ClassCastException.
        internalProperties.keySet().forEach(propertyName -> alphabetizedKeys.add((String) propertyName));
        Collections.sort(alphabetizedKeys);

        // The sorted index is also the grid row, so a key's label and editor share row i.
        for(int i = 0; i < alphabetizedKeys.size(); i++) {
            String key = alphabetizedKeys.get(i);
            JLabel label = new JLabel(key);
            label.setMinimumSize(new Dimension(10,10));
            gridBagConstraints.gridy = i;
            gridBagConstraints.gridx = 1;
            gridBagConstraints.anchor = GridBagConstraints.LINE_END;
            internalPropertiesPanel.add(label, gridBagConstraints);
            internalLabels.add(key);

            JComponent field;
            // Values equal to true or false in any case become checkboxes, and all others become
            // text fields. Example: TRUE shows a ticked box and is saved back as lower-case true.
            if("true".equalsIgnoreCase(internalProperties.getProperty(key))
                    || "false".equalsIgnoreCase(internalProperties.getProperty(key))) {
                JCheckBox checkbox = new JCheckBox();
                checkbox.setSelected("true".equalsIgnoreCase(internalProperties.getProperty(key)));
                field = checkbox;
            } else {
                JTextField textField = new JTextField(internalProperties.getProperty(key));
                textField.setColumns(40);
                textField.setMinimumSize(new Dimension(40, 20));
                field = textField;
            }
            gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints2.gridy = i;
            gridBagConstraints2.gridx = 2;
            // With weightx 1 and horizontal fill, the value column takes all spare width.
            gridBagConstraints2.weightx = 1;
            gridBagConstraints2.anchor = GridBagConstraints.NORTH;
            internalPropertiesPanel.add(field, gridBagConstraints2);
            internalFields.put(key, field);
        }

        JPanel panel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(boxLayout);
        panel.add(warningPanel);
        panel.add(internalPropertiesPanel);

        // There is no horizontal scroll bar. A vertical one appears only when the rows are taller
        // than the view.
        return new JScrollPane(panel
                , JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                , JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    @Override
    public List<String> validate() {
        // Nothing on this tab is checked before submit.
        return null;
    }

    @Override
    public void onSubmit(final Properties userProperties) {
        // The super-user check runs again here and rereads the resource, so a non-super user never
        // writes the file.
        if(isSuperUser()) {
            updateInternalProperties();
        }
    }

    @Override
    public Set<String> getSecuritySensitiveProperties() {
        return Collections.emptySet();
    }

    /**
     * Copies each editor's current value into the properties from getInternalProperties: text
     * fields as typed, checkboxes as true or false. It then writes them to the file that
     * propertiesUtil resolves for INTERNAL_PROPERTIES. Properties.store also puts the given
     * comment and a timestamp line at the top.
     */
    private void updateInternalProperties() {
        Properties internalProperties = propertiesLoader.getInternalProperties();

        for(String key : internalLabels) {
            // Only keys recorded at build time are written; any other key keeps its loaded value.
            JComponent field = internalFields.get(key);
            if(field instanceof JTextField) {
                internalProperties.setProperty(key, ((JTextField) field).getText());
            } else if(field instanceof JCheckBox) {
                if(((JCheckBox) field).isSelected()) {
                    internalProperties.setProperty(key, "true");
                } else {
                    internalProperties.setProperty(key, "false");
                }
            }
        }
        String srcFile = PropertiesLoader.INTERNAL_PROPERTIES;
        try (FileOutputStream fos = new FileOutputStream(propertiesUtil.getPropertyFile(srcFile))) {
            internalProperties.store(fos, "Saved from settings dialog");
        } catch (FileNotFoundException e) {
            // Both failures are logged and rethrown as unchecked exceptions, so the submit ends
            // with an exception instead of returning normally.
            LOGGER.warn("Property file " + srcFile + " not found.", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOGGER.error("Unexpected error while writing to properties file " + srcFile, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the resource from the classpath, one id per line, and compares the lines with
     * superuser.id from the pvm properties. List.contains matches whole lines with equals, so case
     * and surrounding spaces must agree. A missing id gives false.
     */
    private boolean isSuperUser() {
        List<String> superUsers = new ArrayList<>();

        InputStream is = SettingsDialog.class.getResourceAsStream("/META-INF/superusers.txt");
        if (is == null) {
            LOGGER.warn("No /META-INF/superusers.txt, so no super users");
            return false;
        }
        // The already-open stream is listed in the try so it is closed together with its readers.
        try(is; InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr)){

            while(reader.ready()) {
                String superUser = reader.readLine();
                superUsers.add(superUser);
            }
        } catch (IOException e) {
            // A read error is only logged; the ids read so far are still used.
            LOGGER.error(String.valueOf(e));
        }
        String superUserName = propertiesLoader.getPvmProperties().getProperty("superuser.id");
        return superUserName != null && superUsers.contains(superUserName);
    }

    /**
     * propertiesLoader, propertiesUtil and translator are used without null checks and must be
     * injected before the tab is built or submitted.
     */
    public void setPropertiesLoader(final PropertiesLoader propertiesLoader) {
        this.propertiesLoader = propertiesLoader;
    }

    public void setPropertiesUtil(final PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public void setTranslator(final ITranslator translator) {
        this.translator = translator;
    }
}
