/*
 * Lists the results of an event source's getters as XML attribute text of the form name="value",
 * the form Condition.matches reads back as method name and expected result. A filter field narrows
 * the list, and a double click inserts the selected entry into the XMLPanel. listMethods stores
 * the full snapshot in currentVector, and the filter's document listener rebuilds the shown list
 * from that snapshot.
 */
package de.fenvolin.sbstutorial.gui.recorder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MethodList extends JPanel
{
	private static final long	serialVersionUID	= 1L;
	private final XMLPanel		xmlpanel;
	private JList				mlist;
	private JTextField			filter;
	/**
	 * Unfiltered snapshot of the last listing; null until listMethods first runs.
	 */
	private Vector<String>		currentVector;

	public MethodList(final XMLPanel xmlpanel)
	{
		super(new BorderLayout());
		this.xmlpanel = xmlpanel;

		mlist = new JList();
		mlist.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
				{
					xmlpanel.insertString(mlist.getSelectedValue());
				}
			}
		});
		add(new JScrollPane(mlist), BorderLayout.CENTER);

		filter = new JTextField();
		add(filter, BorderLayout.NORTH);

		filter.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				update();
			}

			private void update()
			{
				Vector<String> filtered = new Vector<String>();
				if(currentVector != null)
				{
					String ftext = filter.getText();
					for(String data : currentVector)
					{
						// Case-insensitive substring test, with an empty filter keeping every
						// entry; example: "vis" keeps isVisible="true".
						if(ftext.length() != 0 && !data.toLowerCase().contains(ftext.toLowerCase()))
							continue;
						filtered.add(data);
					}
				}
				Collections.sort(filtered);
				mlist.setListData(filtered);
			}
		});
	}

	public void listMethods(AWTEvent event)
	{
		Vector<String> vector = new Vector<String>();
		Object source = event.getSource();
		if(source != null && source instanceof Component)
		{
			Method[] methods = source.getClass().getMethods();
			for(Method m : methods)
			{
				Class[] parameterTypes = m.getParameterTypes();
				// getMethods gives public methods including inherited ones; only those with a
				// non-void result and no parameters are kept.
				if(!m.getReturnType().toString().equals("void") && (parameterTypes == null || parameterTypes.length == 0))
				{
					try
					{
						Object invoke = null;
						// Only get, is and has methods are called; a null result is written as
						// getName="null", each entry ending in a space.
						if(m.getName().startsWith("get") || m.getName().startsWith("is") || m.getName().startsWith("has"))
						{
							invoke = m.invoke(source, null);
							vector.add(m.getName() + "=\"" + (invoke == null ? "null" : invoke.toString()) + "\" ");
						}
					}
					catch(IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
					{
					}
				}
			}
		}
		Collections.sort(vector);
		currentVector = new Vector<String>();
		filter.setText("");
		currentVector.addAll(vector);
		mlist.setListData(vector);
	}
}
