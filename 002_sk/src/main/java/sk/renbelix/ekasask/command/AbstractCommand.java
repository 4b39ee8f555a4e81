/*
 * Gives each command instance a random UUID, fixed at construction and returned unchanged by
 * getUUID.
 */
package sk.renbelix.ekasask.command;

import java.util.UUID;

/**
 * Abstract command
 */
public abstract class AbstractCommand implements MessageInterface {
    private UUID uuid = UUID.randomUUID();

    @Override
    public UUID getUUID() {
        return this.uuid;
    }
}
