/*
 * Swing panel that edits a dialogue file: the constructor loads the file, then adds the drawing
 * panel. load deserializes one Dialogue through a class filter, or makes a new one with a single
 * conversation when the file is missing. Index 0 of the list is the dialogue that save writes,
 * both as text and as a serialized file. setDialogues replaces the list and stamps each
 * conversation and option with its dialogue's position.
 */
package dialogue;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class DialogueEditor extends JPanel {
	private static final long serialVersionUID = 1L;
	private List<Dialogue> dialogs = new ArrayList<Dialogue>();
	private DialoguePanel dialoguePanel = new DialoguePanel(dialogs);
	private File file;
	public DialogueEditor(File file) {
		super(new BorderLayout());
		this.file = file;
		load();
		build();
	}
	/**
	 * The third dialogue in dl stamps dialogNumber 2 on its conversations and options.
	 */
	public void setDialogues(List<Dialogue> dl) {
		dialogs.clear();
		int count = 0;
		for (Dialogue d : dl) {
			dialogs.add(d);
			for (Conversation c : d.conversations) {
				c.dialogNumber = count;
				for (Option o : c.options)
					o.dialogNumber = count;
			}
			count++;
		}
		dialoguePanel.setDialogue(dialogs);
	}
	public Dialogue getDialog() {
		return dialogs.get(0);
	}
	public File getFile() {
		return file;
	}
	private void build() {
		add(dialoguePanel, BorderLayout.CENTER);
	}
	/**
	 * Clears the list and adds exactly one entry at the end, whichever branch runs.
	 */
	public void load() {
		dialogs.clear();
		Dialogue dialog = null;
		if (file.exists()) {
			try (ObjectInputStream ois = openDialogueStream(file)) {
				dialogs.clear();
				dialog = (Dialogue)ois.readObject();
				// Drops the last four characters of the file name, so "intro.ply" gives "intro".
				dialog.name = file.getName().substring(0, file.getName().length()-4);
				dialoguePanel.setDialogue(dialogs);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}				
		} else {
			// A missing file gives a new dialogue with one conversation at (50, 50) and no name.
			dialog = new Dialogue();
			dialog.createConversation(50, 50);
		}
		dialogs.add(dialog);
	}
	/**
	 * Strips array "[" marks and the "L...;" wrapper, so "[Ljava.lang.String;" is checked as
	 * "java.lang.String". It allows single-letter primitive codes and names under dialogue.,
	 * java.util. or java.awt.. It also allows classes directly in java.lang: "java.lang." is 10
	 * characters, so a further dot, as in java.lang.reflect.Proxy, is refused. A refused name
	 * throws InvalidClassException, which load catches as an IOException.
	 */
	private static ObjectInputStream openDialogueStream(File file) throws IOException {
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String n = desc.getName();
				while (n.startsWith("["))
					n = n.substring(1);
				if (n.startsWith("L") && n.endsWith(";"))
					n = n.substring(1, n.length()-1);
				boolean permitted = n.length()<=1
						|| n.startsWith("dialogue.")
						|| n.startsWith("java.util.")
						|| n.startsWith("java.awt.")
						|| (n.startsWith("java.lang.") && n.indexOf('.', 10)<0);
				if (!permitted)
					throw new InvalidClassException(desc.getName(), "Unexpected class in dialogue file");
				return super.resolveClass(desc);
			}
		};
	}
	/**
	 * For "x.txt", text goes to x.txt and the serialized form to x.ply. Otherwise "/d/intro.ply"
	 * writes text to "/d/ply.intro.txt" and the serialized form to "/d/intro.ply".
	 */
	public void save() {
		File textFile = file, plyFile = file;
		String name = textFile.getAbsolutePath();
		if (name.toLowerCase().endsWith(".txt")) {
			plyFile = new File(name.substring(0, name.length()-4)+".ply");
		} else {
			String fn = name.substring(0, name.length()-4)+".txt";
			// With no separator lastSlash is -1, so the "ply." prefix goes at the start of the
			// name.
			int lastSlash = fn.lastIndexOf(File.separator);
			textFile = new File(fn.substring(0, lastSlash+1)+"ply."+fn.substring(lastSlash+1));
		}
		// Set before writing, so later saves target the .ply path even if this one fails.
		file = plyFile;
		try {
			try (FileOutputStream textOutput = new FileOutputStream(textFile)) {
				dialogs.get(0).write(textOutput);
			}
			dialoguePanel.repaint();
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(plyFile))) {
				oos.writeObject(dialogs.get(0));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
