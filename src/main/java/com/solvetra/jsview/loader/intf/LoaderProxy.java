/*
 * Client-side proxy that packs each ILoaderInterface call into a Parcel headed by the interface
 * token, sends it through the remote binder and unpacks the reply. The argument order in each
 * method mirrors the reads in ILoaderInterface.Stub.onTransact.
 */
package com.solvetra.jsview.loader.intf;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class LoaderProxy implements ILoaderInterface {
    public final IBinder binder;

    public LoaderProxy(IBinder obj) {
        this.binder = obj;
    }


    public IBinder asBinder() {
        return binder;
    }

    /**
     * readException rethrows any exception the service wrote into the reply, and the result is
     * read before the finally block recycles both Parcels.
     */
    public final Bundle syncCall(String method, Bundle data) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Bundle _result;
        try {
            _data.writeInterfaceToken(ILoaderInterface.DESCRIPTOR);
            _data.writeString(method);
            _Parcel.writeTypedObject(_data, data, 0);
            binder.transact(ILoaderInterface.Stub.TRANSACTION_syncCall, _data, _reply, 0);
            _reply.readException();
            _result = _Parcel.readTypedObject(_reply, android.os.Bundle.CREATOR);
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }


    /**
     * Transacts with flags 0 rather than FLAG_ONEWAY, so the caller blocks until the service
     * returns; token travels last, after clientName.
     */
    public final void asyncCall(String method, Bundle data, String clientName, int token) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(ILoaderInterface.DESCRIPTOR);
            _data.writeString(method);
            _Parcel.writeTypedObject(_data, data, 0);
            _data.writeString(clientName);
            _data.writeInt(token);
            binder.transact(ILoaderInterface.Stub.TRANSACTION_asyncCall, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }


    /**
     * The listener is sent as a strong binder so the service receives a live reference it can call
     * back on.
     */
    public final void registerEventListener(String clientName, IBinder listener)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(ILoaderInterface.DESCRIPTOR);
            _data.writeString(clientName);
            _data.writeStrongBinder(listener);
            binder.transact(ILoaderInterface.Stub.TRANSACTION_registerEventListener, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
