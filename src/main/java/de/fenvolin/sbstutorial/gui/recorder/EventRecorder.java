/*
 * Records AWT events reported through IEventNotifier by an EventRecorderListener and shows them in
 * a table, filtered by toggleable event classes. Events from the recorder, the tutorial step frame
 * or the selector, or from components inside those windows, are dropped. Selecting one row feeds
 * its event to the method list and the parent tree, while a double click or "insert xml" passes it
 * to the XMLPanel. The Record button and F11 share one toggle path through the listener, and
 * eventOccurred keeps the button in step.
 */
package de.fenvolin.sbstutorial.gui.recorder;

import de.fenvolin.sbstutorial.gui.selector.TutorialSelector;
import de.fenvolin.sbstutorial.gui.step.TutorialStepFrame;
import de.fenvolin.sbstutorial.interfaces.IEventNotifier;
import de.fenvolin.sbstutorial.listener.EventRecorderListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InvocationEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class EventRecorder extends JFrame implements IEventNotifier
{
	private static final long			serialVersionUID	= 1L;
	private JTable						table;
	/**
	 * Event classes currently toggled on; matching uses the exact class, so MouseWheelEvent needs
	 * its own button even though it extends MouseEvent.
	 */
	private Vector<Class<?>>			eventclasses		= new Vector<Class<?>>();
	private Vector<String>				cols				= new Vector<String>();
	/**
	 * The same Vector becomes the table model's data, so adding or clearing here changes the rows
	 * directly and must be followed by a model fire call.
	 */
	private Vector<AWTEvent>			events				= new Vector<AWTEvent>();
	private EventRecorderListener		eventRecorderListener;
	private XMLPanel					xmlpanel;
	private MethodList					methodList;
	private ComponentTree				componentTree;
	private ResourcePane				resourcepane;
	private JButton						xmlbut;
	private JToggleButton				btrec;

	public EventRecorder()
	{
		super("EventRecorder");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		final JPanel content = (JPanel) getContentPane();
		content.setLayout(new BorderLayout());

		table = new JTable();
		cols.add("Event");
		cols.add("Component name");
		cols.add("Component class");
	    cols.add("Event details");
	    
		final EventModel model = new EventModel(events, cols);
		table.setModel(model);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double click reuses the insert button's handler. Its first click arrives with
				// count 1, so the lists are refreshed before the insert.
				if(e.getClickCount() == 2)
				{
					xmlbut.doClick();
				}
				else if(e.getClickCount() == 1)
				{
					if(table.getSelectedRowCount() == 1)
					{
						// No row sorter is installed, so the selected view row is also the index
						// into events.
						AWTEvent curevent = events.get(table.getSelectedRow());
						
						methodList.listMethods(curevent);
						componentTree.listComponents(curevent);
					}
				}
			}
		});
		
		JPanel xmlAndDetails = new JPanel(new BorderLayout());
		// Details and XML Code
		JSplitPane dsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		xmlAndDetails.add(dsp, BorderLayout.CENTER);
		

		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		sp.setTopComponent(new JScrollPane(table));
		sp.setBottomComponent(xmlAndDetails);
	    
		content.add(sp, BorderLayout.CENTER);
		// XML Code
		xmlpanel = new XMLPanel();
	    dsp.setLeftComponent(xmlpanel);
	    
	    JTabbedPane tp = new JTabbedPane();
	    methodList = new MethodList(xmlpanel);
	    tp.add("Component Method List", methodList);
	    componentTree = new ComponentTree();
	    tp.add("Component Parent Tree", componentTree);
	    resourcepane = new ResourcePane(xmlpanel);
	    tp.add("Language Resources", resourcepane);
	    
	    dsp.setRightComponent(tp);
		
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		addButtons(tb);
		content.add(tb, BorderLayout.NORTH);

		eventRecorderListener = new EventRecorderListener();
		// The listener is started before the window shows, so events can arrive as soon as it
		// runs.
		eventRecorderListener.startListener(this);
		setSize(800, 600);
		setVisible(true);
		// Proportional divider locations need the split panes to be sized, so they are set after
		// setVisible on a later event-queue turn.
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				sp.setDividerLocation(0.6);
				dsp.setDividerLocation(0.7);
			}
		});
	}

	private void addButtons(JToolBar tb)
	{
		btrec = new JToggleButton("Record");
	    btrec.addActionListener(new AbstractAction()
	    {
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// simulate the F11 release that toggles recording in the listener
				EventRecorder.this.eventRecorderListener.eventDispatched(new KeyEvent((Component) ae.getSource(), KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_F11, '\0'));
			}
	    });
	    tb.add(btrec);
	    
	    xmlbut = new JButton("insert xml");
	    xmlbut.addActionListener(new AbstractAction()
	    {
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if(table.getSelectedRowCount() == 1)
				{
					AWTEvent curevent = events.get(table.getSelectedRow());
					xmlpanel.insertEvent(curevent);
				}
			}
	    });
	    tb.add(xmlbut);
	    
	    JButton but = new JButton("clear");
		but.addActionListener(new AbstractAction()
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// Clearing the shared vector empties the table, and fireTableDataChanged redraws
				// it.
				events.clear();
				DefaultTableModel model = (DefaultTableModel) table.getModel();
				model.fireTableDataChanged();
			}
		});
		tb.add(but);
		
	    // Classes whose buttons start selected; ComponentEvent, InputMethodEvent and
	    // InvocationEvent start off.
	    HashMap<String,Class<?>> defaults = new HashMap<String,Class<?>>();
	    defaults.put(MouseEvent.class.getSimpleName(), MouseEvent.class);
	    defaults.put(KeyEvent.class.getSimpleName(), KeyEvent.class);
	    defaults.put(FocusEvent.class.getSimpleName(), FocusEvent.class);
	    defaults.put(WindowEvent.class.getSimpleName(), WindowEvent.class);
	    defaults.put(ActionEvent.class.getSimpleName(), ActionEvent.class);
	    defaults.put(ItemEvent.class.getSimpleName(), ItemEvent.class);
	    defaults.put(TextEvent.class.getSimpleName(), TextEvent.class);
	    defaults.put(MouseWheelEvent.class.getSimpleName(), MouseWheelEvent.class);
	    
	    // The TreeMap orders buttons alphabetically by simple name, and labels drop "Event", so
	    // MouseWheelEvent shows as "MouseWheel".
	    final TreeMap<String, Class<?>> bts = new TreeMap<String, Class<?>>();
	    bts.put(MouseEvent.class.getSimpleName(), MouseEvent.class);
	    bts.put(KeyEvent.class.getSimpleName(), KeyEvent.class);
	    bts.put(ComponentEvent.class.getSimpleName(), ComponentEvent.class);
	    bts.put(FocusEvent.class.getSimpleName(), FocusEvent.class);
	    bts.put(WindowEvent.class.getSimpleName(), WindowEvent.class);
	    bts.put(ActionEvent.class.getSimpleName(), ActionEvent.class);
	    bts.put(ItemEvent.class.getSimpleName(), ItemEvent.class);
	    bts.put(TextEvent.class.getSimpleName(), TextEvent.class);
	    bts.put(InputMethodEvent.class.getSimpleName(), InputMethodEvent.class);
	    bts.put(InvocationEvent.class.getSimpleName(), InvocationEvent.class);
	    bts.put(MouseWheelEvent.class.getSimpleName(), MouseWheelEvent.class);

		for(final Map.Entry<String, Class<?>> e : bts.entrySet())
		{
			JToggleButton bt = new JToggleButton(e.getKey().replace("Event", ""));
			bt.addActionListener(new AbstractAction()
			{
				private static final long	serialVersionUID	= 1L;

				public void actionPerformed(ActionEvent ae)
				{
					if(((JToggleButton) ae.getSource()).isSelected())
					{
						// The contains check keeps a class from being listed twice.
						if(!eventclasses.contains(e.getValue()))
							eventclasses.add(e.getValue());
					}
					else
					{
						eventclasses.remove(e.getValue());
					}
				}
			});
			if(defaults.containsKey(e.getKey()))
				bt.doClick();
			tb.add(bt);
		}
	}

	/**
	 * An F11 release only syncs the Record button with the listener's state and is never recorded
	 * itself.
	 */
	@Override
	public void eventOccurred(AWTEvent event)
	{
		if(event instanceof KeyEvent)
		{
			KeyEvent kevent = (KeyEvent) event;
			if(kevent.getID() == KeyEvent.KEY_RELEASED && kevent.getKeyCode() == KeyEvent.VK_F11)
			{
				btrec.setSelected(eventRecorderListener.isStarted());
				return;
			}
		}

		if(eventclasses.contains(event.getClass()))
		{
			Object source = event.getSource();
			if(source != null)
			{
				// Events from the tool windows themselves are ignored, so working the tools does
				// not fill the list.
				if(source instanceof TutorialStepFrame || source instanceof EventRecorder || source instanceof TutorialSelector)
					return;
				if(source instanceof Component)
				{
					Window windowAncestor = SwingUtilities.getWindowAncestor((Component) source);
					if(windowAncestor != null && (windowAncestor instanceof TutorialStepFrame || windowAncestor instanceof EventRecorder || windowAncestor instanceof TutorialSelector))
						return;
				}
			}
			events.add(event);
			DefaultTableModel model = (DefaultTableModel) table.getModel();
			// The new event is the last row at count minus 1; it is announced, selected, and then
			// scrolled into view.
			model.fireTableRowsInserted(model.getRowCount() - 1, model.getRowCount() - 1);
			table.getSelectionModel().setSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
			// A rectangle at the table's full height scrolls the view to the bottom row.
			table.scrollRectToVisible(new Rectangle(0, table.getHeight(), 0, table.getHeight()));
		}
	}

	private static class EventModel extends DefaultTableModel
	{
		private static final long	serialVersionUID	= 1L;

		public EventModel(Vector<AWTEvent> events, Vector<String> cols)
		{
			super(events, cols);
		}

		/**
		 * Each column is derived from the event rather than stored cells; example: an unnamed
		 * JButton's event shows "<no name>" and "javax.swing.JButton".
		 */
		public Object getValueAt(int row, int column)
		{
			AWTEvent e = (AWTEvent) dataVector.get(row);
			Object source = e.getSource();
			switch(column)
			{
				case 0:
					return e.paramString();
				case 1:
					return source == null ? "<no source>" : !(source instanceof Component) ? "<no comp>" : ((Component) source).getName() == null ? "<no name>" : ((Component) source).getName();
				case 2:
					return source == null ? "<no source>" : source.getClass().getName();
				case 3:
					return e.toString();
				default:
					;
			}
			return super.getValueAt(row, column);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the details column reports editable, and setValueAt discards any input, so the
			// events never change.
			if(column > 2)
				return true;
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column)
		{

		}
	}

	/**
	 * Opens a plain 400x300 frame alongside the recorder, giving it an outside window whose events
	 * it will list.
	 */
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		f.setSize(400, 300);
		f.setVisible(true);

		new EventRecorder();
	}
}
