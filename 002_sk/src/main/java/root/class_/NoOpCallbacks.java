/*
 * Implements if_.for_ with ten methods whose bodies are empty, so calls through this object have
 * no effect; the constructor only stores the given if_.do_.
 */
package root.class_;

final class NoOpCallbacks implements if_.for_
{
    @Override
    public final void if__3()
    {

    }

    @Override
    public final void for__3()
    {

    }

    @Override
    public final void int__2()
    {

    }

    @Override
    public final void new__2()
    {

    }

    @Override
    public final void try__2()
    {

    }

    @Override
    public final void byte__2()
    {

    }

    @Override
    public final void case__2()
    {

    }

    @Override
    public final void char__2()
    {

    }

    @Override
    public final void else__2()
    {

    }

    @Override
    public final void goto__2()
    {

    }

    private NoOpCallbacks(if_.do_ callback) { this.callback = callback; }
    private if_.do_ callback;
}
