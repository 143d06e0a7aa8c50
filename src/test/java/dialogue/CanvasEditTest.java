/*
 * Checks the editors that a double-click on the canvas opens: making and editing conversations,
 * the Available boxes, the quest and objective number fields, script colouring and spelling marks.
 * Each step sends synthetic mouse events to the canvas view and then works the modal dialog they
 * open, finding fields by their order in the component tree. The tests share one editor but each
 * makes its own act, so their canvases do not overlap.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextArea;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CanvasEditTest {
	@BeforeAll
	static void start() throws Exception {
		Ui.start();
	}

	@Test
	void doubleClickCreatesAConversationAndItsEditorStoresTheText() throws Exception {
		// A new dialog already holds one conversation, so the double-click below makes the second.
		Dialogue d = Ui.canvasWith("Edit Act", "Edit Scene", "Talk");
		Ui.doubleClick(400, 300);
		Ui.answer("Hello there", "Done");
		assertEquals(2, d.conversations.size());
		Conversation c = d.conversations.get(1);
		assertEquals("Hello there", c.text);
		// The editor position is stored as the click's x, 400.
		assertEquals(400, c.editorx);

		// (410, 310) falls inside the node made at (400, 300), so this reopens its editor; Cancel
		// throws "Changed" away.
		Ui.doubleClick(410, 310);
		Ui.answer("Changed", "Cancel");
		assertEquals("Hello there", c.text);

		// unticking Available on the conversation's and on an option's editor stores it
		Ui.doubleClick(410, 310);
		untickAvailable();
		assertFalse(c._available);
		// A right-drag from the conversation to empty canvas adds an option at (500, 700), which
		// the next double-click opens.
		Ui.drag(Ui.RIGHT, 0, 410, 310, 500, 700);
		Ui.doubleClick(500, 700);
		untickAvailable();
		assertFalse(c.options.get(0)._available);

		Ui.doubleClick(400, 500);
		Ui.answer(null, "Done");
		Ui.doubleClick(700, 300);
		Ui.answer(null, "Done");
		Ui.doubleClick(700, 500);
		// Two more conversations bring the count to four; the fifth double-click only shows the
		// limit message, so the count stays 4.
		assertTrue(Ui.dismiss().contains("Free Edition Limitations"));
		assertEquals(4, d.conversations.size());
	}

	static void untickAvailable() throws Exception {
		JDialog editor = Ui.dialog();
		// The box is found by its label, not by its position.
		Ui.edt(() -> Ui.all(editor, JCheckBox.class).stream().filter(b -> "Available".equals(b.getText())).findFirst().get().setSelected(false));
		Ui.press(editor, "Done");
	}

	/** Types into a number field and leaves it, as Tab does. */
	static void type(JFormattedTextField field, String text) throws Exception {
		// The field must own focus first so that transferFocus makes it lose focus, which is when
		// a JFormattedTextField commits or reverts the text; the waits make sure both focus
		// changes have happened.
		Ui.edt(() -> field.requestFocus());
		Ui.waitFor(field::isFocusOwner);
		Ui.edt(() -> {
			field.setText(text);
			field.transferFocus();
		});
		Ui.waitFor(() -> !field.isFocusOwner());
	}

	static List<JFormattedTextField> numbers(JDialog editor) throws Exception {
		// Fields come in depth-first order: on the quest editor index 0 holds the XP, and on the
		// objective editor index 0 holds the count and index 1 the XP per count.
		return Ui.edt(() -> Ui.all(editor, JFormattedTextField.class));
	}

	@Test
	void questAndObjectiveEditorsStoreTheNumbersTheyShow() throws Exception {
		Dialogue d = Ui.canvasWith("Number Act", "Number Scene", "Talk");
		Ui.newQuest("Bounty");
		// Selecting the quest row draws the quest at (10, 10); the right-drag from it adds an
		// objective at (700, 250).
		Ui.edt(() -> Ui.table(Editor.editor, "Quest").setRowSelectionInterval(0, 0));
		Ui.drag(Ui.RIGHT, 0, 10, 10, 700, 250);
		Quest q = d.quests.get(0).getQuest();
		Objective o = q.objectives.get(0);

		Ui.doubleClick(10, 10);
		JDialog editor = Ui.dialog();
		type(numbers(editor).get(0), "1500");
		Ui.edt(() -> Ui.all(editor, JComboBox.class).get(0).setSelectedItem("bounty done"));
		Ui.press(editor, "Done");
		assertEquals(1500, q.xp);
		assertEquals("bounty done", q.questevent);
		Ui.doubleClick(10, 10);
		JDialog reopened = Ui.dialog();
		// The reopened editor shows the stored number, not a default.
		assertEquals("1500", Ui.edt(() -> numbers(reopened).get(0).getText()));
		Ui.press(reopened, "Cancel");

		Ui.doubleClick(700, 250);
		JDialog objective = Ui.dialog();
		type(numbers(objective).get(0), "12");
		type(numbers(objective).get(1), "2000");
		Ui.press(objective, "Done");
		assertEquals(12, o.count);
		assertEquals(2000, o.optionalXpPerCount);

		// a number field left with no number in it goes back to the number it was opened with
		Ui.doubleClick(700, 250);
		JDialog again = Ui.dialog();
		assertEquals("2000", Ui.edt(() -> numbers(again).get(1).getText()));
		type(numbers(again).get(0), "abc");
		// "abc" is no number, so losing focus reverts the field to 12, and Done keeps the count at
		// 12.
		assertEquals("12", Ui.edt(() -> numbers(again).get(0).getText()));
		Ui.edt(() -> Ui.all(again, JTextArea.class).get(0).setText("Wolves"));
		Ui.press(again, "Done");
		assertEquals(12, o.count);
		assertEquals("Wolves", o.description);

		Ui.menu("File", "Save All");
		Ui.sync();
		String export = Files.readString(new File(Ui.root, "Number Act/Number Scene/qst.Bounty.txt").toPath());
		// The exported text holds the quest's numbers one per line: 1500, then 0, then the event
		// name.
		assertTrue(export.contains("!_@~~@_!\n1500\n0\nbounty done\n"), export);
		// The objective's description comes before its count, 12, and its XP per count, 2000.
		assertTrue(export.contains("Wolves\n!_@~~@_!\n\n!_@~~@_!\n\n12\n2000\n0\n"), export);
	}

	/** Opens the editor of the dialog's first conversation. */
	static JDialog conversationEditor(String act) throws Exception {
		Ui.canvasWith(act, "Scene", "Talk");
		// (100, 60) is where a new dialog's first conversation sits.
		Ui.doubleClick(100, 60);
		return Ui.dialog();
	}

	static Color colour(StyledDocument doc, int at) {
		// Gives the foreground colour of the character run that holds the offset.
		return StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes());
	}

	@Test
	void thePlayerEventFieldColoursEachTokenByItsType() throws Exception {
		JDialog editor = conversationEditor("Script Act");
		JPlayerEventArea field = Ui.edt(() -> Ui.all(editor, JPlayerEventArea.class).get(0));
		String script = "player.AddGold(5); Say(\"hi\"); // note";
		Ui.edt(() -> field.setText(script));
		StyledDocument doc = field.getStyledDocument();
		Color comment = new Color(51, 131, 0), purple = new Color(204, 0, 220);
		// Colouring may land after setText returns, so this waits until the trailing comment is
		// coloured before checking the other tokens.
		Ui.waitFor(() -> colour(doc, script.indexOf("//")).equals(comment));
		Ui.edt(() -> {
			// The leading "player" is blue, while the method name and the semicolon stay black.
			assertEquals(new Color(0, 0, 255), colour(doc, 0));
			assertEquals(Color.black, colour(doc, script.indexOf("AddGold")));
			assertEquals(purple, colour(doc, script.indexOf('5')));
			assertEquals(purple, colour(doc, script.indexOf("\"hi")));
			assertEquals(Color.black, colour(doc, script.indexOf(';')));
		});
		Ui.press(editor, "Cancel");
	}

	@Test
	void aMisspeltWordIsMarkedFromTheEnginesDictionary() throws Exception {
		JDialog editor = conversationEditor("Spell Act");
		JTextArea text = Ui.edt(() -> Ui.all(editor, JTextArea.class).get(0));
		Ui.edt(() -> text.setText("A smple sentence"));
		// Spelling marks may come later than setText, so this waits for the first highlight.
		Ui.waitFor(() -> text.getHighlighter().getHighlights().length > 0);
		Ui.edt(() -> {
			assertEquals(1, text.getHighlighter().getHighlights().length);
			// "A " is two characters long, so the one mark starts at offset 2, on "smple".
			assertEquals(2, text.getHighlighter().getHighlights()[0].getStartOffset());
		});
		Ui.press(editor, "Cancel");
	}
}
