package interpreter;

/** Memory management by reference counting. */
class RefCount extends FreeListHeap{

 RefCount(Heap heap){super(heap);}

 /** Decrement <code>ptr</code>'s reference count, and if it becomes zero
   *  free the tree that it points to, recursively. */
  private void decrementAndFree(long ptr){
    long x,rc;
    while(true){
      // The count lives in the low 32 bits of the cell's first word, and the CAS leaves the high
      // bits unchanged.
      x=heap.read(ptr);rc=x&0xffffffffL;
      assert rc>=1:"Expected rc>=1";
      if(heap.compareAndSwap(ptr,x,(x&~0xffffffffL)|(rc-1L))) break;
      // otherwise, someone changed it; retry
    }
    // Only the thread whose CAS took the count to zero gets here, so each cell is freed once.
    if(rc-1L==0L){
      Object t=CellOps.car(ptr,heap, null);
      if((t instanceof ConsRef) && (!t.equals(ConsRef.NIL))) decrementAndFree(((ConsRef)t).address);
      // Both children are read before the free-list link overwrites the word at ptr+8.
      t=CellOps.cdr(ptr,heap, null);
      if((t instanceof ConsRef) && (!t.equals(ConsRef.NIL))) decrementAndFree(((ConsRef)t).address);
      //put it on the free list
      synchronized(lock){heap.write(ptr+8L,freeList);freeList=ptr;}
      RaceDetector.getInstance().clearCell(ptr);
    }
  }

  @Override
  final void incRef(long ptr){long x,rc;
                       while(true){
			 x=heap.read(ptr);rc=x&0xffffffffL;
			 assert rc>=0:"Expected rc>=0";
			 if(heap.compareAndSwap(ptr,x, (x&~0xffffffffL)|(rc+1L)))break;
			// otherwise, someone changed it; retry
                       }
                     }
  @Override
  final void decRef(long ptr){decrementAndFree(ptr);}
}
