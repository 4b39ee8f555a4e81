/*
 * RTT status listener that holds a SessionLayer.Builder; its OnChange callback ignores the
 * reported milliseconds.
 */
package sk.renbelix.cryptoprotocol.layers;

class SessionLayerBuilderClosure2 implements SessionLayer.OnRttStatusChangedListener
{
    final SessionLayer.Builder builder;

    SessionLayerBuilderClosure2(SessionLayer.Builder builder)
    {
        this.builder = builder;
    }

    @Override
    public void OnChange(long millis)
    {

    }
}
