/*
 * Describes a certificate information request together with the slot where its response is later
 * stored. The fromPpekk flag must be chosen at creation, because the only factory takes it and no
 * setter exists. The constructor always overwrites the field's false initialiser.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetCertificateInfoResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Poskytne informácie o certifikáte.
 */
public class GetCertificateInfo extends AbstractCommand {
    private boolean fromPpekk = false;
    private GetCertificateInfoResponse response;

    private GetCertificateInfo(boolean fromPpekk) {
        this.fromPpekk = fromPpekk;
    }

    public static GetCertificateInfo getInstance(boolean fromPpekk) {
        return new GetCertificateInfo(fromPpekk);
    }

    /**
     * Empty, so the configuration never changes fromPpekk.
     */
    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public final boolean isFromPpekk() {
        return fromPpekk;
    }

    public void setResponse(GetCertificateInfoResponse response) {
        this.response = response;
    }

    public GetCertificateInfoResponse getResponse() {
        return response;
    }
}
