/*
 * Holds the data for registering a cash register's place of operation, builds the request for it
 * and sends it. fromXml or readFile fill the public fields from XML text. if__3 stores the
 * configuration, creates a fresh Response and a for_ engine, and has SoapRequestBuilder turn the
 * fields into the request body. do__4 calls if__3 first and then passes that request to an if_
 * client, so the shared responseData and encryption state are always set before sending. The
 * nested Response carries the request and reply text and holds static COBS encode and decode
 * helpers.
 */
package root.if_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;

import root.do_.byte_;
import root.do_.char_;
import root.do_.do_;
import root.do_.for_;
import root.do_.if_;
import root.do_.new_;
import root.do_.try_;

/**
 * Reprezentácia údajov o mieste prevádzkovania pokladne.
 */
public final class LocationRegistration implements try_
{
    /**
     * Each of the twelve public string fields from here to sendingCount is filled by fromXml from
     * the XML element with the matching capitalised name, and SoapRequestBuilder reads them
     * directly when it builds the request.
     */
    public String dic;

    public String cashRegisterCode;

    /**
     * Together with streetName it must be non-null for a PhysicalAddress to be written, and only
     * when other and the GPS pair are not used.
     */
    public String municipality;

    public String streetName;

    public String buildingNumber;

    public String propertyRegistrationNumber;

    public String postalCode;

    /**
     * Used with axisY only when both are non-null and other is null; then a Gps element replaces
     * the physical address.
     */
    public String axisX;

    public String axisY;

    /**
     * When non-null this takes precedence: the request carries only an Other element, and GPS and
     * address fields are ignored.
     */
    public String other;

    public String createDate;

    /**
     * Written into the request header at build time, so it must be set before if__3 or do__4 runs.
     */
    public String sendingCount;

    /**
     * Klient SOAP webovej služby
     */
    private if_ sender;

    /**
     * Replaced by a new owner-less Response on every if__3 call and handed to the if_ client in
     * do__4.
     */
    private Response responseData;

    /**
     * Kept from the last if__3 call so the package can read it through getConfiguration.
     */
    private do_ configuration;

    /**
     * Šifrovací engine na vykonávanie operácií nad správou.
     */
    private for_ encryption;

    /**
     * Builder na tvorbu spravy.
     */
    private SoapRequestBuilder builder;


    public LocationRegistration()
    {
        super();
    }

    @Override
    public final byte_ do__4(do_ conf)
    throws IOException, NoSuchAlgorithmException, WSSecurityException, CertificateException, KeyStoreException,
           CredentialException
    {
        // Building the request first also sets responseData and encryption, which the client
        // construction below depends on.
        new_ request = if__3(conf);

        sender = new if_(conf.new__2, conf.try__2, conf.long__2,
                         null, responseData);

        // The client's reply object gets the request text copied in afterwards, so callers can see
        // what was sent next to the response.
        Response retVal = sender.if__3(request.do__4);
        retVal.request = request.do__4;

        return retVal;
    }

    public static LocationRegistration fromXml(String xml)
    {
        LocationRegistration retVal = new LocationRegistration();

        // Every field is taken by calling char_.do__6 with the XML text and the element name; the
        // input is not otherwise checked here.
        retVal.dic = char_.do__6(xml, "Dic");
        retVal.cashRegisterCode = char_.do__6(xml, "CashRegisterCode");
        retVal.municipality = char_.do__6(xml, "Municipality");
        retVal.streetName = char_.do__6(xml, "StreetName");
        retVal.buildingNumber = char_.do__6(xml, "BuildingNumber");
        retVal.propertyRegistrationNumber = char_.do__6(xml, "PropertyRegistrationNumber");
        retVal.postalCode = char_.do__6(xml, "PostalCode");
        retVal.axisX = char_.do__6(xml, "AxisX");
        retVal.axisY = char_.do__6(xml, "AxisY");
        retVal.other = char_.do__6(xml, "Other");
        retVal.createDate = char_.do__6(xml, "CreateDate");
        retVal.sendingCount = char_.do__6(xml, "SendingCount");

        return retVal;
    }

    /**
     * Holds the outcome of one send: the request text, the reply, the status and any error code
     * and error text. request is package-private so do__4 can set it directly.
     */
    public class Response implements byte_
    {
        private LocationRegistration owner;

