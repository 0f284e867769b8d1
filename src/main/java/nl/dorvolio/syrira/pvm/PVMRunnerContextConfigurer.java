package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcessor;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.util.ProxyConfiguration;
import nl.dorvolio.syrira.pvm.gui.swing.settings.SettingsTab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Connects the Spring context to PVMRunner: it loads properties, applies proxy settings, starts
 * the run and passes changed user properties to the bound listeners.
 */
public class PVMRunnerContextConfigurer implements ApplicationContextAware {
	private static final Logger LOGGER = LoggerFactory.getLogger(PVMRunnerContextConfigurer.class);
	private AbstractApplicationContext appCtx;

	private PVMRunner pvmRunner;
	private ProxyConfiguration proxyConfiguration;
	private PropertiesUtil propertiesUtil;
	private PropertiesLoader propertiesLoader;
	private boolean showSettingsButton = false;
	private List<String> showLinkMessage;
	/**
	 * Listeners are notified in binding order. A listener bound twice is notified twice.
	 */
	private List<PropertiesChangedListener> propertyChangeListenerList = new LinkedList<>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The cast requires an AbstractApplicationContext, because refresh() is only available
		// there. Any other context type fails here with a ClassCastException.
		this.appCtx = (AbstractApplicationContext) applicationContext;
	}

	public void initPvmRunner() {
		pvmRunner.initializeProperties(); // do this first, other actions depend on it
		initProxy();

		// The pre-execution processor is an optional bean. When it is absent, the runner skips
		// that step.
		try {
			PreExecutionProcessor preExecutionProcessor = (PreExecutionProcessor) appCtx
					.getBean("preExecutionProcessor");
			pvmRunner.setPreExecutionProcessor(preExecutionProcessor);
		} catch (NoSuchBeanDefinitionException e) {
			LOGGER.debug("No preExecutionProcessor configuration found.", e);
		}
	}

	public void initProxy() {
		for (String message : proxyConfiguration.configure()) {
			LOGGER.info(message);
		}
	}

	public void startPvmRunner(String filePath, File appDir) {
		// This must precede initAndUpdate, because initialize derives console mode from the input
		// file path.
		pvmRunner.setInputFilePath(filePath);
		pvmRunner.initAndUpdate(appDir);
		AppExitCode exitCode = pvmRunner.run();
		if (exitCode != null) {
			// a console run or a failed run ends the application with its exit code
			System.exit(exitCode.value());
		}
	}

	/**
	 * Refreshes the application context. When refreshing is not supported, the
	 * resulting IllegalStateException is logged and ignored.
	 */
	public void refresh() {
		try {
			appCtx.refresh();
		} catch (IllegalStateException e) {
			LOGGER.debug(
					"Spring Context refreshing not supported in this version of Spring. However, nl.syrira.domains.generic.pvm.Pvg.goPVG starts a new context so refreshing is not required after changing properties in the UI. Exception message was: {}",
					e.getMessage());
		}
	}

	/**
	 * Reloads the user properties, applies the proxy settings, notifies the bound
	 * listeners, refreshes the context and recreates the pvg properties.
	 */
	public void reInitializeProperties() {
		Properties userProperties = propertiesLoader.getUserProperties();

		// The proxy values must be set before initProxy so that configure() applies the new
		// settings. userProperties is dereferenced without a null check.
		proxyConfiguration.setHost(userProperties.getProperty("http.proxyHost"));
		proxyConfiguration.setPort(userProperties.getProperty("http.proxyPort"));
		proxyConfiguration.setUser(userProperties.getProperty("http.proxyUser"));
		proxyConfiguration.setPassword(userProperties.getProperty("http.proxyPassword"));
		proxyConfiguration.setNtlm(userProperties.getProperty("proxy.authenticationschema.ntlm"));
		proxyConfiguration.setDomain(userProperties.getProperty("proxy.domain.ntlm"));
		notifyPropertyChangeListeners(userProperties);
		initProxy();
		refresh();
		propertiesUtil.createPvgProperties(null);

	}

	public void notifyPropertyChangeListeners(Properties properties) {
		for (PropertiesChangedListener listener : this.propertyChangeListenerList) {
			listener.notifyNewProperties(properties);
		}
	}

	public void setPvmRunner(PVMRunner pvmRunner) {
		this.pvmRunner = pvmRunner;
	}

	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}

	public PropertiesUtil getPropertiesUtil() {
		return propertiesUtil;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void bindPropertyChangeListener(PropertiesChangedListener listener) {
		this.propertyChangeListenerList.add(listener);
	}

	public boolean isShowSettingsButton() {
		return showSettingsButton;
	}

	public void setShowSettingsButton(boolean showSettingsButton) {
		this.showSettingsButton = showSettingsButton;
	}

	public List<String> getShowLinkMessage() {
		return showLinkMessage;
	}

	public void setShowLinkMessage(List<String> showLinkMessage) {
		this.showLinkMessage = showLinkMessage;
	}

	public List<SettingsTab> getSettingsTabs() {
		// Unchecked cast: the "settingsTabs" bean must be a List of SettingsTab, otherwise callers
		// fail when they read the elements.
		return (List<SettingsTab>) this.appCtx.getBean("settingsTabs");
	}

	public void setPropertiesLoader(PropertiesLoader propertiesLoader) {
		this.propertiesLoader = propertiesLoader;
	}

}
