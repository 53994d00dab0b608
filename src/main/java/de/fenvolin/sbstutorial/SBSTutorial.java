package de.fenvolin.sbstutorial;

import de.fenvolin.sbstutorial.gui.step.Step;
import de.fenvolin.sbstutorial.gui.step.TutorialStepFrame;
import de.fenvolin.sbstutorial.listener.EventTutorialListener;
import de.fenvolin.sbstutorial.store.AbstractStore;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * Java Swing Tutorial System
 * 
 * Entry point of the tutorial system. Loads a tutorial from the assigned store
 * and shows its steps in a tutorial frame next to the parent window. Texts can
 * also be provided by resource bundles.
 * 
 */
public class SBSTutorial {
    private boolean suppressIntro;
    private static boolean blockSecondTutorial = false; // blocks the run of more
    // than one tutorial at
    // a time.

    private static Vector<TutorialStepFrame> runningTutorials = new Vector<TutorialStepFrame>();

    private Window parent = null;
    private AbstractStore store;

    private JTextPane textpane;

    private ArrayList<ResourceBundle> externalResourceBundles = new ArrayList<ResourceBundle>();

    public void addExternalResourceBundle(ResourceBundle externalResourceBundle) {
        externalResourceBundles.add(externalResourceBundle);
    }

    /**
     * Start the tutorial from the assigned store. Depending on the block
     * setting, a running tutorial either prevents the start or is closed after
     * the user confirms.
     * 
     * @throws FileNotFoundException
     *             In case no store was set.
     * 
     */
    public void start() throws FileNotFoundException {

        ResourceBundle languageResource = ResourceBundle
                .getBundle("de.fenvolin.sbstutorial.i18n.SBSTutorial");

        // The check looks at the AWT event listeners registered with the default toolkit, not at
        // runningTutorials, so a tutorial counts as running for as long as its
        // EventTutorialListener stays registered.
        if (blockSecondTutorial) {
            AWTEventListener[] eventListeners = Toolkit.getDefaultToolkit()
                    .getAWTEventListeners();
            if (eventListeners != null) {
                for (AWTEventListener awtel : eventListeners) {
                    // Listeners added with an event mask come back wrapped in an
                    // AWTEventListenerProxy, so they are unwrapped before the type test.
                    if (awtel instanceof AWTEventListenerProxy) {
                        AWTEventListenerProxy proxy = (AWTEventListenerProxy) awtel;
                        awtel = proxy.getListener();
                    }
                    if (awtel instanceof EventTutorialListener) {
                        // got one, dont run two tutorials
                        String dontruntwice_title;
                        try {
                            dontruntwice_title = languageResource
                                    .getString("gui.error.dontruntwice.title");
                        } catch (MissingResourceException mre) {
                            // A missing key falls back to a visible "::key::" marker, the same
                            // form Tutorial.getMsg uses.
                            dontruntwice_title = "::gui.error.dontruntwice.title::";
                        }
                        String dontruntwice_msg;
                        try {
                            dontruntwice_msg = languageResource
                                    .getString("gui.error.dontruntwice.msg");
                        } catch (Exception e) {
                            dontruntwice_msg = "::gui.error.dontruntwice.msg::";
                        }

                        JOptionPane.showMessageDialog(parent,
                                dontruntwice_msg, dontruntwice_title,
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
        } else {

            // The loop iterates over a copy because disposing a frame may call removeTutorialFrame
            // and change runningTutorials during iteration.
            Vector<TutorialStepFrame> runningCopy = new Vector<TutorialStepFrame>();
            runningCopy.addAll(runningTutorials);
            if (runningCopy.size() > 0) {
                int activecount = 0;
                // tutorials spielen noch
                for (TutorialStepFrame frame : runningCopy) {
                    activecount++;
                    Tutorial tut = frame.getTutorial();
                    if (tut != null) {
                        Step cstep = tut.getCurrentStep();
                        if (cstep != null) {
                            // A tutorial already on its conclusion, its last page, does not
                            // count as active.
                            if (cstep.getType() == Step.TYPE_CONCLUSION) {
                                // letzte seite wir ignoriert
                                activecount--;
                            }
                        }
                    }
                }
                String closerunning_title;
                try {
                    closerunning_title = languageResource
                            .getString("gui.error.closerunning.title");
                } catch (MissingResourceException mre) {
                    closerunning_title = "::gui.error.closerunning.title::";
                }
                String closerunning_msg;
                try {
                    closerunning_msg = languageResource
                            .getString("gui.error.closerunning.msg");
                } catch (Exception e) {
                    closerunning_msg = "::gui.error.closerunning.msg::";
                }

                // When every running tutorial is on its conclusion, result stays OK_OPTION, so
                // those frames are closed without asking.
                int result = JOptionPane.OK_OPTION;
                if (activecount > 0) {
                    result = JOptionPane.showConfirmDialog(parent,
                            closerunning_msg,
                            closerunning_title, JOptionPane.YES_NO_OPTION);
                }

                // YES_OPTION and OK_OPTION share the value 0, so a "Yes" answer to the YES_NO
                // dialog lands here.
                if (result == JOptionPane.OK_OPTION) {
                    // close existing tutorials as well as the possible
                    // frames

                    for (TutorialStepFrame frame : runningCopy) {
                        frame.dispose();
                    }
                    runningCopy.clear();
                } else {
                    // just dont run a new tutorial
                    runningCopy.clear();
                    return;
                }
            }
        }

        Tutorial tutorial = null;

        // The Tutorial constructor parses the XML at once, and a missing stream throws
        // NullPointerException, not FileNotFoundException. Only a null store ends in the exception
        // below.
        if (store != null) {
            tutorial = new Tutorial(store, suppressIntro);
        }
        if (tutorial == null) {
            throw new FileNotFoundException("Tutorial not found: "
                    + ((store == null) ? "<undefinded>" : store.getUrl()
                            .toString()));
        }
        // Bundles are added after construction. Any title lookup made while parsing has already
        // been resolved without them.
        for (ResourceBundle extRes : externalResourceBundles) {
            tutorial.addExternalResourceBundle(extRes);
        }

        // start listener for the tutorial steps
        final EventTutorialListener eventTutorialListener = new EventTutorialListener();

        // create the frame showing the tutorial steps
        if (textpane == null) {
            // The text pane is created once and kept in the field, so later start calls on the
            // same instance reuse it.
            textpane = new JTextPane();
            textpane.setEditable(false);
        }
        TutorialStepFrame tutorialStepFrame = null;
        // Dialog is checked first because a Window parent that is neither a Dialog nor a Frame,
        // and null, both take the ownerless Frame branch.
        if (parent instanceof Dialog) {
            tutorialStepFrame = new TutorialStepFrame(tutorial,
                    eventTutorialListener, (Dialog) parent, textpane);
        } else {
            if (parent instanceof Frame) {
                tutorialStepFrame = new TutorialStepFrame(tutorial,
                        eventTutorialListener, (Frame) parent, textpane);
            } else {
                tutorialStepFrame = new TutorialStepFrame(tutorial,
                        eventTutorialListener, (Frame) null, textpane);
            }
        }

        // The frame is registered before the listener starts, so the next start call can find it.
        // removeTutorialFrame must be called when it closes, or it stays counted.
        runningTutorials.add(tutorialStepFrame);
        tutorial.addStepChangedListener(tutorialStepFrame);
        // Registering the listener last means a tutorial counts as running for the blocking check
        // only after its frame exists.
        eventTutorialListener.startListener(tutorial);

    }

    /**
     * Blocks the start of a second tutorial as long as the first one is running
     * (or as long as getting the current value is available to an other event
     * listener.
     * 
     * @param blockSecondTutorial
     *            boolean val
     */
    public static void setBlockSecondTutorial(boolean blockSecondTutorial) {
        // The flag is static and applies to every SBSTutorial instance in the JVM.
        SBSTutorial.blockSecondTutorial = blockSecondTutorial;
    }

    /**
     * Remove a closed tutorial frame.
     * 
     * @param frame
     *            The frame to remove.
     */
    public static void removeTutorialFrame(TutorialStepFrame frame) {
        // A frame that is not in the list is ignored by Vector.remove.
        runningTutorials.remove(frame);
    }

    public void setStore(AbstractStore store) {
        this.store = store;
    }

    /**
     * The parent window for the tutorial frame. This needs to be the window
     * from which the tutorial system is launched.
     * 
     * @param parent
     *            The parent window
     */
    public void setParentWindow(Window parent) {
        this.parent = parent;
    }

    /**
     * Decide whether the intro page gets to be shown. Per default the intro is
     * not suppressed.
     * 
     * @param suppressIntro
     *            True - no intro page, false - display intro page.
     */
    public void setSuppressIntro(boolean suppressIntro) {
        this.suppressIntro = suppressIntro;
    }

    /**
     * Set the textpane for the dialogues of the tutorials. If no textpane is
     * set, a new one will automatically be created while the tutorial starts.
     * 
     * @param textpane
     *            The textpane for the dialogue holder.
     */
    public void setTextpane(JTextPane textpane) {
        this.textpane = textpane;
    }

}
