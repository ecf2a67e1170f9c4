package parser;

/** The terminals of the grammar, as CUP numbers them. */
public final class SymbolContainer {
	public static final int EOF = 0;
	/**
	 * CUP's reserved error terminal. All these numbers must match the tables.
	 */
	public static final int error = 1;
	public static final int LPAREN = 2;
	public static final int RPAREN = 3;
	public static final int ATOM = 4;
}
