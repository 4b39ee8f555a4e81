/*
 * Holds one certificate expiry date; getValidTo returns the same Date object passed to
 * getInstance, so later changes to it show through.
 */
package sk.renbelix.ekasask.command.internal.response;

import java.util.Date;

public class GetCertificateInfoResponse {
    private Date validTo;

    private GetCertificateInfoResponse(Date validTo) {
        this.validTo = validTo;
    }

    public static GetCertificateInfoResponse getInstance(Date validTo) {
        return new GetCertificateInfoResponse(validTo);
    }

    public Date getValidTo() {
        return this.validTo;
    }
}
