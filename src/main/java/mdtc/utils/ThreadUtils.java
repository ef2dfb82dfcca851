/*
 * Prints a dump of every live JVM thread to standard output: its name, lock owner, state, wait and
 * block counts and times, then one stack frame per line.
 */
package mdtc.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadUtils {
  public static void printAllStackTraces() {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    // The two true flags also collect locked monitors and synchronizers, though only stack frames
    // are printed; waited and blocked times read -1 unless thread contention monitoring is
    // enabled.
    ThreadInfo[] infos = bean.dumpAllThreads(true, true);
    for (ThreadInfo info: infos) {
      System.out.println("Thread " + info.getThreadName() + " Lock owner: " + info.getLockOwnerName() + " State: " + info.getThreadState() + " Waited time: " + info.getWaitedTime()+ " Wait count: " + info.getWaitedCount()+ " Block time: " + info.getBlockedTime()+ " Block count: " + info.getBlockedCount() + " StackTrace: ");
      StackTraceElement[] elems = info.getStackTrace();
      for (StackTraceElement elem: elems) {
        System.out.println("  " + elem.toString());
      }
    }
  }
}
