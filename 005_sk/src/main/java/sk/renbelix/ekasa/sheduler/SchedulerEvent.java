/*
 * Integer event codes that SchedulerMemory passes when it starts each ShedulerRunnable.
 */
package sk.renbelix.ekasa.sheduler;

public class SchedulerEvent {
	public static final int INIT = 0;
	public static final int PPEKK = 1;
	public static final int DU = 2;
	public static final int TIME = 3;
	public static final int PPEKK_ONCE = 4;
}
