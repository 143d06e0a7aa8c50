/*
 * Checks startup from a folder laid out as act and scene folders: the title, the tabs, the dialog
 * and quest tables, a file that does not read as a dialog, a missing dictionary, and the About
 * box. The first test writes its files and then calls Editor.main directly; the second starts a
 * separate editor through Ui.fresh with an empty engine folder.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startShowsTheFoldersActsScenesDialogsAndQuests() throws Exception {
		File root = Files.createTempDirectory("dialogues").toFile();
		File scene = new File(root, "First Act/First Scene");
		scene.mkdirs();
		// Writes a readable dialog through the editor's own save, unlike the broken file written
		// next to it.
		new DialogueEditor(new File(scene, "Opening.ply")).save();
		File broken = new File(scene, "Broken.ply");
		Files.writeString(broken.toPath(), "not a dialog");
		Quest quest = new Quest();
		quest.name = "Rescue";
		// A quest file holds the Quest object in Java serialization.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(scene, "Rescue.qst")))) {
			out.writeObject(quest);
		}

		// The second argument is the engine's data folder, the one that holds the dictionary.
		Editor.main(new String[] { root.getPath(), Ui.HOST.getPath() });
		Ui.edt(() -> {
			// The window title carries the folder's absolute path.
			assertEquals("Parley " + root.getAbsolutePath(), Editor.editor.getTitle());
			JTabbedPane tabs = Ui.all(Editor.editor.getContentPane(), JTabbedPane.class).get(0);
			assertEquals("First Act", tabs.getTitleAt(0));
			assertEquals("First Scene", ((JTabbedPane) tabs.getComponentAt(0)).getTitleAt(0));
			assertEquals(List.of("Opening"), Ui.rows(Ui.table(Editor.editor, "Dialog")));
			assertEquals(List.of("Rescue"), Ui.rows(Ui.table(Editor.editor, "Quest")));
			assertEquals("Opening", Ui.canvas().getDialogues().get(0).name);
		});
		// a file that does not read as a dialog is left out, and Save All leaves it as it was
		Ui.menu("File", "Save All");
		Ui.sync();
		assertEquals("not a dialog", Files.readString(broken.toPath()));
	}

	@Test
	void withoutTheDictionaryAWarningShowsAndTheEditorStillOpens() throws Exception {
		// The "new" folder does not exist yet; the checks below show that startup creates it.
		File root = new File(Files.createTempDirectory("dialogues").toFile(), "new");
		// The empty engine folder has no dictionary, so a warning comes first, and the editor
		// still opens after OK.
		Ui.fresh(root.getPath(), Files.createTempDirectory("engine").toString());
		assertTrue(Ui.answer(null, "OK").contains("Could not load language dictionary"));
		assertTrue(Ui.frame(root).isShowing());
		assertTrue(root.isDirectory());
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		Ui.start();
		Ui.menu("About", "About");
		// The About box text includes the version string.
		assertTrue(Ui.dismiss().contains("Version 1.1.1"));
	}
}
