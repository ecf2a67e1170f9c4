package interpreter;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

class TracingCollector extends FreeListHeap {
	private boolean verbose;

	TracingCollector(Heap heap, boolean verbose){
		super(heap);
		this.verbose = verbose;
	}

	// cannot garbage collect when multiple Quandary threads are running
	@Override
	final boolean collect(Environment env) {
		// Tracing walks only the given environment chain, so the roots of other running tasks
		// would be missed.
		if(! Task.isRoot()){
			System.out.println("Unable to perform trace-based GC because multiple Quandary threads are running");
			return false;
		}
		if (verbose)
			System.out.println("Starting GC");

		Queue worklist = new LinkedList();
		// mark the roots (all variables in all environments)
		markRoots(env,  worklist);
		// trace the root set
		drain(worklist);
		//rebuild the free list from the unmarked cells
		sweep();
		if (verbose)
			System.out.println("Finished GC");
		return true;
	}

	// mark the root set
	private void markRoots(Environment env, Queue worklist) {
		int roots = 0;
		//walk this scope and all enclosing ones
		while(env!=null) {
			// access the variables in the various scopes
			for(Object v : env.bindings.values()){
				//if it is a non-nil cons
				if(v instanceof ConsRef && !v.equals(ConsRef.NIL)){
					worklist.add(((ConsRef)v).address);
					roots++;
				}
			}
			// Temp roots keep cells that are not yet bound to any name alive during evaluation.
			for(ConsRef root : (Set<ConsRef>)env.tempRoots.keySet()){
				assert !root.equals(ConsRef.NIL) : "Expected non-nil temp root";
				worklist.add(root.address);
				roots++;
			}
			env = env.parent;
		}
		if (verbose)
			System.out.println("Roots traced = "+roots);
	}

	// mark every cell reachable from the worklist
	private void drain(Queue worklist) {
		int liveObjects = 0;
		while(! worklist.isEmpty()){
			long cell = ((Long)worklist.remove()).longValue();
			long gcInfo = heap.read(cell);
			// Bit 0 of the header is the mark. Skipping marked cells lets cycles and shared cells
			// terminate.
			if((gcInfo&1)==0){
				++liveObjects;
				// objects that are live need to be marked as visited (so that mutual/cyclical recursion will terminate)
				heap.write(cell, gcInfo|1L); //mark reached
				Object car = CellOps.car(cell, heap, null);
				ConsRef ref;
				// Address 0 is nil and is never traced.
				if ((car instanceof ConsRef) && (ref=((ConsRef)car)).address != 0) {
					worklist.add(ref.address);
				}
				Object cdr = CellOps.cdr(cell, heap, null);
				if ((cdr instanceof ConsRef) && (ref=((ConsRef)cdr)).address != 0) {
					worklist.add(ref.address);
				}
			}
		}
		if (verbose)
			System.out.println("Tracing done (live objects = "+liveObjects+")");
	}

	//add unmarked cells to the free list
	private void sweep(){
		// The list is rebuilt from scratch. Unmarked cells that were already free get re-added.
		freeList = 0; // null pointer, free list empty
		// traverse the entire memory
		int scanned = 0, dead = 0;
		for (long i = heap.start(); i + 24 <= heap.end(); i += 24) {
			// if the node was not marked
			scanned++;
			long header;
			if (((header=heap.read(i))&1)==0) {
				++dead;
				// The header is zeroed so a reallocated cell starts unmarked.
				heap.write(i,  0L);
				// mark node as free pointing to free list
				heap.write(i + 8, freeList);
				// new head of the free list
				freeList = i;
				// Freed cells lose their clocks so a later reuse is not reported as a race with
				// old accesses.
				RaceDetector.getInstance().clearCell(i);
			} else {
				// mark as not visited to prepare for next GC
				heap.write(i,header&(~1L));
			}
		}
		if (verbose)
			System.out.println("Sweeping done (live cells = "+(scanned-dead)+", dead cells = "+dead+")");
	}
}
