/*
 * Loads a tutorial description named tutorial.xml from its store and turns it into an ordered list
 * of steps: the first intro (unless suppressed), then every step element in document order, then
 * the first conclusion. The constructor calls restart, which clears the state and re-parses.
 * Parsing first reads the global settings (language texts, title, flash colour, size, location,
 * margin) and then builds the steps, each sharing this object's flasher. nextStep walks the list
 * and tells every registered StepChangedListener, and getMsg resolves "$" keys and fills in
 * params. Ordering, equality and hashing all go by title.
 */
package de.fenvolin.sbstutorial;

import de.fenvolin.sbstutorial.gui.ComponentFlasher;
import de.fenvolin.sbstutorial.gui.step.Step;
import de.fenvolin.sbstutorial.listener.StepChangedListener;
import de.fenvolin.sbstutorial.store.AbstractStore;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Organiser and controller of the tutorial steps. Reads the XML tutorial
 * description and breaks down the items to discreet steps. Steps are advanced
 * with nextStep and reset with stop or restart.
 * 
 * Also holds the basic properties for the tutorials like title.
 */
public class Tutorial implements Comparable<Tutorial> {

    /**
     * Set by parseTutorial; root is what getTutorialData and the step search read from, and both
     * skip their work while it is null.
     */
    private Document tutorialDoc;
    private Element root;

    /**
     * Filled only by parseTutorial and emptied by restart, so its content always reflects the
     * latest parse.
     */
    private ArrayList<Step> steplist = new ArrayList<Step>();
    private Step currentStep;
    /**
     * nextStep increments before reading, so -1 makes the first call land on index 0.
     */
    private int currentIndex = -1; // before first step

    /**
     * Passed to every Step built here; getTutorialData sets its colour, and stop and restart stop
     * it.
     */
    private ComponentFlasher flasher = new ComponentFlasher();

    private List<StepChangedListener> listeners = new ArrayList<StepChangedListener>();
    private String title;
    /**
     * Defaults until getTutorialData runs, which always replaces initialSize but only replaces
     * locvert and lochoriz when the location element has those attributes.
     */
    private Dimension initialSize = new Dimension(400, 300);
    private String locvert = "bottom";
    private String lochoriz = "right";
    /**
     * Null when the XML names no languageresource or when loading the fallback file fails; getMsg
     * then searches only the external bundles.
     */
    private Properties languageResource;
    /**
     * Cleared at the start of getTutorialData, so bundles added through addExternalResourceBundle
     * last only until the next re-parse.
     */
    private ArrayList<ResourceBundle> externalResourceBundles = new ArrayList<ResourceBundle>();

    private boolean suppressIntro;
    /**
     * Kept even when the intro page is suppressed, so the intro text stays available through
     * getIntroDescription.
     */
    private String introDescription = null;
    /**
     * Reset to all zeros on each parse; stays zero unless the location margin attribute is valid.
     */
    private Insets margin;
    private final AbstractStore store;

    /**
     * The store must be set before restart runs, because restart reads tutorial.xml from it; a
     * null stream from the store makes parseTutorial throw NullPointerException out of this
     * constructor.
     */
    public Tutorial(AbstractStore store, boolean suppressIntro)
            throws FileNotFoundException {
        this.store = store;
        this.suppressIntro = suppressIntro;
        restart(suppressIntro);
    }

    public String getIntroDescription() {
        return introDescription;
    }

    public String getTitle() {
        return title;
    }

    public Dimension getInitialSize() {
        return initialSize;
    }

    public String getLochoriz() {
        return lochoriz;
    }

    public String getLocvert() {
        return locvert;
    }

    public Insets getMargin() {
        return margin;
    }

