/*
 * Checks that a left-drag moves a conversation, that a drag with Ctrl held also moves its options,
 * and that a middle-drag pans the canvas's viewport.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.jupiter.api.Test;

class MoveTest {

	@Test
	void leftDragMovesAndMiddleDragPans() throws Exception {
		Conversation c = Ui.canvasWith("Move Act", "Move Scene", "Walk").conversations.get(0);
		Ui.drag(Ui.RIGHT, 0, 100, 60, 100, 200);
		Option o = c.options.get(0);

		// A five-pixel drag leaves editorx at 50; the 40-by-20 drag that follows moves the node
		// from (50, 50) to (90, 70), but its option stays at (0, 190).
		Ui.drag(Ui.LEFT, 0, 100, 60, 105, 65);
		assertEquals(50, c.editorx);
		Ui.drag(Ui.LEFT, 0, 100, 60, 140, 80);
		assertEquals(new Point(90, 70), new Point(c.editorx, c.editory));
		assertEquals(new Point(0, 190), new Point(o.editorx, o.editory));
		// With Ctrl held, the conversation and its option both move by 20 and 20.
		Ui.drag(Ui.LEFT, InputEvent.CTRL_DOWN_MASK, 140, 80, 160, 100);
		assertEquals(new Point(110, 90), new Point(c.editorx, c.editory));
		assertEquals(new Point(20, 210), new Point(o.editorx, o.editory));

		JViewport view = ((JScrollPane) Ui.canvas().getComponent(0)).getViewport();
		// Panning is opposite to the mouse: a move of -100, -50 puts the view at (100, 50).
		Ui.drag(MouseEvent.BUTTON2, 0, 500, 500, 400, 450);
		assertEquals(new Point(100, 50), Ui.edt(view::getViewPosition));
		// Moving right and down by 450 and 600 would take the view below zero, so it ends at (0,
		// 0).
		Ui.drag(MouseEvent.BUTTON2, 0, 150, 100, 600, 700);
		assertEquals(new Point(0, 0), Ui.edt(view::getViewPosition));
	}
}
