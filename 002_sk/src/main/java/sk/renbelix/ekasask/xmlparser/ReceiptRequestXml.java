/*
 * Reads the OKP value out of a receipt registration request by walking a SAX event stream through
 * a small state machine. parse builds the parser, feeds the whole string to a fresh handler and
 * returns that handler, so getOkp is read afterwards. startElement moves one level deeper only
 * when the expected child appears (Body, RegisterReceiptRequest, ValidationCode, OKP), and
 * endElement moves back up when that level closes. characters collects text only in the OKP state,
 * and if no OKP element is reached, getOkp returns null.
 */
package sk.renbelix.ekasask.xmlparser;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.renbelix.ekasask.EKasaException;

public class ReceiptRequestXml extends DefaultHandler {
    enum STATE {
        ROOT, BODY,
        REGISTER_RECEIPT_REQUEST,
        VALIDATION_CODE,
        OKP,
    }

    private STATE state = STATE.ROOT;
    private String okp;
    private String text = null;

    public String getOkp() {
        return okp;
    }

    /**
     * Private, so instances come only from parse, each with a fresh state and text buffer.
     */
    private ReceiptRequestXml() {
        super();
    }

    public static ReceiptRequestXml parse(String xml) throws EKasaException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // receipt requests never need external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }
            SAXParser parser = factory.newSAXParser();
            ReceiptRequestXml xmlParser = new ReceiptRequestXml();
            xmlParser.state = STATE.ROOT;
            parser.parse(new InputSource(new StringReader(xml)), xmlParser);
            return xmlParser;
        } catch (Exception e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_SFS_ERROR, e);
        }
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The factory is not namespace-aware by default, so qName may carry a prefix; taking the
        // text after the last colon turns "soap:Body" into "Body".
        String[] qNameSplitted = qName.split(":");
        String tagName = qNameSplitted[qNameSplitted.length - 1];
        switch (state) {
            case ROOT:
                if (tagName.equals("Body")) {
                    state = STATE.BODY;
                }
                break;
            case BODY:
                if (tagName.equals("RegisterReceiptRequest")) {
                    state = STATE.REGISTER_RECEIPT_REQUEST;
                }
                break;
            case REGISTER_RECEIPT_REQUEST:
                if (tagName.equals("ValidationCode")) {
                    state = STATE.VALIDATION_CODE;
                }
                break;
            case VALIDATION_CODE:
                if (tagName.equals("OKP")) {
                    // Clears the buffer at each OKP start, so text from an earlier OKP is not
                    // carried over.
                    text = "";
                    state = STATE.OKP;
                }
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String[] qNameSplitted = qName.split(":");
        String tagName = qNameSplitted[qNameSplitted.length - 1];
        switch (state) {
            case ROOT:
                break;
            case BODY:
                // Leaves BODY only when Envelope closes, one level above Body, because no Body end
                // is matched here.
                if (tagName.equals("Envelope")) {
                    state = STATE.ROOT;
                }
                break;
            case REGISTER_RECEIPT_REQUEST:
                if (tagName.equals("RegisterReceiptRequest")) {
                    state = STATE.BODY;
                }
                break;
            case VALIDATION_CODE:
                if (tagName.equals("ValidationCode")) {
                    state = STATE.REGISTER_RECEIPT_REQUEST;
                }
                break;
            case OKP:
                if (tagName.equals("OKP")) {
                    // Takes all characters() chunks seen inside OKP, joined and trimmed.
                    okp = text.trim();
                    // Going back to VALIDATION_CODE lets a later OKP in the same ValidationCode be
                    // read; each one overwrites okp, so the last one wins.
                    state = STATE.VALIDATION_CODE;
                }
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Appends only while inside OKP, so the parser may deliver the text in several chunks.
        if (state == STATE.OKP) {
            text += String.copyValueOf(ch, start, length);
        }
    }
}
