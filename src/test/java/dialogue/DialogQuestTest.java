/*
 * Checks New Dialog and New Quest: the names listed in the scene's tables, the refusal of invalid
 * and duplicate names, and the free edition cap of three dialogs and two quests for each scene.
 * Each test makes its own act and scene in the shared editor.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogQuestTest {
	static final String LIMITS = "Free Edition Limitations";

	@BeforeAll
	static void start() throws Exception {
		Ui.start();
	}

	/**
	 * Gives the first-column value of every row in the table whose header matches.
	 */
	static List<Object> rows(String table) throws Exception {
		return Ui.edt(() -> Ui.rows(Ui.table(Editor.editor, table)));
	}

	@Test
	void newDialogUpToTheFreeEditionsLimit() throws Exception {
		Ui.scene("Dialog Act", "Dialog Scene");
		Ui.newDialog("Hello");
		assertEquals(List.of("Hello"), rows("Dialog"));
		// A new dialog is shown on the canvas with one conversation.
		assertEquals(1, Ui.canvas().getDialogues().get(0).conversations.size());
		assertEquals("Hello", Ui.canvas().getDialogues().get(0).name);

		Ui.menu("Dialog", "New Dialog");
		Ui.answer("Hello!", "OK");
		assertTrue(Ui.answer(null, "OK").contains("That name is invalid."));
		Ui.menu("File", "Save All");
		Ui.menu("Dialog", "New Dialog");
		Ui.answer("Hello", "OK");
		assertTrue(Ui.answer(null, "OK").contains("A Dialog by that name allready exists."));

		Ui.newDialog("Second");
		Ui.newDialog("Third");
		assertEquals(List.of("Hello", "Second", "Third"), rows("Dialog"));
		Ui.menu("Dialog", "New Dialog");
		// Past the cap, no name prompt opens; only the limit message shows, and it is closed as a
		// window.
		assertTrue(Ui.dismiss().contains(LIMITS));
		assertEquals(3, rows("Dialog").size());
	}

	@Test
	void newQuestUpToTheFreeEditionsLimit() throws Exception {
		Ui.scene("Quest Act", "Quest Scene");
		Ui.newQuest("Find Ring");
		assertEquals(List.of("Find Ring"), rows("Quest"));

		Ui.menu("Dialog", "New Quest");
		// "find ring" is refused against "Find Ring", so the duplicate check ignores case.
		Ui.answer("find ring", "OK");
		assertTrue(Ui.answer(null, "OK").contains("A quest by that name allready exists."));

		Ui.newQuest("Slay Dragon");
		Ui.menu("Dialog", "New Quest");
		// The third quest is refused, and the list keeps the two already made.
		assertTrue(Ui.dismiss().contains(LIMITS));
		assertEquals(List.of("Find Ring", "Slay Dragon"), rows("Quest"));
	}
}
