package interpreter;

/** A reference to a cons cell in the heap, identified by its address. */
public final class ConsRef {
	final long address;

	ConsRef(long address) {
		this.address = address;
	}

	public static final ConsRef NIL = new ConsRef(0); // address 0 is reserved for nil

	@Override public final boolean equals(Object obj) {
		if (obj instanceof ConsRef && this.address == ((ConsRef)obj).address)
			return true;
		return false;
	}

	@Override
	public final int hashCode() {
		// Truncating the address keeps the hash consistent with equals, which compares addresses
		// only.
		return (int)address;
	}

	@Override
	public final String toString() {
		// Printing reads car and cdr from the current interpreter's heap, so it only works while
		// an interpreter is current.
		if(this.equals(ConsRef.NIL))
			return "nil";
		else
			return "("+CellOps.car(address, Interpreter.current().heap, null)+" . "+CellOps.cdr(address, Interpreter.current().heap, null)+")";
	}
}
