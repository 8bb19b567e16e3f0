/*
 * Binder contract for calling a loader service by method name with Bundle payloads, and for
 * registering a per-client listener binder. Stub receives transactions and dispatches them to the
 * implementing class, LoaderProxy sends them from the client side, and _Parcel encodes nullable
 * Bundles. The order in which Stub reads each transaction's arguments must match the order in
 * which LoaderProxy writes them. asInterface returns the object itself when the binder is local
 * and a LoaderProxy otherwise.
 */
package com.solvetra.jsview.loader.intf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILoaderInterface extends IInterface {
    String DESCRIPTOR = "com.solvetra.jsview.loader.intf.ILoaderInterface";

    void asyncCall(String method, Bundle data, String clientName, int token) throws RemoteException;

    void registerEventListener(String clientName, IBinder listener) throws RemoteException;

    Bundle syncCall(String method, Bundle data) throws RemoteException;

    /**
     * No-op implementation in which both syncCall and asBinder return null.
     */
    class Default implements ILoaderInterface {

        public Bundle syncCall(String method, Bundle data)
                throws RemoteException {
            return null;
        }


        public void asyncCall(String method, Bundle data, String clientName, int token)
                throws RemoteException {
        }


        public void registerEventListener(String clientName, IBinder listener)
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements ILoaderInterface {
        /**
         * These codes are part of the wire contract with LoaderProxy, so renumbering them breaks
         * peers built with the other numbering.
         */
        static final int TRANSACTION_syncCall = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_asyncCall = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }


        public static ILoaderInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILoaderInterface))) {
                return ((ILoaderInterface) iin);
            }
            return new LoaderProxy(obj);
        }


        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User codes must start with the matching interface token, which enforceInterface
            // checks before any argument is read; INTERFACE_TRANSACTION is answered with the
            // descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_syncCall: {
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the Bundle as a return
                    // value.
                    Bundle _result = this.syncCall(data.readString(), ILoaderInterface._Parcel.readTypedObject(data, android.os.Bundle.CREATOR));
                    reply.writeNoException();
                    ILoaderInterface._Parcel.writeTypedObject(reply, _result, 1);
                    break;
                }
                case TRANSACTION_asyncCall: {
                    this.asyncCall(data.readString(), ILoaderInterface._Parcel.readTypedObject(data, android.os.Bundle.CREATOR), data.readString(), data.readInt());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerEventListener: {
                    this.registerEventListener(data.readString(), data.readStrongBinder());
                    reply.writeNoException();
                    break;
                }
                default: {
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }
    }

    class _Parcel {

        /**
         * Reads the int presence flag written by writeTypedObject: a nonzero value means an object
         * follows, and 0 means null.
         */
        static <T> T readTypedObject(Parcel src, android.os.Parcelable.Creator<T> c) {
            if (src.readInt() != 0) {
                return c.createFromParcel(src);
            } else {
                return null;
            }
        }

        static <T extends Parcelable> void writeTypedObject(
                Parcel dest, T value, int parcelableFlags) {
            if (value != null) {
                dest.writeInt(1);
                value.writeToParcel(dest, parcelableFlags);
            } else {
                dest.writeInt(0);
            }
        }
    }
}
