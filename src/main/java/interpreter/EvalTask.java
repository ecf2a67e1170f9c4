package interpreter;

import lang.Evaluator;

final class EvalTask extends Task {
	private long code;
	private Interpreter interpreter;
	
	EvalTask(Interpreter interpreter, long code){
		this.interpreter = interpreter;
		this.code = code;
	}

	/**
	 * Runs the program in a fresh global scope, then collects once with that scope as the root
	 * set.
	 */
	@Override
	public final Object compute() {
		// initialize fresh global environment
		Environment env = new Environment(null);
		// reset the task scheduler
		Task.resetScheduler();
		//evaluate the program
		Object value = Evaluator.evaluate(code, env);
		//collect garbage once evaluation is done
		interpreter.collector.collect(env);
		return value;
	}
}
