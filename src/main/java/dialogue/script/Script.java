/*
 * Splits script text into Command objects by lexing it and starting a new Command at each token
 * until EOF. write prints the number of valid commands, followed by each valid command's lines.
 */
package dialogue.script;

import dialogue.codeparser.ParleyLexer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.Token;

public class Script
{
	List<Command> commands = new ArrayList<Command>();
	
	public Script(String commandsString)
	{
		if(commandsString.length()>0)
		{
			ANTLRInputStream input = new ANTLRInputStream(commandsString);
			ParleyLexer lexer = new ParleyLexer(input);
			// nextToken moves onto the first token, or past the previous command's semicolon. Two
			// semicolons in a row therefore produce a Command with no method, which is marked not
			// ok.
			while(lexer.nextToken()!=null && lexer.getToken().getType()!=Token.EOF) 
			{
				commands.add(new Command(lexer));
			}
		}
	}

	public void write(OutputStream output) throws IOException
	{
		int count = 0;
		
		// Only ok commands are counted, because invalid ones write nothing; this keeps the count
		// equal to the number of records that follow.
		for (Command c:commands)if(c.ok)count++;
		
		output.write(Integer.toString(count).getBytes());
		output.write("\n".getBytes());
		
		for (Command c:commands)c.write(output);
		
	}
	
	
	
	
}
