/*
 * Receives device signal and state events as FMSignalEvent and FMStateEvent objects.
 */
package sk.renbelix.eKasaSK.lib;

import sk.renbelix.eKasaSK.lib.holder.FMSignalEvent;
import sk.renbelix.eKasaSK.lib.holder.FMStateEvent;

public interface FMStateListener {
    public void fmSignal(FMSignalEvent event);

    public void fmState(FMStateEvent event);
}
