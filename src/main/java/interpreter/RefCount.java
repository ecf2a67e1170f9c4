package interpreter;

/** Memory management by reference counting. */
class RefCount extends Allocator{

 RefCount(Memory m){super(m);}

 /** Decrement <code>ptr</code>'s reference count, and if it becomes zero
   *  free the tree that it points to, recursively. */
  private void decrementAndFree(long ptr){
    long x,rc;
    while(true){
      x=memory.read(ptr);rc=x&0xffffffffL;
      assert rc>=1:"Expected rc>=1";
      if(memory.compareAndSwap(ptr,x,(x&~0xffffffffL)|(rc-1L))) break;
      // otherwise, someone changed it; retry
    }
    if(rc-1L==0L){
      Object t=Node.left(ptr,memory, null);
      if((t instanceof Pointer) && (!t.equals(Pointer.NULL))) decrementAndFree(((Pointer)t).address);
      t=Node.right(ptr,memory, null);
      if((t instanceof Pointer) && (!t.equals(Pointer.NULL))) decrementAndFree(((Pointer)t).address);
      //put it on the free list
      synchronized(freeListLock){memory.write(ptr+8L,freeList);freeList=ptr;}
      Checker.instance().free(ptr);
    }
  }

  @Override
  final void acquire(long ptr){long x,rc;
                       while(true){
			 x=memory.read(ptr);rc=x&0xffffffffL;
			 assert rc>=0:"Expected rc>=0";
			 if(memory.compareAndSwap(ptr,x, (x&~0xffffffffL)|(rc+1L)))break;
			// otherwise, someone changed it; retry
                       }
                     }
  @Override
  final void release(long ptr){decrementAndFree(ptr);}
}
