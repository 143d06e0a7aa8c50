/*
 * Checks how a script is lexed and written out. Written output starts with the command count, then
 * gives each command's target, name, assignment flag, argument token count and tokens. The lexer
 * must number its token types in a fixed order, and the token listing printed by the codeparser
 * Test main is checked too.
 */
package dialogue.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dialogue.codeparser.ParleyLexer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.Token;
import org.junit.jupiter.api.Test;

class ScriptTest {
	/**
	 * Builds a Script from the text and returns whatever its write method produces.
	 */
	static String export(String script) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Script(script).write(out);
		return out.toString();
	}

	@Test
	void sampleExportsEachCommand() throws Exception {
		String sample = "player.AddXp(500+6/ 3-1*<level>);player.AddGold(500. * <levelFactor>);"
				+ "AddItem(\"somthingcool <breaks?>\");Remark(<player>);player.level = 5;";
		// Arguments stay unevaluated: 500+6/3-1*<level> gives 9 tokens, the default target is
		// player, and only the assignment is flagged true.
		assertEquals("5\n"
				+ "player\nAddXp\nfalse\n9\n500\n+\n6\n/\n3\n-\n1\n*\n<level>\n"
				+ "player\nAddGold\nfalse\n3\n500.\n*\n<levelFactor>\n"
				+ "player\nAddItem\nfalse\n1\n\"somthingcool <breaks?>\"\n"
				+ "player\nRemark\nfalse\n1\n<player>\n"
				+ "player\nlevel\ntrue\n1\n5\n", export(sample));
	}

	@Test
	void faultyCommandsAreLeftOut() throws Exception {
		// Of the four commands only npc.Give is kept, and its -3 counts as two tokens.
		assertEquals("1\nnpc\nGive\nfalse\n2\n-\n3\n", export("player.Take(1 2); player.(4); player.Add(1+); npc.Give(-3);"));
	}

	@Test
	void everyTokenTypeHasItsNumber() {
		ParleyLexer lexer = new ParleyLexer(new ANTLRInputStream("+ - * / , obj. true <v> ; = ( ) 12 1.5 \"s\" // note\nName"));
		List<Integer> types = new ArrayList<Integer>();
		for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken())
			types.add(t.getType());
		// Whitespace yields no token, while the comment does, so the 18 inputs give types 1 to 18.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18), types);
	}

	@Test
	void tokenListingNamesEachTokenOfTheSample() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures the printed listing; finally restores stdout even when main throws.
		System.setOut(new PrintStream(out));
		try {
			dialogue.codeparser.Test.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String listing = out.toString();
		assertTrue(listing.startsWith("\tTARGET\t\tplayer\n\t'.'\t\t.\n\tNAME\t\tAddXp\n\t'('\t\t(\n\tINT\t\t500\n\t'+'\t\t+\n"));
		assertTrue(listing.contains("\tVARIABLE\t\t<level>\n\t')'\t\t)\n\t';'\t\t;\n"));
		assertTrue(listing.contains("\tFLOAT\t\t500.\n"));
		assertTrue(listing.contains("\tSTRING\t\t\"somthingcool <breaks?>\"\n"));
		assertEquals(34, listing.lines().count());
	}
}
