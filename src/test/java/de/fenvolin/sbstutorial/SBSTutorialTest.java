/*
 * Drives SBSTutorial end to end against a real host window built by Gui. It covers starting,
 * stepping through the sample tutorial with synthetic clicks, restart and exit, what a second
 * start does, waiting for an open modal dialog, and the frame's size, place and flash colour.
 * Private state such as the text pane and the flasher is read by field name through reflection, so
 * renaming those fields breaks these tests. tearDown disposes every window and clears the static
 * block setting, so no test leaks into the next.
 */
package de.fenvolin.sbstutorial;

import static de.fenvolin.sbstutorial.Gui.*;
import static org.junit.Assert.*;

import de.fenvolin.sbstutorial.gui.ComponentFlasher;
import de.fenvolin.sbstutorial.gui.step.Step;
import de.fenvolin.sbstutorial.gui.step.TutorialStepFrame;
import de.fenvolin.sbstutorial.listener.EventTutorialListener;
import de.fenvolin.sbstutorial.store.FileStore;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Test;

public class SBSTutorialTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * Reads the frame's private text pane "tp"; callers check it with contains, because only part
	 * of the shown text is known.
	 */
	private static String shown(TutorialStepFrame frame) throws Exception {
		return ((JTextPane) field(frame, "tp")).getText();
	}

	/**
	 * Follows the tutorial's private flasher to the component it holds; the step test compares
	 * that component by identity with the host's buttons.
	 */
	private static Component flashed(TutorialStepFrame frame) throws Exception {
		return (Component) field(field(frame.getTutorial(), "flasher"), "component");
	}

	@Test
	public void startOpensTheFrameWithTitleAndIntro() throws Exception {
		// Starting with no store set is expected to throw FileNotFoundException.
		try {
			new SBSTutorial().start();
			fail("no store");
		} catch (FileNotFoundException expected) {
		}
		start(tutorialFolder(), host());
		TutorialStepFrame frame = stepFrame();
		assertNotNull(find(frame.getContentPane(), JLabel.class, "Test tutorial"));
		// The intro text "Welcome to {0}" from texts.properties is filled with the param Host.
		assertTrue(shown(frame).contains("Welcome to Host"));
	}

	@Test
	public void matchingEventsLeadThroughTheStepsToTheConclusion() throws Exception {
		JFrame host = host();
		start(tutorialFolder(), host);
		TutorialStepFrame frame = stepFrame();
		press(frame, "Start");
		assertTrue(shown(frame).contains("one"));
		assertSame(find(host, JButton.class, "first"), flashed(frame));
		// Step one waits for a click on the button named first, so a click on second must leave
		// step one showing.
		click(find(host, JButton.class, "second"));
		assertTrue(shown(frame).contains("one"));
		click(find(host, JButton.class, "first"));
		assertTrue(shown(frame).contains("two"));
		assertSame(find(host, JButton.class, "second"), flashed(frame));
		// Step two's condition gives only getID 500, which is MouseEvent.MOUSE_CLICKED, and the
		// component's class and name.
		click(find(host, JButton.class, "second"));
		assertTrue(shown(frame).contains("done"));
	}

	@Test
	public void restartShowsTheFirstStepAndExitRemovesTheListener() throws Exception {
		JFrame host = host();
		start(tutorialFolder(), host);
		TutorialStepFrame frame = stepFrame();
		press(frame, "Start");
		click(find(host, JButton.class, "first"));
		// Restart after step one has passed is expected to go back to step one, not to the intro.
		press(frame, "Restart");
		assertTrue(shown(frame).contains("one"));
		assertEquals(Step.TYPE_STEP, frame.getTutorial().getCurrentStep().getType());
		press(frame, "Exit");
		assertFalse(frame.isDisplayable());
		// Toolkit hands back each AWT listener wrapped in an AWTEventListenerProxy, so each one is
		// unwrapped to check that no tutorial listener is left after Exit.
		for (AWTEventListener listener : Toolkit.getDefaultToolkit().getAWTEventListeners()) {
			assertFalse(((AWTEventListenerProxy) listener).getListener() instanceof EventTutorialListener);
		}
	}

	@Test
	public void aSecondTutorialClosesTheFirstAfterYesOrIsRefusedWhenBlocked() throws Exception {
		JFrame host = host();
		start(tutorialFolder(), host);
		TutorialStepFrame first = stepFrame();
		// The answer must be armed before start, because start runs through invokeAndWait and
		// blocks while the modal question is open. The timer fires inside that modal loop and
		// answers Yes, so the first frame closes.
		whenModal(dialog -> find(dialog, JOptionPane.class, null).setValue(JOptionPane.YES_OPTION));
		start(tutorialFolder(), host);
		assertFalse(first.isDisplayable());
		TutorialStepFrame second = stepFrame();
		assertNotNull(second);

		// With blocking on, the third start is answered with OK and must leave the second frame
		// showing as the only step frame.
		SBSTutorial.setBlockSecondTutorial(true);
		whenModal(dialog -> find(dialog, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION));
		start(tutorialFolder(), host);
		assertTrue(second.isShowing());
		assertSame(second, stepFrame());
	}

	@Test
	public void buttonsWaitForAModalDialogToClose() throws Exception {
		JFrame host = host();
		JDialog modal = new JDialog(host, true);
		edt(() -> {
			modal.setSize(100, 100);
			// shows from a later event, so that the start below runs while it is open
			javax.swing.SwingUtilities.invokeLater(() -> modal.setVisible(true));
		});
		// Polls off the event thread, because the dialog is shown through invokeLater and
		// setVisible blocks the event thread until the dialog closes.
		while (!modal.isShowing()) {
			Thread.sleep(20);
		}
		start(tutorialFolder(), host);
		TutorialStepFrame frame = stepFrame();
		JButton startButton = find(frame, JButton.class, "Start");
		// While a modal dialog is open, Start is expected to be disabled and the text to ask for
		// the dialogs to be closed.
		assertFalse(startButton.isEnabled());
		assertTrue(shown(frame).contains("close the open dialogs"));
		edt(modal::dispose);
		// An empty task flushes the queue, so the frame's reaction to the dispose has run before
		// the asserts.
		edt(() -> { });
		assertTrue(startButton.isEnabled());
		assertTrue(shown(frame).contains("Welcome to Host"));
	}

	@Test
	public void settingsPlaceSizeAndColourTheFrame() throws Exception {
		JFrame host = host();
		SBSTutorial sbsTutorial = new SBSTutorial();
		// Adds a flashcolor element to the sample tutorial. The texts file lacks intro, which is
		// never shown here because setSuppressIntro skips the intro.
		sbsTutorial.setStore(new FileStore(folder(
				TUTORIAL.replace("<title>", "<flashcolor r=\"0\" g=\"255\" b=\"0\" a=\"100\"/><title>"),
				"texts.properties", "title=Test tutorial")));
		sbsTutorial.setParentWindow(host);
		sbsTutorial.setSuppressIntro(true);
		edt(sbsTutorial::start);
		TutorialStepFrame frame = stepFrame();
		// The size 300x200 comes from the size element; the expected place works out to 380,335 on
		// screen.
		assertEquals(new Dimension(300, 200), frame.getSize());
		// right and bottom inside the host, less the right (20) and bottom (15) margins
		assertEquals(new Point(100 + 600 - 300 - 20, 100 + 450 - 200 - 15), frame.getLocationOnScreen());
		// With the intro suppressed, the frame opens straight on step one.
		assertTrue(shown(frame).contains("one"));
		ComponentFlasher flasher = (ComponentFlasher) field(frame.getTutorial(), "flasher");
		assertEquals(new Color(0, 255, 0, 100), field(flasher, "flashColor"));
	}
}
