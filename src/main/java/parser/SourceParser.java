/*
 * Parses token streams with CUP's table-driven LR algorithm. The inherited parse loop reads the
 * three static tables and hands each reduction to a SemanticActions object, which init_actions
 * creates. Tokens come from the Scanner given to the constructor. Fatal errors go to
 * Interpreter.report.
 */
package parser;

import lang.Token;

import interpreter.Interpreter;

import java_cup.runtime.ComplexSymbolFactory;

public final class SourceParser extends java_cup.runtime.lr_parser {

  @Override
  public final Class getSymbolContainer() {
    return SymbolContainer.class;
  }

  /**
   * Default constructor.
   */
  @Deprecated
  @java.lang.SuppressWarnings({"override"})
  public SourceParser() {
    super();
  }

  /**
   * The packed strings are decoded once, when the class loads, into the short arrays the parse
   * loop indexes.
   */
  private static short _production_table[][] = unpackFromStrings(new String[] {"\000\006\000\002\002\004\000\002\002\003\000\002\003\004\000\002\003\002\000\002\004\003\000\002\004\005"});

  @Override
  public final short[][] production_table() {return _production_table;}

  private static short[][] _action_table = unpackFromStrings(new String[]{"\000\012\000\010\002\ufffe\004\010\006\004\001\002\000\012\002\ufffd\004\ufffd\005\ufffd\006\ufffd\001\002\000\004\002\014\001\002\000\004\002\000\001\002\000\012\002\ufffe\004\010\005\ufffe\006\004\001\002\000\010\004\010\005\ufffe\006\004\001\002\000\004\005\012\001\002\000\012\002\ufffc\004\ufffc\005\ufffc\006\ufffc\001\002\000\006\002\uffff\005\uffff\001\002\000\004\002\001\001\002"});

  @Override
  public final short[][] action_table() {
    return _action_table;
  }

  private static short[][] _reduce_table = unpackFromStrings(new String[]{"\000\012\000\010\002\004\003\005\004\006\001\001\000\002\001\001\000\002\001\001\000\002\001\001\000\006\003\012\004\006\001\001\000\006\003\010\004\006\001\001\000\002\001\001\000\002\001\001\000\002\001\001\000\002\001\001"});

  @Override
  public final short[][] reduce_table() {
    return _reduce_table;
  }

  @Override
  public final int start_state() {
    return 0;
  }

  @Override
  public final int start_production() {
    return 0;
  }

  @Override
  public final int EOF_sym() {
    // End of input is terminal number 0 and the error terminal is number 1 in the tables' symbol
    // numbering.
    return 0;
  }

  @Override
  public final int error_sym() {
    return 1;
  }

  /**
   * do_action dereferences this, so init_actions must have run before any reduction.
   */
  private SemanticActions actions;

  @Override
  protected final void init_actions() {
      actions = new SemanticActions(this,this);
  }

  @Override
  public final java_cup.runtime.Symbol do_action(
      int                        act_num,
      java_cup.runtime.lr_parser parser,
      java.util.Stack            stack,
      int                        top)
      throws Exception {
    // Passes the reduction number, the parse stack and the index of its top element straight
    // through to the semantic actions.
    return actions.doAction(act_num, parser, stack, top);
  }

  private Scanner scanner;
  /**
   * Hands the scanner and symbol factory to lr_parser and also keeps a reference to the scanner
   * here.
   */
  public SourceParser(Scanner scanner, ComplexSymbolFactory csf){
      super(scanner, csf);
      this.scanner = scanner;
  }

  @Override
  public final void report_fatal_error(String message, Object info){
      // The message and info are concatenated with no separator, and the report is passed code 1.
      Interpreter.report(message + info, 1);
  }

  /**
   * Wraps a type code and an integer value in a new Token.
   */
  static Token createToken(int type, int val){
      return new Token(type, val);
  }
}
