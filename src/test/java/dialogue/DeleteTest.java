package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeleteTest {

	@Test
	void deleteKeyRemovesTheSelectedNode() throws Exception {
		Dialogue d = Ui.canvasWith("Delete Act", "Delete Scene", "Gone");
		Conversation first = d.conversations.get(0);
		Ui.doubleClick(400, 60);
		Ui.answer(null, "Done");
		Ui.doubleClick(700, 60);
		Ui.answer(null, "Done");
		Conversation third = d.conversations.get(2);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 200);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 300);
		Option toThird = first.options.get(0), toSecond = first.options.get(1);
		Ui.drag(Ui.RIGHT, 0, 100, 200, 750, 70);
		Ui.drag(Ui.RIGHT, 0, 100, 300, 450, 70);

		// a middle conversation: the later ids move down, options that pointed at it are cleared
		Ui.click(450, 70);
		Ui.deleteKey();
		assertEquals(List.of(first, third), d.conversations);
		assertEquals(1, third.id);
		assertEquals(1, toThird.destinationId);
		assertEquals(-1, toSecond.destinationId);

		Ui.click(100, 300);
		Ui.deleteKey();
		assertEquals(List.of(toThird), first.options);

		Ui.newQuest("Chore");
		Ui.edt(() -> Ui.table(Editor.editor, "Quest").setRowSelectionInterval(0, 0));
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 250);
		Quest chore = d.quests.get(0).getQuest();
		assertEquals(1, chore.objectives.size());
		Ui.click(750, 250);
		Ui.deleteKey();
		assertTrue(chore.objectives.isEmpty());

		// the first conversation deletes the dialog, after saving first and confirming
		Ui.click(100, 60);
		Ui.deleteKey();
		assertTrue(Ui.answer(null, "OK").contains("You must save the project first."));
		assertTrue(Ui.answer(null, "OK").contains("delete the dialog"));
		assertEquals(List.of(), Ui.edt(() -> Ui.rows(Ui.table(Editor.editor, "Dialog"))));
	}
}
