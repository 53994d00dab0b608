package de.fenvolin.sbstutorial.listener;

import de.fenvolin.sbstutorial.Tutorial;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

/**
 * A simple event listener recording all {@link AWTEvent}s and passing them
 * to the tutorials currently active step.
 *
 */
public class EventTutorialListener implements AWTEventListener {

	/** Event mask used when registering the AWTEventListener */
	public static final long MASK = 941821L;

	/** the tutorial */
	private Tutorial tutorial;

	/**
	 * Starts the listening.
	 *
	 * @param tutorial the tutorial, for which to record and send events to
	 */
	public void startListener(final Tutorial tutorial) {
		this.tutorial = tutorial;

		// if first step does not exist do nothing
		tutorial.nextStep();
		if ( tutorial.getCurrentStep() != null ) {
			Toolkit.getDefaultToolkit().addAWTEventListener(this, MASK);
		}
	}

	/**
	 * Restarts the listening
	 */
	public void restart() {
		stopListener();
		// Removing the listener before the reset stops the old step and avoids registering it
		// twice with the Toolkit.
		tutorial.restart(true);
		tutorial.nextStep();
		if ( tutorial.getCurrentStep() != null ) {
			Toolkit.getDefaultToolkit().addAWTEventListener(this, MASK);
		}
	}

	/**
	 * Stops the recording by removing the AWTEventListener
	 */
	public void stopListener() {
		if ( tutorial.getCurrentStep() != null )
		{
			tutorial.getCurrentStep().stop();
		}
		 Toolkit.getDefaultToolkit().removeAWTEventListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void eventDispatched(AWTEvent event) {
		if ( tutorial.getCurrentStep() != null )
		{
			if ( tutorial.getCurrentStep().stepPassed( event ))
			{
				tutorial.nextStep();
			}
		}
		// Checked after advancing, so passing the final step, which leaves no current step,
		// unregisters the listener automatically.
		if ( tutorial.getCurrentStep() == null )
		{
			stopListener();
		}
	}
}
