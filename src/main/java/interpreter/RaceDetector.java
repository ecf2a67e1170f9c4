package interpreter;

import lang.Token;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RaceDetector {
	// write clocks per field address
	ConcurrentHashMap writeClocks = new ConcurrentHashMap();
	// read clocks per field address
	ConcurrentHashMap readClocks = new ConcurrentHashMap();
	// per-reference entries, dropped when the cell is freed
	ConcurrentHashMap refs = new ConcurrentHashMap();
	// per-reference locks
	private ConcurrentHashMap locks = new ConcurrentHashMap();
	// singleton
	private static RaceDetector INSTANCE = new RaceDetector();

	private RaceDetector(){}

	public static RaceDetector getInstance(){
		return INSTANCE;
	}

	/** When an address is deallocated then the associated vector clocks must be deleted to allow reuse. */
	public final void clearCell(long address) {
		refs.remove(new ConsRef(address));
		// Clocks are keyed by cell address plus field offset, 8 or 16.
		writeClocks.remove(address+8);
		writeClocks.remove(address+16);
		readClocks.remove(address+8);
		readClocks.remove(address+16);
	}

	// Merges the current task's clock into a forked child
	public static void fork(Task child){
		Task current = Task.current();
		// The child starts having seen everything the parent did. The parent then advances, so its
		// later events are not ordered before the child.
		child.clock.mergeMax(current.clock);
		// advance the parent's own clock entry
		current.clock.increment(current);
	}

	// Merges a joined child's clock into the current task's clock
	public static void join(Task child){
		// After the join, everything the child did happens-before the current task's later events.
		Task.current().clock.mergeMax(child.clock);
	}

	final void checkWrite(ConsRef ref, long field, Token errorToken){
		Task t = Task.current();
		Lock lock = (Lock)locks.get(ref);
		if(lock==null){
			// putIfAbsent and a second get make two tasks that race here end up sharing one lock.
			locks.putIfAbsent(ref, new ReentrantLock());
			lock = (Lock)locks.get(ref);
		}
		lock.lock();
		long addr = ref.address + field;
		//get read vector clock of the field and ensure it is happens-before the write
		VectorClock vc = (VectorClock)readClocks.get(addr);
		// A read that is not ordered before this write is a race.
		if(vc!=null && !vc.isAtMost(t.clock)){
			Interpreter.report("Data race detected (at "+errorToken+")",6);
		}
		//get the write vector clock of the field and record the write event
		vc = (VectorClock)writeClocks.get(addr);
		if(vc!=null && !vc.isAtMost(t.clock)){
			Interpreter.report("Data race detected (at "+errorToken+")",6);
		}
		if(vc==null){
			vc = new VectorClock();
			writeClocks.put(addr, vc);
		}
		// Only this task's entry is updated. Other entries stay and already passed the check
		// above.
		vc.setCount(t,t.clock.countOf(t));
		lock.unlock();
	}

	final void checkRead(ConsRef ref, long field, Token errorToken){
		Task t = Task.current();
		Lock lock = (Lock)locks.get(ref);
		if(lock==null){
			locks.putIfAbsent(ref, new ReentrantLock());
			lock = (Lock)locks.get(ref);
		}
		lock.lock();
		long addr = ref.address + field;
		// get write vector clock and ensure it is happens-before the read
		VectorClock wvc = (VectorClock)writeClocks.get(addr);
		// get read vector clock to record the read
		VectorClock vc = (VectorClock)readClocks.get(addr);
		if(wvc!=null && !wvc.isAtMost(t.clock)){
			Interpreter.report("Data race detected (at "+errorToken+")",6);
		}
		if(vc==null){
			vc = new VectorClock();
			readClocks.put(addr, vc);
		}
		// record the read event, overwriting the previous read time
		vc.setCount(t,t.clock.countOf(t));
		lock.unlock();
	}
}
