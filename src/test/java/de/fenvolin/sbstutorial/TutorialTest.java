/*
 * Tests Tutorial without its frame. It covers text lookup from plain, locale-specific and external
 * language resources; how step conditions pass in order and how ignorestep and restartstep act;
 * how Condition matches single attributes; and that every store kind opens tutorial.xml and gives
 * null for a missing file. Each tutorial is written to a fresh temp folder, and steps are driven
 * by calling nextStep and stepPassed directly with synthetic mouse events.
 */
package de.fenvolin.sbstutorial;

import static de.fenvolin.sbstutorial.Gui.*;
import static org.junit.Assert.*;

import de.fenvolin.sbstutorial.conditions.Condition;
import de.fenvolin.sbstutorial.gui.step.Step;
import de.fenvolin.sbstutorial.store.AbstractStore;
import de.fenvolin.sbstutorial.store.FileStore;
import de.fenvolin.sbstutorial.store.StringStore;
import de.fenvolin.sbstutorial.store.URLStore;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.NamedNodeMap;

public class TutorialTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * Wraps the body in the root element and writes it, with the extra name and content pairs,
	 * into a new temp folder, so every call yields an independent tutorial.
	 */
	private static Tutorial tutorial(String body, String... files) throws Exception {
		return new Tutorial(new FileStore(folder("<SBSTutorial>" + body + "</SBSTutorial>", files)), false);
	}

	private static String description(Tutorial tutorial) {
		// Advances before reading, so successive calls walk through the steps in order.
		tutorial.nextStep();
		return tutorial.getCurrentStep().getDescription();
	}

	@Test
	public void textsComeFromLocalePlainAndExternalResources() throws Exception {
		String body = "<languageresource file=\"texts\"/><title>$title</title>"
				+ "<externallanguageresource file=\"de.fenvolin.sbstutorial.i18n.TutorialStepFrame\"/>"
				+ "<step><description>$greet<param>Ann</param><param>$name</param></description></step>"
				+ "<step><description>$gui.button.exit</description></step><step><description>$missing</description></step>";
		String[] files = { "texts.properties", "title=Plain\ngreet=Hello {0} and {1}\nname=Bob",
				"texts_de.properties", "title=Deutsch" };
		// The default locale decides which texts file is used, so it is saved here and restored in
		// finally for the other tests in the same JVM.
		Locale locale = Locale.getDefault();
		try {
			// Under German the texts_de file supplies the title; under English there is no
			// texts_en, so the plain texts file is used.
			Locale.setDefault(Locale.GERMAN);
			assertEquals("Deutsch", tutorial(body, files).getTitle());
			Locale.setDefault(Locale.ENGLISH);
			Tutorial tutorial = tutorial(body, files);
			assertEquals("Plain", tutorial.getTitle());
			// $greet formats "Hello {0} and {1}" with Ann and with $name, which is itself looked
			// up to Bob.
			assertEquals("Hello Ann and Bob", description(tutorial));
			assertEquals("Exit", description(tutorial));
			// A key found in no resource comes back wrapped as ::missing::.
			assertEquals("::missing::", description(tutorial));
			assertEquals("Exit", tutorial("<externallanguageresource file=\"de.fenvolin.sbstutorial.i18n.TutorialStepFrame\"/>"
					+ "<title>$gui.button.exit</title>").getTitle());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void stepsPassOnTheirConditionsInOrderAndCanBeIgnoredOrRestarted() throws Exception {
		JFrame host = host();
		JButton first = find(host, JButton.class, "first");
		JButton second = find(host, JButton.class, "second");
		String click = "<waitforevent getID=\"500\"><component getClass=\"javax.swing.JButton\" getName=\"%s\"/></waitforevent>";
		// An intro, then one step that waits for a click on first and then on second, with ignore
		// and restart conditions on the two check boxes, then a conclusion.
		Tutorial tutorial = tutorial("<intro/><step>" + String.format(click, "first") + String.format(click, "second")
				+ "<ignorestep getClass=\"javax.swing.JCheckBox\" getName=\"skip\" isSelected=\"true\"/>"
				+ "<restartstep getClass=\"javax.swing.JCheckBox\" getName=\"again\" isSelected=\"true\"/></step><conclusion/>");
		tutorial.nextStep();
		// The intro is not passed by a click.
		assertFalse(tutorial.getCurrentStep().stepPassed(clickOn(first)));
		tutorial.nextStep();
		Step step = tutorial.getCurrentStep();
		// Conditions count only in order: second before first does nothing, and first followed by
		// second passes the step.
		assertFalse(step.stepPassed(clickOn(second)));
		assertFalse(step.stepPassed(clickOn(first)));
		assertTrue(step.stepPassed(clickOn(second)));
		// Two equal conditions need two matching clicks; the first click alone does not pass the
		// step.
		Tutorial twice = tutorial("<step>" + String.format(click, "first") + String.format(click, "first") + "</step>");
		twice.nextStep();
		assertFalse(twice.getCurrentStep().stepPassed(clickOn(first)));
		assertTrue(twice.getCurrentStep().stepPassed(clickOn(first)));

		// With again selected, the step is expected to restart, so after first the click on second
		// does not pass, and the step still lists both conditions.
		find(host, JCheckBox.class, "again").setSelected(true);
		tutorial.restart(true);
		tutorial.nextStep();
		step = tutorial.getCurrentStep();
		step.stepPassed(clickOn(first));
		assertFalse(step.stepPassed(clickOn(second)));
		assertEquals(2, step.getEventConditions().size());

		find(host, JCheckBox.class, "skip").setSelected(true);
		// With skip selected, the step passes even for a null event; the next step is the
		// conclusion, which a click does not pass.
		assertTrue(step.stepPassed(null));
		tutorial.nextStep();
		assertFalse(tutorial.getCurrentStep().stepPassed(clickOn(first)));
	}

	private static MouseEvent clickOn(JButton button) {
		return new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
	}

	/**
	 * Parses a lone element <c .../> only to get its attributes as a NamedNodeMap for Condition;
	 * the flag is handed to setComponent.
	 */
	private static Condition condition(String attributes, boolean component) throws Exception {
		NamedNodeMap map = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<c " + attributes + "/>").getBytes("UTF-8")))
				.getDocumentElement().getAttributes();
		Condition condition = new Condition(map);
		condition.setComponent(component);
		return condition;
	}

	@Test
	public void conditionsMatchByRegexLiteralNullAndSwingBaseClass() throws Exception {
		// The anonymous subclass makes getClass differ from JButton, yet a JButton class condition
		// still matches. "Save (all" is not a valid regex but still matches as plain text.
		JButton button = new JButton("Save (all") {
			private static final long serialVersionUID = 1L;
		};
		assertTrue(condition("getText=\"Save.*\"", false).matches(button));
		assertTrue(condition("getText=\"Save (all\"", false).matches(button));
		assertFalse(condition("getText=\"Load.*\"", false).matches(button));
		// The text "null" matches a getName that returns null.
		assertTrue(condition("getName=\"null\"", false).matches(button));
		assertTrue(condition("getClass=\"javax.swing.JButton\"", true).matches(button));
		assertFalse(condition("getClass=\"javax.swing.JLabel\"", true).matches(button));
		// A null object fails even a condition with no attributes.
		assertFalse(condition("", false).matches(null));
	}

	@Test
	public void storesOpenTutorialXmlAndGiveNullForMissingFiles() throws Exception {
		File dir = tutorialFolder();
		// The same folder reached four ways: as a file, as a plain path string, as a file URI
		// string and as a URL.
		for (AbstractStore store : new AbstractStore[] { new FileStore(dir), new StringStore(dir.getPath()),
				new StringStore(dir.toURI().toString()), new URLStore(dir.toURI().toURL()) }) {
			assertNotNull(store.getResource("tutorial.xml"));
			assertNull(store.getResource("missing.xml"));
		}
	}
}