        String request;

        public String response;

        public String status;

        public String errorCode;

        public String errorResponse;

        /**
         * The owner is kept only here; the no-argument constructor, which if__3 uses, leaves it
         * null.
         */
        public Response(LocationRegistration owner)
        {
            super();

            this.owner = owner;
        }

        public Response()
        {
        }

        public final void setRequest(String request)
        {
            this.request = request;
        }

        public final void setResponse(String response)
        {
            this.response = response;
        }

        public final void setStatus(String status)
        {
            this.status = status;
        }

        public final void setErrorCode(String errorCode)
        {
            this.errorCode = errorCode;
        }

        public final void setErrorResponse(String errorResponse)
        {
            this.errorResponse = errorResponse;
        }

        @Override
        public final String do__4()
        {
            return request;
        }

        @Override
        public final String if__3()
        {
            return response;
        }

        @Override
        public final String for__3()
        {
            return status;
        }

        /**
         * int__2, new__2 and try__2 have no backing data in this class and always return null.
         */
        @Override
        public final String int__2()
        {
            return null;
        }

        @Override
        public final String new__2()
        {
            return null;
        }

        @Override
        public final String try__2()
        {
            return null;
        }

        @Override
        public final String byte__2()
        {
            return errorCode;
        }

        @Override
        public final String case__2()
        {
            return errorResponse;
        }

        /**
         * Zakóduje dáta pomocou COBS (Consistent Overhead Byte Stuffing), výstup začína aj končí nulovým bajtom.
         */
        public static byte[] encodeCobs(byte[] data)
        {
            // Null or empty input yields an empty array, not a frame holding only the delimiters.
            if (data != null && data.length != 0)
            {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                ByteArrayOutputStream tmpOutput = new ByteArrayOutputStream();
                // A leading zero marks the start of the frame; the decoder skips any zeros before
                // it.
                output.write(0);
                // code is one more than the number of bytes buffered in tmpOutput, i.e. the offset
                // to the next zero or block end.
                int code = 1;
                while (input.available() > 0)
                {
                    int c;
                    // When code reaches 255 the read is skipped by short-circuit, so a block of
                    // 254 non-zero bytes is flushed with code 255 and the current byte is read in
                    // the next pass.
                    if (code != 255 && (c = input.read()) != 0)
                    {
                        tmpOutput.write(c);
                        code++;
                        continue;
                    }
                    // Reached on a zero byte or a full block: the code byte is written, then the
                    // buffered bytes; the zero itself is not copied. Example: 11 00 22 encodes to
                    // 00 02 11 02 22 00.
                    output.write(code);
                    output.write(tmpOutput.toByteArray(), 0, tmpOutput.size());
                    tmpOutput.reset();
                    code = 1;
                }
                // Flushes the last block even when it is empty, so input ending in a zero gives a
                // trailing code 01.
                output.write(code);
                output.write(tmpOutput.toByteArray(), 0, tmpOutput.size());
                // The closing zero ends the frame; the decoder stops on it.
                output.write(0);
                return output.toByteArray();
            }
            return new byte[0];
        }

