package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's binder interface; the service runs in the app's process, so the binder
 * is the service's own Stub.
 */
public interface IDownloadService extends IInterface {
    boolean registerCallback(IDownloadServiceCallback callback) throws RemoteException;

    boolean unregisterCallback(IDownloadServiceCallback callback) throws RemoteException;

    void setActiveDownload(ActiveDownload activeDownload) throws RemoteException;

    void resumeDownload() throws RemoteException;

    void stopDownload() throws RemoteException;

    void cancelDownload(int downloadID) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        public static IDownloadService asInterface(IBinder binder) {
            return binder instanceof IDownloadService ? (IDownloadService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
