package lang;

import java.util.ArrayList;
import java.util.List;

import interpreter.CellOps;
import interpreter.ConsRef;
import interpreter.Environment;
import interpreter.Interpreter;
import interpreter.Task;
import interpreter.ThrownValue;

/**
 * Evaluates programs, which are cons cells. A value is a Long, a ConsRef or a Token.
 * Every value that eval hands back is protected once in the scope it was evaluated in,
 * and whoever uses it unprotects it there when done.
 */
public final class Evaluator {
	/**
	 * The scope evaluate started in. lookup falls back to it.
	 */
	private static Environment global;

	public static Object evaluate(long code, Environment env){
		global = env;
		ConsRef program = CellOps.ref(code);
		env.protect(program); // the program's own cells stay alive while it runs
		try {
			return body(program, env);
		} catch(ThrownValue t) {
			return uncaught(t);
		}
	}

	// a throw that nothing catches is a runtime error
	private static Object uncaught(ThrownValue t){
		Interpreter.report("Uncaught throw of " + t.getValue(), 2);
		return null;
	}

	// evaluates the forms in order: the value is the last one's
	private static Object body(Object forms, Environment env){
		// An empty body is nil.
		Object value = ConsRef.NIL;
		for(; !forms.equals(ConsRef.NIL); forms = drop(forms, 1)){
			// Only the last form's value stays protected. The first pass unprotects the initial
			// nil.
			env.unprotect(value);
			value = eval(nth(forms, 0), env);
		}
		return value;
	}

	private static Object eval(Object x, Environment env){
		if(x instanceof Token)
			return lookup(x.toString(), env);
		if(!(x instanceof ConsRef) || x.equals(ConsRef.NIL))
			return x; // an integer or nil is itself
		Object head = nth(x, 0), args = drop(x, 1);
		// A head that is not a symbol is evaluated and called as a function.
		switch(head instanceof Token ? head.toString() : ""){
		case "set":
			// The value stays protected once for the caller while the binding holds it.
			Object value = eval(nth(args, 1), env);
			env.bind(nth(args, 0).toString(), value);
			return value;
		case "if":
			Object c = eval(nth(args, 0), env);
			// Only 0 and nil are false. A missing branch is nil, since nth runs out.
			env.unprotect(c);
			return eval(nth(args, c.equals(0L) || c.equals(ConsRef.NIL) ? 2 : 1), env);
		case "fn": // a function is its own code
			// Protected here so the caller can unprotect it like any other evaluated value.
			env.protect(x);
			return x;
		case "catch":
			try {
				return eval(nth(args, 0), env);
			} catch(ThrownValue t) {
				// A caught value is protected in this scope, as every eval result is.
				env.protect(t.getValue());
				return t.getValue();
			}
		case "par":
			// Both branches run in the same scope as child tasks.
			Object[] values = Task.current().runPair(branch(nth(args, 0), env), branch(nth(args, 1), env));
			Object pair = CellOps.cons(values[0], values[1], env);
			// The pair is protected before its parts are unprotected, since cons has counted them.
			env.protect(pair);
			env.unprotect(values[0]);
			env.unprotect(values[1]);
			return pair;
		case "+": case "-": case "*": case "<": case "=":
		case "cons": case "car": case "cdr": case "setcar": case "setcdr": case "free": case "throw":
			return builtin((Token)head, args, env);
		default:
			return call(head, args, env);
		}
	}

	// a symbol's value in the current scope, else in the global scope
	private static Object lookup(String name, Environment env){
		Object value = env.lookup(name);
		// The global value moves its protection to this scope: protected here first, then
		// unprotected there.
		if(value == null && env != global){
			value = global.lookup(name);
			env.protect(value);
			global.unprotect(value);
		}
		if(value == null)
			Interpreter.report("Unbound symbol " + name, 2);
		return value;
	}

	private static Object builtin(Token op, Object args, Environment env){
		// Both arguments are always evaluated, even where the operation uses one. A missing one is
		// nil.
		Object a = eval(nth(args, 0), env), b = eval(nth(args, 1), env), value;
		switch(op.toString()){
		case "+": value = num(a, op) + num(b, op); break;
		case "-": value = num(a, op) - num(b, op); break;
		case "*": value = num(a, op) * num(b, op); break;
		case "<": value = num(a, op) < num(b, op) ? 1L : 0L; break;
		case "=": value = a.equals(b) ? 1L : 0L; break;
		case "cons": value = CellOps.cons(a, b, env); break;
		case "car": value = CellOps.car(cell(a, op), op); break;
		case "cdr": value = CellOps.cdr(cell(a, op), op); break;
		case "setcar": CellOps.setcar(cell(a, op), b, op); value = b; break;
		case "setcdr": CellOps.setcdr(cell(a, op), b, op); value = b; break;
		case "free": CellOps.free(cell(a, op)); value = ConsRef.NIL; break;
		// throw raises the value before the arguments are unprotected.
		default: throw new ThrownValue(a);
		}
		env.protect(value);
		env.unprotect(a);
		env.unprotect(b);
		return value;
	}

	// calls a function: its body runs in a new scope whose parent is the caller's
	private static Object call(Object head, Object args, Environment env){
		Object f = eval(head, env);
		// report ends the interpreter, so nothing below runs for a non-function.
		if(!(f instanceof ConsRef) || f.equals(ConsRef.NIL) || !nth(f, 0).toString().equals("fn"))
			Interpreter.report(head + " is not a function", 2);
		Environment scope = new Environment(env);
		List values = new ArrayList();
		int i = 0;
		// Arguments pair with parameters. Extra arguments are never evaluated, and missing ones
		// are nil.
		for(Object params = nth(f, 1); !params.equals(ConsRef.NIL); params = drop(params, 1)){
			Object value = eval(nth(args, i++), env);
			scope.bind(nth(params, 0).toString(), value);
			values.add(value);
		}
		Object value = body(drop(f, 2), scope);
		// the value moves to the caller's scope
		env.protect(value);
		scope.unprotect(value);
		scope.releaseAll();
		// Arguments stay protected in the caller until the body is done.
		for(Object v : values)
			env.unprotect(v);
		env.unprotect(f);
		return value;
	}

	// a child task that evaluates the form in the same scope
	private static Task branch(final Object form, final Environment env){
		return new Task(Task.current()){
			@Override
			public Object compute(){
				try {
					// A throw in a branch is not caught by a catch around par: it ends the
					// interpreter with 2.
					return eval(form, env);
				} catch(ThrownValue t) {
					return uncaught(t);
				}
			}
		};
	}

	private static long num(Object v, Token op){
		if(!(v instanceof Long))
			Interpreter.report(op + " needs an integer, not " + v, 2);
		return ((Long)v).longValue();
	}

	private static ConsRef cell(Object v, Token op){
		if(!(v instanceof ConsRef) || v.equals(ConsRef.NIL))
			Interpreter.report(op + " needs a cell, not " + v, 2);
		return (ConsRef)v;
	}

	// the list without its first i elements (nil when it runs out)
	private static Object drop(Object list, int i){
		// Code is walked with a null token, so it is never race-checked or scheduled.
		for(; i > 0 && !list.equals(ConsRef.NIL); i--)
			list = CellOps.cdr((ConsRef)list, null);
		return list;
	}

	// the i-th element of a list of code (nil when it runs out)
	private static Object nth(Object list, int i){
		list = drop(list, i);
		return list.equals(ConsRef.NIL) ? list : CellOps.car((ConsRef)list, null);
	}
}
