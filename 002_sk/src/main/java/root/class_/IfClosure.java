/*
 * As a Runnable, calls if_.access$300 on its owner when both owner flags int__2 and for__3 are
 * set, and otherwise shuts down owner.super_. Any exception runs the owner's cleanup calls, logs
 * the error and also shuts down super_.
 */
package root.class_;

public final class IfClosure implements Runnable
{
    @Override
    public final void run()
    {
        try
        {
            if ( !( owner.int__2 && owner.for__3 ) )
            {
                owner.super_.shutdown();
                return;
            }
            if_.access$300( owner );
        }
        catch ( Exception e )
        {
            owner.case__2();
            if_.access$400( owner, false );
            owner.catch_.set( false );
            owner.do__4.error( "Keepalive sheduler exception: ".concat( String.valueOf( e ) ) );
            owner.super_.shutdown();
            owner.short_.if__3();
        }
    }

    public IfClosure(if_ owner) { this.owner = owner; }
    private if_ owner;
}
