/*
 * Base type for commands printed in stages, combining AbstractCommand with PrintInterface and
 * requiring setPPEKKUID.
 */
package sk.renbelix.ekasask.command.continuousprint;

import java.util.UUID;

import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.PrintInterface;

public abstract class AbstractContinuousPrintCommand extends AbstractCommand implements PrintInterface {

    public abstract void setPPEKKUID(UUID uid);

}
