package de.fenvolin.sbstutorial.interfaces;

import java.awt.AWTEvent;

/**
 * Schnittstelle, die eine EventRecorder notifizieren kann
 *
 */
public interface IEventNotifier
{

	/**
	 * Event tritt auf
	 */
	public void eventOccurred( final AWTEvent event );

}
