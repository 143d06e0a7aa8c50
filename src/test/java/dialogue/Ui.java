package dialogue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the editor as a user would: menu items, canvas mouse events and the Delete key go to the
 * event thread, and the test thread answers the modal dialogs they open. Surefire gives each test
 * class its own JVM, so each class starts the editor once on its own folder.
 */
class Ui {
	static final File HOST = new File("target/host");
	static final int LEFT = MouseEvent.BUTTON1, RIGHT = MouseEvent.BUTTON3;
	static File root;
	private static final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());

	/** Starts the editor on a new folder with the engine's data folder, as the engine does. */
	static void start() throws Exception {
		if (root == null) {
			root = Files.createTempDirectory("dialogues").toFile();
			Editor.main(new String[] { root.getPath(), HOST.getPath() });
			edt(() -> Editor.editor.setSize(1200, 900));
		}
	}

	/** Starts another editor in a class loader of its own, so none of this JVM's static state is shared. */
	static Thread fresh(String... args) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String p : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			urls.add(new File(p).toURI().toURL());
		Method main = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()).loadClass("dialogue.Editor")
				.getMethod("main", String[].class);
		Thread t = new Thread(() -> {
			try {
				main.invoke(null, (Object) args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	/** The window of an editor started by fresh. */
	static JFrame frame(File folder) throws Exception {
		return waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && !(f instanceof Editor) && f.getTitle().equals("Parley " + folder.getAbsolutePath()))
					return (JFrame) f;
			return null;
		});
	}

	static <T> T edt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> x = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				x.set(e);
			}
		});
		if (x.get() != null)
			throw x.get();
		return r.get();
	}

	interface Step {
		void run() throws Exception;
	}

	static void edt(Step s) throws Exception {
		edt(() -> {
			s.run();
			return null;
		});
	}

	/** Waits until the condition, checked on the event thread, gives something other than null or false. */
	static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		T t = edt(c);
		for (; t == null || Boolean.FALSE.equals(t); t = edt(c)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
		return t;
	}

	static void menu(String menu, String item) {
		SwingUtilities.invokeLater(() -> {
			JMenuBar bar = Editor.editor.getJMenuBar();
			for (int m = 0; m < bar.getMenuCount(); m++) {
				JMenu jm = bar.getMenu(m);
				for (int i = 0; jm.getText().equals(menu) && i < jm.getItemCount(); i++)
					if (jm.getItem(i).getText().equals(item))
						jm.getItem(i).doClick(0);
			}
		});
	}

	/** The next modal dialog that shows. */
	static JDialog dialog() throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((Dialog) w).isModal() && seen.add(w))
					return (JDialog) w;
			return null;
		});
	}

	/** Answers the next dialog: types the text into its first field (unless null), presses the button, and gives back what it said. */
	static String answer(String text, String button) throws Exception {
		JDialog d = dialog();
		String said = edt(() -> d.getTitle() + text(d));
		if (text != null)
			edt(() -> all(d, JTextComponent.class).stream().filter(JTextComponent::isEditable).findFirst().get().setText(text));
		press(d, button);
		return said;
	}

	/** Closes the next dialog as the user closes a window, and gives back what it said. */
	static String dismiss() throws Exception {
		JDialog d = dialog();
		String said = edt(() -> d.getTitle() + text(d));
		edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		sync();
		return said;
	}

	static void press(Container c, String button) throws Exception {
		edt(() -> all(c, AbstractButton.class).stream().filter(b -> button.equals(b.getText())).findFirst().get().doClick(0));
		sync();
	}

	static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (JLabel l : all(c, JLabel.class))
			sb.append(' ').append(l.getText());
		for (JEditorPane p : all(c, JEditorPane.class))
			sb.append(' ').append(p.getText());
		return sb.toString();
	}

	/** Lets the event thread finish what is queued. */
	static void sync() throws Exception {
		edt(() -> {
		});
	}

	static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				found.addAll(all(k, type));
		return found;
	}

	static void newAct(String act) throws Exception {
		menu("File", "Save All");
		menu("Dialog", "New Act");
		answer(act, "OK");
	}

	static void newScene(String scene) throws Exception {
		menu("Dialog", "New Scene");
		answer(scene, "OK");
	}

	static void select(String act, String scene) throws Exception {
		edt(() -> {
			JTabbedPane tabs = all(Editor.editor.getContentPane(), JTabbedPane.class).get(0);
			tabs.setSelectedIndex(tabs.indexOfTab(act));
			JTabbedPane acts = (JTabbedPane) tabs.getSelectedComponent();
			if (scene != null)
				acts.setSelectedIndex(acts.indexOfTab(scene));
		});
	}

	/** A new act holding a new scene, both selected. */
	static void scene(String act, String scene) throws Exception {
		newAct(act);
		select(act, null);
		newScene(scene);
		select(act, scene);
	}

	static void newDialog(String name) throws Exception {
		menu("Dialog", "New Dialog");
		answer(name, "OK");
	}

	/** Starts the editor if need be and adds an act, a scene and a dialog; gives the dialog that the canvas shows. */
	static Dialogue canvasWith(String act, String scene, String dialog) throws Exception {
		start();
		scene(act, scene);
		newDialog(dialog);
		return canvas().getDialogues().get(0);
	}

	static void newQuest(String name) throws Exception {
		menu("Dialog", "New Quest");
		answer(name, "OK");
	}

	/** The scene's dialog table ("Dialog") or quest table ("Quest"), in the given window. */
	static JTable table(Container window, String header) {
		for (JTable t : all(window, JTable.class))
			if (t.isShowing() && header.equals(t.getColumnModel().getColumn(0).getHeaderValue()))
				return t;
		return null;
	}

	static List<Object> rows(JTable t) {
		List<Object> r = new ArrayList<Object>();
		for (int i = 0; i < t.getRowCount(); i++)
			r.add(t.getValueAt(i, 0));
		return r;
	}

	static DialoguePanel canvas() throws Exception {
		return edt(() -> all(Editor.editor.getContentPane(), DialoguePanel.class).stream().filter(Component::isShowing).findFirst().get());
	}

	static Component view() throws Exception {
		return ((JScrollPane) canvas().getComponent(0)).getViewport().getView();
	}

	static void mouse(int id, int button, int modifiers, int clicks, int x, int y) throws Exception {
		Component v = view();
		SwingUtilities.invokeLater(() -> {
			// what the user sees is drawn first: drawing sizes the nodes that clicks hit
			((JComponent) v).paintImmediately(0, 0, 1, 1);
			v.dispatchEvent(new MouseEvent(v, id, System.currentTimeMillis(), modifiers, x, y, x, y, clicks, false, button));
		});
	}

	static void doubleClick(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, 1, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, 1, x, y);
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 0, 2, x, y);
	}

	static void drag(int button, int modifiers, int x1, int y1, int x2, int y2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, button, modifiers, 1, x1, y1);
		mouse(MouseEvent.MOUSE_DRAGGED, button, modifiers, 0, x2, y2);
		mouse(MouseEvent.MOUSE_DRAGGED, button, modifiers, 0, x2, y2);
		mouse(MouseEvent.MOUSE_RELEASED, button, modifiers, 1, x2, y2);
		sync();
	}

	static void click(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, 1, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, 1, x, y);
		sync();
	}

	/** The Delete key, through the canvas's own key binding. */
	static void deleteKey() throws Exception {
		DialoguePanel p = canvas();
		SwingUtilities.invokeLater(() -> SwingUtilities.processKeyBindings(
				new KeyEvent(p, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		sync();
	}
}
