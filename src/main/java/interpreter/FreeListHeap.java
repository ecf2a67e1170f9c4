package interpreter;

abstract class FreeListHeap extends Collector {
	long freeList;
	final Object lock = new Object();
	
	FreeListHeap(Heap heap){
		super(heap);
		initFreeList();
	}

	// Initialize the free list
	private void initFreeList() {
		freeList = 0; // 0 marks the end of the free list
		// A 100-byte span holds 4 cells and the last 4 bytes are unused. The word at offset 8
		// links the cells, so the list runs from the highest cell down.
		for (long i = heap.start(); i + 24 <= heap.end(); i += 24) {
			// link the cell to the current free list head
			heap.write(i + 8, freeList);
			// set the new allocation as the free list
			freeList = i;
		}
	}

	@Override final long allocate(Environment env) {
		// guarded so concurrent tasks do not take the same cell
		synchronized(lock){
			if(freeList==0) { // free list pointer is null (no more memory left)
				// Collecting while holding the lock blocks other allocations until the list is
				// rebuilt.
				collect(env); // stop and collect
				if(freeList == 0) { // nothing freed?
					Interpreter.report("Quandary heap ran out of memory",5);
				}
			}
			// allocate from the free list
			long nextFree = heap.read(freeList + 8);
			long addr = freeList;
			freeList = nextFree;
			return addr;
		}
	}
}
