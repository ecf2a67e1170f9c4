package interpreter;

abstract class Collector {
	final Heap heap; // The collector may read memory
	Collector(Heap heap){
		this.heap = heap;
	}
	abstract long allocate(Environment env);
	/**
	 * By default nothing is released or collected, and false reports that.
	 */
	boolean release(long addr) {return false;}
	boolean collect(Environment env){return false;}

	// For reference counting
	void incRef(long addr){}
	void decRef(long addr){}
}
