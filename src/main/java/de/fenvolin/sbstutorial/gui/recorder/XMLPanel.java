/*
 * Edits tutorial XML in a text area with a toolbar for new, open, save and save-as, plus Ctrl+S
 * bound to save. The field currentfile is the state these actions share: new clears it, open and
 * save-as set it, and save writes the text to it only when it is set, so the save button is
 * enabled only while a file is bound. Other code adds text at the caret through insertEvent, which
 * turns a recorded AWT event into a waitforevent element, and insertString. getTextArea exposes
 * the area so listeners such as ResourcePane can watch it.
 */
package de.fenvolin.sbstutorial.gui.recorder;

import de.fenvolin.sbstutorial.gui.ComponentFinder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class XMLPanel extends JPanel {


	private static final long serialVersionUID = 1L;
	private JTextArea ta;
	/**
	 * Null means the text has no file yet; save and Ctrl+S then do nothing.
	 */
	private File currentfile = null;
	private JLabel lblFile;
	private JButton btnew;
	private JButton btopen;
	private JButton btsave;
	private JButton btsaveas;

	public XMLPanel() {
		super(new BorderLayout());
		// The binding fires while any child, such as the text area, has focus, not only the panel
		// itself.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control S"), "save");
		getActionMap().put("save", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				saveCurrentFile();
			}});
		ta = new JTextArea();
		add(new JScrollPane(ta),BorderLayout.CENTER);
		
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		add(tb,BorderLayout.NORTH);
		
		btnew = new JButton("new");
		tb.add(btnew);	
		// The listeners read btsave and lblFile, which are assigned further down; this works
		// because a listener can only run after the constructor has finished.
		btnew.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				// Replaces all text with a skeleton tutorial: one intro, one step and one
				// conclusion, with the external resource tag and the ignore and restart tags left
				// commented out as hints.
				ta.setText("");
				ta.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				ta.append("\n<SBSTutorial>");
				ta.append("\n\t<languageresource file=\"LanguageResources\" />");
				ta.append("\n\t<!-- <externallanguageresource file=\"LanguageResources\" /> -->");
				ta.append("\n\t<flashcolor r=\"255\" g=\"0\" b=\"0\" a=\"128\" />");
				ta.append("\n\t<location vertical=\"bottom\" horizontal=\"right\" />");
				ta.append("\n\t<size width=\"400\" height=\"300\" />");
				ta.append("\n\t<title>new tutorial</title>");	
				ta.append("\n\t<intro>");
				ta.append("\n\t\t<description>");									
				ta.append("\n\t\t</description>");
				ta.append("\n\t</intro>");	
				ta.append("\n\t<step>");
				ta.append("\n\t\t<description>");				
				ta.append("\n\t\t</description>");		
				ta.append("\n\t\t<!-- <ignorestep /> -->");									
				ta.append("\n\t\t<!-- <restartstep /> -->");									
				ta.append("\n\t</step>");		
				ta.append("\n\t<conclusion>");				
				ta.append("\n\t\t<description>");						
				ta.append("\n\t\t</description>");			
				ta.append("\n\t</conclusion>");				
				ta.append("\n</SBSTutorial>");
				// Dropping the file keeps a later save from overwriting the file that was open
				// before.
				currentfile = null;
				btsave.setEnabled(false);				
				lblFile.setText("<new file>");
			}
		});

		btopen = new JButton("open");
		tb.add(btopen);	
		btopen.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				
				int result = fc.showOpenDialog(XMLPanel.this);
				if(result == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fc.getSelectedFile();
					// A missing file or a directory is ignored silently, as is a cancelled dialog.
					if(selectedFile != null && selectedFile.exists() && selectedFile.isFile()) {
						try {
							StringBuilder text = new StringBuilder();
							// Read as UTF-8, the encoding that save writes and the template declares.
							BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(selectedFile), "UTF-8"));
							String line = null;
							while ((line = br.readLine()) != null) {
								// readLine strips each line ending, so lines come back joined by
								// "\n" and the text always ends with one, e.g. a file "a\r\nb"
								// loads as "a\nb\n".
								text.append(line + "\n");
							}
							br.close();
							// The text and the file are taken only after the whole read succeeded, so
							// a failed read leaves the old text and file untouched.
							ta.setText(text.toString());
							currentfile = selectedFile;
							lblFile.setText(currentfile.getName());
							btsave.setEnabled(true);							
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});

		btsave = new JButton("save");
		tb.add(btsave);	
		btsave.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				saveCurrentFile();
			}
		});
		// Disabled at start because no file is bound until open or save-as.
		btsave.setEnabled(false);
		
		btsaveas = new JButton("saveas");
		tb.add(btsaveas);	
		btsaveas.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				int result = fc.showOpenDialog(XMLPanel.this);
				if(result == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fc.getSelectedFile();
					if(selectedFile != null) {
						// The file and label switch before the write, so they stay switched and
						// save is enabled even if the write fails.
						currentfile = selectedFile;
						lblFile.setText(currentfile.getName());
						saveCurrentFile();
						btsave.setEnabled(true);
					}
				}
			}
		});

		lblFile = new JLabel();
		tb.add(lblFile);		
	}

	/**
	 * Writes the whole text as UTF-8, creating or truncating the file. A file that can't be opened
	 * for writing is reported in a dialog; with no file bound nothing happens.
	 */
	private void saveCurrentFile() {
		if(currentfile != null) {
			try {
				PrintWriter pw = new PrintWriter(currentfile, "UTF-8" );
				pw.print(ta.getText());
				pw.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, e1.getMessage(), "save", JOptionPane.ERROR_MESSAGE);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}		
		}
	}

	/**
	 * Builds a waitforevent element indented for a step, e.g. a mouse click gives getClass, getID,
	 * getClickCount, getButton and getModifiers attributes; key events give getKeyCode, getKeyChar
	 * and getModifiers instead. The event's getClass keeps the "class " prefix from
	 * Class.toString, while the component's is stripped.
	 */
	public void insertEvent(AWTEvent event) {
		StringBuilder b = new StringBuilder();
		b.append("\t\t");
		b.append("<waitforevent");
		b.append(" ");
		b.append("getClass=\""+event.getClass() + "\"");
		b.append(" ");
		b.append("getID=\""+event.getID() + "\"");
		if(event instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) event;
			b.append(" ");
			b.append("getClickCount=\""+me.getClickCount() + "\"");
			b.append(" ");			
			b.append("getButton=\""+me.getButton() + "\"");
			b.append(" ");			
			b.append("getModifiers=\""+me.getModifiers() + "\"");
		}else if(event instanceof KeyEvent) {
			KeyEvent ke = (KeyEvent) event;
			b.append(" ");
			b.append("getKeyCode=\""+ke.getKeyCode() + "\"");			
			b.append(" ");
			// The char is escaped for the attribute, so e.g. '"' or '<' keep the XML well-formed.
			b.append("getKeyChar=\""+String.valueOf(ke.getKeyChar()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"");
			b.append(" ");			
			b.append("getModifiers=\""+ke.getModifiers() + "\"");			
		}
		b.append(">");
		Object source = event.getSource();
		// The nested component element is added only when the source is a Component; an unnamed
		// component is written as getName="null".
		if(source!= null && source instanceof Component) {
			Component cmp = (Component) source;
			b.append("\n");
			b.append("\t\t\t");
			b.append("<component");
			b.append(" ");
			b.append("getClass=\""+ComponentFinder.getAwtSwingClass(cmp.getClass()).toString().replace("class ", "") + "\"");
			b.append(" ");
			b.append("getName=\""+cmp.getName() + "\"");
			b.append(" ");
			b.append("/>");			
		}
		b.append("\n");
		b.append("\t\t");		
		b.append("</waitforevent>");
		b.append("\n");
		// Inserts at the caret without replacing any selection; the trailing newline leaves the
		// caret's line free for the next event.
		ta.insert(b.toString(), ta.getCaretPosition());
	}

	public JTextArea getTextArea() {
		return ta;
	}

	public void insertString(Object selectedValue) {
		// A null value inserts nothing.
		if(selectedValue != null) {
			ta.insert(selectedValue.toString(), ta.getCaretPosition());			
		}
	}
}
