package stub;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.solvetra.jsview.loader.core.LoaderCoreImpl;
import com.solvetra.jsview.loader.intf.ILoaderInterface;

/**
 * Service-side binder of LoaderService: hands every call on to the LoaderCoreImpl it holds.
 */
public final class LoaderStub extends ILoaderInterface.Stub {
    // One per process, made by LoaderService.
    public static LoaderStub instance;

    /** Holds the core the service talks to (LoaderService casts proxy.core to LoaderCoreImpl). */
    public static final class CoreHolder {
        public final Object core;

        public CoreHolder(Object core) {
            this.core = core;
        }
    }

    public final CoreHolder proxy;
    // Pid of the process that hosts both client and service; 0 while none registered.
    public int hostPid;

    public LoaderStub(Context ctx) {
        proxy = new CoreHolder(new LoaderCoreImpl(ctx));
    }

    private LoaderCoreImpl core() {
        return (LoaderCoreImpl) proxy.core;
    }

    @Override
    public Bundle syncCall(String method, Bundle data) {
        return core().syncCall(method, data);
    }

    @Override
    public void asyncCall(String method, Bundle data, String clientName, int token) {
        core().asyncCall(method, data, clientName, token);
    }

    @Override
    public void registerEventListener(String clientName, IBinder listener) {
        // A client in our own process: keep the process when the service is destroyed.
        if (Binder.getCallingPid() == Process.myPid()) {
            hostPid = Process.myPid();
            core().setHostPid(hostPid);
        }
        core().registerEventListener(clientName, listener);
    }
}
