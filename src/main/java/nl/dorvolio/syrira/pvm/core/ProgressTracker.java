package nl.dorvolio.syrira.pvm.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracking progress of making pseudonyms.
 *
 *
 *
 */
public class ProgressTracker {

	/**
	* Logger instance.
	*/
	private static final Logger LOGGER = LoggerFactory.getLogger(ProgressTracker.class);

	/**
	 * The status message.
	 */
	private String message;

	/**
	 * The progress so far.
	 */
	private int progress;

	/**
	 * Maximum value for progress.
	 */
	private int maxProgress = 100;

	/**
	 * Flag whether the progress is finished.
	 */
	private boolean finished;

	/**
	 * Flag if the progress is deterministic or indeterministic.
	 *
	 * - Deterministic progresses can increase gradually to 100 percent.
	 * - Indeterministic progresses only have two states: indeterminate and finished.
	 */
	private boolean deterministic;

	/**
	 * Gets the maximum progress.
	 *
	 * @return maximum progress
	 */
	public int getMaxProgress() {
		return this.maxProgress;
	}

	/**
	 * Gets the status message.
	 *
	 * @return the status message
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * Gets the current progress.
	 *
	 * @return the current progress
	 */
	public int getProgress() {
		return this.progress;
	}

	/**
	 * Increase progress by an amount.
	 *
	 * @param amount
	 */
	public void increaseProgress(int amount) {
		// This is not capped like setProgress. Progress can pass maxProgress, or go below zero
		// when the amount is negative.
		this.progress += amount;
	}

	/**
	 * Gets the determinism of the progress.
	 *
	 * Deterministic progresses can increase gradually to 100 percent,
	 * while for indeterministic progresses it's only known if they are
	 * finished or not.
	 *
	 * @return <code>true</code> if the progress is deterministic.
	 */
	public boolean isDeterministic() {
		return this.deterministic;
	}

	/**
	 * Flag whether the progress is finished.
	 * @return <code>true</code> if the progress is finished.
	 */
	public boolean isFinished() {
		return this.finished;
	}

	/**
	 * Sets the status message.
	 *
	 * @param message  the status message.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Sets the current progress, capped at the maximum progress.
	 *
	 * @param currentProgress  the current progress.
	 */
	public void setProgress(int currentProgress) {
		// Only the upper bound is enforced. With max 100, 150 becomes 100, but -5 is stored as -5.
		this.progress = Math.min(currentProgress, this.maxProgress);
	}

	/**
	 * Special setter for making the progress (in)deterministic.
	 *
	 * @param deterministic  <code>true</code> to make this progress deterministic.
	 */
	public void setDeterministic(boolean deterministic) {
		this.deterministic = deterministic;
	}

	/**
	 * Sets the finished flag and forces the progress to its maximum.
	 * Setting it to true is ignored when finishing is not allowed.
	 *
	 * @param  finished
	 *         The finished flag. Generally, it should be set to true if a
	 *         process is executed synchronously. For asynchronous calls,
	 *         it should be set to false.
	 */
	public void setFinished(final boolean finished) {
		LOGGER.debug("setFinished(" + finished + ") called with allowed=" + this.finishingAllowed);
		// Clearing the flag always applies, while setting it needs finishingAllowed. In both cases
		// progress jumps to maxProgress, so setFinished(false) also reports full progress.
		if (this.finishingAllowed || !finished) {
			this.finished = finished;
			this.progress = this.maxProgress;
		}
	}

	/**
	 * Set the maximum progress.
	 *
	 * @param maxProgress  the maximum progress
	 */
	public void setMaxProgress(int maxProgress) {
		// The current progress is not re-capped. Lowering the maximum below it leaves progress
		// above the new maximum until the next setProgress.
		this.maxProgress = maxProgress;
	}

	/**
	 * Defaults to true, so setFinished(true) works unless a caller disables it first.
	 */
	private boolean finishingAllowed = true;

	/**
	 * Set the flag use to indicate that an indeterminate progress can be
	 * finished. For asynchronous processes, it should be set to false.
	 *
	 * @param finishingAllowed Whether progress can be finished.
	 */
	public void setFinishingAllowed(boolean finishingAllowed) {
		this.finishingAllowed = finishingAllowed;
	}
}
