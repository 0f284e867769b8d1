package com.nexes.wizard;

import java.awt.Component;

/**
 * One screen of a {@link Wizard}: the component shown as a card, the identifier it is registered
 * under, and the hooks the wizard calls when it moves to or away from the screen. Subclasses
 * override the hooks and name the screens before and after them.
 */
public class WizardPanelDescriptor {

    /**
     * Returned by {@link #getNextPanelDescriptor()} on the last screen: the Next button then reads
     * Finish and ends the wizard. Compared by identity.
     */
    public static final Object FINISH = new Object() {
        @Override
        public String toString() {
            return "FINISH";
        }
    };

    private Object panelDescriptorIdentifier;
    private Component panelComponent;
    private Wizard wizard;

    public WizardPanelDescriptor() {
        super();
    }

    public Object getPanelDescriptorIdentifier() {
        return panelDescriptorIdentifier;
    }

    public void setPanelDescriptorIdentifier(Object id) {
        this.panelDescriptorIdentifier = id;
    }

    public Component getPanelComponent() {
        return panelComponent;
    }

    public void setPanelComponent(Component panel) {
        this.panelComponent = panel;
    }

    /**
     * @return the wizard this screen is registered with, or null before registration
     */
    public Wizard getWizard() {
        return wizard;
    }

    /**
     * Set by {@link Wizard#registerWizardPanel(Object, WizardPanelDescriptor)}.
     */
    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    /**
     * @return the identifier of the screen that Next leads to, {@link #FINISH} on the last screen,
     *         or null when Next is not possible
     */
    public Object getNextPanelDescriptor() {
        return null;
    }

    /**
     * @return the identifier of the screen that Back leads to, or null when Back is not possible
     */
    public Object getBackPanelDescriptor() {
        return null;
    }

    /**
     * Called after the buttons are reset for this screen and before it is shown.
     */
    public void aboutToDisplayPanel() {
        // nothing by default
    }

    /**
     * Called once this screen is shown.
     */
    public void displayingPanel() {
        // nothing by default
    }

    /**
     * Called before the wizard moves away from this screen or ends.
     */
    public void aboutToHidePanel() {
        // nothing by default
    }
}
