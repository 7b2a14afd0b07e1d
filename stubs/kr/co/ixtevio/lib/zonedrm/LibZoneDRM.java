/*
 * Stand-in for the DRM library (not served). It always refuses: no local certificate exists for
 * any file, so certified lectures do not play.
 */
package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;

public class LibZoneDRM {

    public LibZoneDRM(Context context) {
    }

    /**
     * The file's local certificate: always none.
     */
    public CertificateInfo getLocalCertificate(String filePath) {
        return null;
    }
}
