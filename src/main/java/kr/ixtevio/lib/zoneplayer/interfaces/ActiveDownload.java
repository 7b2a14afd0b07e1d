package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * The request the download service works on and the row listener it reports to; handed over in
 * the app's process.
 */
public class ActiveDownload {
    public ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData data, IDownloadItemListener listener) {
        DOWNLOAD_REQ_DATA = data;
        DOWNLOAD_LISTENER = listener;
    }
}
