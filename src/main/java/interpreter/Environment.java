package interpreter;

import java.util.HashMap;
import java.util.Map;

/*
 * An environment maps the symbols of one scope to their values and keeps the
 * temporary roots that hold cells alive during evaluation. Scopes are chained
 * through their parent.
 */
public class Environment {
	final Map bindings = new HashMap();
	final Map tempRoots = new HashMap();
	final Environment parent;

	public Environment(Environment parent) {
		this.parent = parent;
	}

	public final Object lookup(String name) {
		Object o = bindings.get(name);
		// Every lookup adds a reference and a temp root, so each lookup must be paired with an
		// unprotect or the cell stays pinned.
		protect(o);
		return o;
	}

	// Binding counts a reference to the new value and releases the one to the old value
	public final void bind(String name, Object value) {
		// Incrementing the new value before decrementing the old keeps the cell alive when a name
		// is rebound to the cell it already holds.
		if(value!=null && value instanceof ConsRef && !value.equals(ConsRef.NIL))
			Interpreter.current().collector.incRef(((ConsRef)value).address);
		Object old = bindings.get(name);
		if(old!= null && old instanceof ConsRef && !old.equals(ConsRef.NIL))
			Interpreter.current().collector.decRef(((ConsRef)old).address);
		bindings.put(name, value);
	}

	// Releases the references held by all bindings
	public final void releaseAll() {
		// Only the counts drop; the bindings stay in the map.
		for(Object v : bindings.values())
			if(v instanceof ConsRef && !(v).equals(ConsRef.NIL))
				Interpreter.current().collector.decRef(((ConsRef)v).address);
	}

	// To prevent freeing objects referenced by the temporary local roots.
	public final void protect(Object o){
		if(o instanceof ConsRef && !o.equals(ConsRef.NIL)){
			Interpreter.current().collector.incRef(((ConsRef)o).address);
			addTempRoot(((ConsRef)o));
		}
	}

	public final void unprotect(Object o){
		if(o instanceof ConsRef && !o.equals(ConsRef.NIL)){
			Interpreter.current().collector.decRef(((ConsRef)o).address);
			ConsRef ref = ((ConsRef)o);
			synchronized(tempRoots){
				// Precondition: o was protected earlier, so its count is present and positive.
				int numRefs = ((Integer)tempRoots.get(ref)).intValue();
				assert numRefs > 0 : "No temp root to remove";
				if(numRefs-1==0)
					tempRoots.remove(ref);
				else
					tempRoots.put(ref, numRefs-1);
			}
		}
	}

	private void addTempRoot(ConsRef cell){
		synchronized(tempRoots){
			//Increment its reference count or initialize it to one
			Integer numRefs = (Integer)tempRoots.get(cell);
			// Counts how often a cell is protected, so nested protects need the same number of
			// unprotects.
			int refs = numRefs!=null? numRefs.intValue() : 0;
			tempRoots.put(cell, refs+1);
		}
	}

	// when a value is used within a data structure its address is required
	static void incRef(Object o){
		// Nil and non-cons values carry no count and are skipped.
		if(o instanceof ConsRef && !o.equals(ConsRef.NIL))
			Interpreter.current().collector.incRef(((ConsRef)o).address);
	}

	static void decRef(Object o){
		if(o instanceof ConsRef && !o.equals(ConsRef.NIL))
			Interpreter.current().collector.decRef(((ConsRef)o).address);
	}
}
