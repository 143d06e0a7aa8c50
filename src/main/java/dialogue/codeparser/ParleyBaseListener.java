/*
 * Supplies empty bodies for every Parley rule callback and for the generic parse-tree hooks, so a
 * listener can extend this class and override only the events it cares about. When ANTLR's tree
 * walker visits a parse tree, it calls the enter method for a rule node before visiting its
 * children and the matching exit method afterwards. Terminal and error nodes go to visitTerminal
 * and visitErrorNode, which are no-ops here too.
 */
package dialogue.codeparser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ParleyBaseListener implements ParleyListener
{


	@Override
	public void enterMath(ParleyParser.MathContext ctx) {}

	@Override
	public void exitMath(ParleyParser.MathContext ctx) {}


	@Override
	public void enterTerm(ParleyParser.TermContext ctx) {}

	@Override
	public void exitTerm(ParleyParser.TermContext ctx) {}

	@Override
	public void enterCommand(ParleyParser.CommandContext ctx) {}

	@Override
	public void exitCommand(ParleyParser.CommandContext ctx) {}


	@Override
	public void enterCalc(ParleyParser.CalcContext ctx) {}
	@Override
	public void exitCalc(ParleyParser.CalcContext ctx) {}

	@Override
	public void enterParams(ParleyParser.ParamsContext ctx) {}

	@Override
	public void exitParams(ParleyParser.ParamsContext ctx) {}

	@Override
	public void enterFunction(ParleyParser.FunctionContext ctx) {}

	@Override
	public void exitFunction(ParleyParser.FunctionContext ctx) {}

	@Override
	public void enterEveryRule(ParserRuleContext ctx) {}

	@Override
	public void exitEveryRule(ParserRuleContext ctx) {}

	@Override
	public void visitTerminal(TerminalNode node) {}

	@Override
	public void visitErrorNode(ErrorNode node) {}

}
