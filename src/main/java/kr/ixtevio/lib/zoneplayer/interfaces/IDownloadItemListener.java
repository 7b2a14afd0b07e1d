package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A download row: the service reports the file's information, progress and status to it.
 */
public interface IDownloadItemListener extends IInterface {
    void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String errorMessage, int key, String message) throws RemoteException;

    void onUpdateProgress(int downloadID, long fileSize, long downloadSize) throws RemoteException;

    void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long datCreateDate, long sotSyncDate, long reserved1) throws RemoteException;
}
