/*
 * Shows where Log4j writes its log file, lets the user open that file's directory, switches the
 * root log level between DEBUG and INFO, and shows an HTML support text whose links open in the
 * desktop browser. The constructor builds all widgets once through createUI. updateModelAndView
 * then replaces the model with a freshly discovered LogFileInformation and fills the path field,
 * the browse button state and the file details inside the support text. The browse action reads
 * the model field when clicked, so it follows the latest update. Every text goes through getText,
 * which falls back to a built-in Dutch default when no translation is available.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

public class LoggingInformationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger(LoggingInformationPanel.class);

	public static final String BROWSE_KEY = "tab.logging.buttonBrowse";

	public static final String LABEL_KEY = "tab.logging.file.label";

	public static final String NO_LOGFILE_PATH_KEY = "tab.logging.noFilePlaceholder";

	public static final String FILE_INFO_KEY = "tab.logging.timestampAndSizeInsert";

	public static final String MAILTO_KEY = "tab.logging.mailTo.html";

	public static final String LEVEL_KEY = "tab.logging.level.label";

	public static final String LEVEL_TOOLTIP_KEY = "tab.logging.level.tooltip";

	private ITranslator translator;

	private LogFileInformation model;

	private JTextField pathToLogfile;

	private JEditorPane mailTo;

	private JButton browseToDir;

	public LoggingInformationPanel(ITranslator translator) {
		this.translator = translator;
		createUI();
	}

	public void updateModelAndView() {
		// A null logger makes LogFileInformation inspect this class's own Log4j logger.
		updateModelAndView(new LogFileInformation(null));
	}

	public void updateModelAndView(LogFileInformation newModel) {
		LOGGER.info("Initializing Log4J information...");
		this.model = newModel;
		// A model counts as complete once the file attributes could be read, even if the file is
		// old or small. In that case size and lastModified stay 0, so the details then show 0 kb.
		if (model.isComplete()) {
			LOGGER.info("Complete: " + model);
			pathToLogfile.setText(model.getPathLogFile());
			browseToDir.setEnabled(true);
			// Integer division by 1024 rounds down, so for example 5000 bytes are shown as 4 kb.
			String insert = String.format(getText(FILE_INFO_KEY, "Laatste wijzing: %s, omvang: %s kb. "),
					model.getLastModified(), model.getSize() / 1024L);
			setMailToText(insert);
		} else {
			LOGGER.warn("Incomplete: " + model);
			pathToLogfile.setText(getText(NO_LOGFILE_PATH_KEY, "-"));
			browseToDir.setEnabled(false);
			setMailToText("");
		}
		LOGGER.info("Current loglevel: {}", getCurrentLogLevel());
	}

	public LogFileInformation getModel() {
		return this.model;
	}

	/** Create UI for log4j information */
	void createUI() {
		JPanel form = new JPanel();

		pathToLogfile = new JTextField(45);
		pathToLogfile.setEditable(false);

		form.setLayout(new GridBagLayout());
		JLabel labelLogfile = new JLabel(getText(LABEL_KEY, "logfile:"));
		labelLogfile.setLabelFor(pathToLogfile);

		JLabel labelDebug = new JLabel(getText(LEVEL_KEY, "DEBUG inschakelen"));
		JCheckBox checkDebug = new JCheckBox();
		labelDebug.setLabelFor(checkDebug);
		checkDebug.addActionListener(e -> {
			if (((JCheckBox) e.getSource()).isSelected()) {
				changeLogLevel(Level.DEBUG);
			} else {
				changeLogLevel(Level.INFO);
			}
		});
		// setSelected does not fire an ActionEvent, so this only mirrors the current root level
		// without changing it.
		checkDebug.setSelected(Level.DEBUG.equals(getCurrentLogLevel()));
		checkDebug.setToolTipText(getText(LEVEL_TOOLTIP_KEY, "uit: INFO, aan: DEBUG"));

		browseToDir = new JButton(getText(BROWSE_KEY, "Toon directory"));
		browseToDir.addActionListener(e -> {
			// Guards against clicks when no readable log file was found; the button is also
			// disabled in that case.
			if (model.isComplete()) {
				String file = model.getPathLogFile();
				File parent = new File(file).getParentFile();
				browseTo(parent);
			}
		});
		mailTo = new JEditorPane();
		mailTo.setContentType("text/html");
		mailTo.setOpaque(false);
		mailTo.setEditable(false);
		// Together with setFont, this makes the HTML use the label's font instead of the editor's
		// default style.
		mailTo.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		mailTo.setFont(labelLogfile.getFont());
		setMailToText("");
		mailTo.addHyperlinkListener(hle -> {
			// Only a click (ACTIVATED) opens the link, not hovering. Any failure, for example when
			// no desktop browser is supported, is logged and not thrown.
			if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
				LOGGER.info("Handling hyperlink: {}", hle.getURL());
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(hle.getURL().toURI());
				} catch (Exception ex) {
					LOGGER.warn("Failed to handle hyperlink: {}", hle.getURL(), ex);
				}
			}
		});

		// Row 1 holds the debug toggle and row 2 the log file label, path and browse button, all
		// in columns 1 to 3. Row 3 holds the support text under the path column.
		GridBagConstraints gbcLabelDebug = new GridBagConstraints();
		gbcLabelDebug.gridy = 1;
		gbcLabelDebug.gridx = 1;
		gbcLabelDebug.insets = new Insets(100, 10, 0, 0);
		gbcLabelDebug.anchor = GridBagConstraints.LINE_END;

		GridBagConstraints gbcCheckDebug = new GridBagConstraints();
		gbcCheckDebug.gridy = 1;
		gbcCheckDebug.gridx = 2;
		gbcCheckDebug.insets = new Insets(100, 10, 0, 0);
		gbcCheckDebug.anchor = GridBagConstraints.LINE_START;

		GridBagConstraints gbcLabel = new GridBagConstraints();
		gbcLabel.gridy = 2;
		gbcLabel.gridx = 1;
		gbcLabel.insets = new Insets(20, 10, 0, 0);
		gbcLabel.anchor = GridBagConstraints.LINE_END;

		GridBagConstraints gbcPath = new GridBagConstraints();
		// horizontal grow
		gbcPath.fill = GridBagConstraints.HORIZONTAL;
		gbcPath.gridy = 2;
		gbcPath.gridx = 2;
		// Only the path and the support text take extra width, so the labels and the button keep
		// their preferred size.
		gbcPath.weightx = 1.0;
		gbcPath.insets = new Insets(20, 10, 0, 10);
		gbcPath.anchor = GridBagConstraints.BELOW_BASELINE;

		GridBagConstraints gbcBrowse = new GridBagConstraints();
		gbcBrowse.gridy = 2;
		gbcBrowse.gridx = 3;
		gbcBrowse.insets = new Insets(20, 10, 0, 10);
		gbcBrowse.anchor = GridBagConstraints.CENTER;

		GridBagConstraints gbcMailTo = new GridBagConstraints();
		gbcMailTo.gridy = 3;
		gbcMailTo.gridx = 2;
		gbcMailTo.weightx = 1.0;
		gbcMailTo.insets = new Insets(20, 10, 0, 10);
		gbcMailTo.anchor = GridBagConstraints.LINE_START;
		// horizontal grow
		gbcMailTo.fill = GridBagConstraints.HORIZONTAL;

		// Add components to containers
		form.add(labelDebug, gbcLabelDebug);
		form.add(checkDebug, gbcCheckDebug);
		form.add(labelLogfile, gbcLabel);
		form.add(pathToLogfile, gbcPath);
		form.add(browseToDir, gbcBrowse);
		form.add(mailTo, gbcMailTo);

		// Add glue at the end to prevent stretching or vertical filling
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 4;
		// The glue row takes all extra vertical space, which keeps the rows above it packed at the
		// top.
		gbc.weighty = 1.0;
		form.add(Box.createVerticalGlue(), gbc);

		setLayout(new BorderLayout());
		add(form, BorderLayout.CENTER);
	}

	/**
	 * The translated template gets the insert through String.format, so it must contain exactly
	 * one %s; an empty insert leaves only the fixed support text.
	 */
	private void setMailToText(String insert) {
		mailTo.setText(String.format(getText(MAILTO_KEY,
				"<html><body>Voor ondersteuning mailen aan <a href='mailto:support@helpdesk.example'>support@helpdesk.example</a>. "
						+ "Meer informatie op <a href='https://www.helpdesk.example'>onze website</a>.</body></html>"),
				insert));
	}

	/**
	 * The logger config named "" is the root config. updateLoggers pushes the new level to
	 * existing loggers, and the message is logged at that same level so it passes the filter.
	 */
	private void changeLogLevel(Level level) {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		ctx.getConfiguration().getLoggerConfig("").setLevel(level);
		ctx.updateLoggers();
		LOGGER.log(level, "rootLogger level set to: {}", level.toString());
	}

	private Level getCurrentLogLevel() {
		return LogManager.getRootLogger().getLevel();
	}

	private String getText(String key, String defaultText) {
		// A translated text that contains its own key is taken as a missing translation, and the
		// default is used when one is given. With a null default, the translator's text is always
		// returned; without a translator, the default is always returned.
		if (translator != null) {
			String text = translator.getText(key);
			// use text from translator unless it contains the key while a default
			// is given
			if (defaultText == null || !text.contains(key)) {
				return text;
			}
		}
		return defaultText;
	}

	private void browseTo(File directory) {
		// A null directory, as when the path has no parent part, or a directory that does not
		// exist is only logged. When the desktop is not supported, nothing happens.
		if (directory != null && directory.exists()) {
			if (Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().open(directory);
				} catch (IOException e) {
					LOGGER.warn("Sorry, browsing to {} failed.", directory, e);
				}
			}
		} else {
			LOGGER.info("Not browsing to {}, does not exist", directory);
		}
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	/**
	 * Holds what was found about the current log file: complete means its attributes could be
	 * read, and oldOrEmpty is cleared only for a recent file with some content. The no-argument
	 * constructor leaves it incomplete with no path.
	 */
	public static class LogFileInformation {
		private boolean complete = false;

		private String pathLogFile;

		private boolean oldOrEmpty = true;

		private long lastModified;

		private long size;

		public LogFileInformation() {
			// empty constructor
		}

		public LogFileInformation(org.apache.logging.log4j.core.Logger logger) {
			discoverAppenders(logger == null ? (org.apache.logging.log4j.core.Logger) LOGGER : logger);
			if (pathLogFile != null) {
				checkFile();
			}
		}

		private void checkFile() {
			// readAttributes throws for a missing file, so complete then stays false and the
			// warning is logged.
			try {
				File file = new File(pathLogFile);
				BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				// The file must be a readable regular file larger than 100 bytes, modified within
				// the last 24 hours (86,400,000 ms); only then are size and lastModified recorded.
				if (file.exists() && fileAttributes.isRegularFile() && file.canRead() && fileAttributes.size() > 100
						&& fileAttributes.lastModifiedTime().toMillis() > System.currentTimeMillis() - (long) 24 * 3600
								* 1000) {
					this.oldOrEmpty = false;
					this.size = fileAttributes.size();
					this.lastModified = fileAttributes.lastModifiedTime().toMillis();
				}
				this.complete = true;
			} catch (Exception e) {
				LOGGER.warn("Checking log file '{}' failed", pathLogFile, e);
			}
		}

		/**
		 * Steps up the parent chain, stopping at a null parent or one that is its own parent, and
		 * gathers the appenders returned by logger.getAppenders() on each step. A logger without a
		 * parent gathers nothing. The last file or rolling file appender in the list sets
		 * pathLogFile and is returned; null is returned when there is none.
		 */
		Appender discoverAppenders(org.apache.logging.log4j.core.Logger logger) {
			List<Appender> appenders = new ArrayList<>();
			Appender found = null;
			org.apache.logging.log4j.core.Logger parent = logger.getParent();
			while (parent != null) {
				harvestAppenders(Collections.enumeration(logger.getAppenders().values()), appenders);
				if (parent.getParent() != null && parent != parent.getParent()) {
					parent = parent.getParent();
				} else {
					parent = null;
				}
			}
			LOGGER.info("found {} appenders.", appenders.size());
			if (!appenders.isEmpty()) {
				int index = 0;
				for (Appender appender : appenders) {
					LOGGER.info("Appender[{}] {}.", index, appender.getClass().getSimpleName());
					if (appender instanceof ConsoleAppender) {
						ConsoleAppender cons = (ConsoleAppender) appender;
						LOGGER.debug("Target: {}", cons.getTarget());
					}
					if (appender instanceof FileAppender) {
						FileAppender fa = (FileAppender) appender;
						String lf = fa.getFileName();
						LOGGER.debug("File: {}", lf);
						pathLogFile = lf;
						found = fa;
					}
					if (appender instanceof RollingFileAppender) {
						RollingFileAppender rolling = (RollingFileAppender) appender;
						String lf = rolling.getFileName();
						LOGGER.debug("Rolling file: {}", lf);
						pathLogFile = lf;
						found = rolling;
					}
					index++;
				}
			}
			return found;
		}

		/**
		 * Add all appenders from given enumeration to list.
		 *
		 * @param enumeration     that could potentially contain any appenders and
		 *                        possible also other objects
		 * @param appenders       list to add discovered Appenders found in
		 *                        enumeration
		 * @return int number of appenders added to list.
		 */
		private int harvestAppenders(Enumeration<?> enumeration, List<Appender> appenders) {
			int count = 0;
			while (enumeration.hasMoreElements()) {
				Object item = enumeration.nextElement();
				if (item instanceof Appender) {
					appenders.add((Appender) item);
					count++;
				}
			}
			return count;
		}

		public boolean isComplete() {
			return this.complete;
		}

		public boolean isOldOrEmpty() {
			return this.oldOrEmpty;
		}

		public String getPathLogFile() {
			return pathLogFile;
		}

		public String getLastModified() {
			// Formatted in the default time zone; a value of 0 shows the epoch moment.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date t = new Date(lastModified);
			return sdf.format(t);
		}

		public long getSize() {
			return size;
		}

		@Override
		public String toString() {
			// Size and timestamp are shown only for a complete model, as raw bytes and
			// milliseconds.
			return super.toString() + ": "
					+ (complete ? pathLogFile + " (" + size + "@" + lastModified + ")" : "incomplete!");
		}
	}

}
