package interpreter;

final class ManualHeap extends FreeListHeap {
	ManualHeap(Heap heap){
		super(heap);
	}

	@Override
	final boolean release(long addr) {
		synchronized(lock){
			// The freed cell becomes the new head, and its clocks are dropped so a reused cell
			// carries none of its old accesses.
			heap.write(addr+8, freeList); //push the offset onto the free list
			freeList = addr;
		}
		RaceDetector.getInstance().clearCell(addr);
		return true;
	}
}
