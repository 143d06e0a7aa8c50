/*
 * Checks what the scene's table selections put on the canvas: a selected quest is attached to each
 * dialog of the scene, and two selected dialogs share one canvas with their own dialog numbers.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SelectionTest {
	@BeforeAll
	static void start() throws Exception {
		Ui.start();
	}

	@Test
	void selectedQuestsAreDrawnOnTheScenesDialogs() throws Exception {
		Ui.scene("Show Act", "Show Scene");
		Ui.newDialog("One");
		Ui.newDialog("Two");
		Ui.newQuest("Errand");
		Ui.newQuest("Chase");
		// Selects only the second quest, Chase, and not Errand.
		Ui.edt(() -> Ui.table(Editor.editor, "Quest").setRowSelectionInterval(1, 1));
		for (Dialogue d : Dialogue.findDialogs("Show Act", "Show Scene")) {
			assertEquals(1, d.quests.size());
			assertEquals("Chase", d.quests.get(0).getQuest().name);
			// Each dialog's quest entry records the name of the dialog that holds it.
			assertEquals(d.name, d.quests.get(0).dialog);
		}
		Ui.click(10, 10);
		// The node that the click selects is the second dialog's own quest entry, the same object
		// and not an equal copy.
		assertSame(Dialogue.findDialogs("Show Act", "Show Scene").get(1).quests.get(0), Ui.canvas().getCurrentDisplayable());
	}

	@Test
	void twoSelectedDialogsShareOneCanvas() throws Exception {
		Ui.scene("Both Act", "Both Scene");
		Ui.newDialog("Left");
		Ui.newDialog("Right");
		// Moves Right's first conversation to (700, 560) so that it clears Left's when both are
		// drawn.
		Ui.drag(Ui.LEFT, 0, 100, 60, 700, 560);
		Ui.edt(() -> Ui.table(Editor.editor, "Dialog").setRowSelectionInterval(0, 1));
		List<Dialogue> shown = Ui.canvas().getDialogues();
		assertEquals(Dialogue.findDialogs("Both Act", "Both Scene"), shown);
		// dialogNumber gives each dialog's place on the shared canvas: 0 for Left and 1 for Right.
		assertEquals(0, shown.get(0).conversations.get(0).dialogNumber);
		assertEquals(1, shown.get(1).conversations.get(0).dialogNumber);

		// with a node of the second dialog selected and then the first shown alone, a double-click on empty canvas adds to the first
		Ui.click(700, 560);
		Ui.edt(() -> Ui.table(Editor.editor, "Dialog").setRowSelectionInterval(0, 0));
		Ui.doubleClick(400, 300);
		Ui.answer(null, "Done");
		assertEquals(2, Dialogue.findDialogs("Both Act", "Both Scene").get(0).conversations.size());
	}
}
