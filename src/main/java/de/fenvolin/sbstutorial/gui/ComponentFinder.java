/*
 * Finds a showing AWT/Swing component by class name and name pattern across every open window.
 * findComponent loads the class, collects each frame with its owned windows, and searches each
 * window depth-first through getCmp. getAwtSwingClass maps custom subclasses to their nearest
 * javax.swing or java.awt ancestor, so searches and Condition compare against standard toolkit
 * classes.
 */
package de.fenvolin.sbstutorial.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;

/**
 * <p>
 * Helper to find component (and window) by class name and component name pattern.
 * </p>
 * 
 */
public class ComponentFinder
{
	public static Component findComponent(String classname, String name)
	{
		try
		{
			Class<?> componentClass = ComponentFinder.class.getClassLoader().loadClass(classname);
			ArrayList<Window> windows = getAllWindows();
			for(Window f : windows)
			{
				Component cmp = getCmp(f, componentClass, name);
				if(cmp != null)
					return cmp;
			}
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<Window> getAllWindows()
	{
		ArrayList<Window> windows = new ArrayList<Window>();
		for(Frame f : Frame.getFrames())
		{
			getOwnedWindows(f, windows);
		}
		return windows;
	}

	private static ArrayList<Window> getOwnedWindows(Window pw, ArrayList<Window> windows)
	{
		// Inserting at index 0 reverses the visit order, so owned windows sit before their owners
		// and the last window visited is searched first.
		windows.add(0, pw);
		Window[] ownedWindows = pw.getOwnedWindows();
		if(ownedWindows != null)
		{
			for(Window w : ownedWindows)
			{
				getOwnedWindows(w, windows);
			}
		}
		return windows;
	}

	public static Class<?> getAwtSwingClass(Class<?> currClass)
	{
		Class<?> theclass = currClass;
		do
		{
			String classname = theclass.toString();
			// Class.toString prefixes "class ", so a MyButton extending JButton resolves to
			// javax.swing.JButton; with no such ancestor the class itself is returned.
			if(classname.startsWith("class javax.swing.") || classname.startsWith("class java.awt."))
			{
				return theclass;
			}
			theclass = theclass.getSuperclass();
		}
		while(theclass != null);

		return currClass;
	}

	private static Component getCmp(Component parent, Class<?> componentClass, String name)
	{
		// The name is a regular expression, and a null name matches only the literal "null". A
		// matching but hidden component is skipped, yet its children are still searched.
		if(getAwtSwingClass(parent.getClass()).equals(componentClass) && ((parent.getName() != null && parent.getName().matches(name)) || (parent.getName() == null && name.equals("null"))) && parent.isShowing())
		{
			return parent;
		}
		else if(parent instanceof Container)
		{
			for(Component cmp : ((Container) parent).getComponents())
			{
				Component deepcmp = getCmp(cmp, componentClass, name);
				if(deepcmp != null)
				{
					return deepcmp;
				}
			}
			return null;
		}
		return null;
	}
}
