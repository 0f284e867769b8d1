/*
 * Shared base for settings tabs: it holds the message keys for a tab's title and tooltip and
 * offers helpers that subclasses call while building or submitting their UI. encryptInput turns a
 * plain value into the prefixed encrypted text that is written into the properties.
 * addCopyAndPastePopupMenu and createBlendedTextPaneForPanel build ready-made Swing pieces. No
 * state is kept beyond the two keys, and those are filled only through the setters.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;

public abstract class AbstractSettingsTab implements SettingsTab {

    /**
     * These are translation keys, not display text. They stay null until the setters run, and the
     * getters return them as they are.
     */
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
     * Encrypts with the configurer's crypto and puts ENCRYPTED_PREFIX in front, so the stored
     * value can be told apart from plain text. The configurer must not be null.
     */
    String encryptInput(PasswordDecryptingPropertyPlaceholderConfigurer configurer, final String value) {
        String cryptedPassword = configurer.getCrypto().encrypt(value);
        return PasswordDecryptingPropertyPlaceholderConfigurer.ENCRYPTED_PREFIX + cryptedPassword;
    }

    /**
     * Gives the field a right-click menu to cut, copy and paste (texts
     * settingsdialog.popup.cut/copy/paste).
     */
    void addCopyAndPastePopupMenu(JTextComponent field, ITranslator translator) {
        // The DefaultEditorKit actions work on the text component that has focus, so the menu acts
        // on the field it was opened from.
        JPopupMenu menu = new JPopupMenu();
        menu.add(popupItem(new DefaultEditorKit.CutAction(), translator.getText("settingsdialog.popup.cut")));
        menu.add(popupItem(new DefaultEditorKit.CopyAction(), translator.getText("settingsdialog.popup.copy")));
        menu.add(popupItem(new DefaultEditorKit.PasteAction(), translator.getText("settingsdialog.popup.paste")));
        field.setComponentPopupMenu(menu);
    }

    /**
     * The item takes its behaviour from the editor-kit action. setText then replaces the action's
     * own name with the translated label.
     */
    private static JMenuItem popupItem(Action action, String text) {
        JMenuItem item = new JMenuItem(action);
        item.setText(text);
        return item;
    }

    /**
     * A read-only text pane with centred text that blends into the panel: the panel's font and
     * background. Used to show validation messages.
     */
    public static JTextPane createBlendedTextPaneForPanel(JPanel panel) {
        StyledDocument document = new DefaultStyledDocument();
        // Centring is set on the document's default style, which the pane's text uses unless other
        // attributes are applied.
        StyleConstants.setAlignment(document.getStyle(StyleContext.DEFAULT_STYLE), StyleConstants.ALIGN_CENTER);
        JTextPane pane = new JTextPane(document);
        pane.setEditable(false);
        pane.setFont(panel.getFont());
        // A plain Color, not the look and feel's own (UIResource), which Nimbus would paint over.
        pane.setBackground(new Color(panel.getBackground().getRGB()));
        return pane;
    }
}
