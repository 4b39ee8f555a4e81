/*
 * Empty abstract subclass of LoggerManager that declares no members.
 */
package sk.renbelix.common.logs;

public abstract class Logger4J extends LoggerManager {

}
