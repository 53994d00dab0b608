/*
 * Opens a small greeting window and then starts a step-by-step tutorial beside it. The tutorial is
 * read from the folder named by the first argument, or from example/tutorial. The text field and
 * button are given names so that tutorial conditions can match them by getName.
 */
import de.fenvolin.sbstutorial.SBSTutorial;
import de.fenvolin.sbstutorial.store.FileStore;

import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A host window that runs the tutorial of example/tutorial, or of the folder given as first
 * argument, through SBSTutorial.
 */
public class TutorialExample {

	public static void main(String[] args) throws Exception {
		final File folder = new File(args.length > 0 ? args[0] : "example/tutorial");
		// All Swing work runs on the event dispatch thread, including starting the tutorial, and
		// invokeAndWait keeps main blocked until the window shows and start has returned.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Greeter");
			frame.setLayout(new FlowLayout());
			JTextField nameField = new JTextField(15);
			nameField.setName("nameField");
			JLabel greeting = new JLabel(" ");
			JButton greetButton = new JButton("Greet");
			greetButton.setName("greetButton");
			greetButton.addActionListener(e -> greeting.setText("Hello, " + nameField.getText() + "!"));
			frame.add(nameField);
			frame.add(greetButton);
			frame.add(greeting);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(600, 450);
			frame.setVisible(true);

			SBSTutorial sbsTutorial = new SBSTutorial();
			try {
				sbsTutorial.setStore(new FileStore(folder));
				sbsTutorial.setParentWindow(frame);
				sbsTutorial.start();
			} catch (Exception e) {
				// A tutorial that fails to load is only printed, so the greeter window stays open
				// and usable without it.
				e.printStackTrace();
			}
		});
	}
}