        /**
         * Dekóduje dáta zakódované pomocou COBS.
         */
        private static byte[] decodeCobs(byte[] data)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (data != null && data.length != 0)
            {
                int copy = 0;
                // Starting at 255 stops a zero from being inserted before the first block.
                int code = 255;
                // Zeros before the first code byte are skipped until the frame start has been
                // passed.
                boolean waitForSof = true;
                int i = 0;
                while (i < data.length)
                {
                    // While copy is non-zero, data bytes of the current block are copied
                    // unchanged.
                    if (copy != 0)
                    {
                        bos.write(data[i]);
                        i++;
                    }
                    else if (waitForSof && data[i] == 0)
                    {
                        i++;
                        continue;
                    }
                    else
                    {
                        waitForSof = false;
                        // A new code byte after a block shorter than 254 data bytes stands for a
                        // zero in the original; after a 255 block, or at the closing zero, no zero
                        // is added. Tracing 00 02 11 02 22 00 gives 11 00 22.
                        if (code != 255 && data[i] != 0)
                        {
                            bos.write(0);
                        }
                        copy = code = data[i] & 0xff;
                        i++;
                        if (code == 0)
                        {
                            // A zero code byte is the frame end; any bytes after it are ignored.
                            break;
                        }
                    }
                    // Subtraction binds tighter than &, so this is (copy - 1) masked to 0..255;
                    // the skip branch above continues past it, so copy is never decremented from
                    // zero.
                    copy = copy - 1 & 0xff;
                }
                return bos.toByteArray();
            }
            return new byte[0];
        }
    }

    @Override
    public final new_ if__3(do_ config)
    throws NoSuchAlgorithmException, IOException, WSSecurityException, CertificateException, KeyStoreException,
           CredentialException
    {
        String request;

        // A null configuration fails before any field is touched, so earlier responseData,
        // configuration and encryption stay as they were.
        if (config == null)
        {
            throw new NullPointerException();
        }
        else
        {
            responseData = new Response();
        }

        this.configuration = config;

        // The engine gets seven configuration values, then do__7 is called with int__2 before the
        // builder uses it.
        encryption = new for_(config.byte__2, config.case__2, config.char__2, config.else__2, config.if__3,
                                             config.for__3, config.do__4);
        encryption.do__7(config.int__2);

        // The builder reads this object's public fields, so they must be filled before this point.
        builder = new SoapRequestBuilder(encryption, this);
        request = builder.buildBody();

        return new new_(request, null, null);
    }

    private static try_ readFile(String xmlPath)
    throws IOException
    {
        // Failure to open the file propagates as IOException, while read errors below are wrapped
        // in RuntimeException.
        FileInputStream fileInputStream = new FileInputStream(xmlPath);

        StringBuilder xmlBuilder = new StringBuilder();
        Reader xmlReader;

        try
        {
            // Reads the file as UTF-8 one character at a time and parses the whole text with
            // fromXml.
            xmlReader = new InputStreamReader(fileInputStream, "UTF-8");

            int ch;

            while ((ch = xmlReader.read()) != -1)
            {
                xmlBuilder.append((char) ch);
            }
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }

        return fromXml(xmlBuilder.toString());
    }

    final do_  getConfiguration()
    {
        return configuration;
    }

    ///////////////////////////////////////////////////////////// GETTERS & SETTERS ///////////////////////////////////////////////////////////////////
    public final String getSendingCount() {

		return sendingCount;
	}

	public final void setSendingCount(String sendingCount) {

		this.sendingCount = sendingCount;
	}
    public final String getDic()
    {
        return dic;
    }

    public final void setDic(String dic)
    {
        this.dic = dic;
    }

    public final String getCashRegisterCode()
    {
        return cashRegisterCode;
    }

    public final void setCashRegisterCode(String cashRegisterCode)
    {
        this.cashRegisterCode = cashRegisterCode;
    }

    public final String getMunicipality()
    {
        return municipality;
    }

    public final void setMunicipality(String municipality)
    {
        this.municipality = municipality;
    }

    public final String getStreetName()
    {
        return streetName;
    }

    public final void setStreetName(String streetName)
    {
        this.streetName = streetName;
    }

    public final String getBuildingNumber()
    {
        return buildingNumber;
    }

    public final void setBuildingNumber(String buildingNumber)
    {
        this.buildingNumber = buildingNumber;
    }

    public final String getPropertyRegistrationNumber()
    {
        return propertyRegistrationNumber;
    }

    public final void setPropertyRegistrationNumber(String propertyRegistrationNumber)
    {
        this.propertyRegistrationNumber = propertyRegistrationNumber;
    }

    public final String getPostalCode()
    {
        return postalCode;
    }

    public final void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public final String getAxisX()
    {
        return axisX;
    }

    public final void setAxisX(String axisX)
    {
        this.axisX = axisX;
    }

    public final String getAxisY()
    {
        return axisY;
    }

    public final void setAxisY(String axisY)
    {
        this.axisY = axisY;
    }

    public final String getOther()
    {
        return other;
    }

    public final void setOther(String other)
    {
        this.other = other;
    }

    public final String getCreateDate()
    {
        return createDate;
    }

    public final void setCreateDate(String createDate)
    {
        this.createDate = createDate;
    }

}
