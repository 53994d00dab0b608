package de.fenvolin.sbstutorial.gui.selector;

import javax.swing.JDialog;

/**
 * Window for choosing a tutorial; the EventRecorder does not record the events of its windows.
 */
public class TutorialSelector extends JDialog {
	/**
	 * Fixed serial version, as a JDialog is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
