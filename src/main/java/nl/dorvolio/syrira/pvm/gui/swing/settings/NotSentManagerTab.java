/*
 * Shows the ".syrira" files in a not-sent folder as a Swing settings tab, and lets the user resend
 * them, delete them, open the folder, or switch automatic recovery on and off. createComponent
 * builds the panel once, and the first time it is shown a background scan fills the table. Each
 * scan builds a new table model, and the buttons act on the rows selected in it. Resends and
 * deletes run in SwingWorkers; progress reports from the resend service are passed to the event
 * dispatch thread. Automatic recovery is kept only as a marker file inside the not-sent folder,
 * which both the toggle and each scan read.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.resend.ProgressCallback;
import nl.dorvolio.syrira.pvm.service.resend.ResendService;
import nl.dorvolio.syrira.pvm.service.resend.SyriRaFile;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the ProgressCallback that is attached to each file while it is being resent, so
 * upload progress reaches this tab's status line and progress bar.
 */
public class NotSentManagerTab implements SettingsTab, ProgressCallback {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NotSentManagerTab.class);
	
	public static final String TITLE_KEY = "tab.notSentManager.title";
	public static final String TOOLTIP_KEY = "tab.notSentManager.tooltip";
	public static final String NO_FILES_WAITING_KEY = "tab.notSentManager.noFiles";
	private static final String FILES_UPDATED_KEY ="tab.notSentManager.foundFiles";
	private static final String TABLE_COLUMN_FILENAME_KEY ="tab.notSentManager.columnTitle.filename";
	private static final String TABLE_COLUMN_DATE_KEY="tab.notSentManager.columnTitle.date";
	private static final String TABLE_COLUMN_SIZE_KEY="tab.notSentManager.columnTitle.size";
	private static final String TABLE_COLUMN_DEST_KEY="tab.notSentManager.columnTitle.destinations";
	private static final String UPLOAD_STARTED_KEY ="tab.notSentManager.upload";
	private static final String INTRO_KEY="tab.notSentManager.intro";
	private static final String BUTTON_SEND_KEY="tab.notSentManager.send";
	private static final String BUTTON_DEL_KEY="tab.notSentManager.delete";
	private static final String BUTTON_GOTO_KEY="tab.notSentManager.gotoFolder";
	private static final String DATE_FORMAT_KEY="tab.notSentManager.format";
	private static final String FAILED_KEY="tab.notSentManager.failed";
	
	public static final String REFRESH_ACTION="tab.notSentManager.refresh";
	public static final String BUTTON_AUTO_RECOVER="tab.notSentManager.autoRecover";
	public static final String BUTTON_AUTO_RECOVER_CLICK_TO_ENABLE="tab.notSentManager.autoRecover.clickToEnable";
	public static final String BUTTON_AUTO_RECOVER_CLICK_TO_DISABLE="tab.notSentManager.autoRecover.clickToDisable";
	public static final String TOOLTIP_AUTO_RECOVER="tab.notSentManager.autoRecover.tooltip";

	/**
	 * Used by scanning, the auto-recovery marker and the open-folder button; if it is still null
	 * when a scan runs, listFiles fails in the worker and done() falls back to an empty table.
	 */
	private File notSentFolder=null;
	private boolean includeGotoFolderButton=true;
	/**
	 * Built on the first createComponent call and then returned unchanged by every later call.
	 */
	private JPanel me;
	private JTable table;
	private JLabel statusLine;
	private JProgressBar progress;
	
	/**
	 * Null until the first scan finishes, and replaced by each rescan; selection, delete and
	 * resend read rows from whichever model is current.
	 */
	private SyriRaFileTableModel currentModel;
	
	private ResendService resendService;	
	private Translator translator;
	private PropertiesUtil propertiesUtil;
	private TableCellRenderer dateRenderer;
	private TableCellRenderer sizeRenderer;
	private JToggleButton autoRecoverButton;

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	public void setResendService(ResendService resendService) {
		this.resendService = resendService;
	}

	/**
	 * Sets the folder holding the files that were not sent. A folder
	 * configured through the {@link PropertiesUtil} takes precedence
	 * when the component is created.
	 *
	 * @param notSentFolder The current <em>notSentDirectory</em> setting,
	 *            also opened by the gotoFolder button.
	 */
	public void setNotSentFolder(File notSentFolder) {
		this.notSentFolder = notSentFolder;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	@Override
	public JComponent createComponent(Properties props) {
		// Runs on every call, even when the panel already exists, so a changed properties setting
		// updates the folder for later scans; the props argument is not used.
		String notSent = findNotSent();
		if (notSent != null) {
			notSentFolder = new File(notSent);
		}

		if (me == null) {
			// Show a vertical scrollable table
			me = new JPanel();
			initializeMePanelWithScrollableViewAndRefresh();

			// show button panel on the right of the scrollable table
			JPanel buttons = createButtonPanel();
			JPanel bwrapper = new JPanel();
			bwrapper.setLayout(new BorderLayout());
			bwrapper.add(buttons, BorderLayout.NORTH);
			bwrapper.setBorder(BorderFactory.createEmptyBorder(5, 3, 0, 0));


			JPanel statusPanel = new JPanel();
			statusLine = new JLabel();
			progress = new JProgressBar();
			progress.setVisible(false);

			statusPanel.add(statusLine);
			statusPanel.add(progress);

			JPanel introPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			introPanel.add(new JLabel(translate(INTRO_KEY, "Stored SyriRa files")));
			// The center of the BorderLayout set in initializeMePanelWithScrollableViewAndRefresh
			// already holds the table's scroll pane.
			me.add(introPanel, BorderLayout.NORTH);
			me.add(bwrapper, BorderLayout.EAST);
			me.add(statusPanel, BorderLayout.SOUTH);
		}
		return me;
	}

	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		// Has room for four buttons; when the open-folder button is left out, the last cell stays
		// empty.
		buttons.setLayout(new GridLayout(4, 1, 0, 4));
		JButton sendAgain = new JButton(translate(BUTTON_SEND_KEY, "Send"));
		sendAgain.addActionListener(e -> invokeResendService());
		JButton delete = new JButton(translate(BUTTON_DEL_KEY, "Delete"));
		delete.addActionListener(e -> deleteSelectedFiles());
		JButton gotoFolder = createGotoButtonIfSupported();
		autoRecoverButton = new JToggleButton(translate(BUTTON_AUTO_RECOVER, "Auto"));
		autoRecoverButton.setToolTipText(translate(TOOLTIP_AUTO_RECOVER, "Automatically send these files when connectivity is restored after outage."));
		// Passes the new selected state; toggleAutoRecovery then sets the selection again to match
		// whether the marker file really exists.
		autoRecoverButton.addActionListener(e -> toggleAutoRecovery(autoRecoverButton.isSelected()));
		// Item events also fire when a scan calls setSelected, so the label follows the
		// marker-file state and not only user clicks.
		autoRecoverButton.addItemListener(this::updateAutoRecoverButtonText);

		buttons.add(sendAgain);
		buttons.add(delete);
		buttons.add(autoRecoverButton);
		if (gotoFolder != null) {
			buttons.add(gotoFolder);
		}
		return buttons;
	}
	
	private void initializeMePanelWithScrollableViewAndRefresh() {
		// Scrollable table view
		me.setLayout(new BorderLayout());
		table = new JTable();
		JScrollPane scrollPane = new JScrollPane(table);
		table.setFillsViewportHeight(true);
		dateRenderer = new LastModifiedDateTableCellRenderer();
		sizeRenderer = new FileSizeTableCellRenderer();

		me.add(scrollPane);

		// A rescan builds new SyriRaFile objects and swaps the model, so it is refused while any
		// row of the current model is still being resent.
		me.getActionMap().put(REFRESH_ACTION, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!activelyResending()) {
					LOGGER.debug("Thanks for this refreshment...");
					scanFolderAndUpdateGUIinWorker();
				} else {
					LOGGER.warn("Not refreshing while resend in progress.");
				}
			}
		});
		// WHEN_IN_FOCUSED_WINDOW makes F5 work whenever the window has focus, not only this
		// panel.
		me.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F5"), 
				REFRESH_ACTION);
		me.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));
		// The first time this GUI is displayed, the list of files in the
		// not-sent folder is scanned; F5 refreshes it afterwards.
		me.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// ancestorAdded can fire while the panel is not yet visible; the listener stays
				// until a real showing, so exactly one automatic scan happens.
				if (me.isShowing()) {
					scanFolderAndUpdateGUIinWorker();
					me.removeAncestorListener(this);
				}
			}
		});
	}

	private JButton createGotoButtonIfSupported() {
		JButton gotoFolder = null;
		if (includeGotoFolderButton) {
			// The button is created only when the platform can open folders; otherwise null is
			// returned and the panel leaves it out.
			if (Desktop.isDesktopSupported() &&
					Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				gotoFolder = new JButton(translate(BUTTON_GOTO_KEY, "Open map"));
				gotoFolder.addActionListener(e -> {
					try {
						// Both canonicalisation and opening can throw IOException; either one is
						// logged at info level and nothing is shown to the user.
						Desktop.getDesktop().open(notSentFolder.getCanonicalFile());
					} catch (IOException ioe) {
						LOGGER.info("Opening file browser for notSentFolder '{}' failed: {}",
								notSentFolder, ioe.getMessage());
					}
				});
			}
		}
		return gotoFolder;
	}

	/**
	 * An existing ".pvg_recovery_disabled" file in the not-sent folder means automatic recovery is
	 * off: selecting deletes the file, deselecting creates it if it is missing.
	 */
	private void toggleAutoRecovery(boolean selected) {
		File file = new File(notSentFolder, ".pvg_recovery_disabled");
		if (selected) {
			try {
				Files.deleteIfExists(file.toPath());
				LOGGER.debug("Enabled automatic recovery");
			}
			catch (IOException e) {
				LOGGER.warn("Unable to delete indicator file {}: {}", file.getPath(), e.getMessage());
			}
		}
		else if (!file.exists()) {
			try {
				FileUtils.touch(file);
				LOGGER.debug("Disabled automatic recovery");
			}
			catch (IOException e) {
				// If the marker cannot be created, the toggle is disabled for good, because its
				// state could no longer be stored.
				autoRecoverButton.setEnabled(false);
				LOGGER.warn("Unable to create indicator file");
			}
		}
		// Shows the real state on disk: for example, if deleting the marker failed, the file still
		// exists and the button drops back to deselected.
		autoRecoverButton.setSelected(!file.exists());
	}

	private void updateAutoRecoverButtonText(ItemEvent e) {
		if (e.getSource() == autoRecoverButton) {
			// The generic label is only the fallback passed to getTextOrDefault; the text changes
			// only when the specific click-to-enable or click-to-disable key has a translation,
			// otherwise the current label stays.
			String generic = translator.getText(BUTTON_AUTO_RECOVER);
			if (e.getStateChange() == ItemEvent.SELECTED && translator.isTranslationAvailable(BUTTON_AUTO_RECOVER_CLICK_TO_DISABLE)) {
				autoRecoverButton.setText(translator.getTextOrDefault(BUTTON_AUTO_RECOVER_CLICK_TO_DISABLE, generic));
			}
			if (e.getStateChange() == ItemEvent.DESELECTED && translator.isTranslationAvailable(BUTTON_AUTO_RECOVER_CLICK_TO_ENABLE)) {
				autoRecoverButton.setText(translator.getTextOrDefault(BUTTON_AUTO_RECOVER_CLICK_TO_ENABLE, generic));
			}
		}
	}

	/**
	 * Returns null when no PropertiesUtil was set, so the folder given through setNotSentFolder is
	 * kept.
	 */
	private String findNotSent() {	
		if (propertiesUtil != null) {
			return propertiesUtil.getNotSendDirectory();
		}
		return null;
	}

	/**
	 * Each selected file gets its own worker, so several files can upload at the same time.
	 */
	private void invokeResendService() {
		if (resendService != null) {
			for (final SyriRaFile f : selectedFiles()) {
				launchWorkerForIdleExistingFile(f);
			}
		} else {
			LOGGER.error("Cannot send, ResendService null!");
		}
	}
	
	private void launchWorkerForIdleExistingFile(SyriRaFile f) {
		// Skips files removed from disk since the scan and files that already have a resend
		// running, and logs which reason applied.
		if (f.getFile().exists() && !f.resendInProgress()) {
			// The callback is attached before the worker starts so that the first progress report
			// is not lost; the worker's done() detaches it.
			f.setCallback(this);
			new ResendingSyriRaFileSwingWorker(f).execute();
		} else {
			LOGGER.warn("Not resending {}: {}", f.getOriginalFilename(), f.resendInProgress()
				? "already in progress"
				: f.getFile().getPath() + " doesn't exist any more");
		}
	}

	/**
	 * Walks the rows of the current model and stops at the first file with a resend in progress.
	 */
	private boolean activelyResending() {
		int i=0;
		// Before the first scan there is no model, so nothing is being resent.
		while (currentModel != null && i < currentModel.getRowCount()) {
			if (currentModel.getRowAt(i++).resendInProgress() ) {
				return true;
			}
		}
		return false;
	}

	private void deleteSelectedFiles() {
		// Files that are gone or are being resent are skipped without a message; only files that
		// were actually deleted are published.
		final List<SyriRaFile> deathRow = selectedFiles();
		if (!deathRow.isEmpty()) {
			// Clears any earlier failure or scan message before the deletion starts.
			statusLine.setText("");
			
			new SwingWorker<Void, SyriRaFile>() {
				final List<SyriRaFile> files = deathRow; 
				@Override
				protected Void doInBackground() {
					for (SyriRaFile file : files ) {
						if (file.getFile().exists() && !file.resendInProgress() 
								&& FileUtils.deleteQuietly(file.getFile())) {
							publish(file);
						}
					}
					return null;
				}
			
				@Override
				protected void process(List<SyriRaFile> removed) {
					for (SyriRaFile file: removed) {
						// process runs on the event dispatch thread, so the rows are removed from
						// the model the user is looking at.
						currentModel.remove(file);
					}
				}
			}.execute();
		}
	}

	private List<SyriRaFile> selectedFiles() {
		List<SyriRaFile> l = new ArrayList<>();
		if (table.getSelectedRowCount() > 0) {
			// No row sorter is set on the table, so the selected view indexes can be used directly
			// as model indexes.
			for (int i : table.getSelectedRows()) {
				SyriRaFile f = currentModel.getRowAt(i);
				LOGGER.debug("Selected: {}", f);
				l.add(f);
			}
		}
		return l;
	}

	private void hideProgress(final SyriRaFile file) {
		// A negative fraction is the signal that progress() uses to hide the bar.
		progress(file, -1f);
	}
	
	@Override
	public void progress(final SyriRaFile file, final float f) {
		// The fraction is turned into a percent for the bar's default 0 to 100 range: 0.42 becomes
		// 42. Zero shows the "Sending" status and the bar, and a negative value hides it; for
		// example, -1 hides the bar and then skips setValue, because the bar is no longer visible.
		SwingUtilities.invokeLater(() -> {
			if (f < 0) {
				progress.setVisible(false);
			}
			if ( f == 0) {
				statusLine.setText(formatTranslation(UPLOAD_STARTED_KEY, "Sending %s", file.getFile()));				
				progress.setVisible(true);
			}									
			if (progress.isVisible()) {
				progress.setValue(Math.round(f*100));
			}
		});
		// When called from a worker thread, yielding gives the event dispatch thread a chance to
		// paint the queued update.
		if (!SwingUtilities.isEventDispatchThread()) {
			Thread.yield();
		}
	}

	@Override
	public String getTitleKey() {
		return TITLE_KEY;
	}

	@Override
	public String getTooltipKey() {
		return TOOLTIP_KEY;
	}
	
	/**
	 * If the calling application cannot or should not open folders on
	 * behalf of the user, call this method with <code>false</code>
	 * to avoid the addition of the "Open folder" button.
	 * @param includeGotoFolderButton Boolean to indicate inclusion =
	 * true, or exclusion = false of the open folder button.
	 *
	 */
	public void setIncludeGotoFolderButton(boolean includeGotoFolderButton) {
		this.includeGotoFolderButton = includeGotoFolderButton;
	}

	@Override
	public boolean isSubmitButtonEnabled() {
		return false;
	}

	@Override
	public void onSubmit(Properties properties) {
		// Noop
	}

	@Override
	public List<String> validate() {
		return null;
	}
	
	private void scanFolderAndUpdateGUIinWorker(){
		// doInBackground only touches the file system; done() runs on the event dispatch thread,
		// where the button and table may safely be changed.
		new SwingWorker<List<SyriRaFile>, Void>() {
			@Override
			protected List<SyriRaFile> doInBackground() {
				return scanFolder(notSentFolder);
			}
			
			@Override
			protected void done() {
				File file = new File(notSentFolder, ".pvg_recovery_disabled");
				// Keeps the toggle in step with the marker file, which may have been changed
				// outside this tab since the last scan.
				autoRecoverButton.setSelected(!file.exists());
				try {
					updateTable(get());
				} catch (InterruptedException | ExecutionException e) {
					// Any failure in the scan, including a missing folder, clears the table.
					LOGGER.debug("Clearing table due to {}", e.getMessage(), e);
					updateTable( new LinkedList<>());
				}
			}
		}.execute();
	}
	
	private List<SyriRaFile> scanFolder(File dir) {
		LOGGER.debug("Scanning {} for .syrira files ", dir);
		// Only regular files ending in ".syrira" are listed; listFiles returns null when the
		// folder is missing or unreadable, which yields an empty list.
		File[] list = dir.listFiles((FileFilter) FileFilterUtils.and(
				FileFilterUtils.fileFileFilter(),
				FileFilterUtils.suffixFileFilter(".syrira")));
		// The rows keep the order that listFiles returned, which is not sorted.
		List<SyriRaFile> m = new LinkedList<>();
		if (list != null) {
			for (File f : list) {
				m.add(new SyriRaFile(f));
			}
		}
		return m;

	}
	
	private void updateTable(List<SyriRaFile> data) {
		// setModel rebuilds the table columns, so the date and size renderers must be set again
		// after every model change.
		currentModel = new SyriRaFileTableModel(data);
		table.setModel(currentModel);
		table.getColumnModel().getColumn(1).setCellRenderer(dateRenderer);
		table.getColumnModel().getColumn(2).setCellRenderer(sizeRenderer);
		if (data.isEmpty()) {
			progress.setVisible(false);
			// With nothing to send, any leftover progress bar is hidden as well.
			statusLine.setText(translate(NO_FILES_WAITING_KEY, "No messages waiting..."));
		} else {
			statusLine.setText(formatTranslation(FILES_UPDATED_KEY, "Scanned folder %s, found %d files...",
					notSentFolder, data.size()));
		}
	}
	
	/**
	 * A translated pattern must have placeholders that match the arguments in order and type, for
	 * example %s for the folder and %d for the file count.
	 */
	String formatTranslation(String key, String defaultFormat, Object...o) {
		return String.format(translate(key, defaultFormat),o);
	}

	private String translate(String key, String defaultText) {
		// Without a translator, the built-in default texts are used.
		if (translator ==null) {
			return defaultText;
		}
		return translator.getTextOrDefault(key, defaultText);
	}
	
	private static class FileSizeTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		FileSizeTableCellRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// Values below 5000 bytes are shown as raw numbers without a unit. Values from 5000 up
			// to 2999999 are shown in kb, and larger ones in mb, using integer division: 5000
			// becomes "4 kb" and 3000000 becomes "2 mb". Values that are not Long pass through
			// unchanged.
			if (value instanceof Long) {
				long s=(long)value;
				if (s >= 5000) {
					if (s<3000000) {
						value= s/(1024) + " kb";	
					} else {
						value= s/(1024*1024) + " mb";	
					}
				}
			}

			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
	
	private class SyriRaFileTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts as a copy of the scan result, so rows removed from the model do not change the
		 * list the scan returned.
		 */
		private final List<SyriRaFile> list = new CopyOnWriteArrayList<>();

		public SyriRaFileTableModel(Collection<SyriRaFile> c) {
			LOGGER.info("Setting up table with {} entries", c.size());
			// a copy-on-write list is thread safe for the background workers
			list.addAll(c);
		}

		public void remove(SyriRaFile file) {
			// Removal uses SyriRaFile equality, and the whole table is redrawn afterwards.
			list.remove(file);
			fireTableDataChanged();
		}

		@Override
		public String getColumnName(int columnIndex) {
			String s;
			// Column indexes 0 to 3 here must match getValueAt and getColumnCount; any other index
			// has no header.
			switch (columnIndex) {
			case 0:
				s=translate(TABLE_COLUMN_FILENAME_KEY, "bestandsnaam");
				break;
			case 1:
				s=translate(TABLE_COLUMN_DATE_KEY, "datum");
				break;
			case 2:
				s=translate(TABLE_COLUMN_SIZE_KEY, "omvang");
				break;
			case 3:
				s=translate(TABLE_COLUMN_DEST_KEY, "bestemming");
				break;
			default:
				s=null;
			}
			return s;
		}

		@Override
		public int getRowCount() {
			return list.size();
		}

		@Override
		public int getColumnCount() {
			// Fixed at four, matching the cases in getColumnName and getValueAt.
			return 4;
		}	

		SyriRaFile getRowAt(int index) {
			return list.get(index);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			SyriRaFile f= list.get(rowIndex);
			Object value;
			switch (columnIndex) {
			case 0:
				value=f.getOriginalFilename();
				break;
			case 1:
				value=f.getProcessingDate();
				break;
			case 2:
				// Gives a Long in practice, which FileSizeTableCellRenderer formats; column 1 is
				// formatted by the date renderer only when the value is a Date.
				value=f.getSize();
				break;
			case 3:
				value=f.getDestination();
				break;
			default:
				value=null;
			}
			return value;
		}

	}
	
	/**
	 * An inner class, because the date pattern is looked up through the outer tab's translator.
	 */
	private class LastModifiedDateTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		LastModifiedDateTableCellRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
		/**
		 * The pattern is read only once, when the renderer is built in
		 * initializeMePanelWithScrollableViewAndRefresh, so a translator set later does not change
		 * it.
		 */
		final SimpleDateFormat f = new SimpleDateFormat(translate(DATE_FORMAT_KEY, "dd-MM-yyyy HH:mm"));

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			if (value instanceof Date) {
				value=f.format(value);
			}

			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
	
	/**
	 * Each worker handles exactly one file, and the tab is that file's callback until done() runs.
	 */
	private class ResendingSyriRaFileSwingWorker extends SwingWorker<Void, Void> {
		final SyriRaFile file;
		
		public ResendingSyriRaFileSwingWorker(SyriRaFile f) {
			this.file = f;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			// The status line is cleared only if send returns normally, while the finally block
			// hides the progress bar in every case.
			try {
				resendService.send(file);
				SwingUtilities.invokeLater(() -> statusLine.setText(""));
			} finally {
				hideProgress(file);
			}
			return null;
		}
		
		@Override
		protected void done() {
			// Later progress reports from this file no longer reach the tab.
			file.setCallback(null);
			// Success is judged from the file's own state, not from get(), so an exception thrown
			// by send ends up here as a failure message. A successful file whose deletion fails
			// keeps its row, and no message is shown.
			if (file.isRetried() && file.getHttpResponse() == 200) {
				if (file.getFile().exists() && FileUtils.deleteQuietly(file.getFile())) {
					currentModel.remove(file);
				}
			} else {
				statusLine.setText(formatTranslation(FAILED_KEY, "Failed to upload %s", file.getOriginalFilename()));
			}
		}
	}
}
