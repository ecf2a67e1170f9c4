package parser;

import lexer.Token;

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

  private static short _production_table[][] = unpackFromStrings(new String[] {""});

  @Override
  public final short[][] production_table() {return _production_table;}

  private static short[][] _action_table = unpackFromStrings(new String[]{""});

  @Override
  public final short[][] action_table() {
    return _action_table;
  }

  private static short[][] _reduce_table = unpackFromStrings(new String[]{""});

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
    return 0;
  }

  @Override
  public final int error_sym() {
    return 1;
  }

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
    return actions.doAction(act_num, parser, stack, top);
  }

  private Scanner scanner;
  public SourceParser(Scanner scanner, ComplexSymbolFactory csf){
      super(scanner, csf);
      this.scanner = scanner;
  }

  @Override
  public final void report_fatal_error(String message, Object info){
      Interpreter.reportError(message + "" + info + "", 1);
  }

  static Token createToken(int type, int val){
      return new Token(type, val);
  }
}
