/*
 * Tests the EventRecorder window. It covers which events are recorded, turning a selected event
 * into waitforevent XML that a Tutorial then accepts, and the method list, component tree and
 * resource list. It also covers the new, open, save and saveas commands, quoting of typed
 * characters, and the F10 and F11 keys of EventRecorderListener. Private parts are reached by
 * field name with Gui.field. Recording is toggled by the Record button, and tearDown presses it
 * again while the listener is still started, so no global listener outlives a test.
 */
package de.fenvolin.sbstutorial.gui.recorder;

import static de.fenvolin.sbstutorial.Gui.*;
import static org.junit.Assert.*;

import de.fenvolin.sbstutorial.Tutorial;
import de.fenvolin.sbstutorial.listener.EventRecorderListener;
import de.fenvolin.sbstutorial.store.FileStore;

import java.awt.AWTEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

public class EventRecorderTest {

	private EventRecorder recorder;

	@After
	public void tearDown() throws Exception {
		if (recorder != null && ((EventRecorderListener) field(recorder, "eventRecorderListener")).isStarted()) {
			press(recorder, "Record");
		}
		closeAll();
	}

	/**
	 * Builds the recorder on the event thread, then presses Record to start listening.
	 */
	private EventRecorder recording() throws Exception {
		edt(() -> recorder = new EventRecorder());
		press(recorder, "Record");
		return recorder;
	}

	@SuppressWarnings("unchecked")
	private Vector<AWTEvent> events() throws Exception {
		return (Vector<AWTEvent>) field(recorder, "events");
	}

	private JTextArea editor() throws Exception {
		return ((XMLPanel) field(recorder, "xmlpanel")).getTextArea();
	}

	private static String firstOf(JList<?> list) {
		return String.valueOf(list.getModel().getElementAt(0));
	}

	@Test
	public void recordsSelectedEventsOfOtherWindowsAndClears() throws Exception {
		JFrame host = host();
		recording();
		MouseEvent hostClick = click(find(host, JButton.class, "first"));
		// The parent of the clear button lies inside the recorder's own window, so a click on it
		// must not be recorded.
		MouseEvent ownClick = click(find(recorder, JButton.class, "clear").getParent());
		// A component move is not one of the recorded event kinds.
		ComponentEvent unselected = new ComponentEvent(host, ComponentEvent.COMPONENT_MOVED);
		edt(() -> host.dispatchEvent(unselected));
		assertTrue(events().contains(hostClick));
		assertFalse(events().contains(ownClick));
		assertFalse(events().contains(unselected));
		press(recorder, "clear");
		assertEquals(0, find(recorder, JTable.class, null).getRowCount());
	}

	@Test
	public void insertsXmlThatPassesAStepAndListsMethodsTreeAndResources() throws Exception {
		JFrame host = host();
		recording();
		JButton first = find(host, JButton.class, "first");
		MouseEvent recorded = click(first);
		JTable table = find(recorder, JTable.class, null);
		// Selects the table row at the recorded click's index in the events vector.
		edt(() -> table.getSelectionModel().setSelectionInterval(events().indexOf(recorded), events().indexOf(recorded)));
		press(recorder, "insert xml");
		String xml = editor().getText();
		assertTrue(xml.contains("<waitforevent getClass=\"class java.awt.event.MouseEvent\" getID=\"500\""));
		assertTrue(xml.contains("<component getClass=\"javax.swing.JButton\" getName=\"first\""));

		// The generated XML is pasted into a real step to check that it round-trips into a working
		// condition.
		Tutorial tutorial = new Tutorial(new FileStore(folder("<SBSTutorial><step>" + xml + "</step></SBSTutorial>")), true);
		tutorial.nextStep();
		// Same modifiers and kind but the wrong button name, so the step must not pass.
		assertFalse(tutorial.getCurrentStep().stepPassed(new MouseEvent(find(host, JButton.class, "second"),
				MouseEvent.MOUSE_CLICKED, 0, recorded.getModifiers(), 1, 1, 1, false, MouseEvent.BUTTON1)));
		assertTrue(tutorial.getCurrentStep().stepPassed(new MouseEvent(first, MouseEvent.MOUSE_CLICKED, 0,
				recorded.getModifiers(), 1, 1, 1, false, MouseEvent.BUTTON1)));

		click(table);
		MethodList methods = (MethodList) field(recorder, "methodList");
		edt(() -> ((javax.swing.JTextField) field(methods, "filter")).setText("getName"));
		// Filtered to getName, the list shows the attribute form, getName="first" followed by a
		// space.
		assertEquals("getName=\"first\" ", firstOf(find(methods, JList.class, null)));
		JTree tree = find((ComponentTree) field(recorder, "componentTree"), JTree.class, null);
		// The component tree's first leaf is the clicked button itself.
		assertSame(first, ((DefaultMutableTreeNode) tree.getModel().getRoot()).getFirstLeaf().getUserObject());

		// An externallanguageresource typed into the editor makes the resource pane list that
		// bundle's 8 entries, starting with gui.button.exit=Exit.
		edt(() -> editor().setText(
				"<externallanguageresource file=\"de.fenvolin.sbstutorial.i18n.TutorialStepFrame\" />"));
		JList<?> resources = find((ResourcePane) field(recorder, "resourcepane"), JList.class, null);
		assertEquals(8, resources.getModel().getSize());
		assertEquals("gui.button.exit=Exit", firstOf(resources));
	}

