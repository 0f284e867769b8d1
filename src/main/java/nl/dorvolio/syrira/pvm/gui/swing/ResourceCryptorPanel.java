/*
 * Builds a tool panel that runs ResourceCryptor.createBin over a chosen folder with a typed
 * password, and shows the tool's output live in a read-only text area. The choose-folder button
 * fills the read-only folder field; the encrypt button writes a timestamp into the shared logging
 * buffer and then calls crypt. crypt passes createBin a PrintStream over that same buffer, and
 * each println re-renders the whole buffer into the text area. The status line at the bottom
 * reports the written file or the failure text, and lastOutput keeps the last file written.
 */
package nl.dorvolio.syrira.pvm.gui.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nl.dorvolio.syrira.pvm.ResourceCryptor;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;

public class ResourceCryptorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private JTextField password;
	private JTextField folder;
	private JFileChooser fc;
	private JLabel statusLine;
	private File lastOutput;
	private JTextArea text;
	/**
	 * Holds the entire log for the panel's lifetime; the text area is always redrawn from the full
	 * buffer contents, not appended to.
	 */
	private transient final ByteArrayOutputStream logging = new ByteArrayOutputStream();

	public ResourceCryptorPanel(String folder)
	{
		buildGUI(folder == null ? "-- nog niet gekozen --" : folder);
	}

	public File getLastOutput()
	{
		return lastOutput;
	}

	private void buildGUI(String folder)
	{
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder(1, 2, 3, 2));
		JPanel inputControls = new JPanel();
		inputControls.setLayout(new BoxLayout(inputControls, BoxLayout.Y_AXIS));
		this.fc = new JFileChooser();
		this.folder = new JTextField(folder);
		this.folder.setEditable(false);
		this.folder.setColumns(45);
		JButton chooseFolder = new JButton("Kies map...");
		chooseFolder.setEnabled(true);
		// Both button handlers run on the event dispatch thread, so crypt and createBin block the
		// UI until they return.
		chooseFolder.addActionListener(event -> chooseFolder());
		JButton encryptButton = new JButton("Versleutel bestand");
		encryptButton.setEnabled(true);
		encryptButton.addActionListener(event ->
		{
			// The trailing newline in the pattern makes each timestamp its own line, ahead of the
			// output of that run.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n");
			try
			{
				// A failing write is swallowed so that crypt still runs.
				logging.write(sdf.format(new Date()).getBytes());
				logLineAdded(null);
			}
			catch (Exception e)
			{
			}
			crypt();
		});
		JPanel folderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		folderPanel.add(labeledField("Map met bestand:", this.folder));
		folderPanel.add(chooseFolder);
		this.password = new JPasswordField(25);
		JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		passwordPanel.add(labeledField("P12 Wachtwoord:", password));
		inputControls.add(folderPanel);
		inputControls.add(passwordPanel);
		inputControls.add(encryptButton);
		this.text = new JTextArea();
		text.setEditable(false);
		logLineAdded(null);
		JScrollPane scrollPane = new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		this.add(inputControls, BorderLayout.NORTH);
		this.statusLine = new JLabel("Ready.");
		JPanel statusPanel = new JPanel();
		statusPanel.add(statusLine);
		this.add(statusPanel, BorderLayout.SOUTH);
		this.add(scrollPane, BorderLayout.CENTER);
	}

	private JComponent labeledField(String labelText, JComponent comp)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(labelText, SwingConstants.TRAILING);
		label.setLabelFor(comp);
		panel.add(label);
		panel.add(comp);
		return panel;
	}

	private void chooseFolder()
	{
		// Files are selectable too, so a picked file is mapped below to its parent folder.
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		int returnVal = fc.showDialog(ResourceCryptorPanel.this, "Kies map");
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			if (file.isFile())
			{
				this.folder.setText(file.getParentFile().getPath());
			}
			else
			{
				this.folder.setText(file.getPath());
			}
		}
	}

	private String getFolder()
	{
		return folder.getText();
	}

	private void crypt()
	{
		try
		{
			// An empty password stops here with a failure message, before any ResourceCryptor is
			// created.
			String pw = this.password.getText();
			if (pw == null || pw.isEmpty())
			{
				notifyFailure("Wachtwoord ontbreekt!");
				return;
			}
			ResourceCryptor cryptor = new ResourceCryptor(getFolder());
			// The stream does not auto-flush, so println is overridden to refresh the text area
			// after every line the tool prints.
			File result = cryptor.createBin(pw, new PrintStream(logging, false, StandardCharsets.UTF_8)
			{
				@Override
				public void println(String x)
				{
					super.println(x);
					logLineAdded(null);
				}
			});
			// Only set on success; after a failure lastOutput keeps the previous run's file.
			this.lastOutput = result;
			notifySuccess("Resultaat weggeschreven als " + result.getPath());
		}
		catch (CertificateException | IOException | RuntimeException e)
		{
			// Checked and runtime failures alike end up as the exception's toString in the status
			// line.
			notifyFailure(e.toString());
		}
	}

	private void logLineAdded(final String line)
	{
		// Called only with null in this class; a null line gives a single null vararg, which
		// counts as blank, so nothing is written and only the refresh runs.
		if (StringUtils.isNoneBlank(line))
		{
			try
			{
				logging.write(line.getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
			}
		}
		SwingUtilities.invokeLater(() ->
		{
			// Decodes the whole buffer as UTF-8 each time, matching the charset of the
			// PrintStream.
			text.setText(logging.toString(StandardCharsets.UTF_8));
		});
	}

	private void notifySuccess(String message)
	{
		statusLine.setText(message);
		statusLine.setIcon(null);
	}

	private void notifyFailure(String message)
	{
		// HTML markup lets the label show the prefix in bold before the message.
		statusLine.setText("<html><strong>Probleem:</strong>" + message + "</html>");
		statusLine.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
	}

}
