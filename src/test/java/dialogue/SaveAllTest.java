/*
 * Checks that Save All writes a .ply file for each dialog and a .qst file for each quest, each
 * with a text export, and that a second editor loaded in its own class loader on the same folder
 * lists them. Deleting the dialog and the quest with the Delete key removes both of their files. A
 * second test writes two options to one stream and reads them back in order.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class SaveAllTest {
	@Test
	void saveWritesBothFilesAndARestartLoadsThem() throws Exception {
		Ui.start();
		Ui.scene("Save Act", "Save Scene");
		Ui.newDialog("Greeting");
		Ui.newQuest("Find Ring");
		Ui.menu("File", "Save All");
		Ui.sync();

		File scene = new File(Ui.root, "Save Act/Save Scene");
		assertTrue(new File(scene, "Greeting.ply").isFile());
		assertTrue(new File(scene, "Find Ring.qst").isFile());
		// The export of a new dialog with one conversation and no options, compared as a whole.
		assertEquals("1\n[\n0\n-1\n\n\n!_@~~@_!\n\n!_@~~@_!\nfalse\nfalse\n\n0\n\n\ntrue\n0\n]\n",
				Files.readString(new File(scene, "ply.Greeting.txt").toPath()));
		assertEquals("Find Ring\n\n!_@~~@_!\n\n!_@~~@_!\n\n!_@~~@_!\n0\n0\n\n0\n\n0\n",
				Files.readString(new File(scene, "qst.Find Ring.txt").toPath()));

		// The second editor runs in its own class loader, so the static editor of this JVM is left
		// as it was.
		Ui.fresh(Ui.root.getPath(), Ui.HOST.getPath());
		// Waits for a showing frame with the folder in its title, skipping the first editor's
		// frame.
		JFrame restarted = Ui.frame(Ui.root);
		Ui.edt(() -> {
			JTabbedPane tabs = Ui.all(restarted.getContentPane(), JTabbedPane.class).get(0);
			assertEquals("Save Act", tabs.getTitleAt(0));
			assertEquals("Save Scene", ((JTabbedPane) tabs.getComponentAt(0)).getTitleAt(0));
			assertEquals(List.of("Greeting"), Ui.rows(Ui.table(restarted, "Dialog")));
			assertEquals(List.of("Find Ring"), Ui.rows(Ui.table(restarted, "Quest")));
			// Disposing the second frame leaves the later steps to act only on the first editor.
			restarted.dispose();
		});

		// Delete key on the first conversation deletes the dialog, after confirm.
		Ui.click(100, 60);
		Ui.deleteKey();
		Ui.answer(null, "OK");
		assertFalse(new File(scene, "Greeting.ply").exists());
		assertFalse(new File(scene, "ply.Greeting.txt").exists());

		// Delete key on the quest, drawn on the canvas once its row is selected, deletes it.
		Ui.newDialog("Farewell");
		Ui.edt(() -> Ui.table(Editor.editor, "Quest").setRowSelectionInterval(0, 0));
		// The quest is drawn only once the row selection is handled, so this waits until the
		// canvas finds a node at (10, 10).
		Ui.waitFor(() -> Ui.canvas().getDialogues().get(0).find(10, 10) != null);
		Ui.click(10, 10);
		Ui.deleteKey();
		// Two prompts are answered with OK before the quest's files go.
		Ui.answer(null, "OK");
		Ui.answer(null, "OK");
		assertFalse(new File(scene, "Find Ring.qst").exists());
		assertFalse(new File(scene, "qst.Find Ring.txt").exists());
	}

	@Test
	void anOptionReadsBackWhatItWrote() throws Exception {
		// Only across names a destination dialog, so both a set and a null name are read back.
		Option across = new Option("Leave", 2, false, 0), here = new Option("Stay", 1, true, 1);
		across.destinationDialogName = "Side";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		across.write(out);
		here.write(out);
		// Both options share one stream, so each read must take exactly its own lines for the
		// second option to come back right.
		LineNumberReader in = new LineNumberReader(new StringReader(out.toString()));
		for (Option o : List.of(across, here)) {
			Option back = new Option();
			back.read(in);
			// String.valueOf turns a null name into "null", because List.of rejects null elements.
			assertEquals(List.of(o.text, o.destinationId, String.valueOf(o.destinationDialogName), o._available),
					List.of(back.text, back.destinationId, String.valueOf(back.destinationDialogName), back._available));
		}
	}
}