	@Test
	public void newOpenSaveAndSaveAsWriteTheEditorText() throws Exception {
		edt(() -> recorder = new EventRecorder());
		press(recorder, "new");
		Tutorial template = new Tutorial(new FileStore(folder(editor().getText())), false);
		assertEquals("new tutorial", template.getTitle());

		File dir = Files.createTempDirectory("xml").toFile();
		File opened = new File(dir, "opened.xml");
		// UTF-8 text, read under the default charset that the build sets to ISO-8859-1
		Files.write(opened.toPath(), "<a>\u00e4\n</a>".getBytes(StandardCharsets.UTF_8));
		choose(opened);
		press(recorder, "open");
		// The ä must come through even under an ISO-8859-1 default, and the read text is expected
		// to end with an added newline.
		assertEquals("<a>\u00e4\n</a>\n", editor().getText());
		edt(() -> editor().setText("<b/>"));
		// save writes to the file last opened, and writes the editor text without an added
		// newline.
		press(recorder, "save");
		assertEquals("<b/>", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));

		File saved = new File(dir, "saved.xml");
		choose(saved);
		press(recorder, "saveas");
		assertEquals("<b/>", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void insertedKeyCharsKeepTheXmlWellFormed() throws Exception {
		JFrame host = host();
		edt(() -> recorder = new EventRecorder());
		// A typed double quote would end an XML attribute if it were written raw, so the tutorial
		// built from the inserted XML must parse and pass on that same event.
		KeyEvent quote = new KeyEvent(find(host, JButton.class, "first"), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '"');
		edt(() -> recorder.eventOccurred(quote));
		press(recorder, "insert xml");
		Tutorial tutorial = new Tutorial(new FileStore(folder("<SBSTutorial><step>" + editor().getText() + "</step></SBSTutorial>")), true);
		tutorial.nextStep();
		assertTrue(tutorial.getCurrentStep().stepPassed(quote));
	}

	/**
	 * Arms a handler that gives the next modal dialog's file chooser this file and approves it; it
	 * must be called before pressing, since the press blocks on the dialog.
	 */
	private static void choose(File file) {
		whenModal(dialog -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, null);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@Test
	public void f11TogglesForwardingAndF10ForwardsOneClick() throws Exception {
		JButton source = new JButton();
		List<AWTEvent> forwarded = new ArrayList<>();
		EventRecorderListener listener = new EventRecorderListener();
		// The listener is driven directly, with no windows, and forwards into a list.
		listener.startListener(forwarded::add);
		try {
			AWTEvent f11 = new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F11, '\0');
			AWTEvent f10 = new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F10, '\0');
			AWTEvent press = new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
			AWTEvent release = new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false);
			listener.eventDispatched(press);
			listener.eventDispatched(f11);
			listener.eventDispatched(press);
			listener.eventDispatched(f11);
			listener.eventDispatched(release);
			// Trace: the first press is dropped, the first F11 is forwarded and the press after it
			// too, the second F11 is forwarded, and the release after it is dropped.
			assertEquals(java.util.Arrays.asList(f11, press, f11), forwarded);
			forwarded.clear();
			listener.eventDispatched(f10);
			listener.eventDispatched(press);
			listener.eventDispatched(release);
			listener.eventDispatched(release);
			// Trace: F10 and the next press are dropped, the first release is forwarded, and the
			// second release is dropped again.
			assertEquals(java.util.Arrays.asList(release), forwarded);
		} finally {
			listener.stopListener();
		}
	}
}
