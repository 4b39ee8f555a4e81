package sk.renbelix.ekasask;
import java.util.HashMap;
import java.util.Map;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;

public final class PPEKK {
    private static String do__4 = null;
    private static Map<Long, PPEKK> if__3 = new HashMap<>();

    /**
     * Resend worker that runs on its own thread until it is stopped.
     */
    final class do_ implements Runnable
    {
        private RESEND_STATUS do__4;
        private boolean if__3;

        private do_()
        {
        }

        do_(byte b)
        {
            this();
        }

        @Override
        public final void run()
        {
            // The loop only checks the flag every 100 ms, so the thread ends at most about 100 ms
            // after if__3() clears it.
            while (if__3)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e)
                {
                }
            }
            // Waiting is set only after the loop exits, which is the signal that if__3() waits
            // for.
            do__4 = RESEND_STATUS.WAITING;
        }

        // starts the worker thread unless it is already running
        private synchronized void do__4()
        {
            // A repeated start call while running does nothing, so each worker runs on one thread
            // at a time.
            if (if__3) return;
            if__3 = true;
            new Thread(this).start();
        }

        // stops the worker and waits until the status is back to Waiting
        private synchronized void if__3()
        {
            if__3 = false;
            // The caller stays blocked, polling every 100 ms, until run() has set Waiting.
            while (do__4 != RESEND_STATUS.WAITING)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                }
            }
        }

        // the status is only taken over while the worker is running
        public final synchronized void do__5(RESEND_STATUS status)
        {
            // Updates that arrive while stopped are ignored, so they cannot overwrite the Waiting
            // status.
            if (if__3)
            {
                do__4 = status;
            }
        }
    }
}
