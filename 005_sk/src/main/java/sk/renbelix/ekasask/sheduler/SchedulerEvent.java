/*
 * Kinds of trigger passed to ShedulerRunnable when scheduling tasks.
 */
package sk.renbelix.ekasask.sheduler;

public enum SchedulerEvent {
    INIT,
    PPEKK,
    DU,
    TIME,
    PPEKK_ONCE,
    DATE_ONCE,
}
