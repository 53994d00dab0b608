/*
 * Shows the parent chain of an event's source component as a tree, with the outermost container as
 * root and the source as the deepest leaf. listComponents gathers the source and its ancestors,
 * builds nodes bottom-up, replaces the tree model, and afterwards expands the path down to the
 * source.
 */
package de.fenvolin.sbstutorial.gui.recorder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ComponentTree extends JPanel
{

	private static final long	serialVersionUID	= 1L;
	private JTree				mtree;
	private DefaultMutableTreeNode	lastchild;

	public ComponentTree()
	{
		super(new BorderLayout());
		mtree = new JTree(new DefaultTreeModel(null));
		add(new JScrollPane(mtree), BorderLayout.CENTER);
	}
	
	public void listComponents(AWTEvent event)
	{
		DefaultMutableTreeNode child = null;
		DefaultMutableTreeNode tn;
		this.lastchild = null;
		ArrayList<Component> comps = new ArrayList<Component>();
		Object source = event.getSource();
		if(source != null && source instanceof Component)
		{
			comps.add((Component) source);
			// A source that is not showing gets no ancestors, so the tree holds only that
			// component.
			findParentComponent((Component) source, comps);

			// Example: comps [button, panel, frame] give a panel node containing the button node
			// and a frame node containing the panel; child ends as the frame root and lastchild as
			// the button.
			for(Component cmp : comps)
			{
				tn = new DefaultMutableTreeNode(cmp);
				if(lastchild == null)
					lastchild = tn;
				if(child != null)
					tn.add(child);
				child = tn;
			}
		}
		// When the source is not a component, child stays null and the tree is emptied.
		mtree.setModel(new DefaultTreeModel(child));
		// Expansion is deferred to a later event-queue turn; expanding the source's parent path
		// makes the source leaf visible.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// no tree when the event source is not a component
				if(lastchild == null)
					return;
				DefaultMutableTreeNode sourceParent = (DefaultMutableTreeNode) lastchild.getParent();
				if(sourceParent != null)
					mtree.expandPath(new TreePath(sourceParent.getPath()));
			}
		});
	}

	private void findParentComponent(Component source, ArrayList<Component> comps)
	{
		if(!source.isShowing())
			return;
		Container cparent = source.getParent();
		if(cparent != null)
		{
			comps.add(cparent);
			findParentComponent(cparent, comps);
		}
	}
}
