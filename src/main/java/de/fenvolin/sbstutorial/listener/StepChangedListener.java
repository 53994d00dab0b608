package de.fenvolin.sbstutorial.listener;

import de.fenvolin.sbstutorial.gui.step.Step;

/**
 * Interface for Classes that wish to be notified on a tutorial step change.
 *
 */
public interface StepChangedListener
{
	/**
	 * Invoked, if the current step of the tutorial has changed.
	 *
	 * @param currentStep the new step (may be {@code null})
	 */
	void stepChanged(Step currentStep);

}
