/*
 * A Swing text pane that recolours its own text after every insertion or removal. Each edit
 * schedules reformat on the event thread. reformat runs ParleyLexer over the whole text, and
 * formatToken maps each token type to one of the foreground attribute sets. Each style is applied
 * by selecting the token's range and setting character attributes on it. The caret position is
 * saved before styling and restored afterwards, because styling moves the selection.
 */
package dialogue;

import dialogue.codeparser.ParleyLexer;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.Token;

public class JPlayerEventArea extends JTextPane implements DocumentListener
	{
	private static final long serialVersionUID = 1L;

	private StyleContext sc = StyleContext.getDefaultStyleContext();
	
	private AttributeSet fbase   	= sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.black);
	private AttributeSet finfo      = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, new Color( 51, 131, 0));
	private AttributeSet fobject    = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, new Color (0, 0, 255));
	private AttributeSet fverb     	= sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.black);
	private AttributeSet fnumber  	= sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, new Color( 204, 0, 220 ));
	private AttributeSet ftext     	= sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, new Color( 204, 0, 220 ));

	private Document document;

	JPlayerEventArea()
		{
		document = getDocument();
		document.addDocumentListener(this);
		}

	/**
	 * Uses the selection to pick the range to style, so every call leaves the selection on that
	 * range; the text argument is never read. Passing false merges the foreground colour into the
	 * existing attributes instead of replacing them.
	 */
	private void format(String text, final int f, final int t, final AttributeSet style)
		{
		setSelectionStart(f);
		setSelectionEnd(t);
		setCharacterAttributes(style, false);
		}

	private void formatToken(String text, final ParleyLexer lexer, final Token token)
		{
		int s = token.getStartIndex();
		// The end is exclusive and comes from the token's text length; a token starting at 10 with
		// text "abc" styles [10,13).
		int e = s + token.getText().length();
		switch (token.getType()) 
			{ 
        	case ParleyLexer.TARGET: case ParleyLexer.DOT: case ParleyLexer.VARIABLE: 
				format(text, s, e, fobject); 
        		break; 

        	case ParleyLexer.INT: case ParleyLexer.FLOAT:
				format(text, s, e, fnumber);
        		break;
        		
        	case ParleyLexer.STRING:
				format(text, s, e, ftext);
        		break;
        		
        	case ParleyLexer.COMMENT:
				format(text, s, e, finfo);
        		break;

        	// fverb is black, the same as fbase, so NAME tokens look like unmatched text.
        	case ParleyLexer.NAME:
				format(text, s, e, fverb);
				break;
				
        	default: 
				format(text, s, e, fbase);
				break;
        	}
		}

	private void reformat()
		{
		final int caret = getCaretPosition();

		final ParleyLexer lexer = new ParleyLexer(new ANTLRInputStream(getText()));
		
		Token token = lexer.nextToken();
		while (token.getType() != Token.EOF)
			{
			int s = token.getStartIndex();
			int e = s + token.getText().length();
			// Writes each token's type name, text and range to standard output.
			System.out.println("\t"+lexer.getTokenNames()[token.getType()]+"\t\t"+token.getText()+" ["+s+","+e+"]");
			
			formatToken(getText(), lexer, token);
			token = lexer.nextToken();
			}
		// Clears the selection left by the last format call before the saved caret is put back.
		setSelectionStart(0);
		setSelectionEnd(0);
		setCaretPosition(caret);
		}

	/**
	 * Left empty: setCharacterAttributes reports attribute edits here, so the restyling done by
	 * reformat does not schedule another reformat.
	 */
	@Override
	public void changedUpdate(DocumentEvent arg0)
		{
		}

	@Override
	public void insertUpdate(DocumentEvent arg0)
		{
		// Styling is deferred until the document has finished notifying listeners, because
		// changing attributes needs the document's write lock, which is still held during the
		// notification.
		SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
				{
				reformat();
				}
			});
		}

	@Override
	public void removeUpdate(DocumentEvent arg0)
		{
		SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
				{
				reformat();
				}
			});
		}
	}
