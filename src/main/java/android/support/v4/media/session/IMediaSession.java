/*
 * Turns an IBinder into an IMediaSession. Null yields null. An in-process object registered under
 * the descriptor string that implements the interface is returned as is. Any other binder is
 * wrapped in a proxy.
 */
package android.support.v4.media.session;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface for a media session.
 */
public interface IMediaSession extends IInterface {
    abstract class a_2 extends Binder implements IMediaSession {
        public static IMediaSession X(IBinder obj) {

            if (obj == null) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface("android.support.v4.media.session.IMediaSession");
            if (iInterface != null && (iInterface instanceof IMediaSession)) {
                return (IMediaSession) iInterface;
            }

            // Not in this process: wrap the remote binder
            return new a_3(obj);
        }

        /**
         * Proxy for a binder in another process; its only shown member hands the wrapped binder
         * back through asBinder.
         */
        private static class a_3 implements IMediaSession {
            private IBinder a;

            a_3(IBinder iBinder) {
                this.a = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.a;
            }
        }
    }
}
