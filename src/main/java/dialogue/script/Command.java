/*
 * Parses one command from a Parley token stream, starting at the lexer's current token and reading
 * up to a semicolon or EOF. It records a target object (default "player"), a method name, an
 * assignment flag, and a flat list of parameter tokens. addParam checks that terms and operators
 * alternate and adds each problem to error, clearing ok. write emits a command only when ok is
 * still true.
 */
package dialogue.script;

import dialogue.codeparser.ParleyLexer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;

public class Command
{
	String object = "player";
	String method;
	List<String> params = new ArrayList<String>();

	boolean ok = true;
	String error = "";
	
	/**
	 * Records whether the last parameter was a term. It starts false, so the first parameter must
	 * be a term or a + or - sign.
	 */
	boolean pTerm = false;
	boolean assignment = false;
	
	public Command(ParleyLexer lexer)
	{
		boolean paramsStart = false;
		Token token = lexer.getToken();
		// reads tokens until end of input or the command terminator
		while(token.getType()!=Token.EOF && token.getType()!= ParleyLexer.SEMI) 
		{
			switch (token.getType()) 
			{
				case ParleyLexer.TARGET: // target object
					object = token.getText();
					break;
				// There is no break here, so the case falls through into LPAREN and the tokens
				// after the assignment are collected as parameters.
				case ParleyLexer.ASSIGN: // assignment, its value is read as parameters
					assignment = true;
				case ParleyLexer.LPAREN: // parameters begin
					paramsStart = true;
					break;
				case ParleyLexer.RPAREN: // parameters end
					paramsStart = false;
					break;	
				case ParleyLexer.NAME: // method name, or a parameter inside the parameter list
					if(paramsStart)addParam(token);
					else method = token.getText();
					break;
				default:
					if(paramsStart)addParam(token);
					break;			
			}
			
			// When the loop ends, the current token is the SEMI or EOF, and Script steps past it
			// before starting the next command.
			token = lexer.nextToken();
		}
		
		
		// Rejects a parameter list that ends on an operator, such as "5","+".
		if(!pTerm && params.size()>0)
		{
			ok=false;
			error += "Calculation ends without a term. ";
		}
		
		if(method == null)
		{
			ok=false;
			error += "Method Missing. ";
		}
		
		if(!ok)System.out.println(error);
	}

	
	private void addParam(Token paramToken)
	{
		String param = paramToken.getText();
		boolean term = "+-/*".indexOf(param)==-1;
				
		if(term && pTerm)
		{
			ok=false;
			error += "Calculation Requires a operator. ";
		}
		// An operator that comes first, or right after another operator, is allowed only as a
		// sign. So "3","*","-","1" passes, but "3","*","/" is an error.
		if(!pTerm && !term)
		{
			boolean changeSign = "+-".indexOf(param)!=-1;
			if(!changeSign)
			{
				ok=false;
				error += "Calculation operators crazy. ";
			}
		}
		
		params.add(param);
		pTerm=term;
		
	}
	
	/**
	 * Writes, one per line: the object, the method, true or false for assignment, the parameter
	 * count, and then each parameter. Nothing is written when ok is false.
	 */
	public void write(OutputStream output)throws IOException
	{
		if(ok)
		{
			output.write(object.getBytes());
			output.write("\n".getBytes());
			output.write(method.getBytes());
			output.write("\n".getBytes());
			output.write((assignment?"true\n":"false\n").getBytes());
			output.write(Integer.toString(params.size()).getBytes());
			output.write("\n".getBytes());
			for(String p:params)
			{
				output.write(p.getBytes());
				output.write("\n".getBytes());
			}
			
			
		}
	}
	
	
}
