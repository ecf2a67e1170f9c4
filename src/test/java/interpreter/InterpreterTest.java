/*
 * Runs each program through Interpreter.main in a child JVM, since report ends the JVM, and checks
 * the exit code followed by everything printed on stdout and stderr. The tests expect code 0 for a
 * result, 1 for a usage or syntax error, 2 for a runtime error, 5 when the small heap fills, and 6
 * for a data race.
 */
package interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs the interpreter as a user does, through its main in a child JVM (report ends the JVM). */
public class InterpreterTest {
	static final String[] MODES = {"NoGC", "MarkSweep", "RefCount", "Explicit"};

	/**
	 * range 4 builds (4 3 2 1) and setcar makes it (10 3 2 1), so sum gives 16 and rev gives (1 2
	 * 3 10).
	 */
	static final String LISTS = "(set range (fn (n) (if (= n 0) nil (cons n (range (- n 1))))))\n"
		+ "(set sum (fn (l) (if (= l nil) 0 (+ (car l) (sum (cdr l))))))\n"
		+ "(set rev (fn (l acc) (if (= l nil) acc (rev (cdr l) (cons (car l) acc)))))\n"
		+ "(set xs (range 4))\n(setcar xs 10)\n";

	// makes and drops 1000 cells of 20-cell lists while keep stays bound; free says whether each cell is freed
	static String churn(boolean free){
		// Each of the 50 rounds builds 20 cells and adds the first car, 20, so loop yields 1000
		// after 1000 allocations, far more than the 200 three-word cells that 4800 bytes could
		// hold. free2 takes the next cell as an argument before freeing l, so the cdr is read
		// first.
		return "(set keep (cons 1 (cons 2 nil)))\n"
			+ "(set make (fn (n) (if (= n 0) nil (cons n (make (- n 1))))))\n"
			+ "(set freeall (fn (l) (if (= l nil) 0 (free2 l (cdr l)))))\n"
			+ "(set free2 (fn (l next) (free l) (freeall next)))\n"
			+ "(set use (fn (l) (+ (car l) " + (free ? "(freeall l)" : "0") + ")))\n"
			+ "(set loop (fn (k) (if (= k 0) 0 (+ (use (make 20)) (loop (- k 1))))))\n"
			+ "(cons (loop 50) keep)";
	}

