/*
 * Lists entries from the language resource bundles that the edited tutorial XML names, filtered by
 * the current text selection, and inserts a chosen key back into the editor. Each caret move in
 * the XMLPanel's text area rescans the whole text and rebuilds the list. A double-click puts "$"
 * plus the entry's key at the caret, replacing the selection.
 */
package de.fenvolin.sbstutorial.gui.recorder;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ResourcePane extends JPanel {

	private static final long serialVersionUID = 1L;
	private final XMLPanel xmlpanel;
	private JList mlist;

	public ResourcePane(XMLPanel xmlpanel) {
		super(new BorderLayout());
		this.xmlpanel = xmlpanel;

		mlist = new JList();
		mlist.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					// Entries are "key=value", so the key is everything before the first '='; e.g.
					// "title=Hello" inserts "$title".
					String selectedValue = mlist.getSelectedValue().toString();
					xmlpanel.getTextArea().replaceSelection("");
					xmlpanel.insertString("$"+selectedValue.substring(0,selectedValue.indexOf('=')));
				}
			}
		});
		add(new JScrollPane(mlist),BorderLayout.CENTER);
		
		xmlpanel.getTextArea().addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				String selectedText = xmlpanel.getTextArea().getSelectedText();
				listProperties(xmlpanel.getTextArea().getText(), selectedText );
			}});
	}

	private void listProperties(String text,String selection) {
		Vector<String> vector = new Vector<String>();
		// Matches only a tag whose sole attribute is file, with letters, digits and dots, e.g.
		// file="LanguageResources", which becomes the bundle base name; tags inside XML comments
		// match too.
		Pattern pattern = Pattern.compile("<\\s*externallanguageresource\\s+file=\"([a-zA-Z0-9\\.]+)\"\\s*/>");
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()) {
			// A failure on one bundle, such as a name with no bundle, is swallowed so the other
			// tags still list; a file named twice lists its entries twice.
			try {
				String group = matcher.group(1);
				ResourceBundle bundle = ResourceBundle.getBundle(group);
				Enumeration<String> keys = bundle.getKeys();
				while(keys.hasMoreElements()) {
					String key = keys.nextElement();
					String value = bundle.getString(key);
					// A null selection lists every entry; otherwise the key or value must contain
					// it, ignoring case.
					if(selection == null ||  value.toLowerCase().contains(selection.toLowerCase()) || key.toLowerCase().contains(selection.toLowerCase())) {
						vector.add(key + "="+value);
					}
				}
			} catch(Throwable a) {
				//do nothing
			}
		}
		// Sorting whole "key=value" strings orders the list by key.
		Collections.sort( vector );
		mlist.setListData(vector);
	}
}
