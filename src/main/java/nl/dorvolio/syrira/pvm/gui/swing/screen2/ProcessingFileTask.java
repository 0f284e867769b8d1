/*
 * Polls a ProgressTracker on the Swing timer thread every 200 ms, with the first tick after 10 ms,
 * and pushes its state to the screen 2 panel. Once the tracker reports finished, it moves the
 * wizard to the summary panel and stops itself.
 */
package nl.dorvolio.syrira.pvm.gui.swing.screen2;

import com.nexes.wizard.Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.gui.swing.screen3.Screen3SummaryDescriptor;

/**
 * Timer that periodically shows the processing progress on screen 2
 * and switches the wizard to the summary screen once processing has finished.
 */
public class ProcessingFileTask extends Timer implements ActionListener {

	private final ProgressTracker progressTracker;
	private final Screen2FileProcessingPanel screen2;
	private final Wizard wizard;

	public ProcessingFileTask(ProgressTracker tracker, Screen2FileProcessingPanel screen2, Wizard wizard) {
		super(200, null);
		super.setRepeats(true);
		super.setInitialDelay(10);
		super.addActionListener(this);
		
		this.progressTracker = tracker;
		this.screen2 = screen2;
		this.wizard = wizard;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// Updating before the finished check means the last progress state is still drawn on the
		// final tick.
		screen2.updateProgress(progressTracker);

		if(progressTracker.isFinished()) {
			wizard.setCurrentPanel(Screen3SummaryDescriptor.IDENTIFIER);
			removeActionListener(this);
			// Stopping ends the repeats, so later ticks do not switch to the summary again.
			stop();
		}
	}
}
