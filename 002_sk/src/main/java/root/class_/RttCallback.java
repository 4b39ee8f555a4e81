/*
 * Implements if_.if__2 with a do__4 that ignores the rtt value.
 */
package root.class_;

final class RttCallback implements if_.if__2
{
    @Override
    public final void do__4( long rtt )
    {

    }

    private RttCallback(if_.do_ callback) { this.callback = callback; }
    private if_.do_ callback;
}
