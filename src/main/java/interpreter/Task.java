package interpreter;

import java.util.HashSet;

/** A lightweight thread, that maintains a count of its
 *  children that haven't yet been joined. */
public abstract class Task extends Thread {
  private Task parent;
  protected Object result;
  private int childCount;final VectorClock clock;
  int level;
  /**Are we running under the controlled scheduler?*/
  private static boolean active;

  /**Turn on controlled scheduling.*/
  static void enable(){active=true;}

  /** What's the current task?
   * <p>The meaning of this variable is as follows.
   * <ul>
   * <li><code>current==null</code> means that there is no current task
   *     (and no tasks are runnable).
   * <li><code>current==Thread.currentThread()</code> means that
   *     we have permission to continue execution, without yielding.
   * <li>otherwise, we haven't given permission
   *     (or asked the controller) to continue.
   * </ul>
   */
  private static volatile Task current;private static Object lock=new Object();/**Make a random runnable task current, or none if nothing is runnable.*/private static void pickNext(){synchronized(lock){if(runnable.isEmpty())current=null;else{Object[]q;current=(Task)
     ((q=runnable.toArray())[Interpreter.current().random.nextInt(q.length)]);}}}private static HashSet runnable=new HashSet();private static void addRunnable(Task t){if(active){synchronized(lock){if(current==null)current=t;runnable.add(t);}}}
   /**
    * If the leaving task held permission, it is passed on; with nothing runnable, current becomes
    * null.
    */
   private void removeRunnable(Task t){if(active){synchronized(lock){runnable.remove(t);if(current==t)pickNext();}}}

   /**Set up the scheduler for a new phase, as specified by <code>active</code>.*/
   static void resetScheduler(){
    // The calling thread must be a Task; it becomes the only runnable task and the current one.
    if(active){current=(Task)Thread.currentThread();runnable.clear();runnable.add(current);}
    else{current=null;runnable.clear();}}
   /**Wait until I'm the current thread.*/
   final void awaitTurn(){if(active&&level==0){assert Thread.currentThread()==this;while(current!=this)Thread.yield();}}
   /**With some probability, yield permission to let another task run.*/
   final void maybeYield(){
    if(active&&
       level<=1)//only maybeYield if level<=1
    {
      assert current==this;
      // Half the time, permission passes to a random runnable task, which may be this one again.
      if(Interpreter.current().random.nextInt(2)==0){pickNext();}
    }
  }
  

  /** Which Task is currently running?
   * <p>A convenience method since Java's default involves a cast,
   * and we know that all threads here are Tasks. */
  public static Task current(){
    return (Task)Thread.currentThread();
  }

  /** Default constructor, with no parent. */
  Task(){this(null);}

  /** Constructor with a parent task. */
  public Task(Task p) {
    parent=p;
    // This is incremented at construction and decremented in awaitResult, and isRoot expects it
    // back at zero.
    if(parent!=null){parent.childCount++;}
    // A new task's clock starts with only its own entry, set to 1.
    clock=new VectorClock();clock.increment(this);
  }
  
  /** The method that the thread will actually run. */
  @Override
  public final void run(){
    // The task is runnable only while computing, so a finished task never receives permission.
    addRunnable(this);result=compute();removeRunnable(this);
  }

  /** The actual computation which the task will perform. */
  public abstract Object compute();

  /** A primitive for parallel (fork/join) recursion:
   * starts both children, waits for both, and returns their results.
   */
  public final Object[] runPair(Task child1,Task child2){
    RaceDetector.fork(child1);child1.start();
    RaceDetector.fork(child2);child2.start();
    // The parent leaves the runnable set while joining, so pickNext cannot hand permission to a
    // blocked thread.
    removeRunnable(this);Object r1=child1.awaitResult();//not scheduled while waiting for the children
    RaceDetector.join(child1);Object r2=child2.awaitResult();addRunnable(this);RaceDetector.join(child2);
    return new Object[]{r1,r2};
  }

  /** Wait for this task to finish, and return its result. */
  private Object awaitResult(){
    try{join();}catch(InterruptedException e){throw new RuntimeException(e);}
    parent.childCount--;return result;}

  static boolean isRoot(){
    Task t=(Task)Thread.currentThread();assert t.childCount==0:"Expected currentThread.children==0";
    return t.parent==null;
  }
}
