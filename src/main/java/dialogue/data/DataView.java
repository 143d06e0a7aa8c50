/*
 * Opens a Swing window that lists data-set definitions read from .dsd files in a directory. The
 * constructor builds the menu bar and layout first, then loads the files and shows the frame. The
 * loaded definitions sit in one shared list that load fills and the table model reads on every row
 * count and cell request. Closing the frame, whether with the window button or the menu action,
 * only hides it.
 */
package dialogue.data;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public class DataView extends JFrame
{
	private final static Logger log = Logger.getLogger(DataView.class.getName());
	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so every DataView shares it; the constructor points it at the .Data directory under
	 * the given root.
	 */
	private static File currentFile = new File(".");
	/**
	 * Filled by load and read directly by DataSetDefinitionModel, so the table reflects whatever
	 * this list holds when it asks.
	 */
	private List<DataSetDefinition> dataSetDefinitions = new ArrayList<DataSetDefinition>();
	
	private JTabbedPane tabs; 
	
	
	public DataView(File root)
	{
		super("Parley Data View " + root.getAbsolutePath());
		currentFile = new File(root.getAbsolutePath()+"/.Data");
		if(!root.exists())root.mkdirs();
		{
			List<Image> icons = new ArrayList<Image>();
			// The icons are read from the classpath at several sizes so the platform can choose
			// one. If an IOException occurs, the remaining sizes are skipped, but the window is
			// still built.
			try
			{
				icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon256.png")));
				icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon64.png")));
				icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon48.png")));
				icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon32.png")));
				icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon16.png")));
			}
			catch (IOException e){e.printStackTrace();}
			// build must run before load so the menu and table exist when the window is shown.
			build();
			setIconImages(icons);
			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			setExtendedState(JFrame.MAXIMIZED_BOTH);
			load(root);
			setVisible(true);
			
		}
		
	}
	
	private JMenuBar menuBar = new JMenuBar();
	private Map<String, JMenu> menus = new HashMap<String, JMenu>();
	
	/**
	 * Creates a menu the first time its name is used and adds it to the bar, so menus appear in
	 * order of first use. Later actions with the same name are added to that existing menu.
	 */
	private void addMenu(String menu,Action action)
	{
		if(!menus.containsKey(menu))
		{
			menus.put(menu, new JMenu(menu));
			menuBar.add(menus.get(menu));
		}
		menus.get(menu).add(action);
	}
	
	private void build()
	{
		addMenu("Data",new CloseDataView());
		
		setJMenuBar(menuBar);
	
		JPanel panel = new JPanel( new BorderLayout());
		 
		tabs = new JTabbedPane();
		
		
		JTable dataSetDefinitionList = new JTable(new DataSetDefinitionModel());
		// Fixed at 200 pixels wide on the west side, with no horizontal scrolling.
		JScrollPane dataSetDefinitionListScrollPane = new JScrollPane(dataSetDefinitionList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		dataSetDefinitionListScrollPane.setMinimumSize(new Dimension(200,100));
		dataSetDefinitionListScrollPane.setPreferredSize(new Dimension(200,100));
		panel.add(dataSetDefinitionListScrollPane,BorderLayout.WEST);
		
		panel.add(tabs,BorderLayout.CENTER);
		
		getContentPane().add(panel);
		

		
	}
	/**
	 * Reads one serialized DataSetDefinition. The filter accepts classes in dialogue and its
	 * subpackages and classes directly in java.lang and java.util, and rejects everything else.
	 * The name drops the last four characters, so "Quests.dsd" becomes "Quests". A stream holding
	 * another type fails on the cast, and the stream is closed either way.
	 */
	private void loadDataSetDefinition(File file) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)))
		{
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("dialogue.**;java.lang.*;java.util.*;!*"));
			DataSetDefinition dsd  = (DataSetDefinition)ois.readObject();
			dsd.name=file.getName().substring(0,file.getName().length()-4);
			dataSetDefinitions.add(dsd);
		}
	}
	
	/**
	 * Scans only the direct children of the directory. The suffix test ignores case, so "A.DSD" is
	 * also loaded. A file that fails is logged as a warning and skipped, and the scan goes on with
	 * the next file.
	 */
	private void load(File currentFile)
	{
		for (File file : currentFile.listFiles())
		{
			if(file.getName().toLowerCase().endsWith(".dsd"))
			{
				try
				{
					loadDataSetDefinition(file);
					log.log(Level.FINER,"Loaded DataSetDefination '"+file.getAbsolutePath()+"'");
				}
				catch (Exception e)
				{
					log.log(Level.WARNING,"Could not load DataSetDefination '"+file.getAbsolutePath()+"'", e);
				}
			}	
		}
		
	}

	/**
	 * Bound to Ctrl+F10; it hides the frame rather than disposing of it.
	 */
	class CloseDataView extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		public CloseDataView()
		{
			putValue(NAME, "Close Data View");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F10,InputEvent.CTRL_DOWN_MASK));
		}
		@Override
		public void actionPerformed(ActionEvent event){DataView.this.setVisible(false);}
	}
	
	
	
	/**
	 * Shows one column titled "DataSet"; each row holds the definition object itself. The cells
	 * are not editable, because AbstractTableModel's default for editing is false.
	 */
	public class DataSetDefinitionModel extends AbstractTableModel
	{
		
		private static final long serialVersionUID = 1L;
		
		public List<DataSetDefinition> getDataSetDefinitions(){return dataSetDefinitions;}
		
		public String getColumnName(int col){return "DataSet";}
		public int getColumnCount(){return 1;}
		public int getRowCount(){return dataSetDefinitions.size();}
		
		public Object getValueAt(int row, int col) {return dataSetDefinitions.get(row);}		
	}
}
