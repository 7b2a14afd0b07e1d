package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told when a download ends: request 2 stopped by the user, 3 finished, other values failed.
 */
public interface IDownloadServiceCallback extends IInterface {
    void valueChanged(int downloadID, int request) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
