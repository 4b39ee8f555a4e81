/*
 * Tracks, for each fiscal-memory id, whether the CHDU is connected. getInstance keeps at most one
 * listener per id in a static map and seeds its flag from the given CHDUState, and PPEKK's connect
 * and disconnect callbacks set or clear that flag. isConnected reads the flag by id without the
 * caller holding the listener, returning false for ids never registered.
 */
package sk.renbelix.ekasask.fm;

import java.util.Date;
import java.util.HashMap;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKChduListener;
import sk.renbelix.ekasask.chdu.CHDUState;

public class FmChduListener implements PPEKKChduListener
{

    static private HashMap<Long, FmChduListener> chduListeners = new HashMap<Long, FmChduListener>();

    private long id;
    private boolean status;

    /**
     * An id already in the map returns its existing listener and ignores the chduState passed now;
     * a new listener starts false unless the state reports connected.
     */
    public static FmChduListener getInstance(long fmId, CHDUState chduState)
    {
        if (chduListeners.containsKey(fmId))
        {
            return chduListeners.get(fmId);
        }
        FmChduListener fmChduListener = new FmChduListener();
        fmChduListener.id = fmId;
        if (chduState.isConnected())
        {
            fmChduListener.status = true;
        }
        chduListeners.put(fmChduListener.id, fmChduListener);
        return fmChduListener;
    }

    /**
     * @return the connection status of the listener registered for the id
     */
    public static boolean isConnected(long id)
    {
        if (chduListeners.containsKey(id))
        {
            FmChduListener listener = chduListeners.get(id);
            return listener.status;
        }
        return false;
    }

    @Override
    public void onChduConnect(PPEKK ppekk, Date when)
    {
        status = true;
    }

    @Override
    public void onChduDisconnect(PPEKK ppekk, Date when)
    {
        status = false;
    }

    /**
     * Packet traffic does not affect the connection flag.
     */
    @Override
    public void onChduPacket(PPEKK ppekk, COMMUNICATION_TYPE direction, Date when)
    {
    }

}
