/*
 * Records AWT events for an IEventNotifier. startListener registers the listener globally with the
 * tutorial event mask, and eventDispatched forwards events while recording is on. Releasing F11
 * toggles recording; releasing F10 lets one mouse release through while recording is off.
 */
package de.fenvolin.sbstutorial.listener;

import de.fenvolin.sbstutorial.interfaces.IEventNotifier;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class EventRecorderListener implements AWTEventListener {

	private IEventNotifier notifier;

	private boolean started = false;

	private boolean clickevent = false;

	public void startListener(final IEventNotifier notifier) {
		this.notifier = notifier;

		Toolkit.getDefaultToolkit().addAWTEventListener(this,
				EventTutorialListener.MASK);
		// Recording starts off even if it was on before, and only an F11 release turns it on.
		started = false;
	}

	public void stopListener() {
		started = false;
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void eventDispatched(AWTEvent event) {
		if (event instanceof KeyEvent) {
			KeyEvent kevent = (KeyEvent) event;
			if (kevent.getID() == KeyEvent.KEY_RELEASED) {
				if (kevent.getKeyCode() == KeyEvent.VK_F11) {
					// The F11 release is forwarded on both toggles, while F10 releases are never
					// forwarded.
					started = !started;
					notifier.eventOccurred(event);
					return;
				} else if ( kevent.getKeyCode() == KeyEvent.VK_F10 ) {
					clickevent = !clickevent;
					return;
				}
			}
		}
		if ( started )
		{
			notifier.eventOccurred(event);
		} else {
			// allow mouseclicks
			if ( clickevent ) {
				if ( event instanceof MouseEvent )
				{
					MouseEvent mevent = (MouseEvent) event;
					// Only a release passes, and it clears the flag, so each further click needs
					// another F10.
					if ( mevent.getID() == MouseEvent.MOUSE_RELEASED )
					{
						clickevent = false;
						notifier.eventOccurred(event);
					}
				}
			}
		}
	}
}
