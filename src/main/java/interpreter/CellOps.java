package interpreter;

import lang.Token;

/**
 * The cons cell operations. A cell is three words: the header, the car (word 8)
 * and the cdr (word 16). Above its low 32 bits the header records what each
 * field holds: an integer, a cell (0 for nil) or a symbol.
 * A non-null token is the operation of the program that reaches the cell:
 * such accesses are checked for data races and scheduled.
 */
public final class CellOps {
	/**
	 * Kind codes kept in the header, one byte per field. A zero byte reads back as a cell.
	 */
	private static final long INTEGER = 1, CELL = 2, SYMBOL = 3;

	/**
	 * Reads the car (word 8). A non-null token makes the read checked and scheduled.
	 */
	static Object car(long addr, Heap heap, Token token){
		return read(addr, 8, heap, token);
	}

	static Object cdr(long addr, Heap heap, Token token){
		return read(addr, 16, heap, token);
	}

	public static Object car(ConsRef ref, Token token){
		return car(ref.address, Interpreter.current().heap, token);
	}

	public static Object cdr(ConsRef ref, Token token){
		return cdr(ref.address, Interpreter.current().heap, token);
	}

	// the reference to the cell at this address (the program's code)
	public static ConsRef ref(long addr){
		// Address 0 always gives the shared NIL, never a fresh reference.
		return addr == 0 ? ConsRef.NIL : new ConsRef(addr);
	}

	// a new cell, allocated for the task evaluating in env
	public static ConsRef cons(Object car, Object cdr, Environment env){
		Heap heap = Interpreter.current().heap;
		long addr = Interpreter.current().collector.allocate(env);
		// Zeroes the whole header, low 32 bits included, before the two kinds are recorded.
		heap.write(addr, 0);
		write(addr, 8, car, heap);
		write(addr, 16, cdr, heap);
		// The references are counted only after both fields hold their values.
		Environment.incRef(car);
		Environment.incRef(cdr);
		return new ConsRef(addr);
	}

	public static void setcar(ConsRef ref, Object value, Token token){
		set(ref, 8, value, token);
	}

	public static void setcdr(ConsRef ref, Object value, Token token){
		set(ref, 16, value, token);
	}

	// hands the cell back to the collector
	public static void free(ConsRef ref){
		Interpreter.current().collector.release(ref.address);
	}

	private static Object read(long addr, long field, Heap heap, Token token){
		// A null token is for the interpreter's own reads of code. These skip the turn, the race
		// check and the yield.
		if(token != null){
			Task.current().awaitTurn();
			RaceDetector.getInstance().checkRead(new ConsRef(addr), field, token);
		}
		// The field's kind byte sits at bit 24 + field: bits 32..39 for the car, 40..47 for the
		// cdr.
		long kind = heap.read(addr) >>> (24 + field) & 0xff;
		long value = heap.read(addr + field);
		if(token != null)
			Task.current().maybeYield();
		if(kind == INTEGER)
			return value;
		// A symbol word is split back as the type in the high 32 bits and the number in the low
		// 32.
		if(kind == SYMBOL)
			return new Token((int)(value >>> 32), (int)value);
		// Any other kind, including 0, is an address, and 0 is nil.
		return ref(value);
	}

	// stores the value in the field and moves the field's reference from the old value to it
	private static void set(ConsRef ref, long field, Object value, Token token){
		Heap heap = Interpreter.current().heap;
		Task.current().awaitTurn();
		RaceDetector.getInstance().checkWrite(ref, field, token);
		// The old value is read with a null token: the write check above already covers this
		// access.
		Object old = read(ref.address, field, heap, null);
		write(ref.address, field, value, heap);
		Task.current().maybeYield();
		// The new value gains its reference before the old one loses its. A value stored over
		// itself never passes through zero.
		Environment.incRef(value);
		Environment.decRef(old);
	}

	// writes the field and records its kind in the header
	private static void write(long addr, long field, Object value, Heap heap){
		long kind = CELL, word;
		if(value instanceof Long){
			kind = INTEGER;
			word = ((Long)value).longValue();
		} else if(value instanceof Token){
			kind = SYMBOL;
			// The type goes in the high 32 bits and the number in the low 32, as read splits them.
			word = (long)((Token)value).type << 32 | ((Token)value).val;
		} else
			word = ((ConsRef)value).address;
		// For the cdr the shift is 40, so the mask clears only bits 40..47 of the header.
		long shift = 24 + field, header;
		do // the count of RefCount may change beside it
			header = heap.read(addr);
		while(!heap.compareAndSwap(addr, header, header & ~(0xffL << shift) | kind << shift));
		// The word is stored after its kind is in the header.
		heap.write(addr + field, word);
	}
}
