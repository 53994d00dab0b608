/*
 * Holds one tutorial step read from its DOM node: a description, an ordered queue of waitforevent
 * conditions, and optional ignore and restart conditions. Events are fed to stepPassed, which
 * consumes the head condition when an event matches and reports the step passed once the queue is
 * empty. After each change, markNextComponent asks the flasher to highlight the component the new
 * head waits for, looking it up on the Swing thread. parse rebuilds all of this from the stored
 * node, both at construction and when the restart condition fires; setStarted starts the first
 * highlight.
 */
package de.fenvolin.sbstutorial.gui.step;

import de.fenvolin.sbstutorial.Tutorial;
import de.fenvolin.sbstutorial.conditions.Condition;
import de.fenvolin.sbstutorial.gui.ComponentFinder;
import de.fenvolin.sbstutorial.gui.ComponentFlasher;

import java.awt.AWTEvent;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Step {

	private String description="";
	/**
	 * Head is the next expected event, in document order; getEventConditions returns this live
	 * list.
	 */
	private ArrayList<Condition> eventConditions = new ArrayList<>();
	private Condition ignoreCondition = null;
	private Condition restartCondition = null;
	private final ComponentFlasher flasher;
	private final Tutorial tutorial;
	/**
	 * Only TYPE_STEP can pass once its queue is empty; intro and conclusion pass only through the
	 * ignore condition.
	 */
	public static final int TYPE_STEP = 0;
	public static final int TYPE_INTRO = 1;
	public static final int TYPE_CONCLUSION = 2;
	private int type = TYPE_STEP;
	private final Node stepnode;

	public Step(final Node stepnode, ComponentFlasher flasher, Tutorial tutorial) {
		this.stepnode = stepnode;
		this.flasher = flasher;
		this.tutorial = tutorial;
		parse(stepnode);
	}

	/**
	 * Clears the highlight at once, then looks up the head's component later on the Swing thread.
	 * A flashcomponent child wins over a component child; if it exists but lacks getName or
	 * getClass, nothing is flashed and there is no fallback.
	 */
	private void markNextComponent() {
		flasher.setComponent(null);
		if(eventConditions.size() >0) {
			final Condition nextevent = eventConditions.get(0);
			final Condition flashCondition = nextevent.getFlashCondition();
			final Condition subCondition = nextevent.getSubCondition();
			if(flashCondition != null) {
				if(flashCondition.getAttribute("getName") != null && flashCondition.getAttribute("getClass") != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							Component findComponent = ComponentFinder.findComponent(flashCondition.getAttribute("getClass"), flashCondition.getAttribute("getName"));
							flasher.setComponent(findComponent);
						}
					});
				}
			} else if(subCondition != null && subCondition.getAttribute("getName") != null && subCondition.getAttribute("getClass") != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Component findComponent = ComponentFinder.findComponent(subCondition.getAttribute("getClass"), subCondition.getAttribute("getName"));
						flasher.setComponent(findComponent);
					}
				});				
			}
		}
	}

	/**
	 * Example with queue A,B: an event matching A removes A, flashes B's component and returns
	 * false; a later event matching B empties the queue and, for a plain step with no firing
	 * restart, returns true. A non-matching event returns false and leaves the queue as is.
	 */
	public boolean stepPassed(AWTEvent awtevent) {
		if(canIgnore()) {
			return true;
		}

		if(awtevent == null) {
			return false;
		}
	
		if(eventConditions.size() >0) {
			// The loop iterates a copy because it removes from eventConditions.
			ArrayList<Condition> copy = new ArrayList<>();
			copy.addAll(eventConditions);
			for (Condition eventCondition : copy) {
				
				if(!eventCondition.matches(awtevent)) {
					return false;
				}

				Condition subCondition = eventCondition.getSubCondition();
				if( subCondition != null ) {
					if(!subCondition.matches(awtevent.getSource())) {
						return false;
					}
				}
				
				// Index 0 is the condition just checked, since the loop only gets past its first
				// element when the queue is empty after removal.
				eventConditions.remove(0);
				markNextComponent();
				// One event consumes only the head condition; the step waits for the next event.
				if(eventConditions.size() >0) {
					return false;
				}
			}
		}
		
		if(type != TYPE_STEP) {
			return false;
		}
		
		// A found component matching the restart condition rebuilds the queue from the node, so
		// the user redoes the step from its first event.
		if (restartCondition != null && restartCondition.getAttribute("getName") != null && restartCondition.getAttribute("getClass") != null) {
			final Component findComponent = ComponentFinder.findComponent(restartCondition.getAttribute("getClass"), restartCondition.getAttribute("getName"));
			if(findComponent != null && restartCondition.matches(findComponent)) {
				parse(stepnode);
				markNextComponent();
				tutorial.notifyListener();
				return false;
			}
		}		

		return true;
	}

	/**
	 * When the ignore component is found and matches, the queue and restart condition are cleared;
	 * the ignore condition itself stays, so every later call checks it again.
	 */
	private boolean canIgnore() {		
		if (ignoreCondition != null && ignoreCondition.getAttribute("getName") != null && ignoreCondition.getAttribute("getClass") != null) {
			final Component findComponent = ComponentFinder.findComponent(ignoreCondition.getAttribute("getClass"), ignoreCondition.getAttribute("getName"));
			if(findComponent != null && ignoreCondition.matches(findComponent)) {
				eventConditions.clear();
				restartCondition = null;
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return this.description;
	}


	/**
	 * Resetting every field first keeps a re-parse from appending to the old queue. Only direct
	 * children are read; a later description, ignorestep or restartstep replaces an earlier one.
	 */
	private void parse(Node stepnode) {
		description = "";
		ignoreCondition = null;
		restartCondition = null;
		eventConditions.clear();
		NodeList childNodes = stepnode.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++) {
			Node item = childNodes.item(i);
			if("description".equals(item.getNodeName())) {
				description = tutorial.getNodeContent(item).trim();
				if(description.startsWith("$")) {					
					description = tutorial.getMsg(description,item);
				}
			} else if("ignorestep".equals(item.getNodeName())) {
				NamedNodeMap attributes = item.getAttributes();
				for(int a = 0;a<attributes.getLength();a++) {
					Node attribute = attributes.item(a);
					String nodeValue = attribute.getNodeValue();
					// The resolved message is written back into the DOM, so a re-parse sees the
					// resolved value instead of the "$" key.
					if(nodeValue.startsWith("$")) {
						nodeValue = tutorial.getMsg(nodeValue,null);
						attribute.setNodeValue(nodeValue);
					}
				}
				
				ignoreCondition = new Condition(attributes);
				ignoreCondition.setComponent(true);			
			} else if("restartstep".equals(item.getNodeName())) {
				NamedNodeMap attributes = item.getAttributes();
				for(int a = 0;a<attributes.getLength();a++) {
					Node attribute = attributes.item(a);
					String nodeValue = attribute.getNodeValue();
					if(nodeValue.startsWith("$")) {
						nodeValue = tutorial.getMsg(nodeValue,null);
						attribute.setNodeValue(nodeValue);
					}
				}

				restartCondition = new Condition(attributes);
				restartCondition.setComponent(true);					
			} else if("waitforevent".equals(item.getNodeName())) {
				NamedNodeMap attributes = item.getAttributes();
				for(int a = 0;a<attributes.getLength();a++) {
					Node attribute = attributes.item(a);
					String nodeValue = attribute.getNodeValue();
					if(nodeValue.startsWith("$")) {
						nodeValue = tutorial.getMsg(nodeValue,null);
						attribute.setNodeValue(nodeValue);
					}
				}
				Condition eventCondition = new Condition(attributes);
				NodeList eventConds = item.getChildNodes();
				for(int c=0;c<eventConds.getLength();c++) {
					Node cond = eventConds.item(c);
					
					if("component".equals(cond.getNodeName())) {
						NamedNodeMap condattributes = cond.getAttributes();					
						for(int a = 0;a<condattributes.getLength();a++) {
							Node attribute = condattributes.item(a);
							String nodeValue = attribute.getNodeValue();
							if(nodeValue.startsWith("$")) {
								nodeValue = tutorial.getMsg(nodeValue,null);
								attribute.setNodeValue(nodeValue);
							}
						}					
						Condition subCondition = new Condition(condattributes);
						subCondition.setComponent(true);
						// With several component or flashcomponent children, the last one of each
						// kind wins.
						eventCondition.setSubCondition(subCondition);					
					} else if("flashcomponent".equals(cond.getNodeName())) {
						NamedNodeMap condattributes = cond.getAttributes();					
						for(int a = 0;a<condattributes.getLength();a++) {
							Node attribute = condattributes.item(a);
							String nodeValue = attribute.getNodeValue();
							if(nodeValue.startsWith("$")) {
								nodeValue = tutorial.getMsg(nodeValue,null);
								attribute.setNodeValue(nodeValue);
							}
						}
						Condition flashCondition = new Condition(condattributes);
						flashCondition.setComponent(true);
						eventCondition.setFlashCondition(flashCondition);
					}
				}	
				eventConditions.add(eventCondition );
			}
		}		
	}

	public ArrayList<Condition> getEventConditions() {
		return eventConditions;
	}

	public void stop() {
		// Removes any highlight, e.g. when the tutorial leaves this step.
		flasher.setComponent(null);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setStarted() {
		// Highlights the component the first queued event waits for.
		markNextComponent();
	}
}
