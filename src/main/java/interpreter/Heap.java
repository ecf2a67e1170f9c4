package interpreter;

import java.util.concurrent.atomic.AtomicLongArray;

/** The Quandary heap: 8-byte words at byte addresses. Address 0 holds no cell: it is nil. */
final class Heap {
	private final AtomicLongArray words;

	Heap(long size){
		// Size is in bytes, rounded down to whole words; 4800 bytes gives 600 words.
		words = new AtomicLongArray((int)(size / 8));
	}

	final long start(){
		// Word 0 is nil, so cells start at byte 8.
		return 8;
	}

	final long end(){
		return words.length() * 8L;
	}

	final long read(long addr){
		// A byte address maps to word addr / 8.
		return words.get((int)(addr / 8));
	}

	final void write(long addr, long value){
		words.set((int)(addr / 8), value);
	}

	final boolean compareAndSwap(long addr, long expected, long update){
		return words.compareAndSet((int)(addr / 8), expected, update);
	}
}
