/*
 * Keeps a per-Task counter, stored as Long values, in which a task with no entry counts as zero;
 * increment bumps one entry, isAtMost compares two clocks entry by entry, and mergeMax folds
 * another clock in by taking the larger count for each task.
 */
package interpreter;

import java.util.HashMap;
import java.util.Iterator;

/** A vector clock, indexed by tasks rather than threads.
 */
final class VectorClock extends HashMap{
  final long countOf(Task t){
     if(this.containsKey(t))return ((Long)get(t)).longValue();
     else return 0L;}

  final void increment(Task t){setCount(t,countOf(t)+1L);}

  final void setCount(Task t,long n){put(t,n);}

  /**
   * Only this clock's keys are checked, and a key missing from that counts as zero, so {A:2} is at
   * most {A:3,B:1}.
   */
  final boolean isAtMost(VectorClock that){
    for(Iterator it=this.keySet().iterator();it.hasNext();){
      Task t=(Task)it.next();
      long valThis=((Long)this.get(t)).longValue();
      long valThat=0L;
      if(that.containsKey(t))valThat=((Long)that.get(t)).longValue();
      if(valThat<valThis)return false;
    }
    return true;
  }

  /**
   * Raises each entry to the larger of the two counts, so {A:2} merged with {A:1,B:4} becomes
   * {A:2,B:4}.
   */
  final void mergeMax(VectorClock that){
    for(Iterator it=that.keySet().iterator();it.hasNext();){
      Task t=(Task)it.next();
      long valThat=((Long)that.get(t)).longValue();
      put(t,Math.max(countOf(t),valThat));
    }
  }

  @Override
  public final String toString(){StringBuffer result=new StringBuffer("<");for(
      Iterator i=keySet().iterator();i.hasNext();
    ){Task t=(Task)i.next();long val=((Long)get(t)).longValue();result.
        append(" "+t+":"+val);}result.append(" >");return result.toString();
  }}
