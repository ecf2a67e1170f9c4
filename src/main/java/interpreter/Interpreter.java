/*
 * Reads the options, builds the one heap and the collector that -gc names, parses the file into
 * cells, evaluates them on an EvalTask and prints the task's result. The instance sits in a static
 * field that current() returns, so it is set before parsing: the parser's actions build the
 * program through CellOps.cons, which reaches the heap through it. Any bad option, unknown
 * collector or unreadable file ends with the usage line and exit code 1.
 */
package interpreter;

import java.io.FileReader;
import java.io.Reader;
import java.util.Random;

import java_cup.runtime.ComplexSymbolFactory;
import parser.Scanner;
import parser.SourceParser;

/** The start: reads the options and the program, and runs it on its own task. */
public final class Interpreter {
	private static Interpreter INSTANCE;
	final Heap heap;
	final Collector collector;
	// the controlled scheduler's choices, seeded by -seed
	Random random;

	private Interpreter(String gc, Heap heap, boolean verbose){
		this.heap = heap;
		// An unknown name throws, and main turns that into the usage message.
		if(gc.equals("NoGC"))
			collector = new BumpAllocator(heap);
		else if(gc.equals("MarkSweep"))
			collector = new TracingCollector(heap, verbose);
		else if(gc.equals("RefCount"))
			collector = new RefCount(heap);
		else if(gc.equals("Explicit"))
			collector = new ManualHeap(heap);
		else
			throw new IllegalArgumentException(gc);
	}

	static Interpreter current(){
		return INSTANCE;
	}

	// prints the message and ends the interpreter with the exit code
	public static void report(String message, int code){
		System.err.println(message);
		System.exit(code);
	}

	public static void main(String[] args) throws Exception {
		String gc = "MarkSweep", file = null;
		// The default is 1 MiB, which Heap turns into 131072 eight-byte words.
		long heapSize = 1 << 20;
		boolean verbose = false;
		Random random = null;
		Reader source = null;
		try {
			for(int i = 0; i < args.length; i++){
				if(args[i].equals("-gc"))
					gc = args[++i];
				else if(args[i].equals("-heapsize"))
					heapSize = Long.parseLong(args[++i]);
				else if(args[i].equals("-verbose"))
					verbose = true;
				else if(args[i].equals("-seed"))
					random = new Random(Long.parseLong(args[++i]));
				else if(file == null && !args[i].startsWith("-"))
					file = args[i];
				else
					throw new IllegalArgumentException(args[i]);
			}
			INSTANCE = new Interpreter(gc, new Heap(heapSize), verbose);
			source = new FileReader(file);
		} catch(Exception e) {
			report("usage: java -jar quandary.jar [-gc NoGC|MarkSweep|RefCount|Explicit] [-heapsize BYTES] [-verbose] [-seed N] FILE", 1);
		}
		// Only -seed stores a Random and turns on the controlled scheduler.
		if(random != null){
			INSTANCE.random = random;
			Task.enable();
		}
		// An empty file parses to nil, whose address is 0.
		ConsRef program = (ConsRef)new SourceParser(new Scanner(source), new ComplexSymbolFactory()).parse().value;
		EvalTask task = new EvalTask(INSTANCE, program.address);
		task.start();
		task.join();
		System.out.println("Interpreter returned " + task.result);
	}
}
