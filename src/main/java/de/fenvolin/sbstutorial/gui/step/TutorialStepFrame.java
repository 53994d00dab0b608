package de.fenvolin.sbstutorial.gui.step;

import de.fenvolin.sbstutorial.SBSTutorial;
import de.fenvolin.sbstutorial.Tutorial;
import de.fenvolin.sbstutorial.gui.ComponentFinder;
import de.fenvolin.sbstutorial.listener.EventTutorialListener;
import de.fenvolin.sbstutorial.listener.StepChangedListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class TutorialStepFrame extends JDialog implements StepChangedListener {
	private static final long serialVersionUID = 1L;

	private JTextPane tp;

	private final EventTutorialListener eventTutorialListener;

	private final Tutorial tutorial;

	private JButton btRestart;

	private JButton btHelp;

	private JButton btStop;

	private JButton btStart;

	/** the resource bundle containing all configurable texts */
	private ResourceBundle languageResource;

	/** the last executed step */
	private Step lastExecutedStep;

	/** the panel containing the restart hint */
	private JPanel restarthint;

	/** the panel in the center with all content */
	private JPanel centercontent;

	/** true if the tutorial may be started and false if started delayed */
	private boolean isStarted = false;

	/**
	 * Konstruktor für ein TutorialStepFrame mit Parent
	 *
	 * @param tutorial
	 * @param eventTutorialListener
	 * @param parent
	 * @param textpane
	 */
	public TutorialStepFrame(final Tutorial tutorial,
			final EventTutorialListener eventTutorialListener,
			final Frame parent,
			final JTextPane textpane) {
		super(parent);
		tp = textpane;
		this.tutorial = tutorial;
		this.eventTutorialListener = eventTutorialListener;
		prepareGui(tutorial, parent);
	}

	/**
	 * Konstruktor für ein TutorialStepFrame mit Parent
	 *
	 * @param tutorial
	 * @param eventTutorialListener
	 * @param parent
	 * @param textpane
	 */
	public TutorialStepFrame(final Tutorial tutorial,
			final EventTutorialListener eventTutorialListener,
			final Dialog parent,
			final JTextPane textpane) {
		super(parent);
		tp = textpane;
		this.tutorial = tutorial;
		this.eventTutorialListener = eventTutorialListener;
		prepareGui(tutorial, parent);
	}

	/**
	 * Konstruktor für ein TutorialStepFrame mit Parent
	 *
	 * @param tutorial
	 * @param eventTutorialListener
	 * @param parent
	 * @param textpane
	 */
	public TutorialStepFrame(final Tutorial tutorial,
			final EventTutorialListener eventTutorialListener,
			final Window parent,
			final JTextPane textpane) {
		// No parent is passed to super here, so this dialog is created without an owner even
		// though parent is still used for positioning.
		tp = textpane;
		this.tutorial = tutorial;
		this.eventTutorialListener = eventTutorialListener;
		prepareGui(tutorial, parent);
	}

	/**
	 * Builds the whole dialog from the given tutorial, positions it relative to parent and shows
	 * it, so constructing the frame makes it visible at once.
	 */
	private void prepareGui(final Tutorial tutorial, final Window parent)
	{
		languageResource = ResourceBundle.getBundle("de.fenvolin.sbstutorial.i18n.TutorialStepFrame");

		setTitle( getLabelText("gui.frame.title"));
		setName( "de.fenvolin.sbstutorial.TutorialStepFrame" );
		setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );

		JPanel content = (JPanel) getContentPane();
		content.setLayout( new BorderLayout() );

		// make the frame disposable by pressing Esc
		content.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
				KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
				"cancel" );
		// Esc goes through dispose(), so it also stops the listener and the tutorial, just like
		// the exit button.
		content.getActionMap().put("cancel",
				new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		} );

		// create the center panel containing all content
		centercontent = new JPanel( new BorderLayout() );
		content.add( centercontent, BorderLayout.CENTER );

		// create the restart hint panel and add it below the center
		restarthint = new JPanel(new BorderLayout());
		centercontent.add(restarthint, BorderLayout.SOUTH);

		// create the restart hint label
		JLabel restartlabel = new JLabel( getLabelText("gui.frame.restartmsg") );
		restarthint.setBorder( new EmptyBorder( 0, 5, 0, 5 ));
		restarthint.add( restartlabel, BorderLayout.CENTER );
		restarthint.setVisible(false);

		tp.setContentType("text/html");
		centercontent.add(new JScrollPane(tp), BorderLayout.CENTER);

		JPanel buttons = new JPanel( new FlowLayout() );
		content.add(buttons, BorderLayout.SOUTH);

		btStart = new JButton( getLabelText("gui.button.start") );
		btStart.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses the enclosing tutorial field explicitly to advance to the next step.
				TutorialStepFrame.this.tutorial.nextStep();
			}
		});
		btStart.setVisible( true );
		buttons.add(btStart);

		btRestart = new JButton( getLabelText("gui.button.restart"));
		btRestart.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				eventTutorialListener.restart();
			}
		});
		btRestart.setVisible( false );
		buttons.add(btRestart);

		btHelp = new JButton( getLabelText("gui.button.help"));
		btHelp.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Modal help dialog: while it is open, hasModalWindows() is true.
				final JDialog helpdialog = new JDialog( TutorialStepFrame.this, getLabelText("gui.button.help"));
				helpdialog.setModal( true );
				helpdialog.setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
				JPanel helpcontent = (JPanel) helpdialog.getContentPane();
				helpcontent.setLayout( new BorderLayout() );

				// make the frame disposable by pressing Esc
				helpcontent.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
						KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
						"cancelhelp" );
				helpcontent.getActionMap().put("cancelhelp",
						new AbstractAction() {
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
						helpdialog.dispose();
					}
				} );

				JTextPane helppane = new JTextPane();
				helppane.setContentType( "text/html" );
				helppane.setText( getLabelText("gui.help") );
				helppane.setEditable( false );
				// Scrolls the help text back to the top after setText.
				helppane.setCaretPosition( 0 );
				helpcontent.add( new JScrollPane( helppane ), BorderLayout.CENTER );

				helpdialog.setSize( 300, 300 );
				helpdialog.setLocationRelativeTo( TutorialStepFrame.this );

				helpdialog.setVisible(true);
			}
		});
		buttons.add(btHelp);

		btStop = new JButton( getLabelText("gui.button.exit") );
		btStop.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				TutorialStepFrame.this.dispose();
			}
		});
		buttons.add(btStop);


		JLabel titleLabel = new JLabel( tutorial.getTitle() );
		titleLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
		content.add( titleLabel, BorderLayout.NORTH );
		// adjust the starting title font size
		int maxwidth = (int) ( tutorial.getInitialSize().width * 0.8 );
		Font initialFont = titleLabel.getFont().deriveFont(Font.BOLD);
		boolean fontfound = false;
		FontRenderContext frc = new FontRenderContext( null, true, false );
		int counter = 0;
		// Grows the bold title font one point at a time, starting from the label's default size,
		// and stops at 16pt or at the first size whose width exceeds 80% of the initial tutorial
		// width (e.g. width 500 gives maxwidth 400). That too-wide size is not kept.
		while ( !fontfound && initialFont.getSize() < 16 )
		{
			Font deriveFont = initialFont.deriveFont( initialFont.getSize() + 1f );
			int stringWidth = (int) deriveFont.getStringBounds( tutorial.getTitle(), frc ).getWidth();
			if (stringWidth > maxwidth)
			{
				fontfound = true;
			}
			else
			{
				initialFont = deriveFont;
			}
			// Extra cap of 20 iterations, so the loop ends even if the size comparison never
			// becomes true.
			if ( ( ++counter ) > 20 )
			{
				fontfound = true;
			}
		}
		titleLabel.setFont( initialFont );

		// disable all buttons as long as a modal dialog is visible
		isStarted = false;
		// While any modal dialog is showing, all buttons stay disabled and a hint text is shown
		// instead of the step; the tutorial is marked started only once the last modal dialog has
		// closed.
		if ( hasModalWindows() )
		{
			btStart.setEnabled(false);
			btRestart.setEnabled(false);
			btHelp.setEnabled(false);
			btStop.setEnabled(false);

			tp.setText(getLabelText("gui.frame.modaldialogs"));

			// as long as a dialog is visible, listen for WindowClosed events
			Toolkit.getDefaultToolkit().addAWTEventListener(
					new AWTEventListener() {
						@Override
						public void eventDispatched(AWTEvent event) {
							if ( event instanceof WindowEvent)
							{
								WindowEvent we = (WindowEvent) event;
								if ( we.getID()== WindowEvent.WINDOW_CLOSED )
								{
									// Several dialogs may close one after another; this listener
									// only acts once none remain, then unregisters itself so it
									// fires a single time.
									if ( !hasModalWindows() )
									{
										isStarted = true;
										// Replays the current step, because stepChanged calls made
										// while modal dialogs were open returned without updating
										// the view.
										stepChanged( tutorial.getCurrentStep() );
										Toolkit.getDefaultToolkit().removeAWTEventListener( this );
										btStart.setEnabled(true);
										btRestart.setEnabled(true);
										btHelp.setEnabled(true);
										btStop.setEnabled(true);
									}
								}
							}
						}
					},
					AWTEvent.WINDOW_EVENT_MASK);
		}
		else
		{
			isStarted = true;
		}

		this.setAlwaysOnTop( false );

		setPreferredSize( tutorial.getInitialSize() );
		setSize( tutorial.getInitialSize() );

		// Positioning uses screen coordinates and needs a showing parent; otherwise the dialog
		// keeps its default location. A null getLochoriz or getLocvert leaves that axis at the
		// parent's origin, and any unrecognised value is treated as left or top plus margin.
		if ( parent != null && parent.isShowing() )
		{
			Point locOnScreen = parent.getLocationOnScreen();
			Dimension psize = parent.getSize();

			int locx = locOnScreen.x;
			Insets margin = tutorial.getMargin();
			if ( tutorial.getLochoriz() != null)
			{
				if ( tutorial.getLochoriz().equalsIgnoreCase("right"))
				{
					// Right-aligns inside the parent: e.g. parent at x=100, width 800, dialog 300,
					// margin 10 gives 100+800-300-10 = 590.
					locx =  locx + psize.width - getSize().width - margin.right;
				}
				else if ( tutorial.getLochoriz().equalsIgnoreCase("center"))
				{
					// The margin is ignored when centering; e.g. 100+400-150 = 350.
					locx =  locx + psize.width / 2 - getSize().width / 2;
				}
				else
				{
					locx = locOnScreen.x + margin.left;
				}
			}

			int locy = locOnScreen.y;
			if ( tutorial.getLocvert() != null )
			{
				if ( tutorial.getLocvert().equalsIgnoreCase("bottom"))
				{
					locy =  locy + psize.height - getSize().height - margin.bottom;
				}
				else if ( tutorial.getLocvert().equalsIgnoreCase("middle"))
				{
					locy =  locy + psize.height / 2 - getSize().height / 2;
				}
				else
				{
					locy = locOnScreen.y + margin.top;
				}
			}

			setLocation(locx, locy);
		}
		this.setVisible( true );
	}

	/**
	 * looks if there are any modal windows currently visible
	 *
	 * @return {@code true}, if there are any visible modal windows
	 */
	private boolean hasModalWindows() {
		// Counts only Dialog windows that are both modal and currently visible; a null window list
		// counts as none.
		ArrayList<Window> allWindows = ComponentFinder.getAllWindows();
		if ( allWindows != null )
		{
			for (Window wind : allWindows) {
				if ( wind instanceof Dialog )
				{
					Dialog dlg = (Dialog) wind;
					if ( dlg.isModal() && dlg.isVisible() )
					{
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	public Tutorial getTutorial() {
		return tutorial;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// The listener is stopped before the tutorial, while its current step is still available
		// to be stopped; the frame is then unregistered before the window is released.
		eventTutorialListener.stopListener();
		tutorial.stop();
		SBSTutorial.removeTutorialFrame( this );
		super.dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stepChanged(final Step currentStep) {
		// Updates that arrive before the start, while modal dialogs are open, are dropped; the
		// WINDOW_CLOSED listener re-applies the current step afterwards.
		if ( !isStarted )
		{
			if ( hasModalWindows() )
			{
				return;
			}
		}

		if (currentStep != null )
		{
			// The restart hint is shown when the same step is reported twice in a row, meaning the
			// step did not advance.
			restarthint.setVisible( currentStep == lastExecutedStep );
			String description = currentStep.getDescription();

			// ensure that relative urls (e.g. for images) are being loaded
			String baseURL = tutorial.getStore().getUrl().toString().substring( 0,  tutorial.getStore().getUrl().toString().lastIndexOf('/') + 1 );
			description = description.replace( "<head>", "<head><base href=\"" +  baseURL + "\" />" );

			tp.setText( description );

			// The intro shows Start; steps and the conclusion show Restart instead. Any other type
			// leaves the buttons as they were.
			if ( currentStep.getType() == Step.TYPE_INTRO )
			{
				btStart.setVisible(true);
				btRestart.setVisible(false);
			}
			else if ( currentStep.getType() == Step.TYPE_STEP )
			{
				btStart.setVisible(false);
				btRestart.setVisible(true);
			}
			else if ( currentStep.getType() == Step.TYPE_CONCLUSION )
			{
				btStart.setVisible(false);
				btRestart.setVisible(true);
			}

			centercontent.validate();
		}
		// Recorded even for null, so a later null-to-step change does not show the hint.
		lastExecutedStep = currentStep;
	}

	/**
	 * get the text for a given key
	 * @param key the key
	 *
	 * @return the corresponding label text
	 */
	private String getLabelText( String key )
	{
		if ( languageResource == null )
		{
			return key;
		}
		// ResourceBundle.getString throws MissingResourceException for an unknown key rather than
		// returning null, so the key fallback below applies only when no bundle is loaded.
		final String value = languageResource.getString(key);
		if ( value == null )
		{
			return key;
		}
		return value;
	}
}
