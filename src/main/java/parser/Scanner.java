/*
 * Splits the source for the CUP parser with one character of lookahead: c is read first in the
 * constructor and then by advance, which also moves line and column past it. next_token skips
 * blanks and comments, then returns EOF, a parenthesis or an atom. An atom's value is a Long for
 * optionally signed digits, ConsRef.NIL for nil, and otherwise a symbol numbered by its name.
 */
package parser;

import java.io.IOException;
import java.io.Reader;

import interpreter.ConsRef;
import java_cup.runtime.ComplexSymbolFactory;
import java_cup.runtime.ComplexSymbolFactory.Location;
import java_cup.runtime.Symbol;
import lang.Token;

/** Splits the source into parentheses and atoms, each with the line and column where it starts and ends. */
public final class Scanner implements java_cup.runtime.Scanner {
	private final Reader in;
	private final ComplexSymbolFactory factory = new ComplexSymbolFactory();
	// the next character and where it stands
	private int c, line = 1, column = 1;

	public Scanner(Reader in) throws IOException {
		this.in = in;
		c = in.read();
	}

	private void advance() throws IOException {
		if(c == '\n'){
			line++;
			column = 1;
		} else
			column++;
		c = in.read();
	}

	@Override
	public final Symbol next_token() throws IOException {
		// skip blanks and comments
		while(c == ';' || Character.isWhitespace(c)){
			// A comment stops before its newline, which the outer loop then skips as a blank.
			if(c == ';')
				while(c != '\n' && c != -1)
					advance();
			else
				advance();
		}
		Location left = new Location(line, column);
		if(c == -1)
			return factory.newSymbol("EOF", SymbolContainer.EOF, left, left);
		if(c == '(' || c == ')'){
			String text = String.valueOf((char)c);
			advance();
			return factory.newSymbol(text, text.equals("(") ? SymbolContainer.LPAREN : SymbolContainer.RPAREN, left, new Location(line, column));
		}
		StringBuilder text = new StringBuilder();
		while(c != -1 && c != '(' && c != ')' && c != ';' && !Character.isWhitespace(c)){
			text.append((char)c);
			advance();
		}
		String s = text.toString();
		Object value;
		// So -5 is an integer while - and b- are symbols.
		if(s.matches("-?[0-9]+"))
			value = Long.valueOf(s);
		else if(s.equals("nil"))
			value = ConsRef.NIL;
		else
			value = SourceParser.createToken(SymbolContainer.ATOM, Token.number(s));
		return factory.newSymbol(s, SymbolContainer.ATOM, left, new Location(line, column), value);
	}
}
