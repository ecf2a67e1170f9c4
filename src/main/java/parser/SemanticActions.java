package parser;

import java.util.Stack;

import interpreter.CellOps;
import interpreter.ConsRef;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

/**
 * The parser's actions: they build the forms as cells in the Quandary heap.
 * The grammar, from which CUP 11b-20160615 made SourceParser's tables with
 * java_cup.Main -parser SourceParser -symbols SymbolContainer -locations:
 *
 *   terminal LPAREN, RPAREN;
 *   terminal Object ATOM;
 *   non terminal Object program, forms, form;
 *   start with program;
 *   program ::= forms ;
 *   forms ::= form forms | ;
 *   form ::= ATOM | LPAREN forms RPAREN ;
 */
final class SemanticActions {
	// both are the parser that owns the actions; doAction is handed it too
	SemanticActions(SourceParser parser, lr_parser lrParser){}

	final Symbol doAction(int act_num, lr_parser parser, Stack stack, int top) throws Exception {
		SymbolFactory factory = parser.getSymbolFactory();
		Symbol last = (Symbol)stack.peek();
		switch(act_num){
		// The program symbol sits just below EOF on the stack.
		case 0: // $START ::= program EOF
			Symbol program = (Symbol)stack.elementAt(top - 1);
			parser.done_parsing();
			// The left-hand numbers 0, 1 and 2 must match SourceParser's tables.
			return factory.newSymbol("$START", 0, program, last, program.value);
		case 1: // program ::= forms
			return factory.newSymbol("program", 0, last, last, last.value);
		case 2: // forms ::= form forms
			Symbol form = (Symbol)stack.elementAt(top - 1);
			// Right recursion conses from the last form back, so "a b" becomes (a . (b . nil)). A
			// null env is passed, as no task is evaluating yet.
			return factory.newSymbol("forms", 1, form, last, CellOps.cons(form.value, last.value, null));
		case 3: // forms ::=
			// An empty list of forms is nil, placed at the symbol on top of the stack.
			return factory.newSymbol("forms", 1, last, ConsRef.NIL);
		case 4: // form ::= ATOM
			return factory.newSymbol("form", 2, last, last, last.value);
		case 5: // form ::= LPAREN forms RPAREN
			// Parentheses give the inner list, spanning from LPAREN at top - 2 to RPAREN.
			return factory.newSymbol("form", 2, (Symbol)stack.elementAt(top - 2), last, ((Symbol)stack.elementAt(top - 1)).value);
		default:
			throw new Exception("Invalid action number " + act_num + " found in internal parse table");
		}
	}
}
