/*
 * Hands out 24-byte cells in rising address order from the heap start, under a lock so concurrent
 * tasks get distinct cells, and never reuses one.
 */
package interpreter;

// Bump allocator with no garbage collection
final class BumpAllocator extends Collector {
	private long next;
	private Object lock = new Object();

	BumpAllocator(Heap heap){
		super(heap);
		next = heap.start();
	}

	@Override
	final long allocate(Environment env) {
		synchronized(lock){
			long addr = next;
			if (addr + 24 > heap.end())
				Interpreter.report("Quandary heap ran out of memory",5);
			next += 24;
			return addr;
		}
	}
}
