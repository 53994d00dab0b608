package de.fenvolin.sbstutorial;

import de.fenvolin.sbstutorial.gui.step.TutorialStepFrame;
import de.fenvolin.sbstutorial.store.FileStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Helpers of the tests: tutorial folders, the event thread, windows and their components. */
public class Gui {

	/**
	 * Like Runnable, but it may throw checked exceptions, which edt rethrows on the calling
	 * thread.
	 */
	public interface Code {
		void run() throws Exception;
	}

	/** A tutorial of an intro, two steps (a click on "first", then on "second") and a conclusion. */
	public static final String TUTORIAL = "<SBSTutorial><languageresource file=\"texts\"/><title>$title</title>"
			+ "<size width=\"300\" height=\"200\"/><location vertical=\"bottom\" horizontal=\"right\" margin=\"5,10,15,20\"/>"
			+ "<intro><description>$intro<param>Host</param></description></intro>"
			+ "<step><description>one</description><waitforevent getClass=\"class java.awt.event.MouseEvent\" getID=\"500\">"
			+ "<component getClass=\"javax.swing.JButton\" getName=\"first\"/></waitforevent></step>"
			+ "<step><description>two</description><waitforevent getID=\"500\">"
			+ "<component getClass=\"javax.swing.JButton\" getName=\"second\"/></waitforevent></step>"
			+ "<conclusion><description>done</description></conclusion></SBSTutorial>";

	/** Runs the code on the event dispatch thread and waits for it. */
	public static void edt(Code code) throws Exception {
		// Holds what the code threw, so it is rethrown unwrapped here and not as the
		// InvocationTargetException of invokeAndWait.
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				code.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/** A temp folder holding tutorial.xml and the given pairs of file name and content. */
	public static File folder(String xml, String... files) throws Exception {
		File dir = Files.createTempDirectory("tutorial").toFile();
		Files.write(new File(dir, "tutorial.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// files alternates name and content. An odd count makes files[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	/** The folder of TUTORIAL with its texts. */
	public static File tutorialFolder() throws Exception {
		// The intro's param Host fills {0}, giving "Welcome to Host".
		return folder(TUTORIAL, "texts.properties", "title=Test tutorial\nintro=Welcome to {0}");
	}

	/** A showing host window at 100,100 of 600x450 with the buttons first and second and the check boxes skip and again. */
	public static JFrame host() throws Exception {
		// A one-element array, so the lambda can hand the frame out.
		JFrame[] frame = new JFrame[1];
		edt(() -> {
			frame[0] = new JFrame("host");
			JPanel content = new JPanel();
			for (String name : new String[] { "first", "second" }) {
				JButton button = new JButton(name);
				button.setName(name);
				content.add(button);
			}
			for (String name : new String[] { "skip", "again" }) {
				JCheckBox box = new JCheckBox(name);
				box.setName(name);
				content.add(box);
			}
			frame[0].setContentPane(content);
			// Fixed bounds, because the placement test computes the tutorial frame's location from
			// 100,100 and 600x450.
			frame[0].setBounds(100, 100, 600, 450);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	/** Starts the tutorial on the event thread beside the given window. */
	public static SBSTutorial start(File folder, Window parent) throws Exception {
		SBSTutorial sbsTutorial = new SBSTutorial();
		sbsTutorial.setStore(new FileStore(folder));
		sbsTutorial.setParentWindow(parent);
		// start may open a modal dialog, and edt then waits until the dialog is closed, as by a
		// whenModal set up beforehand.
		edt(sbsTutorial::start);
		return sbsTutorial;
	}

	/** The showing tutorial frame. */
	public static TutorialStepFrame stepFrame() {
		// Disposed frames of earlier tutorials stay in getWindows but no longer show, so they are
		// skipped.
		for (Window window : Window.getWindows()) {
			if (window instanceof TutorialStepFrame && window.isShowing()) {
				return (TutorialStepFrame) window;
			}
		}
		return null;
	}

	/** The first component of the type whose name or text is the given one, null for any. */
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		// Depth-first: a matching component is returned before its children are searched.
		for (Component c : container.getComponents()) {
			// The label of buttons and labels, so press can find a button by what it shows, as
			// "Start".
			String shown = c instanceof AbstractButton ? ((AbstractButton) c).getText()
					: c instanceof JLabel ? ((JLabel) c).getText() : null;
			// A null text matches the first component of the type.
			if (type.isInstance(c) && (text == null || text.equals(c.getName()) || text.equals(shown))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the button of the given text on the event thread. */
	public static void press(Container container, String text) throws Exception {
		// If no button matches, find gives null, and the NullPointerException is rethrown by edt.
		edt(() -> find(container, AbstractButton.class, text).doClick());
		// An empty pass lets work that doClick queued run before the caller checks.
		edt(() -> { });
	}

	/** Dispatches a single left click to the component and lets the queued work run. */
	public static MouseEvent click(Component c) throws Exception {
		// MOUSE_CLICKED, id 500, at 5,5 with one click, which is what the getID="500" conditions
		// expect.
		MouseEvent click = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1);
		// dispatchEvent also reaches the Toolkit's AWTEventListeners, where the tutorial and
		// recorder listen.
		edt(() -> c.dispatchEvent(click));
		edt(() -> { });
		return click;
	}

	/** Hands the next modal dialog that shows to the action, on the event thread. */
	public static void whenModal(Consumer<JDialog> action) {
		// Polls every 100 ms on the event thread. A modal dialog's loop keeps timers firing, so
		// the action can answer it. The timer never stops if no modal dialog shows.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()) {
					// Stopped before the action, so it runs only once for the dialog.
					timer.stop();
					action.accept((JDialog) window);
					return;
				}
			}
		});
		timer.start();
	}

	public static Object field(Object object, String name) throws Exception {
		// getDeclaredField sees only the runtime class. A field declared in a superclass throws
		// NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Disposes every window and sets the static setting back. */
	public static void closeAll() throws Exception {
		edt(() -> {
			for (Window window : Window.getWindows()) {
				// Leaves no window showing, so stepFrame and whenModal of the next test find none
				// from this one.
				window.dispose();
			}
		});
		// The block flag is static and outlives every tutorial. Left true, it would refuse the
		// second tutorial of later tests.
		SBSTutorial.setBlockSecondTutorial(false);
	}
}
