/*
 * Checks that acts and scenes made and deleted through the Dialog menu appear and vanish both as
 * folders under the project root and as tabs in the editor. Each step opens a modal dialog, and
 * the test answers it with the text and button a user would. The editor starts once per class, so
 * both tests share one project folder and use different act names to keep apart.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActSceneTest {
	/**
	 * Shown in the error dialog that follows a name with a character such as '/' or '*'.
	 */
	static final String INVALID = "That name is invalid.";

	@BeforeAll
	static void start() throws Exception {
		Ui.start();
	}

	static JTabbedPane acts() throws Exception {
		// A depth-first walk of the content pane finds the act tabs first; each act tab holds a
		// nested JTabbedPane of scenes.
		return Ui.edt(() -> Ui.all(Editor.editor.getContentPane(), JTabbedPane.class).get(0));
	}

	static int count(JTabbedPane tabs, String title) throws Exception {
		// indexOfTab gives -1 for a missing title, so the result is 0 when absent and 1 when the
		// title is the first tab.
		return Ui.edt(() -> tabs.indexOfTab(title) + 1);
	}

	@Test
	void newActAndDeleteAct() throws Exception {
		Ui.newAct("Act One");
		assertTrue(new File(Ui.root, "Act One").isDirectory());
		assertEquals(1, count(acts(), "Act One"));

		Ui.menu("Dialog", "New Act");
		// The name prompt is answered first, and the error dialog that follows is answered next
		// with OK, its text checked.
		Ui.answer("Act/One", "OK");
		assertTrue(Ui.answer(null, "OK").contains(INVALID));
		Ui.menu("Dialog", "New Act");
		Ui.answer("Act One", "OK");
		assertTrue(Ui.answer(null, "OK").contains("An Act by that name allready exists."));

		// A null scene only switches the act tab, which Delete Act works on.
		Ui.select("Act One", null);
		Ui.menu("Dialog", "Delete Act");
		assertTrue(Ui.answer(null, "OK").contains("delete all scenes in act <b>Act One</b>"));
		assertFalse(new File(Ui.root, "Act One").exists());
		assertEquals(0, count(acts(), "Act One"));
	}

	@Test
	void newSceneAndDeleteScene() throws Exception {
		Ui.scene("Act Two", "Scene One");
		assertTrue(new File(Ui.root, "Act Two/Scene One").isDirectory());
		JTabbedPane scenes = Ui.edt(() -> (JTabbedPane) acts().getSelectedComponent());
		assertEquals(1, count(scenes, "Scene One"));

		Ui.menu("Dialog", "New Scene");
		Ui.answer("Scene*", "OK");
		assertTrue(Ui.answer(null, "OK").contains(INVALID));
		Ui.menu("Dialog", "New Scene");
		Ui.answer("Scene One", "OK");
		assertTrue(Ui.answer(null, "OK").contains("A Scene by that name allready exists."));

		// closing the save-first prompt backs out of the deletion
		Ui.newDialog("Talk");
		Ui.menu("Dialog", "Delete Scene");
		assertTrue(Ui.dismiss().contains("You must save the project first."));
		// Closing the prompt saves nothing, so the project is still marked as changed.
		assertTrue(Editor.editor.isChanged());

		Ui.menu("Dialog", "Delete Scene");
		// This OK answers the save-first prompt, and the next one confirms the deletion.
		Ui.answer(null, "OK");
		assertTrue(Ui.answer(null, "OK").contains("delete scene <b>Scene One</b>"));
		assertFalse(new File(Ui.root, "Act Two/Scene One").exists());
		assertEquals(0, count(scenes, "Scene One"));

		// a new scene of the same name starts empty, and Save All writes none of the deleted dialogs back
		Ui.newScene("Scene One");
		Ui.select("Act Two", "Scene One");
		assertEquals(List.of(), Ui.edt(() -> Ui.rows(Ui.table(Editor.editor, "Dialog"))));
		Ui.menu("File", "Save All");
		// Waits until the event thread finishes the save before the folder is checked.
		Ui.sync();
		assertFalse(new File(Ui.root, "Act Two/Scene One/Talk.ply").exists());
	}
}