    // parse xml
    private void parseTutorial(InputStream xmlresource) {

        if (xmlresource == null) {
            throw new NullPointerException(
                    "The tutorial could not be started. Stream could not be opened.");
        } else {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();

            // These three features stop the parser from loading external entities or an external
            // DTD, so only the given stream is read.
            try {
                // do not resolve external entities or DTDs
                factory.setFeature(
                        "http://xml.org/sax/features/external-general-entities",
                        false);
                factory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities",
                        false);
                factory.setFeature(
                        "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                        false);

                DocumentBuilder builder = factory.newDocumentBuilder();
                // The stream is closed in finally, so it is released even when parse throws.
                try {
                    tutorialDoc = builder.parse(xmlresource);
                } finally {
                    xmlresource.close();
                }

                if (tutorialDoc != null) {
                    root = tutorialDoc.getDocumentElement();
                }
                // get the sbsxmltutorial tutorial data first
                getTutorialData();

                if (root != null) {
                    // Only the first intro element is used; its description is taken before the
                    // suppress check so getIntroDescription works either way.
                    NodeList steps = root.getElementsByTagName("intro");
                    Node introNode = steps.item(0);
                    if (introNode != null) {
                        Step introstep = new Step(introNode, flasher, this);
                        introstep.setType(Step.TYPE_INTRO);
                        introDescription = introstep.getDescription();
                        if (!suppressIntro) {
                            steplist.add(introstep);
                        }
                    }

                    // getElementsByTagName searches all descendants, so step elements nested
                    // anywhere under the root are added, in document order.
                    steps = root.getElementsByTagName("step");
                    for (int i = 0; i < steps.getLength(); i++) {
                        steplist.add(new Step(steps.item(i), flasher, this));
                    }

                    // Only the first conclusion is used, and it is always last in the list. Its type
                    // marks it for the running-tutorial count in SBSTutorial.
                    steps = root.getElementsByTagName("conclusion");
                    Node conclusionNode = steps.item(0);
                    if (conclusionNode != null) {
                        Step conclusionstep = new Step(conclusionNode, flasher,
                                this);
                        conclusionstep.setType(Step.TYPE_CONCLUSION);
                        steplist.add(conclusionstep);
                    }

                }
            } catch (SAXException e) {
                // Parse and IO errors are printed and swallowed; a failed parse leaves steplist
                // empty, since restart cleared it, so the first nextStep already reports the end
                // with a null step.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the tutorial-wide settings from root; it runs before the steps are built, so the
     * language texts are loaded before any Step or title asks getMsg for them.
     */
    private void getTutorialData() {
        if (root == null) {
            return;
        }
        externalResourceBundles.clear();

        NodeList languageressources = root
                .getElementsByTagName("languageresource");
        // Only the first languageresource element counts.
        Node languageressourceitem = languageressources.item(0);
        if (languageressourceitem != null) {
            NamedNodeMap lrattributes = languageressourceitem.getAttributes();
            if (lrattributes != null) {
                Node lrfileitem = lrattributes.getNamedItem("file");
                if (lrfileitem != null) {
                    String languagefile = lrfileitem.getTextContent().trim();
                    if (languagefile != null) {
                        Locale locale = Locale.getDefault();
                        languageResource = new Properties();

                        // Tries the locale-specific file first, e.g. file "texts" with a German
                        // default locale gives "texts_de.properties", then falls back to
                        // "texts.properties" below.
                        InputStream res = store.getResource(languagefile + "_"
                                + locale.getLanguage().toLowerCase()
                                + ".properties");
                        if (res != null) {
                            try (InputStream in = res) {
                                languageResource.load(in);
                            } catch (IOException e) {
                                // Setting res to null after a failed load forces the fallback into
                                // fresh, empty properties.
                                languageResource = new Properties();
                                res = null;
                                e.printStackTrace();
                            }
                        }
                        // Reached when the localized file is missing or failed to load.
                        if (res == null) {
                            res = store.getResource(languagefile
                                    + ".properties");
                            if (res != null) {
                                try (InputStream in = res) {
                                    languageResource.load(in);
                                } catch (IOException e) {
                                    languageResource = null;
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every externallanguageresource is loaded through ResourceBundle.getBundle rather than
        // the store; a missing bundle is printed and skipped.
        NodeList exlanguageressources = root
                .getElementsByTagName("externallanguageresource");
        Node exlanguageressourceitem = exlanguageressources.item(0);
        if (exlanguageressourceitem != null) {
            for (int ex = 0; ex < exlanguageressources.getLength(); ex++) {
                exlanguageressourceitem = exlanguageressources.item(ex);
                NamedNodeMap lrattributes = exlanguageressourceitem
                        .getAttributes();
                if (lrattributes != null) {
                    Node lrfileitem = lrattributes.getNamedItem("file");
                    if (lrfileitem != null) {
                        String languagefile = lrfileitem.getTextContent()
                                .trim();
                        if (languagefile != null) {
                            try {
                                externalResourceBundles.add(ResourceBundle
                                        .getBundle(languagefile));
                            } catch (MissingResourceException e) {
                                System.out.println(e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        NodeList titles = root.getElementsByTagName("title");
        Node titleitem = titles.item(0);
        if (titleitem != null) {
            title = titleitem.getTextContent().trim();
            // A title starting with "$" is a message key; the title element is passed so its param
            // children fill the placeholders.
            if (title.startsWith("$")) {
                title = getMsg(title, titleitem);
            }
        }

        // Default flash colour is red with alpha 128, half transparent. Non-numeric attributes
        // make Integer.parseInt throw NumberFormatException, which parseTutorial does not catch,
        // and values outside 0 to 255 make the Color constructor throw IllegalArgumentException.
        int red = 255;
        int green = 0;
        int blue = 0;
        int alpha = 128;

        NodeList flashcolors = root.getElementsByTagName("flashcolor");
        Node flashcoloritem = flashcolors.item(0);
        if (flashcoloritem != null) {
            NamedNodeMap attributes = flashcoloritem.getAttributes();
            if (attributes != null) {
                Node attribute = attributes.getNamedItem("r");
                if (attribute != null) {
                    red = Integer.parseInt(attribute.getTextContent().trim());
                }
                attribute = attributes.getNamedItem("g");
                if (attribute != null) {
                    green = Integer.parseInt(attribute.getTextContent().trim());
                }
                attribute = attributes.getNamedItem("b");
                if (attribute != null) {
                    blue = Integer.parseInt(attribute.getTextContent().trim());
                }
                attribute = attributes.getNamedItem("a");
                if (attribute != null) {
                    alpha = Integer.parseInt(attribute.getTextContent().trim());
                }
            }
        }
        flasher.setColor(new Color(red, green, blue, alpha));

        // Same defaults as the initialSize field; non-numeric values throw NumberFormatException
        // out of the parse.
        int width = 400;
        int height = 300;

        NodeList sizes = root.getElementsByTagName("size");
        Node sizeitem = sizes.item(0);
        if (sizeitem != null) {
            NamedNodeMap attributes = sizeitem.getAttributes();
            if (attributes != null) {
                Node attribute = attributes.getNamedItem("width");
                if (attribute != null) {
                    width = Integer.parseInt(attribute.getTextContent().trim());
                }
                attribute = attributes.getNamedItem("height");
                if (attribute != null) {
                    height = Integer.parseInt(attribute.getTextContent()
                            .trim());
                }
            }
        }
        initialSize = new Dimension(width, height);

        // The margin attribute needs exactly four comma-separated integers in Insets order top,
        // left, bottom, right, e.g. "5,10,5,10"; any other count or a bad number keeps all zeros.
        margin = new Insets(0, 0, 0, 0);
        NodeList locations = root.getElementsByTagName("location");
        Node locationitem = locations.item(0);
        if (locationitem != null) {
            NamedNodeMap attributes = locationitem.getAttributes();
            if (attributes != null) {

                // The vertical and horizontal values are stored as given.
                Node vertical = attributes.getNamedItem("vertical");
                if (vertical != null) {
                    locvert = vertical.getTextContent().trim();
                }

                Node horizontal = attributes.getNamedItem("horizontal");
                if (horizontal != null) {
                    lochoriz = horizontal.getTextContent().trim();
                }

                Node ninsets = attributes.getNamedItem("margin");
                if (ninsets != null) {
                    String tinsets = ninsets.getTextContent().trim();
                    String[] split = tinsets.split(",");
                    if (split.length == 4) {
                        try {
                            margin = new Insets(Integer.parseInt(split[0]
                                    .trim()), Integer.parseInt(split[1].trim()),
                                    Integer.parseInt(split[2].trim()),
                                    Integer.parseInt(split[3].trim()));
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }

            }
        }
    }

    /**
     * Step forward to the next tutorial step.
     */
    public void nextStep() {
        if (steplist == null) {
            currentStep = null;
            notifyListener();
            return;
        }
        // With three steps, calls one to three give indices 0 to 2; the fourth gives 3, which is
        // past the end, so currentStep becomes null. Further calls keep incrementing and keep
        // reporting null.
        currentIndex++;
        if (steplist.size() <= currentIndex) {
            // end reached
            currentStep = null;
            notifyListener();
            return;
        }
        currentStep = steplist.get(currentIndex);
        // The step is marked started before listeners hear of it, so they see it already started.
        currentStep.setStarted();

        notifyListener();
    }

    /**
     * Notify all registered StepChangedListeners on a change event.
     */
    public void notifyListener() {
        // Listeners run in registration order and may receive null at the end or after stop.
        for (StepChangedListener li : listeners) {
            li.stepChanged(currentStep);
        }
    }

    /**
     * Stop the tutorial: resets the position to before the first step, stops
     * the flashing and notifies the listeners.
     */
    public void stop() {
        // The steps themselves are kept, so the next nextStep starts again at the first step.
        currentIndex = -1;
        currentStep = null;
        flasher.stopFlasher();
        notifyListener();
    }

    /**
     * Restart the tutorial from the beginning. This will recall the
     * parseTutorial() method. No need to take further actions, except you make
     * changes to a loadable content.
     */
    public void restart(boolean suppressIntroFlag) {
        // The flasher is stopped first so no highlight from the old steps remains while the list
        // is rebuilt.
        flasher.stopFlasher();
        currentIndex = -1;
        steplist.clear();
        suppressIntro = suppressIntroFlag;
        // All Step objects are created anew, so references to steps from before the restart are no
        // longer in the list.
        parseTutorial(store.getResource("tutorial.xml"));
    }

    /**
     * Get the current tutorial step. Will be null before the first step, after
     * the last step or when the tutorial was stopped.
     * 
     * @return The currently active tutorial step.
     */
    public Step getCurrentStep() {
        return currentStep;
    }

    public void addStepChangedListener(StepChangedListener li) {
        listeners.add(li);
    }

    /**
     * Resolves a key, with or without a leading "$", by looking in the properties file and then in
     * each external bundle in list order, taking the first hit. A missing key yields "::key::".
     * Then each child named param, in order, replaces every "{n}" for its position: "Click {0}
     * then {1}" with params "OK" and "Cancel" gives "Click OK then Cancel". A param starting with
     * "$" is resolved first by a recursive call with that param node, so its own params apply too.
     */
    public String getMsg(String key, Node textnode) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("$")) {
            key = key.substring(1);
        }
        // With no source at all, every key comes back in its "::key::" form.
        if (languageResource == null && externalResourceBundles.isEmpty()) {
            return "::" + key + "::";
        }
        String text = null;
        // Without a languageresource only the external bundles are searched.
        Object obj = (languageResource == null) ? null : languageResource.get(key);

        if (obj != null) {
            text = obj.toString();
        }

        if (text == null && externalResourceBundles.size() > 0) {

            for (ResourceBundle extRes : externalResourceBundles) {
                try {
                    // getString throws MissingResourceException when a bundle lacks the key, so
                    // the loop just moves on to the next one.
                    text = extRes.getString(key);
                    if (text != null) {
                        break;
                    }
                } catch (MissingResourceException mre) {
                    // ignore not found
                }
            }
        }

        if (text == null) {
            return "::" + key + "::";
        }

        // ersten pair text durch textnode variablen ersetzen
        if (textnode != null) {
            int count = 0;
            NodeList childNodes = textnode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {

                Node item = childNodes.item(i);
                if (item.getNodeName().equalsIgnoreCase("param")) {
                    String content = getNodeContent(item).trim();
                    if (content.startsWith("$")) {
                        content = getMsg(content, item);
                    }
                    // quoteReplacement keeps "$" and "\" in the param text literal instead of
                    // being read as group references.
                    text = text.replaceAll("\\{" + count + "\\}",
                            Matcher.quoteReplacement(content));
                    count++;
                }
            }
        }

        return text;
    }

    /**
     * Returns the value of the first direct text child, e.g. "OK" for a param holding "OK"
     * followed by a child element; only when there is no direct text child does it return the
     * whole text content.
     */
    public String getNodeContent(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeType() == Node.TEXT_NODE) {
                return item.getNodeValue();
            }
        }
        return node.getTextContent();

    }

    @Override
    public int compareTo(Tutorial o) {
        // A null title sorts as the empty string, on either side.
        return ((getTitle() == null) ? "" : getTitle()).compareTo(
                (o == null || o.getTitle() == null) ? "" : o.getTitle());

    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Tutorial) {
            // Equality is by title alone, and hashCode follows the title too.
            return Objects.equals(((Tutorial) obj).getTitle(), getTitle());
        }
        return false;
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(getTitle());
    }

    /**
     * Returns null when the XML has no title element.
     */
    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Appended after the bundles named in the XML, so getMsg searches it after them; the next
     * restart clears it.
     */
    public void addExternalResourceBundle(ResourceBundle externalResourceBundle) {
        externalResourceBundles.add(externalResourceBundle);
    }

    public AbstractStore getStore() {
        return store;
    }

}
