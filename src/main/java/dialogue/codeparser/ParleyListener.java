/*
 * Declares an enter and exit callback pair for each of six Parley parser rules (math, term,
 * command, calc, params and function), which an ANTLR tree walker calls as it enters and leaves
 * each matching node.
 */
package dialogue.codeparser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface ParleyListener extends ParseTreeListener
{


	void enterMath(ParleyParser.MathContext ctx);

	void exitMath(ParleyParser.MathContext ctx);

	void enterTerm(ParleyParser.TermContext ctx);

	void exitTerm(ParleyParser.TermContext ctx);

	void enterCommand(ParleyParser.CommandContext ctx);

	void exitCommand(ParleyParser.CommandContext ctx);

	void enterCalc(ParleyParser.CalcContext ctx);

	void exitCalc(ParleyParser.CalcContext ctx);

	void enterParams(ParleyParser.ParamsContext ctx);

	void exitParams(ParleyParser.ParamsContext ctx);

	void enterFunction(ParleyParser.FunctionContext ctx);

	void exitFunction(ParleyParser.FunctionContext ctx);

}
