// Stand-in for Samsung's android.hardware.scontext.SContextManager (not in Android itself): the
// device's context sensor. Tests and the run hand it events through injectEvent; each goes to the
// listeners registered for its type, on the looper of the manager they registered with.
package android.hardware.scontext;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SContextManager {

    private static final List<Registration> sRegistrations = new ArrayList<>();

    private final Handler mHandler;

    public SContextManager(Looper looper) {
        mHandler = new Handler(looper);
    }

    public boolean registerListener(SContextListener listener, int type) {
        synchronized (sRegistrations) {
            sRegistrations.add(new Registration(mHandler, listener, type));
        }
        return true;
    }

    public void unregisterListener(SContextListener listener) {
        unregisterListener(listener, -1);
    }

    public void unregisterListener(SContextListener listener, int type) {
        synchronized (sRegistrations) {
            for (int i = sRegistrations.size() - 1; i >= 0; i--) {
                Registration r = sRegistrations.get(i);
                if (r.mListener == listener && (type == -1 || r.mType == type)) {
                    sRegistrations.remove(i);
                }
            }
        }
    }

    /**
     * Hand-in for tests and the run: the device saw this event.
     */
    public static void injectEvent(final SContextEvent event) {
        synchronized (sRegistrations) {
            for (final Registration r : sRegistrations) {
                if (r.mType == event.type) {
                    r.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            r.mListener.onSContextChanged(event);
                        }
                    });
                }
            }
        }
    }

    private static class Registration {
        final Handler mHandler;
        final SContextListener mListener;
        final int mType;

        Registration(Handler handler, SContextListener listener, int type) {
            mHandler = handler;
            mListener = listener;
            mType = type;
        }
    }
}
