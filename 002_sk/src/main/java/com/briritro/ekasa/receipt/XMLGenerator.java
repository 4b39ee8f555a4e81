/*
 * Builds the SOAP body of a receipt registration request from a Receipt and the Encryption on
 * which prepareRequest has just generated the codes. It then hands the body to
 * XMLHelper.getFinalXML together with that encryption and the receipt's configuration to get the
 * final document. The body is a RegisterReceiptRequest holding, in order, a Header element, the
 * ReceiptData element with its items, and the ValidationCode element with the two codes. The
 * constructor copies the codes, SWID and UUID from the encryption, so it has to be created after
 * the codes exist. Receipt and item text goes through EKasaXML.escapeXML before it is placed in
 * attribute values.
 */
package com.briritro.ekasa.receipt;

import com.briritro.ekasa.Encryption;
import com.briritro.ekasa.TDTool;
import com.briritro.ekasa.XMLHelper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import sk.renbelix.ekasask.utils.EKasaXML;

class XMLGenerator {

    private byte[] pkp;
    private String okp;
    private String SWID;
    private String UUID;
    private Receipt receipt;
    private Encryption encryption;
    private TDTool tdTool;

    XMLGenerator(Encryption encryption, Receipt receipt) {
        this.pkp = encryption.getPkp();
        this.okp = encryption.getOkp();
        this.SWID = encryption.getSWID();
        this.UUID = encryption.getUUID();
        this.receipt = receipt;
        this.encryption = encryption;
        this.tdTool = new TDTool();
    }

    /**
     * RequestDate is read from TDTool on each call, so every GenerateFinalXML call stamps the
     * current time, while SendingCount comes from the receipt's counter field.
     */
    private String GenerateHeader() {
        return "<v2:Header Exception=\"" + EKasaXML.escapeXML(receipt.getException()) + "\" RequestDate=\"" + EKasaXML.escapeXML(tdTool.getCurrentTimeStamp()) + "\" SendingCount=\"" + EKasaXML.escapeXML(receipt.getCounter()) + "\" SwId=\"" + EKasaXML.escapeXML(SWID) + "\" Uuid=\"" + EKasaXML.escapeXML(UUID) + "\"/>";
    }

