/*
 * Builds a modal settings dialog with tabs for program defaults, the current gallery's file list
 * and program information, and writes the choices back to the host gallery when OK is pressed.
 * Default-tab controls start from a freshly built Gallery, except the pixel limit, which comes
 * from the host gallery. OK first offers to save any unsaved list edits through saveGallery, then
 * copies every control onto the host gallery and calls saveDefaults. A single colour swatch holds
 * either the windowed colour (bg) or the fullscreen colour (fbg), depending on the selected window
 * mode, and the other colour is kept in defaults until OK.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.undo.UndoManager;

/** Settings dialog */
public class Settings extends JDialog implements Constants,ActionListener,ChangeListener,UndoableEditListener
{
	/**
	 * Shows bg while state is below 2 and fbg otherwise; actionPerformed swaps its colour when the
	 * mode crosses that boundary.
	 */
	ColorButton btnColor;
	/**
	 * defaults only feeds the initial control values and stores the hidden colour; gallery is the
	 * object OK writes to.
	 */
	Gallery defaults=new Gallery(),gallery;
	JButton btnAdd,btnCancel,btnOk,btnSave;
	JCheckBox chkRand,chkFit,chkDFit,chkMax,chkMenu,chkPort,chkScr,chkSort,chkBord,chkDir;
	JComboBox cboMode;
	JPanel pnlColor;
	JSpinner spnMax;
	JTabbedPane tabs;
	JTextArea txtCur;
	JTextField txtDir;
	UndoManager undo;
	static final int space=5;
	/**
	 * Selected window-mode index, 0 to 2; values above 1 mean the swatch edits fbg.
	 */
	int state;
	/**
	 * txt, rand and fit hold the last saved list and flags; OK compares the controls against them
	 * to detect unsaved edits.
	 */
	String txt;
	boolean rand,fit;
	/**
	 * changed turns true when OK applies settings or a save succeeds; newGallery is the last file
	 * saved to, or null.
	 */
	public boolean changed=false;
	public File newGallery=null;

