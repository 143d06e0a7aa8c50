package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectTest {
	static final String LIMITS = "Free Edition Limitations";

	@Test
	void rightDragAddsLinksSwapsAndToggles() throws Exception {
		Dialogue main = Ui.canvasWith("Link Act", "Link Scene", "Main");
		Conversation first = main.conversations.get(0);

		// conversation to empty canvas: a new option, at most three
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 200);
		Option a = first.options.get(0);
		assertEquals(0, a.editorx);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 300);
		Option b = first.options.get(1);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 400);
		Option c = first.options.get(2);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 500);
		assertTrue(Ui.dismiss().contains(LIMITS));
		assertEquals(3, first.options.size());

		// option to conversation of the same dialog: a link without a dialog name
		Ui.doubleClick(500, 60);
		Ui.answer(null, "Done");
		Conversation second = main.conversations.get(1);
		Ui.drag(Ui.RIGHT, 0, 100, 200, 550, 70);
		assertEquals(1, a.destinationId);
		assertNull(a.destinationDialogName);

		// option to option of the same conversation: they swap order
		Ui.drag(Ui.RIGHT, 0, 100, 200, 100, 300);
		assertEquals(List.of(b, a, c), first.options);
		assertEquals(1, a.getOrder());

		// conversation to conversation: the return link is set, then cleared
		Ui.drag(Ui.RIGHT, 0, 550, 70, 100, 60);
		assertEquals(0, second.returnId);
		Ui.drag(Ui.RIGHT, 0, 550, 70, 100, 60);
		assertEquals(-1, second.returnId);

		// quest to empty canvas: a new objective, at most two; objective to objective: they swap
		Ui.newQuest("Hunt");
		Ui.edt(() -> Ui.table(Editor.editor, "Quest").setRowSelectionInterval(0, 0));
		Quest hunt = main.quests.get(0).getQuest();
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 150);
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 250);
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 350);
		assertTrue(Ui.dismiss().contains(LIMITS));
		assertEquals(2, hunt.objectives.size());
		Objective one = hunt.objectives.get(0), two = hunt.objectives.get(1);
		Ui.drag(Ui.RIGHT, 0, 650, 150, 650, 250);
		assertEquals(List.of(two, one), hunt.objectives);

		// option to conversation of another dialog shown beside it: the link keeps that dialog's name
		Ui.newDialog("Side");
		Ui.drag(Ui.LEFT, 0, 100, 60, 700, 560);
		Ui.edt(() -> Ui.table(Editor.editor, "Dialog").setRowSelectionInterval(0, 1));
		Ui.drag(Ui.RIGHT, 0, 100, 400, 700, 560);
		assertEquals("Side", c.destinationDialogName);
		assertEquals(0, c.destinationId);
	}
}