    /**
     * The cipher, digest and encoding attributes are fixed text. The Pkp bytes are Base64-encoded
     * here, and the Okp string is inserted as given, without escaping.
     */
    private String GenerateSecrets() {
        StringBuilder retVal = new StringBuilder();
        retVal.append("<v2:ValidationCode>");
        //PKP
        retVal.append("<v2:PKP cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">");
        retVal.append(XMLHelper.getBase64Encoded(pkp));
        retVal.append("</v2:PKP>");
        //OKP
        retVal.append("<v2:OKP digest=\"SHA1\" encoding=\"base16\">");
        retVal.append(okp);
        retVal.append("</v2:OKP>");
        //End
        retVal.append("</v2:ValidationCode>");
        return retVal.toString();
    }

    /**
     * Each attribute append starts with the closing quote of the previous value, so the tag opens
     * with Amount=" left open and the final "\">" closes the last value and the tag. Amount,
     * CashRegisterCode, CreateDate, IssueDate and Paragon are always written, and the rest only
     * when non-null; an empty string still counts as present. A receipt with only those five
     * fields set, amount 5.00 and code A1, yields <v2:ReceiptData Amount="5.00"
     * CashRegisterCode="A1" CreateDate="…" IssueDate="…" Paragon="…">.
     */
    private String GenerateReceiptData() {
        StringBuilder retVal = new StringBuilder();
        //Amount
        retVal.append("<v2:ReceiptData Amount=\"");
        retVal.append(EKasaXML.escapeXML(receipt.getAmount()));
        //CashRegisterCode
        retVal.append("\" CashRegisterCode=\"");
        retVal.append(EKasaXML.escapeXML(receipt.getCashRegisterCode()));
        //CreateDate
        retVal.append("\" CreateDate=\"");
        retVal.append(EKasaXML.escapeXML(receipt.getCreateDate()));
        //CustomerId
        if (receipt.getCustomerId() != null) {
            retVal.append("\" CustomerId=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getCustomerId()));
        }
        //CustomerIdType
        if (receipt.getCustomerIdType() != null) {
            retVal.append("\" CustomerIdType=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getCustomerIdType()));
        }
        //Dic
        if (receipt.getDic() != null) {
            retVal.append("\" Dic=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getDic()));
        }
        //IcDph
        if (receipt.getIcDph() != null) {
            retVal.append("\" IcDph=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getIcDph()));
        }
        //Ico
        if (receipt.getIco() != null) {
            retVal.append("\" Ico=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getIco()));
        }
        //IssueDate
        retVal.append("\" IssueDate=\"");
        retVal.append(EKasaXML.escapeXML(receipt.getIssueDate()));
        //Paragon
        retVal.append("\" Paragon=\"");
        retVal.append(EKasaXML.escapeXML(receipt.getParagon()));
        //ReceiptNumber
        if (receipt.getReceiptNumber() != null) {
            retVal.append("\" ReceiptNumber=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getReceiptNumber()));
        }
        //InvoiceNumber
        if (receipt.getInvoiceNumber() != null) {
            retVal.append("\" InvoiceNumber=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getInvoiceNumber()));
        }
        //ParagonNumber
        if (receipt.getParagonNumber() != null) {
            retVal.append("\" ParagonNumber=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getParagonNumber()));
        }
        //ReceiptType
        if (receipt.getReceiptType() != null) {
            retVal.append("\" ReceiptType=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getReceiptType()));
        }
        //ReducedVatAmount
        if (receipt.getReducedVatAmount() != null) {
            retVal.append("\" ReducedVatAmount=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getReducedVatAmount()));
        }
        //TaxBaseBasic
        if (receipt.getTaxBaseBasic() != null) {
            retVal.append("\" TaxBaseBasic=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getTaxBaseBasic()));
        }
        //TaxBaseReduced
        if (receipt.getTaxBaseReduced() != null) {
            retVal.append("\" TaxBaseReduced=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getTaxBaseReduced()));
        }
        //TaxFreeAmount
        if (receipt.getTaxFreeAmount() != null) {
            retVal.append("\" TaxFreeAmount=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getTaxFreeAmount()));
        }
        //BasicVatAmount
        if (receipt.getBasicVatAmount() != null) {
            retVal.append("\" BasicVatAmount=\"");
            retVal.append(EKasaXML.escapeXML(receipt.getBasicVatAmount()));
        }
        retVal.append("\">");

        // Item element (repeating)
        if (receipt.getItem() != null && receipt.getItem().size() > 0) {
            retVal.append("<v2:Items>");
            for (Receipt.Item item : receipt.getItem()) {
                // Same open-quote pattern as the receipt attributes: ItemType opens the first
                // value, each later append closes the previous one, and the "\"/>" below closes
                // the last value and self-closes the Item.
                retVal.append("<v2:Item");

                //ItemType
                retVal.append(" ItemType=\"");
                retVal.append(EKasaXML.escapeXML(item.getItemType()));

                //Name
                retVal.append("\" Name=\"");
                retVal.append(EKasaXML.escapeXML(item.getName()));

                //Price
                retVal.append("\" Price=\"");
                retVal.append(EKasaXML.escapeXML(item.getPrice()));

                //Quantity
                retVal.append("\" Quantity=\"");
                retVal.append(EKasaXML.escapeXML(item.getQuantity()));

                //ReferenceReceiptId
                if (item.getReferenceReceiptId() != null) {
                    retVal.append("\" ReferenceReceiptId=\"");
                    retVal.append(EKasaXML.escapeXML(item.getReferenceReceiptId()));
                }

                //VatRate
                retVal.append("\" VatRate=\"");
                retVal.append(EKasaXML.escapeXML(item.getVatRate()));

                //SpecialRegulation
                if (item.getSpecialRegulation() != null) {
                    retVal.append("\" SpecialRegulation=\"");
                    retVal.append(EKasaXML.escapeXML(item.getSpecialRegulation()));
                }

                //SellerId
                if (item.getSellerId() != null) {
                    retVal.append("\" SellerId=\"");
                    retVal.append(EKasaXML.escapeXML(item.getSellerId()));
                }

                //SellerIdType
                if (item.getSellerIdType() != null) {
                    retVal.append("\" SellerIdType=\"");
                    retVal.append(EKasaXML.escapeXML(item.getSellerIdType()));
                }

                //VoucherNumber
                if (item.getVoucherNumber() != null) {
                    retVal.append("\" VoucherNumber=\"");
                    retVal.append(EKasaXML.escapeXML(item.getVoucherNumber()));
                }

                retVal.append("\"/>"); // item end
            }
            retVal.append("</v2:Items>");
        }

// ReceiptData End
        retVal.append("</v2:ReceiptData>");
        return  retVal.toString();
    }

    /**
     * The concatenation order fixes the element order to Header, ReceiptData, ValidationCode. The
     * body's wsu:Id value is a constant, so it is the same on every request.
     * receipt.getConfiguration() is set only by prepareRequest, so calling this method on a
     * receipt that has not been prepared passes null to getFinalXML.
     */
    String GenerateFinalXML() throws IOException, WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, CredentialException {
        String body = "<soap:Body wsu:Id=\"id-2B5596EB448137D6AA15341674920959\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><v2:RegisterReceiptRequest>" +
                GenerateHeader() +
                GenerateReceiptData() +
                GenerateSecrets() +
                "</v2:RegisterReceiptRequest></soap:Body>";
        return XMLHelper.getFinalXML(body, encryption, receipt.getConfiguration());
    }
}