	/** Initialize the panel based upon the specified gallery
	 @param p The parent frame
	 @param g The host gallery
	 @param isMac Is the program running on macOS? */
	public Settings(JFrame p,Gallery g,boolean isMac)
	{
		super(p,STTL,true);
		gallery=g;
		undo=new UndoManager();
		// Window states above 2 fold into index 2, and OK restores their parity: windowState 3
		// gives state 2, then 2+3%2 = 3.
		state=Math.min(2,g.windowState);
		txt=g.getFileList();
		rand=g.random;
		fit=g.fitScale;
		btnOk=makeButton(OK);
		btnCancel=makeButton(CNCL);
		// Escape runs the cancel action, which reaches only the final setVisible(false), so
		// nothing is applied.
		btnCancel.registerKeyboardAction(this,CNCL,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);
		btnAdd=makeButton(SADD);
		btnSave=makeButton(SAVE);
		btnColor=new ColorButton(state<2?defaults.bg:defaults.fbg);
		chkRand=new JCheckBox(SRND,rand);
		chkFit=new JCheckBox(SFIT,fit);
		chkDFit=new JCheckBox(SFIT,defaults.fitScale);
		chkBord=new JCheckBox(SBDR,!defaults.hideBorder);
		chkSort=new JCheckBox(SXPS,!defaults.noXP);
		chkScr=new JCheckBox(SFLS,defaults.autoScroll);
		chkMenu=new JCheckBox(SMNU,defaults.hideMenu);
		chkMenu.setVisible(!isMac);
		// The port's sign means on or off and a zero port disables the box; OK stores the negated
		// port when the box is toggled.
		chkPort=new JCheckBox(SPRT,defaults.port>0);
		chkPort.setEnabled(defaults.port!=0);
		chkPort.setVisible(!isMac);
		chkDir=new JCheckBox(SDIR,defaults.root!=null);
		chkDir.addChangeListener(this);
		// The sign of maxPixels means enabled and its magnitude is shown in millions, so -2000000
		// gives an unticked box and a spinner at 2.000.
		chkMax=new JCheckBox(SMAX,g.maxPixels>0);
		chkMax.addChangeListener(this);
		cboMode=new JComboBox(MODE);
		cboMode.setMaximumSize(cboMode.getPreferredSize());
		cboMode.setSelectedIndex(state);
		cboMode.addActionListener(this);
		spnMax=new JSpinner(new SpinnerNumberModel(Math.abs(g.maxPixels/1000000.0),0.001,Gallery.MAX/1000000.0,1.0));
		JSpinner.NumberEditor e=new JSpinner.NumberEditor(spnMax,"0.000");
		e.getTextField().setColumns(7);
		spnMax.setEditor(e);
		spnMax.setMaximumSize(spnMax.getPreferredSize());
		spnMax.setEnabled(chkMax.isSelected());
		txtCur=new JTextArea(txt);
		// Null traversal keys make Tab and Shift-Tab inherit the normal focus keys instead of
		// typing into the list.
		txtCur.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,null);
		txtCur.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,null);
		// Undo and redo swallow any exception, so a failing edit leaves the text as it is.
		txtCur.getActionMap().put("undo",
			new AbstractAction("undo") {
				public void actionPerformed(ActionEvent ev) {
					try {
						if(undo.canUndo())
							undo.undo();
					} catch(Exception x) {}
				}
			});
		txtCur.getActionMap().put("redo",
			new AbstractAction("redo") {
				public void actionPerformed(ActionEvent ev) {
					try {
						if(undo.canRedo())
							undo.redo();
					} catch(Exception x) {}
				}
			});
		// Binds Ctrl+Z and Ctrl+Y to the two actions registered above.
		txtCur.getInputMap().put(KeyStroke.getKeyStroke("control Z"),"undo");
		txtCur.getInputMap().put(KeyStroke.getKeyStroke("control Y"),"redo");
		// Every document change goes to the undo manager, including whole-text replacements made
		// by Add and Save.
		txtCur.getDocument().addUndoableEditListener(this);
		txtDir=new JTextField();
		txtDir.setMaximumSize(new Dimension(txtDir.getMaximumSize().width,txtDir.getPreferredSize().height));
		// With no root, the field shows the system default folder but stays disabled until chkDir
		// is ticked (see stateChanged).
		if(defaults.root!=null)
			txtDir.setText(defaults.root.getAbsolutePath());
		else
		{
			txtDir.setText(FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath());
			txtDir.setEnabled(false);
		}
		tabs=new JTabbedPane();
		tabs.add(SDEF,makeBorder(makeBox(
			false, // Main sub-panel
			getArea(10,0),
			makeBox(true,
				getArea(0,10),
				makeBox(false,new JLabel(SWST),getArea(10,0),cboMode,getArea(20,0),
					new JLabel(SCLR),getArea(10,0),btnColor,Box.createHorizontalGlue()),
				getArea(0,15),
				makeBox(false,chkMax,spnMax,getArea(5,0),new JLabel(SMPX),Box.createHorizontalGlue()),
				getArea(0,10),
				makeBox(false,
					makeBox(true,chkDFit,getArea(0,10),chkSort,getArea(0,isMac?0:10),chkPort),
					getArea(20,0),
					makeBox(true,chkBord,getArea(0,10),chkScr,getArea(0,isMac?0:10),chkMenu),
					Box.createHorizontalGlue()),
				getArea(0,10),
				makeBox(false,chkDir,Box.createHorizontalGlue()),
				txtDir,
				Box.createVerticalGlue()),
			getArea(10,0)))); // Main panel glue
		// The list tab exists only for a non-empty list; otherwise txtCur still equals txt, so OK
		// never prompts to save.
		if(txt.length()>0)
			tabs.add(SCUR,makeBorder(makeBox( // Main panel
				true,getArea(0,space),
				makeBox(false,chkRand,getArea(10,0),chkFit),
				getArea(0,5),
				makeBox(false,getArea(10,0),new JScrollPane(txtCur),getArea(10,0)),
				Box.createVerticalStrut(5),
				makeBox(false,btnAdd,getArea(10,0),btnSave),
				getArea(0,10)))); // Main panel glue
		tabs.add(SABT,makeBorder(makeBox(
			false, // Main sub-panel
			getArea(40,0),
			makeBox(true,
				getArea(0,space*(isMac?6:8)),
				makeBox(false,getText(NAME+VRSN),Box.createHorizontalGlue()),
				getArea(0,10),
				makeBox(false,getText(INFO),Box.createHorizontalGlue()),
				getArea(0,10),
				makeBox(false,getText(CPRT),Box.createHorizontalGlue()),
				getArea(0,10),
				getText("http://www.author.example/"),
				Box.createVerticalGlue()))));
		getRootPane().setBorder(BorderFactory.createEmptyBorder(space,space,space,space));
		add(tabs,BorderLayout.CENTER);
		add(makeBox(true,getArea(0,space),makeBox(false,Box.createHorizontalGlue(),btnOk,getArea(10,0),btnCancel,getArea(5,0)),getArea(0,space)),BorderLayout.SOUTH);
		// Enter anywhere in the dialog presses OK.
		getRootPane().setDefaultButton(btnOk);
		setSize(450,isMac?325:350);
		setLocationRelativeTo(p);
	}

	/** Process events from the panel's buttons */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource()==cboMode)
		{
			// Moving between windowed modes (0,1) and fullscreen (2) parks the swatch colour in
			// defaults and shows the colour kept for the other side.
			if(cboMode.getSelectedIndex()>1&&state<2)
			{
				defaults.bg=btnColor.getBackground();
				btnColor.setBackground(defaults.fbg);
			}
			else if(cboMode.getSelectedIndex()<2&&state>1)
			{
				defaults.fbg=btnColor.getBackground();
				btnColor.setBackground(defaults.bg);
			}
			state=cboMode.getSelectedIndex();
			return;
		}
		else if(e.getSource()==btnAdd)
		{
			// The picked file is stored relative to the last saved gallery file if there is one,
			// else to the seed, with each * doubled.
			JFileChooser chooser=new JFileChooser(gallery.seed);
			chooser.setFileFilter(gallery);
			if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
			{
				String s=txtCur.getText();
				// Ensures the new entry starts on its own line even if the user left no trailing
				// newline.
				if(!s.endsWith("\n"))
					s+="\n";
				s+=Gallery.getRelativePath(newGallery!=null?newGallery:gallery.seed,chooser.getSelectedFile()).replaceAll("\\*","**")+"\n";
				txtCur.setText(s);
			}
			return;
		}
		else if(e.getSource()==btnSave)
		{
			saveGallery();
			return;
		}
		else if(e.getSource()==btnOk)
		{
			// Unsaved edits exist when the list text or either flag differs from the last saved
			// snapshot.
			if(!txtCur.getText().equals(txt) || chkRand.isSelected()!=rand || chkFit.isSelected()!=fit)
			{
				int opt;
				String name=SGLR[1];
				if(newGallery!=null)
					name=newGallery.getName();
				else if(Gallery.isGallery(gallery.seed))
					name=gallery.seed.getName();
				// Yes saves and stays open if that save fails or is cancelled, No applies the
				// defaults without saving, and Cancel keeps the dialog open.
				opt=JOptionPane.showConfirmDialog(this,SGLR[0]+name+SGLR[2],NAME,JOptionPane.YES_NO_CANCEL_OPTION);
				if(opt==JOptionPane.YES_OPTION)
				{
					if(!saveGallery())
						return;
				}
				else if(opt==JOptionPane.CANCEL_OPTION)
					return;
			}
			gallery.fitScale=chkDFit.isSelected();
			gallery.hideMenu=chkMenu.isSelected();
			gallery.autoScroll=chkScr.isSelected();
			gallery.hideBorder=!chkBord.isSelected();
			gallery.noXP=!chkSort.isSelected();
			// Converts millions back to pixels, so 2.5 becomes 2500000, then negates the value
			// when the limit is unticked.
			gallery.maxPixels=(int)((Double)spnMax.getValue()*1e6);
			if(!chkMax.isSelected())
				gallery.maxPixels=-gallery.maxPixels;
			if(!chkDir.isSelected())
				gallery.root=null;
			else
				gallery.root=new File(txtDir.getText().trim());
			if(chkPort.isSelected()!=defaults.port>0)
				gallery.port=-defaults.port;
			// The colour not being edited comes from defaults, which may hold a value parked by a
			// mode switch.
			if(state>1)
			{
				gallery.windowState=state+gallery.windowState%2;
				gallery.fbg=btnColor.getBackground();
				gallery.bg=defaults.bg;
			}
			else
			{
				gallery.windowState=state;
				gallery.bg=btnColor.getBackground();
				gallery.fbg=defaults.fbg;
			}
			gallery.saveDefaults();
			changed=true;
		}
		// Cancel, and OK after applying, both close the dialog; combo, Add and Save return early
		// to keep it open.
		setVisible(false);
	}

	/** Build an empty spaceholder component
	 @param w Width of the component
	 @param h Height of the component
	 @return A rigid area component of the specified size */
	static Component getArea(int w,int h)
		{return Box.createRigidArea(new Dimension(w,h));}

	/** Create a text label based upon the theme
	 @param text The text for the label
	 @return A JTextField compinent with the label's text */
	static Component getText(String text)
	{
		// A read-only, borderless text field lets about-text be selected and copied; its height is
		// pinned so BoxLayout won't stretch it.
		JTextField result=new JTextField(text);
		result.setEditable(false);
		result.setBackground(null);
		result.setBorder(null);
		result.setMaximumSize(new Dimension(result.getMaximumSize().width,result.getPreferredSize().height));
		return result;
	}

	/** Create a button based upon the theme, with this class as the action listener.
	 @param text The text for the label
	 @return A JButton component with the button's text and action listener bound */
	JButton makeButton(String text)
	{
		JButton button=new JButton(text);
		button.addActionListener(this);
		return button;
	}

	/**
	 * Lays children out in argument order, top to bottom when vert is true, left to right
	 * otherwise.
	 */
	static Box makeBox(boolean vert,Component... children)
	{
		Box box=new Box(vert?BoxLayout.Y_AXIS:BoxLayout.X_AXIS);
		for(int i=0;i<children.length;i++)
			box.add(children[i]);
		return box;
	}

	/**
	 * Wraps a tab's content in an etched border that fills the panel.
	 */
	static JPanel makeBorder(Component c)
	{
		JPanel panel=new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.add(c,BorderLayout.CENTER);
		return panel;
	}

	/** Obtain a new name for the current gallery and save its contents to that file.
	 @return true if saved properly, false if error or user canceled */
	boolean saveGallery()
	{
		// dir is taken before the chooser opens, so list entries are resolved against the folder
		// of the previous file.
		File file=(newGallery!=null)?newGallery:gallery.seed,dir=file.getParentFile();
		JFileChooser chooser=new JFileChooser(file);
		// A non-.glr source suggests a name from its parent folder, so seed /pics/trip suggests
		// pics.glr.
		if(!file.getName().endsWith(".glr"))
		{
			if(dir!=null)
				file=new File(dir.getName()+".glr");
			else // Unlikely
				file=new File(".glr");
		}
		chooser.setFileFilter(gallery);
		// Repeats until an approved name is settled; No at the overwrite prompt reopens the
		// chooser, while Cancel in either dialog returns false.
		for(;;)
		{
			int opt;
			String name;
			chooser.setSelectedFile(file);
			if(chooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
				return false;
			file=chooser.getSelectedFile();
			name=file.getName();
			// Appends .glr when the chosen name lacks it, keeping the chosen folder.
			if(!name.endsWith(".glr"))
			{
				name+=".glr";
				file=new File(file.getParent(),name);
			}
			if(file.exists())
			{
				opt=JOptionPane.showConfirmDialog(this,name+SOVR,NAME,JOptionPane.YES_NO_CANCEL_OPTION);
				if(opt==JOptionPane.CANCEL_OPTION)
					return false;
				else if(opt==JOptionPane.NO_OPTION)
					continue;
			}
			break;
		}
		// Each trimmed line is resolved against the old folder and rewritten relative to the new
		// file, so entries keep pointing at the same images.
		Scanner scan=new Scanner(txtCur.getText());
		String list="";
		while(scan.hasNextLine())
			list+=Gallery.getRelativePath(file,new File(dir,scan.nextLine().trim()))+"\n";
		// A successful save becomes the new snapshot, so a later OK sees no unsaved edits.
		if(Gallery.save(file,list,chkRand.isSelected(),chkFit.isSelected()))
		{
			txtCur.setText(txt=list);
			rand=chkRand.isSelected();
			fit=chkFit.isSelected();
			newGallery=file;
			changed=true;
			return true;
		}
		return false;
	}

	/** Process events from the panel's checkboxes */
	public void stateChanged(ChangeEvent e)
		{if(e.getSource()==chkDir) txtDir.setEnabled(chkDir.isSelected()); else spnMax.setEnabled(chkMax.isSelected());}

	/** Process undo events from the gallery editor */
	public void undoableEditHappened(UndoableEditEvent e)
		{undo.addEdit(e.getEdit());}

	/** Help routine to show dialog independent of frame */
	public static void main(String[] args) throws Exception
	{
		// The dialog is modal, so setVisible blocks until it closes and only then does the program
		// exit.
		new Settings(null,new Gallery(),false).setVisible(true);
		System.exit(0);
	}

	/**
	 * A colour swatch that draws its background with an outline, adds an inner outline on hover
	 * and opens a colour chooser on mouse release.
	 */
	static class ColorButton extends JComponent implements MouseListener
	{
		private boolean mouseOver=false;
		public ColorButton(Color c)
		{
			setBackground(c);
			setMaximumSize(new Dimension(40,24));
			setPreferredSize(getMaximumSize());
			addMouseListener(this);
		}
		protected void paintComponent(Graphics g)
		{
			g.setColor(getBackground());
			g.fillRect(0,0,getWidth(),getHeight());
			g.setColor(getForeground());
			g.drawRect(0,0,getWidth()-1,getHeight()-1);
			if(mouseOver)
				g.drawRect(1,1,getWidth()-3,getHeight()-3);
		}
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e)
		{mouseOver=true;repaint();}
		public void mouseExited(MouseEvent e)
		{mouseOver=false;repaint();}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e)
		{
			// The chooser returns null when cancelled, leaving the colour unchanged.
			Color c=JColorChooser.showDialog(getRootPane(),SCDT,getBackground());
			if(c!=null)
				setBackground(c);
			// Clears the hover outline and repaints once the chooser has closed.
			mouseExited(e);
		}
	}
}
