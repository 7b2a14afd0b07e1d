/*
 * Stand-in for the DRM library's certificate (not served): the certificate's validity.
 */
package kr.co.ixtevio.lib.zonedrm;

public class CertificateInfo {
    /** The end of the certificate's validity, epoch seconds. */
    public long endDate;
}