	// the exit code and what the interpreter printed for the program (none: only the options)
	static String run(String program, String... options) throws Exception {
		List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-ea",
			"-cp", System.getProperty("java.class.path"), "interpreter.Interpreter"));
		command.addAll(Arrays.asList(options));
		if(program != null){
			File file = File.createTempFile("quandary", ".q");
			file.deleteOnExit();
			Files.writeString(file.toPath(), program);
			command.add(file.getPath());
		}
		// Report writes to stderr, so both streams are merged, and all output is read before
		// waitFor so that a full pipe does not stall the child.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		return p.waitFor() + " " + out;
	}

	@Test
	public void runsAProgramUnderEachModeAndRefusesBadStarts() throws Exception {
		for(String mode : MODES)
			assertEquals("0 Interpreter returned 6", run("(set x 2)\n(set y (* x 3))\ny", "-gc", mode));
		assertTrue(run("1", "-gc", "Nonsense").startsWith("1 usage:"));
		assertTrue(run(null, "no-such-program.q").startsWith("1 usage:"));
	}

	@Test
	public void readsCommentsNestedListsIntegersAndSymbols() throws Exception {
		// a function's value is its own code
		assertEquals("0 Interpreter returned (fn . (nil . ((a . (-5 . ((b- . nil) . nil))) . (nil . nil))))",
			run("; a comment\n(fn () (a -5 (b-)) ; another\n nil)"));
	}

	@Test
	public void syntaxErrorsSayWhere() throws Exception {
		String open = run("(+ 1");
		assertTrue(open, open.startsWith("1 ") && open.contains("1/5"));
		String extra = run("(+ 1 2))");
		assertTrue(extra, extra.startsWith("1 ") && extra.contains("1/8"));
	}

	@Test
	public void buildsChangesSumsAndReversesAListUnderEachMode() throws Exception {
		for(String mode : MODES)
			assertEquals("0 Interpreter returned (16 . (1 . (2 . (3 . (10 . nil)))))",
				run(LISTS + "(cons (sum xs) (rev xs nil))", "-gc", mode));
	}

	@Test
	public void collectorsReuseDroppedCellsAndKeepLiveOnes() throws Exception {
		String done = "0 Interpreter returned (1000 . (1 . (2 . nil)))";
		assertEquals(done, run(churn(false), "-gc", "MarkSweep", "-heapsize", "4800"));
		assertEquals(done, run(churn(false), "-gc", "RefCount", "-heapsize", "4800"));
		assertEquals(done, run(churn(true), "-gc", "Explicit", "-heapsize", "4800"));
		// Explicit without frees, and NoGC even with frees, are expected to fail with code 5.
		assertTrue(run(churn(false), "-gc", "Explicit", "-heapsize", "4800").startsWith("5 "));
		assertTrue(run(churn(true), "-gc", "NoGC", "-heapsize", "4800").startsWith("5 "));
		String verbose = run(churn(false), "-verbose", "-heapsize", "4800");
		assertTrue(verbose, verbose.contains("Starting GC") && verbose.contains("dead cells") && verbose.endsWith(done.substring(2)));
	}

	@Test
	public void throwAndCatchAndRuntimeErrors() throws Exception {
		assertEquals("0 Interpreter returned (7 . 1)", run("(set f (fn (x) (throw (cons x 1)) 9))\n(catch (+ 1 (f 7)))"));
		assertEquals("2 Uncaught throw of 3", run("(throw 3)"));
		// The test expects y to be unbound in g, although g is called from f, where y is bound.
		assertEquals("2 Unbound symbol y", run("(set f (fn (y) (g)))\n(set g (fn () y))\n(f 1)"));
		assertEquals("2 car needs a cell, not 5", run("(car 5)"));
		assertEquals("2 + needs an integer, not nil", run("(+ 1 nil)"));
		assertEquals("2 5 is not a function", run("(5 1)"));
	}

	@Test
	public void parRunsBothBranchesAndMarkSweepWaitsForThem() throws Exception {
		assertEquals("0 Interpreter returned (3 . 12)", run("(par (+ 1 2) (* 3 4))"));
		String full = run(churn(false).replace("(cons (loop 50) keep)", "(par (loop 50) 1)"), "-heapsize", "4800");
		assertTrue(full, full.startsWith("5 Unable to perform trace-based GC"));
	}

	@Test
	public void detectsRacesAndOnlyRacesUnderAnySchedule() throws Exception {
		String cell = "(set c (cons 1 2))\n";
		// No seed leaves the default scheduling, while seeds 1 and 2 pick controlled schedules,
		// and each must give the same verdicts.
		for(String[] seed : new String[][]{{}, {"-seed", "1"}, {"-seed", "2"}}){
			assertEquals("6 Data race detected (at setcar)", run(cell + "(par (setcar c 3) (setcar c 4))", seed));
			assertTrue(run(cell + "(par (car c) (setcar c 4))", seed).startsWith("6 Data race detected"));
			assertEquals("0 Interpreter returned (1 . 1)", run(cell + "(par (car c) (car c))", seed));
			assertEquals("0 Interpreter returned (5 . 5)", run(cell + "(setcar c 5)\n(par (car c) (car c))", seed));
			// Writes to the car and the cdr touch different fields, so they do not race.
			assertEquals("0 Interpreter returned (5 . 6)", run(cell + "(par (setcar c 5) (setcdr c 6))\n(cons (car c) (cdr c))", seed));
		}
	}
}
