/*
 * Runs the Parley lexer over a fixed sample script and prints each token's type name and text, one
 * per line, to show how the lexer splits commands, parameters and operators.
 */
package dialogue.codeparser;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.Token;

public class Test
{
	public static void main(String[] args)
	{
		ANTLRInputStream input = new ANTLRInputStream("player.AddXp(500+6/ 3-1*<level>);player.AddGold(500. * <levelFactor>);AddItem(\"somthingcool <breaks?>\");Remark(<player>);");
		ParleyLexer lexer = new ParleyLexer(input);
		// The first token is fetched here, so printToken starts with a token in hand and pulls the
		// rest itself.
		Token t = lexer.nextToken();
		printToken(lexer,t);
	}

	private static void printToken(ParleyLexer lexer, Token t)
	{
		// Stops at EOF without printing the EOF token itself.
		while(t.getType()!=Token.EOF)
		{
			System.out.println("\t"+lexer.getTokenNames()[t.getType()]+"\t\t"+t.getText());
			t = lexer.nextToken();
		}
	}
}
