/*
 * Checks the Delete key on canvas nodes: conversations, options, objectives, and the first
 * conversation, which removes the whole dialog. After each deletion it checks how ids, option and
 * objective orders, destination links and return links are renumbered, including links from a
 * second dialog shown on the same canvas. Nodes are built with double-clicks and right-drags at
 * fixed points, selected with a left click, and removed through the canvas's own key binding.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

class DeleteTest {
	/** A new dialog with conversations at (100, 60), (400, 60) and (700, 60). */
	static Dialogue threeConversations(String act, String scene, String dialog) throws Exception {
		Dialogue d = Ui.canvasWith(act, scene, dialog);
		// Each double-click adds a conversation at the point clicked, and Done accepts it.
		Ui.doubleClick(400, 60);
		Ui.answer(null, "Done");
		Ui.doubleClick(700, 60);
		Ui.answer(null, "Done");
		return d;
	}

	@Test
	void deleteKeyRemovesTheSelectedNode() throws Exception {
		Dialogue d = threeConversations("Delete Act", "Delete Scene", "Gone");
		Conversation first = d.conversations.get(0), third = d.conversations.get(2);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 200);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 300);
		Option toThird = first.options.get(0), toSecond = first.options.get(1);
		// (750, 70) falls inside the third conversation and (450, 70) inside the second, so
		// toThird points at id 2 and toSecond at id 1.
		Ui.drag(Ui.RIGHT, 0, 100, 200, 750, 70);
		Ui.drag(Ui.RIGHT, 0, 100, 300, 450, 70);

		// a middle conversation: the later ids move down, options that pointed at it are cleared
		Ui.click(450, 70);
		Ui.deleteKey();
		assertEquals(List.of(first, third), d.conversations);
		// The third conversation's id drops from 2 to 1, toThird follows it to 1, and toSecond,
		// which pointed at the deleted node, becomes -1.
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
		// The objective sits at (700, 250), so a click at (750, 250) falls inside it.
		Ui.click(750, 250);
		Ui.deleteKey();
		assertTrue(chore.objectives.isEmpty());

		// closing the save-first prompt backs out: nothing is saved or deleted
		Ui.click(100, 60);
		Ui.deleteKey();
		assertTrue(Ui.dismiss().contains("You must save the project first."));
		assertTrue(Editor.editor.isChanged());

		// the first conversation deletes the dialog, after saving first and confirming
		Ui.click(100, 60);
		Ui.deleteKey();
		// This OK saves the project, and the second confirms the deletion, which empties the
		// dialog table.
		assertTrue(Ui.answer(null, "OK").contains("You must save the project first."));
		assertTrue(Ui.answer(null, "OK").contains("delete the dialog"));
		assertEquals(List.of(), Ui.edt(() -> Ui.rows(Ui.table(Editor.editor, "Dialog"))));
	}

	@Test
	void deletingAnOptionOrObjectiveRenumbersTheOthers() throws Exception {
		Dialogue d = Ui.canvasWith("Order Act", "Order Scene", "Order");
		Conversation first = d.conversations.get(0);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 200);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 300);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 400);
		Option a = first.options.get(0), c = first.options.get(2);
		Ui.click(100, 300);
		// Deleting the middle of three options moves c from order 2 to 1; the swap then leaves c
		// and a at 0 and 1 with no gap.
		Ui.deleteKey();
		Ui.drag(Ui.RIGHT, 0, 100, 200, 100, 400);
		assertEquals(List.of(c, a), first.options);
		assertEquals(List.of(0, 1), List.of(c.getOrder(), a.getOrder()));

		Ui.newQuest("Errand");
		Ui.edt(() -> Ui.table(Editor.editor, "Quest").setRowSelectionInterval(0, 0));
		Quest errand = d.quests.get(0).getQuest();
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 150);
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 250);
		Objective kept = errand.objectives.get(1);
		Ui.click(700, 150);
		// Deleting the first objective leaves kept at index 0, so the new objective lands at index
		// 1 and the swap puts it in front.
		Ui.deleteKey();
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 150);
		Objective added = errand.objectives.get(1);
		Ui.drag(Ui.RIGHT, 0, 700, 150, 700, 250);
		assertEquals(List.of(added, kept), errand.objectives);
		assertEquals(List.of(0, 1), List.of(added.getOrder(), kept.getOrder()));
	}

	@Test
	void deletingAConversationMovesDownTheLinksPastIt() throws Exception {
		Dialogue alpha = threeConversations("Renumber Act", "Renumber Scene", "Alpha");
		Conversation first = alpha.conversations.get(0), third = alpha.conversations.get(2);
		// A right-drag between conversations sets the first one's return link to the second, so
		// first returns to id 2 and the next drag makes third return to id 1.
		Ui.drag(Ui.RIGHT, 0, 100, 60, 750, 70);
		Ui.drag(Ui.RIGHT, 0, 750, 70, 450, 70);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 200);
		Option intoBeta = first.options.get(0);

		Ui.newDialog("Beta");
		Dialogue beta = Ui.canvas().getDialogues().get(0);
		// Moves Beta's first conversation to (700, 560) so that it clears Alpha's nodes when both
		// dialogs share the canvas.
		Ui.drag(Ui.LEFT, 0, 100, 60, 700, 560);
		Ui.doubleClick(400, 560);
		Ui.answer(null, "Done");
		Ui.drag(Ui.RIGHT, 0, 700, 560, 700, 700);
		Option intoAlpha = beta.conversations.get(0).options.get(0);
		// With both rows selected, Alpha and Beta are drawn together, so links can cross between
		// them.
		Ui.edt(() -> Ui.table(Editor.editor, "Dialog").setRowSelectionInterval(0, 1));
		// intoBeta goes to Beta's second conversation at (400, 560), id 1, and intoAlpha goes to
		// Alpha's third conversation, id 2.
		Ui.drag(Ui.RIGHT, 0, 100, 200, 450, 570);
		Ui.drag(Ui.RIGHT, 0, 700, 700, 750, 70);
		assertEquals(1, intoBeta.destinationId);
		assertEquals(2, intoAlpha.destinationId);
		assertEquals(1, third.returnId);

		// Alpha's second conversation goes: links into Alpha follow the third one, links into Beta stay
		Ui.click(450, 70);
		Ui.deleteKey();
		assertEquals(List.of(first, third), alpha.conversations);
		// first followed third from 2 to 1, third's return to the deleted id is cleared to -1, and
		// intoAlpha drops from 2 to 1, while intoBeta keeps 1.
		assertEquals(1, first.returnId);
		assertEquals(-1, third.returnId);
		assertEquals(1, intoBeta.destinationId);
		assertEquals(1, intoAlpha.destinationId);
		// Paints the canvas into an offscreen image so that drawing runs over the renumbered
		// links; any exception fails the test.
		Ui.edt(() -> ((JComponent) Ui.view()).paint(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB).getGraphics()));
	}
}
