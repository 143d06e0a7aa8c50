/*
 * Runs the main window of a desktop editor for branching dialogues and quests stored in a project
 * folder laid out as act folders, each holding scene folders with ".ply" dialog files and ".qst"
 * quest files. main detects the OS, reads the licence file, resolves the project folder and
 * spell-check dictionary, then builds an Editor whose load walks the folder and creates act tabs,
 * scene panes and one DialogueEditor per dialog file. Static maps keyed by "act\scene" or
 * "act\scene\dialog" strings link tabs, table models, tables and editors, so create, delete and
 * selection code must build keys the same way. Selecting rows in a scene's dialog table switches
 * the hidden dialog tabs, and selecting quests pushes quest data into every dialog editor of that
 * scene. Save All writes every dialog editor and quest model; the delete commands remove files on
 * disk and drop the matching map entries.
 */
package dialogue;

import io.github.geniot.jortho.SpellChecker;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import dialogue.data.DataView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The frame is also the selection listener for every scene's quest table, which is why
 * valueChanged below reads the currently selected act and scene rather than the event source.
 */
public class Editor extends JFrame implements ListSelectionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Accepts one or more letters, digits, whitespace characters, underscores or hyphens. Act,
	 * scene, dialog and quest names are checked against it before being used as folder or file
	 * names; "Act 1" passes, "Act.1" does not.
	 */
	public static final String NAME_REGEX = "^([a-zA-Z0-9\\s_-]+)$";

	/**
	 * Per-platform locations: the docs folder is where the folder chooser starts, the home folder
	 * holds the "Parley" config and licence files, and the data folder is searched first for the
	 * spell-check dictionary.
	 */
	public static enum OS {
		Windows {
			public String getDocsfolder() {
				return System.getenv("USERPROFILE");
			}

			public String getHomefolder() {
				return System.getenv("APPDATA");
			}
			public String getDatafolder() {
				return System.getenv("APPDATA")+"/Parley" ;
			}
		},
		Mac {
			public String getDocsfolder() {
				return System.getProperty("user.home");
			}

			public String getHomefolder() {
				return System.getProperty("user.home");
			}
			public String getDatafolder() {
				// Relative to the working directory, so it resolves only when the process starts
				// beside the application bundle.
				return "Parley.app/Contents/Resources/Java";
			}
		},
		Linux {
			public String getDocsfolder() {
				return System.getProperty("user.home");
			}

			public String getHomefolder() {
				return System.getProperty("user.home");
			}
			public String getDatafolder() {
				return "./";
			}
		},
		Other {
			public String getDocsfolder() {
				return System.getProperty("user.home");
			}

			public String getHomefolder() {
				return System.getProperty("user.home");
			}
			public String getDatafolder() {
				return "./";
			}
		};
		public abstract String getDocsfolder();

		public abstract String getHomefolder();
		
		public abstract String getDatafolder();
	}

	/**
	 * UNITY_VERSION makes main exit unless launched with a project path; QUESTS_VERSION adds quest
	 * tables and the New Quest menu item; DATA_VERSION adds the Data menu.
	 */
	public static boolean UNITY_VERSION = true;
	public static boolean QUESTS_VERSION = true;
	public static boolean DATA_VERSION = false;
	/**
	 * Not final: CheckRegistration and initLock overwrite it at run time, and the limits below are
	 * enforced only while it is true.
	 */
	public static boolean DEMO_VERSION = true;
	public static final int DIALOG_LIMIT = 3;
	public static final int QUEST_LIMIT = 2;
	public static final int CONVERSATION_LIMIT = 4;
	public static final int OPTION_LIMIT = 3;
	public static final int OBJECTIVE_LIMIT = 2;

	private static String CODE_VERSION = "1.1.1";
	/**
	 * Evaluated during class initialisation, while DEMO_VERSION still holds its initial value;
	 * initLock, initVersion and CheckRegistration later rebuild it.
	 */
	private static String VERSION = "Version " + CODE_VERSION + (DEMO_VERSION ? " Free Edition" : "");
	/**
	 * One editor per loaded dialog, keyed "act\scene\dialog". The backslash is only a key
	 * separator and never touches the file system.
	 */
	private static Map<String, DialogueEditor> dialogEditors = new HashMap<String, DialogueEditor>();
	private static JTabbedPane tabs = null;
	/**
	 * Scene panes keyed "act\scene"; each holds one tab per dialog, in the same order as that
	 * scene's dialog table rows.
	 */
	private static Map<String, JTabbedPane> sceneTabs = new HashMap<String, JTabbedPane>();
	private static Map<String, JTabbedPane> actTabs = new HashMap<String, JTabbedPane>();
	/**
	 * Project root. Every act, scene, dialog and quest path is built by appending names to its
	 * absolute path.
	 */
	private static File currentFile = new File(".");
	private static Map<String, QuestTableModel> questsMap = new HashMap<String, QuestTableModel>();
	private static Map<String, JTable> questTables = new HashMap<String, JTable>();
	private static Map<String, DialogTableModel> dialogMap = new HashMap<String, DialogTableModel>();
	private static Map<String, JTable> dialogTables = new HashMap<String, JTable>();

	/**
	 * Created during class loading, which already runs build and assigns the static tabs field;
	 * main then constructs a second Editor, and because build reassigns tabs, the static helpers
	 * work on the most recently built frame.
	 */
	public static Editor editor = new Editor();
	public static DataView dataView = null;

	/**
	 * Unsaved-changes flag. It is set by somethingChanged, cleared by saveAll, and checked before
	 * closing and before act or scene deletion.
	 */
	private boolean changed = false;
	/**
	 * Registration values kept in memory so the Register dialog can prefill them; initLock fills
	 * them from the licence file.
	 */
	private static String code = "";
	private static String email = "";

	public static OS os = OS.Other;

	/**
	 * The title uses currentFile as it stands when the frame is built; somethingChanged and
	 * saveAll reset it later.
	 */
	public Editor() {
		super("Parley " + currentFile.getAbsolutePath());
		build();
		addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}

			// Runs before the frame's close operation, so answering No still closes the window,
			// and unsaved work is lost.
			public void windowClosing(WindowEvent e) {
				if (changed) {
					int response = JOptionPane.showConfirmDialog((Component) e.getSource(), "You have unsaved changes, would you like to save first?",
							"Unsaved Changes", JOptionPane.YES_NO_OPTION);

					if (response == JOptionPane.YES_OPTION) {
						saveAll();
					}
				}
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowActivated(WindowEvent e) {
			}
		});
	}

	/**
	 * Requires an act tab to be selected; with none, getSelectedIndex returns -1 and getTitleAt
	 * throws.
	 */
	public static String getAct() {
		return tabs.getTitleAt(tabs.getSelectedIndex());
	}

	/**
	 * Looks up the selected act's scene pane by title, then returns that pane's selected scene
	 * title; both an act and a scene must be selected.
	 */
	public static String getScene() {
		JTabbedPane at = actTabs.get(tabs.getTitleAt(tabs.getSelectedIndex()));
		return at.getTitleAt(at.getSelectedIndex());
	}

	private JMenuBar menuBar = new JMenuBar();
	private Map<String, JMenu> menus = new HashMap<String, JMenu>();

	/**
	 * Menus are created on first use and appended to the bar in that order, so the calls in build
	 * fix the menu order as File, Dialog, optional Data, then About.
	 */
	private void addMenu(String menu, Action action) {
		if (!menus.containsKey(menu)) {
			menus.put(menu, new JMenu(menu));
			menuBar.add(menus.get(menu));
		}
		menus.get(menu).add(action);
	}

	/**
	 * Only creates menus and an empty act tab pane; act, scene and dialog tabs are added later by
	 * load or by the New actions.
	 */
	private void build() {
		addMenu("File", new SaveAction());
		addMenu("Dialog", new NewActAction());
		addMenu("Dialog", new DeleteActAction());
		addMenu("Dialog", new NewSceneAction());
		addMenu("Dialog", new DeleteSceneAction());
		addMenu("Dialog", new NewDialogAction());
		if (QUESTS_VERSION) {
			addMenu("Dialog", new NewQuestAction());
		}
		if (DATA_VERSION) {
			addMenu("Data", new OpenDataView());
		}
		addMenu("About", new AboutAction());
		addMenu("About", new RegistrationAction());

		setJMenuBar(menuBar);

		JPanel panel = new JPanel(new BorderLayout());

		tabs = new JTabbedPane();
		panel.add(tabs, BorderLayout.CENTER);
		getContentPane().add(panel);

	}

	/**
	 * Returns the act's pane, creating it and appending it as a new top-level tab the first time
	 * the act is asked for. Callers therefore use it for lookup as well as creation, and a typo in
	 * an act name silently creates an empty tab.
	 */
	private JTabbedPane getActTab(String act) {
		JTabbedPane aTab = actTabs.get(act);

		if (aTab == null) {
			aTab = new JTabbedPane();
			actTabs.put(act, aTab);
			tabs.addTab(act, aTab);
		}

		return aTab;
	}

	/**
	 * Lazily builds a scene's whole UI the first time the scene is seen: the hidden-strip dialog
	 * tab pane, the optional quest table loaded from the scene folder, and the dialog table. All
	 * of these are registered in the static maps under "act\scene", and the combined panel is
	 * added as a tab of the act pane. Later calls just return the existing dialog tab pane.
	 */
	private JTabbedPane getSceneTab(String act, String scene) {
		JTabbedPane sTab = sceneTabs.get(act + "\\" + scene);

		if (sTab == null) {
			JTabbedPane aTab = getActTab(act);
			sTab = new JTabbedPane(JTabbedPane.TOP);
			// Hides the tab strip; dialogs are picked from the table instead.
			sTab.setUI(new BasicTabbedPaneUI() {
				protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
					return 0;
				}

				protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
					return 0;
				}
			});
			sceneTabs.put(act + "\\" + scene, sTab);

			JTable qtable = null;

			if (QUESTS_VERSION) {
				// Builds the quest model from the scene folder, which loads every quest file there
				// straight away.
				QuestTableModel qtm = new QuestTableModel(new File(currentFile.getAbsolutePath() + File.separator + act + File.separator + scene));
				questsMap.put(act + "\\" + scene, qtm);

				qtable = new JTable(qtm);

				questTables.put(act + "\\" + scene, qtable);
				qtable.getColumnModel().getColumn(0).setHeaderValue("Quest");

				qtable.getSelectionModel().addListSelectionListener(this);
			}

			// The dialog table model shows the list held for this act and scene by Dialogue, so
			// its rows follow whatever load and NewDialogAction add through Dialogue.addDialog.
			DialogTableModel dtm = new DialogTableModel(act, scene);
			dialogMap.put(act + "\\" + scene, dtm);

			JTable dtable = new JTable(dtm);
			// Installs the renderer that colours each selected row differently.
			dtable.setDefaultRenderer(Object.class, new DialogTableCell());

			dialogTables.put(act + "\\" + scene, dtable);
			dtable.getColumnModel().getColumn(0).setHeaderValue("Dialog");

			// Selecting a dialog row switches the hidden tab pane to the tab with the same index,
			// so row order and tab order must stay aligned.
			dtable.getSelectionModel().addListSelectionListener(new DialogSelectionListener());

			JScrollPane qscroll=null;
			if(QUESTS_VERSION){
				qscroll = new JScrollPane(qtable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				qscroll.setMinimumSize(new Dimension(0, 0));
				qscroll.setMaximumSize(new Dimension(200, 1000));
				// With preferred width equal to the 200-pixel maximum, BorderLayout gives each
				// side table a fixed 200-pixel column and the centre takes the rest.
				qscroll.setPreferredSize(qscroll.getMaximumSize());
			}

			JScrollPane dscroll = new JScrollPane(dtable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			dscroll.setMinimumSize(new Dimension(0, 0));
			dscroll.setMaximumSize(new Dimension(200, 1000));
			dscroll.setPreferredSize(dscroll.getMaximumSize());

			JPanel splitPane = new JPanel(new BorderLayout());

			splitPane.add(sTab, BorderLayout.CENTER);
			splitPane.add(dscroll, BorderLayout.WEST);
			if(QUESTS_VERSION){splitPane.add(qscroll, BorderLayout.EAST);}

			aTab.addTab(scene, splitPane);
		}

		return sTab;
	}

	/**
	 * Depth-first removal: a folder's children are deleted before the folder itself, because
	 * File.delete removes only empty folders. A path that does not exist is ignored.
	 */
	private void deleteAllFiles(File f) {
		if (f.exists()) {
			if (f.isDirectory()) {
				for (File df : f.listFiles()) {
					deleteAllFiles(df);
				}
			}

			f.delete();
		}
	}

	/**
	 * Deletes the act folder first, then drops each of its scene panes and empties each scene's
	 * dialog list. The trailing backslash in the prefix keeps act "A" from matching editors of act
	 * "AB". The tab removed is the selected one, so this relies on act being the selected act, as
	 * DeleteActAction ensures through getAct.
	 */
	private void deleteAct(String act) {
		String p = currentFile.getAbsolutePath() + File.separator + act;
		deleteAllFiles(new File(p));
		JTabbedPane actTab = getActTab(act);
		for (int t = 0; t < actTab.getTabCount(); t++) {
			if (!sceneTabs.containsKey(act + "\\" + actTab.getTitleAt(t))) {
				// Only logs a missing scene key; removal continues either way.
				System.out.println("Failed.. ");
			}

			sceneTabs.remove(act + "\\" + actTab.getTitleAt(t));
			Dialogue.findDialogs(act, actTab.getTitleAt(t)).clear();
		}
		dialogEditors.keySet().removeIf(key -> key.startsWith(act + "\\"));
		actTabs.remove(act);
		tabs.removeTabAt(tabs.getSelectedIndex());
	}

	/**
	 * Mirrors deleteAct for one scene; it removes the selected tab of the act pane, so scene must
	 * be the currently selected scene.
	 */
	private void deleteScene(String act, String scene) {
		String p = currentFile.getAbsolutePath() + File.separator + act + File.separator + scene;
		deleteAllFiles(new File(p));

		JTabbedPane actTab = getActTab(act);

		sceneTabs.remove(act + "\\" + scene);
		dialogEditors.keySet().removeIf(key -> key.startsWith(act + "\\" + scene + "\\"));
		Dialogue.findDialogs(act, scene).clear();

		actTab.removeTabAt(actTab.getSelectedIndex());
	}

	/**
	 * Repairs links in the scene's other dialogues after a conversation of dialog is removed. With
	 * id -1, every return or option that points at dialog is cleared. Otherwise links to
	 * conversation id are cleared and links to higher ids drop by one. Example with id 2: a link
	 * to 2 becomes -1 with a null name, and a link to 3 becomes 2. Clearing runs first and nulls
	 * the name, so a cleared link is never decremented afterwards. Dialogues with the same name as
	 * dialog are skipped.
	 */
	public void correctOptions(String act, String scene, String dialog, int id) {
		DialogTableModel dtm = dialogMap.get(act + "\\" + scene);

		for (Dialogue d : dtm.getDialogues()) {
			if (!d.name.equals(dialog)) {
				for (Conversation c : d.conversations) {
					if (dialog.equals(c.returnDialogName) && (c.returnId == id || id == -1)) {
						c.returnId = -1;
						c.returnDialogName = null;
					}
					if (dialog.equals(c.returnDialogName) && c.returnId > id)
						c.returnId--;

					for (Option o : c.options) {
						if (dialog.equals(o.destinationDialogName) && (o.destinationId == id || id == -1)) {
							o.destinationId = -1;
							o.destinationDialogName = null;
						}
						if (dialog.equals(o.destinationDialogName) && o.destinationId > id)
							o.destinationId--;

					}
				}
			}
		}

	}

	/**
	 * Unlinks the dialog from its siblings first, while the scene list still holds them, then
	 * deletes its ".ply" file and its "ply.<name>.txt" companion. It then removes the tab, the
	 * editor and the table row at the same index.
	 */
	public void deleteDialogue(String act, String scene, String dialog) {
		correctOptions(act, scene, dialog, -1);

		JTabbedPane sceneTab = getSceneTab(act, scene);

		String p = currentFile.getAbsolutePath() + File.separator + act + File.separator + scene + File.separator + dialog + ".ply";
		deleteAllFiles(new File(p));

		p = currentFile.getAbsolutePath() + File.separator + act + File.separator + scene + File.separator + "ply." + dialog + ".txt";
		deleteAllFiles(new File(p));

		int rowchanged;
		// The tab index found by title is reused as the row index below, which holds only while
		// tabs and rows are in the same order.
		for (rowchanged = 0; rowchanged < sceneTab.getTabCount(); rowchanged++) {
			
			if (sceneTab.getTitleAt(rowchanged).equals(dialog)) {
				break;
			}
		}
		sceneTab.remove(rowchanged);

		dialogEditors.remove(act + "\\" + scene + "\\" + dialog);

		DialogTableModel dtm = dialogMap.get(act + "\\" + scene);
		dtm.getDialogues().remove(rowchanged);
		dtm.fireTableRowsDeleted(rowchanged, rowchanged);

		JTable table = dialogTables.get(act + "\\" + scene);
		// Keeps a row selected so an editor stays shown: the row above the deleted one is chosen,
		// clamped to 0. Deleting row 3 selects row 2, and deleting row 0 selects the new row 0.
		if (table.getSelectedRowCount() == 0 && dtm.getRowCount() > 0) {
			rowchanged--;
			if (rowchanged < 0) {
				rowchanged = 0;
			}
			table.getSelectionModel().addSelectionInterval(rowchanged, rowchanged);
		}
	}

	/**
	 * The row index is taken before removal so the table event names the row that disappeared. The
	 * quest's ".qst" file and its "qst.<name>.txt" text form are then deleted from the scene
	 * folder.
	 */
	public void deleteQuest(Quest quest, String act, String scene) {
		QuestTableModel qtm = questsMap.get(act + "\\" + scene);
		int rowchanged = qtm.quests.indexOf(quest);

		qtm.quests.remove(quest);
		qtm.fireTableRowsDeleted(rowchanged, rowchanged);

		String p = currentFile.getAbsolutePath() + File.separator + act + File.separator + scene + File.separator + quest.name + ".qst";
		deleteAllFiles(new File(p));

		p = currentFile.getAbsolutePath() + File.separator + act + File.separator + scene + File.separator + "qst." + quest.name + ".txt";
		deleteAllFiles(new File(p));
	}

	/**
	 * Quest selection handler shared by all scenes. It reads the selected act and scene, then
	 * gives every dialog editor in that scene one QuestDisplayable per selected quest, built for
	 * that editor's dialog name, which is taken from the key suffix.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		String act = tabs.getTitleAt(tabs.getSelectedIndex());
		JTabbedPane actTab = getActTab(act);
		String scene = actTab.getTitleAt(actTab.getSelectedIndex());

		// Selected row numbers are used directly as indices into the quest list, since these
		// tables have no sorter.
		int[] rows = questTables.get(act + "\\" + scene).getSelectedRows();
		List<Quest> qs = questsMap.get(act + "\\" + scene).getQuests();

		for (String key : dialogEditors.keySet()) {

			String startswith = act + "\\" + scene + "\\";
			if (key.startsWith(startswith)) {

				List<Quest.QuestDisplayable> qd = new ArrayList<Quest.QuestDisplayable>();

				String dialog = key.substring(startswith.length());

				for (int t : rows) {
					qd.add(qs.get(t).getQuestDisplayable(dialog));
				}

				dialogEditors.get(key).getDialog().setQuests(qd);
			}
		}

		repaint();
	}

	/**
	 * Recursively loads everything under file. Act and scene are the first and second path
	 * segments below currentFile. Example: with root /p and file /p/Act1/Intro/Greet.ply, the
	 * relative path "Act1/Intro/Greet.ply" gives act "Act1" and scene "Intro". The root itself
	 * gives empty act and scene.
	 */
	public void load(File file) {

		String scene = "";
		String act = "";
		String subPath = file.getAbsolutePath().substring(currentFile.getAbsolutePath().length());
		if (subPath.length() > 0) {
			// Drops the leading separator that remains after cutting off the root path.
			subPath = subPath.substring(1);

			if (subPath.indexOf(File.separator) != -1) {
				act = subPath.substring(0, subPath.indexOf(File.separator));
				subPath = subPath.substring(subPath.indexOf(File.separator) + 1);
			} else {
				act = subPath;
				subPath = "";
			}

			if (subPath.indexOf(File.separator) != -1) {
				scene = subPath.substring(0, subPath.indexOf(File.separator));
			} else {
				scene = subPath;
				subPath = "";
			}
		}

		if (file.isDirectory()) {
			// A folder named ".Data" is skipped with all of its contents.
			if (!file.getName().equals(".Data")) {
				for (File f : file.listFiles()) {
					load(f);
				}
			} else {
				return;
			}

			// Runs after the children, so scenes holding dialogs already exist. This call also
			// creates scenes or acts that are empty. Folder names of two characters or fewer get
			// no tab here.
			if (scene.length() > 2) {
				getSceneTab(act, scene);
				System.out.println(scene + "/" + act);
			} else if (act.length() > 2) {
				getActTab(act);
			}
		} else if (file.getName().toLowerCase().endsWith(".ply")) {
			if (scene.length() != 0) {
				// Guards against a second load of the same file: if an editor already owns this
				// absolute path, only a repaint happens.
				for (DialogueEditor de : dialogEditors.values()) {
					if (de.getFile().getAbsolutePath().equals(file.getAbsolutePath())) {
						repaint();
						return;
					}
				}

				// Strips the four-character ".ply" extension to get the dialog name used for the
				// tab and the key.
				String dName = file.getName().substring(0, file.getName().length() - 4);
				DialogueEditor de = new DialogueEditor(file);
				// A file that DialogueEditor cannot read is logged and skipped, so it gets no tab,
				// key or list entry.
				if (de.getDialog() == null) {
					System.out.println("Could not read dialog. " + file.getAbsolutePath());
					return;
				}
				dialogEditors.put(act + "\\" + scene + "\\" + dName, de);

				// The tab is added before Dialogue.addDialog so the new tab and the new table row
				// receive the same index.
				JTabbedPane tp = getSceneTab(act, scene);
				tp.addTab(dName, de);
				Dialogue.addDialog(act, scene, de.getDialog());
			} else {
				// Reached when scene is empty, which for a ".ply" file means it sits directly in
				// the project root.
				System.out.println("File in incorect folder. " + file.getAbsolutePath());
			}
		}
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Marks unsaved work and adds an asterisk to the title; saveAll removes both.
	 */
	public void somethingChanged() {
		changed = true;
		setTitle("Parley " + currentFile.getAbsolutePath() + "*");
	}

	/**
	 * The flag is cleared before writing, so a failure inside an editor's save or a quest save
	 * still leaves the title unmarked.
	 */
	public void saveAll() {
		setTitle("Parley " + currentFile.getAbsolutePath());
		changed = false;
		for (DialogueEditor de : dialogEditors.values()) {
			de.save();
		}

		for (QuestTableModel qm : questsMap.values()) {
			qm.saveAll();
		}
	}

	/**
	 * Starts the chooser at currentFile, or at the OS docs folder when currentFile is null or
	 * missing; if the docs folder is also missing, the unchanged value is used. Returns the chosen
	 * folder, or null if the user cancels.
	 */
	private static File pickFile(JComponent source) {
		if (currentFile == null || !currentFile.exists()) {
			File f = new File(os.getDocsfolder());
			if (f.exists()) {
				currentFile = f.getAbsoluteFile();
			}
		}

		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Parley file directory";
			}

			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		chooser.setCurrentDirectory(currentFile);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select a Parley directory.");
		chooser.setApproveButtonText("Open");
		int returnVal = chooser.showOpenDialog(source);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	class SaveAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public SaveAction() {
			putValue(Action.NAME, "Save All");
			// Ctrl+S triggers the same full save as the menu item.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			saveAll();
		}
	}

	class NewSceneAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public NewSceneAction() {
			putValue(Action.NAME, "New Scene");
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// A null reply means the prompt was cancelled; the act is read from the selected
			// top-level tab.
			String scene = JOptionPane.showInputDialog((Component) event.getSource(), "New Scene Name!", "Name", JOptionPane.WARNING_MESSAGE);
			String act = tabs.getTitleAt(tabs.getSelectedIndex());

			if (scene != null) {

				if (scene.matches(Editor.NAME_REGEX)) {
					// The scene folder is created on disk at once, so the scene exists even before
					// anything is saved.
					File sceneFile = new File(currentFile.getAbsolutePath() + "/" + act + "/" + scene);

					if (sceneFile.exists()) {

						JOptionPane.showMessageDialog(null, "A Scene by that name allready exists.", "ERROR!", JOptionPane.ERROR_MESSAGE);
					} else {
						sceneFile.mkdir();
						getSceneTab(act, scene);
					}
				} else {

					JOptionPane.showMessageDialog(null, "That name is invalid. You may only use alpha numerics _ - and space.", "ERROR!",
							JOptionPane.ERROR_MESSAGE);
				}
			}

		}

	}

	class DeleteSceneAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public DeleteSceneAction() {
			putValue(Action.NAME, "Delete Scene");
		}

		/**
		 * Unsaved work is saved before deletion so no editor holds changes for files about to be
		 * removed. JOptionPane.CANCEL_OPTION has the same value as OK_CANCEL_OPTION, so these
		 * prompts show OK and Cancel buttons.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			if (changed) {
				int response = JOptionPane.showConfirmDialog((Component) event.getSource(), "You must save the project first.", "Save First",
						JOptionPane.CANCEL_OPTION);
				if (response != JOptionPane.OK_OPTION) {
					return;
				}

				saveAll();

			}

			String act = Editor.getAct();
			String scene = Editor.getScene();

			int response = JOptionPane.showConfirmDialog((Component) event.getSource(), "<html><h2>Confirm</h2>Are you sure you want to delete scene <b>"
					+ scene + "</b><br> in act <b>" + act + "</b>?<br>This will delete all quests and all dialogs in that scene.<br><h3>This is irreversible.</h3></html>",
					"Delete Scene", JOptionPane.CANCEL_OPTION);
			if (response == JOptionPane.OK_OPTION) {
				deleteScene(act, scene);
			}
		}

	}

	class NewActAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public NewActAction() {
			putValue(Action.NAME, "New Act");
		}

		/**
		 * Saves pending changes first, then asks for a name, validates it, and refuses names whose
		 * folder already exists.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			if (changed) {
				int response = JOptionPane.showConfirmDialog((Component) event.getSource(), "You must save the project first.", "Save First",
						JOptionPane.CANCEL_OPTION);
				if (response != JOptionPane.OK_OPTION) {
					return;
				}

				saveAll();

			}

			String act = JOptionPane.showInputDialog((Component) event.getSource(), "New Act Name!", "Name", JOptionPane.WARNING_MESSAGE);

			if (act != null) {

				if (act.matches(Editor.NAME_REGEX)) {
					File actFile = new File(currentFile.getAbsolutePath() + "/" + act);

					if (actFile.exists()) {

						JOptionPane.showMessageDialog(null, "An Act by that name allready exists.", "ERROR!", JOptionPane.ERROR_MESSAGE);
					} else {
						actFile.mkdir();
						getActTab(act);
					}
				} else {

					JOptionPane.showMessageDialog(null, "That name is invalid. You may only use alpha numerics _ - and space.", "ERROR!",
							JOptionPane.ERROR_MESSAGE);
				}

			}

		}
	}

	class DeleteActAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public DeleteActAction() {
			putValue(Action.NAME, "Delete Act");
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (changed) {
				int response = JOptionPane.showConfirmDialog((Component) event.getSource(), "You must save the project first.", "Save First",
						JOptionPane.CANCEL_OPTION);
				if (response != JOptionPane.OK_OPTION) {
					return;
				}
				saveAll();

			}

			String act = Editor.getAct();

			int response = JOptionPane.showConfirmDialog((Component) event.getSource(),
					"<html><h2>Confirm</h2>Are you sure you want to delete all scenes in act <b>" + act + "</b>?<br>This will delete all quests and all dialogs in that scene."
							+ "<br><h3>This is irreversible.</h3></html>", "Delete Scene", JOptionPane.CANCEL_OPTION);
			if (response == JOptionPane.OK_OPTION) {
				deleteAct(act);
			}
		}

	}

	/**
	 * Ctrl+D creates a dialog in the selected scene. The scene's tab count, which equals its
	 * dialog count, is checked against DIALOG_LIMIT while DEMO_VERSION is true.
	 */
	class NewDialogAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public NewDialogAction() {
			putValue(Action.NAME, "New Dialog");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			String act = tabs.getTitleAt(tabs.getSelectedIndex());
			String scene = getActTab(act).getTitleAt(getActTab(act).getSelectedIndex());

			if (DEMO_VERSION) {
				if (getSceneTab(act, scene).getTabCount() >= DIALOG_LIMIT) {
					showDemoMessage();
					return;
				}
			}

			String dialog = JOptionPane.showInputDialog((Component) event.getSource(), "New Dialog Name!", "Name", JOptionPane.WARNING_MESSAGE);
			if (dialog != null) {
				if (dialog.matches(NAME_REGEX)) {
					File dialogFile = new File(currentFile.getAbsolutePath() + "/" + act + "/" + scene + "/" + dialog + ".ply");

					if (dialogFile.exists()) {

						JOptionPane.showMessageDialog(null, "A Dialog by that name allready exists.", "ERROR!", JOptionPane.ERROR_MESSAGE);
					} else {

						// The editor is built for a file that does not exist yet; the file is
						// written on the next save, which is why somethingChanged marks the
						// project dirty.
						DialogueEditor de = new DialogueEditor(dialogFile);
						dialogEditors.put(act + "\\" + scene + "\\" + dialog, de);
						JTabbedPane tp = getSceneTab(act, scene);
						tp.addTab(dialog, de);
						Dialogue.addDialog(act, scene, de.getDialog());
						Dialogue d = de.getDialog();
						// The name is set after Dialogue.addDialog registers the dialogue.
						d.name = dialog;

						// Fire data changed.
						DialogTableModel dtm = dialogMap.get(act + "\\" + scene);
						dtm.fireTableDataChanged();
						JTable table = dialogTables.get(act + "\\" + scene);
						// Selecting the new last row fires DialogSelectionListener, which brings
						// the new dialog's editor to the front.
						table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
						somethingChanged();

					}
				} else {

					JOptionPane.showMessageDialog(null, "That name is invalid. You may only use alpha numerics _ - and space.", "ERROR!",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	class NewQuestAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public NewQuestAction() {
			putValue(Action.NAME, "New Quest");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
		}

		/**
		 * Ctrl+Q adds a quest to the selected scene's quest table. Names are compared
		 * case-insensitively, so "Intro" and "intro" clash. The quest gets no file until the next
		 * save.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			String act = tabs.getTitleAt(tabs.getSelectedIndex());
			String scene = getActTab(act).getTitleAt(getActTab(act).getSelectedIndex());

			if (DEMO_VERSION) {
				QuestTableModel qtm = questsMap.get(act + "\\" + scene);
				if (qtm.getRowCount() >= QUEST_LIMIT)
				{
					showDemoMessage();
					return;
				}
			}

			String quest = JOptionPane.showInputDialog((Component) event.getSource(), "New Quest Name!", "Name", JOptionPane.WARNING_MESSAGE);

			if (quest != null) {
				if (quest.matches(NAME_REGEX)) {

					QuestTableModel qtm = questsMap.get(act + "\\" + scene);
					for (Quest q : qtm.getQuests()) {
						if (q.name.equalsIgnoreCase(quest)) {
							JOptionPane.showMessageDialog(null, "A quest by that name allready exists.", "ERROR!",
									JOptionPane.ERROR_MESSAGE);
							return;
						}

					}

					Quest q = new Quest();
					q.name = quest;
					qtm.getQuests().add(q);
					qtm.fireTableDataChanged();
					somethingChanged();

				} else {
					JOptionPane.showMessageDialog(null, "That name is invalid. You may only use alpha numerics _ - and space.", "ERROR!",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * One per scene: quests are loaded from the scene folder when the model is created, saveAll
	 * writes them back, and the table shows one name column.
	 */
	static class QuestTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private List<Quest> quests = new ArrayList<Quest>();
		private File baseLocation;

		QuestTableModel(File baseLocation) {
			this.baseLocation = baseLocation;
			loadAll();
		}

		/**
		 * Each quest is written twice: Java-serialised to "<name>.qst", and through Quest.write to
		 * "qst.<name>.txt". An exception is printed and the loop moves on to the next quest, so
		 * one failure does not stop the others.
		 */
		private void saveAll() {
			for (Quest q : quests) {
				try {
					File f = new File(baseLocation.getAbsolutePath() + "/" + q.name + ".qst");
					System.out.println("Saving " + f.getAbsolutePath());
					try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
						oos.writeObject(q);
					}

					f = new File(baseLocation.getAbsolutePath() + "/qst." + q.name + ".txt");
					System.out.println("Saving " + f.getAbsolutePath());
					try (OutputStream os = new FileOutputStream(f)) {
						q.write(os);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		private void loadAll() {
			// Only files accepted by QuestFileFilter are read; each one is deserialised as a
			// Quest, and a file that fails to read is logged and skipped.
			File files[] = baseLocation.listFiles(new QuestFileFilter(this));

			for (File f : files) {
				try (ObjectInputStream fio = new ObjectInputStream(new FileInputStream(f))) {
					Quest q = (Quest) fio.readObject();

					quests.add(q);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		public List<Quest> getQuests() {
			return quests;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return quests.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			return quests.get(row).name;
		}
	}

	/**
	 * Single-column view of a scene's dialogue names; it keeps the list Dialogue.findDialogs
	 * returned, so row count and names follow that list.
	 */
	static class DialogTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private List<Dialogue> dialogs;

		DialogTableModel(String act, String scene) {
			dialogs = Dialogue.findDialogs(act, scene);
		}

		public List<Dialogue> getDialogues() {
			return dialogs;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return dialogs.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			return dialogs.get(row).name;
		}
	}

	class OpenDataView extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public OpenDataView() {
			putValue(Action.NAME, "Open Data View");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.CTRL_DOWN_MASK));
		}

		/**
		 * The data view is created on first use and only shown again afterwards, so it stays bound
		 * to the project folder that was current when it was first opened.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			if (dataView != null) {
				dataView.setVisible(true);
			} else {
				dataView = new DataView(currentFile);
			}
		}
	}
	class RegistrationAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public RegistrationAction() {
			putValue(Action.NAME, "Register");
		}

		/**
		 * Modal form prefilled with the stored email and code; Register starts a CheckRegistration
		 * thread and leaves the form open until that thread hides it.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			final JDialog d = new JDialog(Editor.this);
			final JTextField email = new JTextField(Editor.email, 40);
			final JTextField code = new JTextField(Editor.code, 40);

			JPanel panel = new JPanel(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			panel.add(new JLabel("Email"), gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			panel.add(email, gbc);

			gbc.gridy++;
			gbc.gridx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			panel.add(new JLabel("Product Code"), gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			panel.add(code, gbc);

			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					d.setVisible(false);
				}
			});
			JButton register = new JButton("Register");
			register.addActionListener(new ActionListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					new CheckRegistration(email.getText(), code.getText(), d);
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(cancel);
			buttons.add(register);

			JPanel cpanel = new JPanel(new BorderLayout());
			cpanel.add(panel, BorderLayout.CENTER);
			cpanel.add(buttons, BorderLayout.SOUTH);

			d.setModal(true);
			d.getContentPane().add(cpanel);
			d.setResizable(false);
			d.pack();
			d.setLocationRelativeTo(null);

			d.setVisible(true);
		}
	}

	/**
	 * Checks an email and code pair against the registration web service off the UI thread; the
	 * constructor starts the thread at once, so creating one is enough.
	 */
	class CheckRegistration extends Thread {
		private String email;
		private String code;
		private JDialog dialog;

		public CheckRegistration(String email, String code, JDialog dialog) {
			this.email = email;
			this.code = code;
			this.dialog = dialog;

			start();
		}

		@Override
		public void run() {
			try {
				URL u = new URL("http://downloads.studio.example/testcode.php" + "?" + "email=" + URLEncoder.encode(email, "ISO-8859-1") + "&" + "code="
						+ URLEncoder.encode(code, "ISO-8859-1"));

				HttpURLConnection connection = (HttpURLConnection) u.openConnection();

				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/plain");

				// All response lines are joined without separators, and the result must equal the
				// expected product string exactly for registration to succeed.
				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();

				connection.disconnect();

				if (sb.toString().equals("PAR Parley")) {
					DEMO_VERSION = false;
				} else {
					DEMO_VERSION = true;
				}
				if (DEMO_VERSION) {
					JOptionPane.showMessageDialog(null, "<html>The Email Code combination is not valid.<br />" + sb.toString() + "</html>", "Failure",
							JOptionPane.ERROR_MESSAGE);
				} else {

					Properties p = new Properties();
					p.setProperty("email", email);
					p.setProperty("code", code);

					p.setProperty("product", sb.toString());
					// The lock is encodeLock of email, code and server reply joined by fixed
					// separator strings; initLock recomputes it at startup to check the licence
					// file.
					p.setProperty("lock", encodeLock(email + "AS2D" + code + "^y#" + sb.toString()));

					// Same path that initLock reads at startup.
					File securityFile = new File(os.getHomefolder() + "/Parley/parley.security");

					p.store(new FileOutputStream(securityFile), "Unlocked");

					dialog.setVisible(false);
					JOptionPane.showMessageDialog(null, "<html><b>Congratulations</b><br /><br />Your copy of Parley is registered.</html>", "Success",
							JOptionPane.ERROR_MESSAGE);

					Editor.code=code;
					Editor.email=email;
					
					// Rebuilds the version text from scratch before initVersion appends build
					// details, so the suffix is not added twice.
					Editor.VERSION = "Version " + CODE_VERSION + (DEMO_VERSION ? " Free Edition" : "");
					initVersion();
				}
			} catch (Exception e) {
				e.printStackTrace();
				dialog.setVisible(false);
				JOptionPane.showMessageDialog(null, "Could not connect to the Authentication Server\n" + e.getMessage(), "Failure",
						JOptionPane.ERROR_MESSAGE);
			}

		}
	}

	class AboutAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public AboutAction() {
			putValue(Action.NAME, "About");
		}

		/**
		 * Shows a modal about box whose links open in the system browser when desktop browsing is
		 * supported; otherwise clicks do nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			final JEditorPane jep = new JEditorPane(
					"text/html",
					"<html><body>" + "<center>" + "<img src=\"" + ClassLoader.getSystemResource("images/logo.png") + "\"/>" + "<br><i>" + VERSION + "</i>"
							+ "<br>" + "(c) 2013 Example Studio" + "<br>" + "<a href=\"http://www.studio.example\">www.studio.example</a>" + "<br>"
							+ "<a href=\"http://www.studio.example/parley.html\">www.studio.example/parley.html</a>" + "</center>" + "</body></html>");
			jep.setEditable(false);
			jep.setOpaque(false);
			jep.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent hle) {
					if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
						Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

						if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
							try {
								desktop.browse(hle.getURL().toURI());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			JDialog d = new JDialog(Editor.this);
			d.setModal(true);
			d.getContentPane().add(jep);
			d.setResizable(false);
			d.setSize(600, 350);
			d.setLocationRelativeTo(null);
			d.setVisible(true);
		}
	}

	private static Properties options = new Properties();

	/**
	 * Explains the free-edition limits, quoting the same constants the New actions enforce. It is
	 * owned by the static editor frame and beeps before the modal dialog blocks.
	 */
	public static void showDemoMessage() {

		final JEditorPane jep = new JEditorPane(
				"text/html",
				"<html><body>"
						+ "<center>"
						+ "<img src=\"" + ClassLoader.getSystemResource("images/logo.png") + "\"/>"
						+ "<br><i>" + VERSION + "</i>"
						+ "<br>"
						+ "(c) 2013 Example Studio"
						+ "<br>"
						+ "<br><b>The Free edition is limited to <br></b>"
						+ "No more then " + DIALOG_LIMIT + " Dialogs per Scene<br>"
						+ "No more then " + CONVERSATION_LIMIT + " Conversations per Dialog<br>"
						+ "No more then " + OPTION_LIMIT + " Options per Conversation<br>"
						+ "No more then " + QUEST_LIMIT + " Quests per scene<br>"
						+ "No more then " + OBJECTIVE_LIMIT + " Objectives per Quest<br>"
						+ "<br>"
						+ "<i>Additionally the Parley Unity files will only be written out<br>"
						+ "for the first <b>2 scenes in the 1st act.</b><i><br>"
						+ "<br>"
						+ "You can purchase the Full edition at<br>"
						+ "<a href=\"http://www.studio.example/parley.html\">www.studio.example/parley.html</a>"
						+ "</center>"
						+ "</body></html>");
		jep.setEditable(false);
		jep.setOpaque(false);
		jep.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
					Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

					if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
						try {
							desktop.browse(hle.getURL().toURI());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		JDialog d = new JDialog(editor);
		d.setTitle("Free Edition Limitations");
		d.setModal(true);
		d.getContentPane().add(jep);
		d.setResizable(false);
		d.setSize(600, 560);
		d.setLocationRelativeTo(null);
		Toolkit.getDefaultToolkit().beep();
		d.setVisible(true);
	}

	/**
	 * Derives a repeatable string from s: a Random seeded with s.hashCode yields 256 ints, and
	 * each absolute value is appended in base 36. Equal inputs always give equal output, which is
	 * what the licence comparison in initLock depends on.
	 */
	private static String encodeLock(String s) {
		
		Random r = new Random(s.hashCode());
		StringBuffer sb = new StringBuffer();
		for (int t = 0; t < 256; t++) {
			sb.append(Integer.toString(Math.abs((r.nextInt())), 36));
		}

		return sb.toString();
	}
	
	/**
	 * Picks the OS from substrings of the lower-cased "os.name" property, testing in order "win",
	 * then "mac", then "nix", "nux" or "aix"; for example "Linux" matches "nux". Anything else
	 * falls back to Other.
	 */
	private static void workOutOs(){
		String osName = System.getProperty("os.name").toLowerCase(); 
		if (osName.indexOf("win") != -1){
			os=OS.Windows;
			System.out.println("This is Windows");
		}else if (osName.indexOf("mac") != -1){
			os=OS.Mac;
			System.out.println("This is Mac");
		} else if (osName.indexOf("nix") != -1 || osName.indexOf("nux") != -1 || osName.indexOf("aix") != -1) {
			os=OS.Linux;
			System.out.println("This is Unix or Linux");
		} else {
			os=OS.Other;
			System.out.println("Your OS is not support!!");
		} 
	}
	
	/**
	 * While DEMO_VERSION is true, the licence file is not read and VERSION is reset without the
	 * edition suffix. Otherwise the stored lock is compared with a freshly computed one and a
	 * mismatch turns on demo mode. A missing lock property throws NullPointerException, which the
	 * catch only logs, leaving DEMO_VERSION unchanged.
	 */
	private static void initLock(){
		if(DEMO_VERSION){
			VERSION=  "Version " + CODE_VERSION ;
			return;
		}
		File securityFile = new File(os.getHomefolder() + "/Parley/parley.security");
		try {

			if (securityFile.exists()) {
				Properties p = new Properties();
				p.load(new FileInputStream(securityFile));

				email = p.getProperty("email");
				code = p.getProperty("code");
				String product = p.getProperty("product");
				String lock = p.getProperty("lock");

				DEMO_VERSION = !lock.equals(encodeLock(email + "AS2D" + code + "^y#" + product));

				VERSION = "Version " + CODE_VERSION + (DEMO_VERSION ? " Free Edition" : "");
			}
		} catch (Exception inf) {
			inf.printStackTrace();

		}
	}

	/**
	 * Appends " Developer Build" when build.properties is not on the classpath; otherwise it
	 * appends the revision and build number from it. A missing key appears as the text "null".
	 */
	private static void initVersion() {
		// determine build and revision
		InputStream input = ClassLoader.getSystemResourceAsStream("build.properties");

		if (input == null) {
			VERSION = VERSION + " Developer Build";
		} else {
			try {
				Properties buildProperties = new Properties();
				buildProperties.load(input);
				input.close();

				VERSION = VERSION + " rev " + buildProperties.get("env.SVN_REVISION") + "  build " + buildProperties.get("env.BUILD_NUMBER");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		try {
			// Set before any component is created so every later frame and dialog uses this look
			// and feel.
			UIManager.setLookAndFeel(new NimRODLookAndFeel());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Order matters: initLock needs os for the licence path, and initVersion appends to the
		// VERSION that initLock sets.
		workOutOs();
		initLock();
		initVersion();
		
		// the icon
		List<Image> icons = new ArrayList<Image>();
		try {
			icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon256.png"))); 
			icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon64.png")));
			icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon48.png")));
			icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon32.png")));
			icons.add(ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("images/Icon16.png")));
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Launch with two arguments: the project folder, created if missing, and the folder that
		// holds the dictionary.
		if (args != null && args.length >= 2) {
			currentFile = new File(args[0]);

			if (!currentFile.exists()) {
				currentFile.mkdirs();
			}
			try{
				File f = new File(args[1] + "/Dictionary/En/dictionary_en.ortho");
				if(f.exists()){
					SpellChecker.registerDictionaries(f.toURI().toURL(), "en", "en");
				}else{
					JOptionPane.showMessageDialog(null,
							"Could not load language dictionary at \n"
							+ f.getAbsolutePath() +"\n spell checking will be disabled."
							, "Warning", JOptionPane.ERROR_MESSAGE);
				}
			}catch(Exception e){
				e.printStackTrace();
				
			}
		
		} else {
			// Without those arguments the Unity build refuses to start; other builds reuse the
			// last project folder from "parley.properties" as the chooser's start, then remember
			// the new choice.
			if (UNITY_VERSION) {
				JOptionPane.showMessageDialog(null, "Parley must be launched from within Unity.", "Startup Error!",
						JOptionPane.ERROR_MESSAGE);
				System.exit(-1);
			} else {
				File optionFile = new File(os.getHomefolder() + "/Parley/parley.properties");
				
				if (optionFile.exists()) {
					try {
						InputStream input = new FileInputStream(optionFile);
						options.load(input);
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (options.containsKey("currentFile")) {
					currentFile = new File(options.getProperty("currentFile"));
				}
				currentFile = pickFile(null);

				if (currentFile != null) {
					try {
						OutputStream output = new FileOutputStream(optionFile);
						options.setProperty("currentFile", currentFile.getAbsolutePath());
						options.store(output, "Configuration details for Parley.");

						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				try{
					// Looks in the OS data folder first, then under the working directory; if
					// neither has the dictionary, spell checking stays off after a warning.
					File f = new File(os.getDatafolder() + "/Dictionary/En/dictionary_en.ortho");
					if(!f.exists()){
						f = new File("./Dictionary/En/dictionary_en.ortho");
					}
					if(f.exists()){
						SpellChecker.registerDictionaries(f.toURI().toURL(), "en", "en");
					}else{
						JOptionPane.showMessageDialog(null,
								"Could not load language dictionary at \n"
								+ f.getAbsolutePath() +"\n spell checking will be disabled."
								, "Warning", JOptionPane.ERROR_MESSAGE);
					}
				}catch(Exception e){
					e.printStackTrace();
					
				}
			}
		}

		// A cancelled chooser leaves currentFile null and main returns without opening a window.
		if (currentFile != null) {
			editor = new Editor();
			editor.setIconImages(icons);
			editor.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			editor.setExtendedState(JFrame.MAXIMIZED_BOTH);
			// Loading runs before the frame is shown, so every act, scene and dialog tab exists
			// when it first appears.
			editor.load(currentFile);

			editor.setVisible(true);
			
			for (JTable dtable : dialogTables.values()) {
				if (dtable.getRowCount() > 0) {
					// Selecting the first row fires DialogSelectionListener so an editor is
					// showing at start.
					dtable.setRowSelectionInterval(0, 0);
				}
			}

		}

	}

	class DialogSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			String act = tabs.getTitleAt(tabs.getSelectedIndex());
			JTabbedPane actTab = getActTab(act);
			String scene = actTab.getTitleAt(actTab.getSelectedIndex());
			JTabbedPane sceneTab = getSceneTab(act, scene);

			int[] rows = dialogTables.get(act + "\\" + scene).getSelectedRows();

			List<Dialogue> dialogues = dialogMap.get(act + "\\" + scene).getDialogues();

			if (rows != null && rows.length > 0) {
				sceneTab.setSelectedIndex(rows[0]);

				DialogueEditor de = dialogEditors.get(act + "\\" + scene + "\\" + sceneTab.getTitleAt(rows[0]));

				List<Dialogue> dl = new ArrayList<Dialogue>();

				for (int t : rows) {
					dl.add(dialogues.get(t));
				}

				de.setDialogues(dl);
			}
			Editor.this.repaint();
		}
	}

	/**
	 * Colours selected rows in painting order: a selected row at or above the last one painted
	 * restarts the count at 0, and each later selected row moves one step through
	 * Conversation.conversationBackgrounds. Example: with rows 2, 4 and 5 selected and painted top
	 * to bottom, they get colours 0, 1 and 2.
	 */
	class DialogTableCell extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts at Integer.MAX_VALUE so the first selected row painted always resets the count to
		 * 0.
		 */
		private int lastselected = Integer.MAX_VALUE;
		private int currentRow = 0;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (isSelected) {
				if (lastselected >= row) {
					lastselected = row;
					currentRow = 0;
				} else if (lastselected < row) {
					lastselected = row;
					currentRow++;
				}

				c.setBackground(Conversation.conversationBackgrounds[currentRow % Conversation.conversationBackgrounds.length]);
				c.setForeground(Color.white);
			} else {
				c.setBackground(Color.white);
				c.setForeground(Color.black);
			}
			return c;
		}
	}
}
