/*
 * Listener for SessionLayer events that keeps a SessionLayer.Builder in a package-visible field.
 * Every callback, covering connection changes, command transmission and reception progress, and
 * errors, has an empty body, so receiving any of these events has no effect.
 */
package sk.renbelix.cryptoprotocol.layers;

class SessionLayerBuilderClosure implements SessionLayer.SessionLayerListener
{
    final SessionLayer.Builder builder;

    SessionLayerBuilderClosure(SessionLayer.Builder builder)
    {
        this.builder = builder;
    }

    @Override
    public void OnDisconnected()
    {

    }

    @Override
    public void OnConnected()
    {

    }

    @Override
    public void OnCommandTransmitionStarted()
    {

    }

    @Override
    public void OnCommandFrameTransmitted(int len)
    {

    }

    @Override
    public void OnCommandTransmitted(long len)
    {

    }

    @Override
    public void OnCommandReceiveStarted()
    {

    }

    @Override
    public void OnCommandFrameReceived(int len)
    {

    }

    @Override
    public void OnCommandReceived(long len)
    {

    }

    @Override
    public void OnCommandTransmitionError()
    {

    }

    @Override
    public void onCommandReceivingError()
    {

    }
}
