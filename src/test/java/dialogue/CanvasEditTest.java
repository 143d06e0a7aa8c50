package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.JDialog;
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
		Dialogue d = Ui.canvasWith("Edit Act", "Edit Scene", "Talk");
		Ui.doubleClick(400, 300);
		Ui.answer("Hello there", "Done");
		assertEquals(2, d.conversations.size());
		Conversation c = d.conversations.get(1);
		assertEquals("Hello there", c.text);
		assertEquals(400, c.editorx);

		Ui.doubleClick(410, 310);
		Ui.answer("Changed", "Cancel");
		assertEquals("Hello there", c.text);

		Ui.doubleClick(400, 500);
		Ui.answer(null, "Done");
		Ui.doubleClick(700, 300);
		Ui.answer(null, "Done");
		Ui.doubleClick(700, 500);
		assertTrue(Ui.dismiss().contains("Free Edition Limitations"));
		assertEquals(4, d.conversations.size());
	}

	/** Opens the editor of the dialog's first conversation. */
	static JDialog conversationEditor(String act) throws Exception {
		Ui.canvasWith(act, "Scene", "Talk");
		Ui.doubleClick(100, 60);
		return Ui.dialog();
	}

	static Color colour(StyledDocument doc, int at) {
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
		Ui.waitFor(() -> colour(doc, script.indexOf("//")).equals(comment));
		Ui.edt(() -> {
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
		Ui.waitFor(() -> text.getHighlighter().getHighlights().length > 0);
		Ui.edt(() -> {
			assertEquals(1, text.getHighlighter().getHighlights().length);
			assertEquals(2, text.getHighlighter().getHighlights()[0].getStartOffset());
		});
		Ui.press(editor, "Cancel");
	}
}
