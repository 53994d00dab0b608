/*
 * Tests an object against XML attributes, where each attribute name is a no-argument method to
 * call by reflection and each value is the expected result, matched by string equality or as a
 * regular expression. When the condition is marked as a component, a "getClass" attribute instead
 * compares the object's nearest AWT/Swing class, from ComponentFinder, with the named class. Sub-
 * and flash conditions are only stored here for callers to read.
 */
package de.fenvolin.sbstutorial.conditions;

import de.fenvolin.sbstutorial.gui.ComponentFinder;

import java.lang.reflect.Method;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Condition
{
	private final NamedNodeMap	attributes;
	private Condition			subCondition;
	private Condition			flashCondition;
	private boolean				isComponent	= false;

	public Condition(NamedNodeMap attributes)
	{
		this.attributes = attributes;
	}

	public void setComponent(boolean isComponent)
	{
		this.isComponent = isComponent;
	}

	public String getAttribute(String attName)
	{
		Node namedItem = attributes.getNamedItem(attName);
		if(namedItem != null)
			return namedItem.getNodeValue();
		return null;
	}

	public void setSubCondition(Condition subCondition)
	{
		this.subCondition = subCondition;
	}

	public void setFlashCondition(Condition flashCondition)
	{
		this.flashCondition = flashCondition;
	}

	public Condition getSubCondition()
	{
		return subCondition;
	}

	public Condition getFlashCondition()
	{
		return flashCondition;
	}

	/**
	 * Every attribute must pass, and the first failure returns false, so an empty attribute map
	 * matches any non-null object. Example: getText="Save.*" against "Save file" fails equals but
	 * passes matches.
	 */
	public boolean matches(Object obj)
	{
		if(obj == null)
			return false;

		for(int i = 0; i < attributes.getLength(); i++)
		{
			Node item = attributes.item(i);
			String nodeName = item.getNodeName();
			String nodeValue = item.getNodeValue();
			if(nodeName.equalsIgnoreCase("getClass") && isComponent)
			{
				try
				{
					if(!ComponentFinder.getAwtSwingClass(obj.getClass()).equals(getClass().getClassLoader().loadClass(nodeValue)))
						return false;
				}
				catch(ClassNotFoundException e1)
				{
					e1.printStackTrace();
					return false;
				}
			}
			else
			{
				try
				{
					Method method = obj.getClass().getMethod(nodeName, null);
					if(method == null)
						return false;
					Object invoke = method.invoke(obj, null);
					// A null result passes only when the expected value is the word "null", in any
					// case.
					if(invoke == null && !nodeValue.equalsIgnoreCase("null"))
						return false;
					if(invoke != null && !invoke.toString().equals(nodeValue) && !invoke.toString().matches(nodeValue))
						return false;
				}
				catch(Exception e)
				{
					// A missing method, an access error, a throwing getter or an invalid pattern
					// all count as a mismatch.
					return false;
				}
			}
		}
		return true;
	}

}
