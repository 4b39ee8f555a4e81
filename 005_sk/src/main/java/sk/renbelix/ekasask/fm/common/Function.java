/*
 * Static helpers for a fiscal-memory component: license checks, reading text, byte and key=value
 * configuration files from the working directory, VAT-rate and date-cutover checks for the current
 * receipt, rounding to a step, byte-array splitting and SHA-1 hashing. The two config loaders
 * parse one key=value pair per line. One pushes values into the static Configuration and RestApi
 * settings; the other fills and returns a new InitConfiguration. The date checks turn today's date
 * into a yyyyMMdd number and compare it with the public static cutover fields, so changing those
 * fields at run time changes every later check.
 */
package sk.renbelix.ekasask.fm.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import sk.solnevik.license.License;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.data.InitConfiguration;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.enums.ConfigurationIdent;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.sheduler.SchedulerMemory;
import sk.renbelix.ekasask.restapi.client.RestApi;

public class Function {
    
    private static final Logger logger = LoggerManager.getLogger(Function.class.getName());
    /**
     * Cutover dates are held as yyyyMMdd numbers so that plain numeric comparison orders them by
     * date, e.g. 20220630 < 20220701.
     */
    public static long roundStartDate = 20220701;
    /**
     * From this day on, validateVATS and isAfterNewVATDate switch to the newer rate set; being
     * public and non-final, any caller can move it.
     */
    public static long vatStartDate = 20250101;
    public static String futureDateForVat = "0;X;X;X;X;X;X;X;X;X;X;X;X;X;X;X;X";
    public static SchedulerMemory memory = null;



	/**
	 * Returns true when the decoded license has software type 3 and validates, at the current
	 * time, against the serial number itself or one of three fixed suffixed forms of it; the first
	 * form that validates wins. A null code gives false without decoding, and exceptions from
	 * decoding or validating propagate to the caller.
	 */
	public static boolean validateLicence(String licenceCode, String sn)  throws Exception {
        if(licenceCode == null)
            return false;

        License licencia = License.decode(licenceCode);
        if(licencia.getSwType() != 3)
            return false;


        if(licencia.validate(sn, new Date()))
            return true;
        if(licencia.validate(sn+"_POHODA", new Date()))
            return true;
        if(licencia.validate(sn+"_CINEMAX", new Date()))
            return true;
        if(licencia.validate(sn+"_BOWAXML", new Date()))
            return true;

        return  false;
    }
    
    /**
     * Walks the tree under path recursively, so the result includes the start directory,
     * subdirectories and files alike, and keeps every path whose full string contains
     * fileContainFilter. The test is on the whole path, so a directory name holding the filter
     * matches every entry below it. On an I/O error the trace is printed and an empty list is
     * returned.
     */
    public static List<String> getFilesList(String path, String fileContainFilter) {
        // try-with-resources closes the walk stream, which keeps directory handles open while it
        // is consumed.
        try (Stream<Path> walk = Files.walk(Paths.get(path))) {
            List<String> result = walk.map(x -> x.toString())
                    .filter(f -> f.contains(fileContainFilter)).collect(Collectors.toList());

            return result;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Lists only the direct entries of path, or of path/subFolder when subFolder is non-null, that
     * pass the filter. File.listFiles returns null rather than an empty array when the directory
     * does not exist or cannot be read, so callers must check for null.
     */
    public static File[] getFilesList(String path, String subFolder, FilenameFilter filter) {
        if(subFolder == null)
            return new File(path).listFiles(filter);

        return new File(path, subFolder).listFiles(filter);
    }

    /**
     * True when the UTF-8 byte count equals the char count, as for plain ASCII text; in a
     * well-formed string any character from U+0080 up needs at least two bytes and gives false,
     * e.g. "abc" is 3 chars and 3 bytes, while "á" is 1 char and 2 bytes. A null input throws.
     */
    public static boolean checkLength(String input) throws UnsupportedEncodingException{
        int lngth = input.length();
        int lngthByte = input.getBytes("UTF-8").length;
        return lngth == lngthByte; 
    }

    public static void initFMDB(FmFiscalMemory fm) {
        try {
            // A database failure while reloading is logged with its cause; callers still answer
            // with their own error code.
            fm.reloadData();
        } catch (FmStoreToDbException e) {
            logger.fatal("fatala DB error", e);
        }
    }

    /**
     * Reads Templates/Template_<fmId>.template relative to the working directory as UTF-8 and
     * returns its lines joined with "\n", with a newline after the last line too, so CRLF endings
     * come back as LF. A missing file throws before anything is read.
     */
    public static String loadTemplateFile(long fmId) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("Templates/Template_" + fmId + ".template"), "UTF8"));
        String line = null;
        StringBuilder template = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                // Drops the byte order mark character wherever it appears, not only at the start
                // of the first line, so it never reaches the template text.
                line = line.replace("\uFEFF", "");
                template.append(line).append("\n");
            }
            return template.toString();
        } finally {
            // finally closes the reader even when readLine fails.
            reader.close();
        }
    }

    /**
     * Applies PPEKKConfiguration.config from the working directory to the static Configuration and
     * RestApi settings, one key=value per line, in file order, so a key repeated later overrides
     * the earlier value. Setters already applied stay in effect if a later line throws, for
     * example a NumberFormatException from a non-numeric timeout.
     */
    public static void loadPPEKKConfiguration() throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("PPEKKConfiguration.config"), "UTF8"));
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty strings, so "key=" yields one part, and a value
                // containing '=' yields more than two; the length test below skips both, as well
                // as lines without '='.
                String[] dataIdent = line.split("=");

                if (dataIdent.length == 2) {
                    // Keys that map to constants not listed here fall through the switch and are
                    // ignored.
                    switch (ConfigurationIdent.fromName(dataIdent[0])) {
                        case url: {
                            Configuration.setSfsUrl(dataIdent[1]);
                            break;
                        }
                        case sfs_send_timeout: {
                            Configuration.setSendTimeout(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case sfs_resend_timeout: {
                            Configuration.setResendTimeout(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case chdu_connection_timeout: {
                            Configuration.setChduCommunicationTimeout(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case chdu_autoconnection: {
                            // Boolean settings are true only for the exact lowercase text "true";
                            // anything else, including "TRUE", sets false.
                            Configuration.setChduAutoconnectionEnabled(dataIdent[1].equals("true"));
                            break;
                        }
                        case chdu_autoconnection_repeat_time: {
                            Configuration.setChduAutoConnectionRepeatTime(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case chdu_autoconnection_repeat_count: {
                            Configuration.setChduAutoConnectionCount(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case chdu_keep_alive_enabled: {
                            Configuration.setChduKeepaliveEnabled(dataIdent[1].equals("true"));
                            break;
                        }
                        case proxy: {
                            // The proxy value must be host:port, e.g. "proxyhost:8080" gives host
                            // proxyhost and port 8080; without a colon the port lookup throws
                            // ArrayIndexOutOfBoundsException and stops the load.
                            String[] ipPort = dataIdent[1].split(":");
                            Configuration.setProxyHost(ipPort[0]);
                            Configuration.setProxyPort(Integer.parseInt(ipPort[1]));
                            break;
                        }
                        case rs232OpenCloseMode: {
                            Configuration.setRS232OpenCloseMode(dataIdent[1].equals("true"));
                            break;
                        }

                        case rs232OpenCLoseModeDelay: {
                            Configuration.setRS232OpenCloseModeDelayMiliSeconds(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case chdu_keep_alive_passive_enabled: {
                            Configuration.setChduPassiveKeepAliveMode(dataIdent[1].equals("true"));
                            break;
                        }
                        case chdu_keep_alive_passive_time: {
                            Configuration.setChduPassiveKeepAliveTime(Integer.parseInt(dataIdent[1]));
                            break;
                        }
                        case printLocation: {
                            Configuration.setPrintLocation(dataIdent[1].equals("true"));
                            break;
                        }
                        case restApiUrl: {
                            RestApi.setBaseUrl(dataIdent[1]);
                            break;
                        }
                        case restApiLocalUrl: {
                            RestApi.setLocalBaseUrl(dataIdent[1]);
                            break;
                        }
                    }
                }
            }
        } finally {
            reader.close();
        }

    }

    /**
     * Compiles regex on every call and uses find, so it reports a match anywhere in input, not
     * only a full match: matches("AB123", "\\d+") is true; anchor with ^ and $ to require the
     * whole string. An invalid regex throws PatternSyntaxException.
     */
    public static boolean matches(String input, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        return m.find();
    }

    /**
     * Reads the whole file into an array sized from file.length() taken before reading; read may
     * return fewer bytes than asked, so it loops until the array is full or the stream ends. If
     * the file grows meanwhile, bytes past the original length are not read.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();


        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            is.close();
            // Reached when the stream ended early, e.g. the file shrank after its length was
            // taken; the stream is closed first because this path skips the close below.
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Builds a fresh InitConfiguration from Configuration.config in the working directory with the
     * same line rules as loadPPEKKConfiguration: one key=value per line, lines with no value or an
     * extra '=' skipped, later lines overwriting earlier fields. Errors outside the VAT entries,
     * such as a non-numeric printerSpeed or deviceId, propagate and no configuration is returned.
     */
    public static InitConfiguration loadConfigurationFile() throws Exception {
        InitConfiguration config = new InitConfiguration();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("Configuration.config"), "UTF8"));
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                String[] dataIdent = line.split("=");

                if (dataIdent.length == 2) {
                    switch (ConfigurationIdent.fromName(dataIdent[0])) {
                        case loadLogo:
                            // loadLogo lists paths separated by ';' and appends them, so repeated
                            // loadLogo lines accumulate rather than replace.
                            String[] minorData = dataIdent[1].split(";");

                            for(String logoPath : minorData)
                                config.logo.add(logoPath);
                            break;
                        case aut:
                            config.autPath = dataIdent[1];
                            break;
                        case autPassword:
                            config.autPassword = dataIdent[1];
                            break;
                        case ident:
                            config.ident = dataIdent[1];
                            break;
                        case port:
                            String[] minorData2 = dataIdent[1].split(";");
                            // port is "type;port", e.g. "1;COM3" gives portType 1 and port "COM3";
                            // a value without a second part throws ArrayIndexOutOfBoundsException.
                            config.portType = Integer.parseInt(minorData2[0]);
                            config.port = minorData2[1];
                            break;
                        case printerSpeed:
                            config.printerSpeed = Integer.parseInt(dataIdent[1]);
                            break;
                        case printerType:
                            config.printerType = Integer.parseInt(dataIdent[1]);
                            break;
                        case vatAD:{
                            // Each VAT entry holds two integers separated by ';', e.g. "20;1" sets
                            // vatAD to 20 and vatAFD to 1. Any parse failure or a missing second
                            // part is caught and leaves the first field null and the second 0
                            // instead of aborting the load; every other VAT entry below follows
                            // the same pattern.
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatAD = Integer.parseInt(minorData1[0]);
                                config.vatAFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatAD = null;
                                config.vatAFD = 0;
                            }

                            break;
                        }
                        case vatBD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatBD = Integer.parseInt(minorData1[0]);
                                config.vatBFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatBD = null;
                                config.vatBFD = 0;
                            }
                            break;
                        }
                        case vatCD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatCD = Integer.parseInt(minorData1[0]);
                                config.vatCFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatCD = null;
                                config.vatCFD = 0;
                            }
                            break;
                        }
                        case vatDD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatDD = Integer.parseInt(minorData1[0]);
                                config.vatDFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatDD = null;
                                config.vatDFD = 0;
                            }
                            break;
                        }
                        case vatED:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatED = Integer.parseInt(minorData1[0]);
                                config.vatEFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatED = null;
                                config.vatEFD = 0;
                            }

                            break;
                        }
                        case vatFD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatFD = Integer.parseInt(minorData1[0]);
                                config.vatFFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatFD = null;
                                config.vatFFD = 0;
                            }
                            break;
                        }
                        case vatGD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatGD = Integer.parseInt(minorData1[0]);
                                config.vatGFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatGD = null;
                                config.vatGFD = 0;
                            }
                            break;
                        }
                        case vatHD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatHD = Integer.parseInt(minorData1[0]);
                                config.vatHFD = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatHD = null;
                                config.vatHFD = 0;
                            }

                            break;
                        }
                        // vatDate is stored as raw text with no format check.
                        case vatDate:
                            config.vatDate = dataIdent[1];
                            break;

                        case vatA:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatA = Integer.parseInt(minorData1[0]);
                                config.vatAF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatA = null;
                                config.vatAF = 0;
                            }

                            break;
                        }
                        case vatB:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatB = Integer.parseInt(minorData1[0]);
                                config.vatBF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatB = null;
                                config.vatBF = 0;
                            }

                            break;
                        }
                        case vatC:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatC = Integer.parseInt(minorData1[0]);
                                config.vatCF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatC = null;
                                config.vatCF = 0;
                            }

                            break;
                        }
                        case vatD:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatD = Integer.parseInt(minorData1[0]);
                                config.vatDF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatD = null;
                                config.vatDF = 0;
                            }

                            break;
                        }
                        case vatE:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatE = Integer.parseInt(minorData1[0]);
                                config.vatEF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatE = null;
                                config.vatEF = 0;
                            }

                            break;
                        }
                        case vatF:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatF = Integer.parseInt(minorData1[0]);
                                config.vatFF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatF = null;
                                config.vatFF = 0;
                            }

                            break;
                        }
                        case vatG:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatG = Integer.parseInt(minorData1[0]);
                                config.vatGF = Integer.parseInt(minorData1[1]);
                            }catch (Exception ex) {
                                config.vatG = null;
                                config.vatGF = 0;
                            }

                            break;
                        }
                        case vatH:{
                            String[] minorData1 = dataIdent[1].split(";");
                            try {
                                config.vatH = Integer.parseInt(minorData1[0]);
                                config.vatHF = Integer.parseInt(minorData1[1]);
                            } catch(Exception ex){
                                config.vatH = null;
                                config.vatHF = 0;
                            }

                            break;
                        }

                        case vatPayer:{
                            // Only exact lowercase "true" makes the payer flag true.
                            config.vatPayer = dataIdent[1].equals("true");
                            break;
                        }

                        case deviceId: {
                            config.deviceId = Integer.parseInt(dataIdent[1]);
                            break;
                        }



                    }
                }
            }

        } finally {
            reader.close();
        }

        return config;
    }



    /**
     * Rounds value to the nearest multiple of rounding: it divides, rounds the quotient to a whole
     * number with roundingMode, and multiplies back. E.g. 12.37 with step 0.05 and HALF_UP: 12.37
     * / 0.05 = 247.4, rounded to 247, times 0.05 gives 12.35, whose scale follows the step. A zero
     * step returns value unchanged, which also avoids division by zero.
     */
    public static BigDecimal round(BigDecimal value, BigDecimal rounding, RoundingMode roundingMode) {
        return (rounding.signum() == 0) ? value : value.divide(rounding, 0, roundingMode).multiply(rounding);
    }

    /**
     * Returns whether every checked item of the current receipt uses an allowed VAT rate; invoices
     * pass without checking. Before vatStartDate, and for receipts whose issued date falls before
     * it, sale, negative, void, return, voucher and odpocitanaZaloha items must have rate 0, 10 or
     * 20. Otherwise only sale and negative items are checked, against 0, 5, 19 or 23. Item types
     * not listed are skipped.
     */
    public static boolean validateVATS(FmFiscalMemory fm) {
        //faaktury nie kontrolujem vat-y na vstupe
        if(fm.getParagon().getSaleType() == ParagonType.faktura)
            return true;

        // Today as a yyyyMMdd number, e.g. 20241231, so it compares directly with vatStartDate.
        long now = Long.parseLong(Formatter.get().generateStringDate("yyyyMMdd", new Date()));

        //do 1.1 povoluje VAT 0, 10, 20
        if(now < vatStartDate){
            for (ItemModel item : fm.getParagon().getItems()) {
                // Sale and negative items fall through to the same rate check as void, return,
                // voucher and odpocitanaZaloha items.
                switch (item.getItemType()) {
                    case itemSale:
                    case itemNegative:

                    case itemVoid:
                    case itemReturn:
                    case voucher:
                    case odpocitanaZaloha:
                        switch (fm.getVat(item.getVat()).getVat()) {
                            case 0:
                            case 10:
                            case 20:
                                // continue applies to the enclosing for loop and moves to the next
                                // item; the first rate outside the allowed set ends the check with
                                // false.
                                continue;
                            default:
                                return false;
                        }
                }
            }
        }else {

            //v pripade ze refund vystavi FA za stary datum, tak tato faktura  je exceptin. Faktura vznikla pred 1.1
            long issuedDate = - 1;
            // The issued date, given as ddMMyyyykkmmss, is reduced to yyyyMMdd: "31122024103000"
            // becomes 20241231, which is before 20250101 and so keeps the older rate set. With no
            // issued date the value stays -1 and the newer set applies.
            if(fm.getParagon().getIssuedParagonDate() != null)
                issuedDate = Long.parseLong(Formatter.get().generateStringDate("yyyyMMdd",Formatter.get().parseDate("ddMMyyyykkmmss", fm.getParagon().getIssuedParagonDate()) ));

            if(issuedDate < vatStartDate && issuedDate != -1) {
                for (ItemModel item : fm.getParagon().getItems()) {
                    switch (item.getItemType()) {
                        case itemSale:
                        case itemNegative:

                        case itemVoid:
                        case itemReturn:
                        case voucher:
                        case odpocitanaZaloha:
                            switch (fm.getVat(item.getVat()).getVat()) {
                                case 0:
                                case 10:
                                case 20:
                                    continue;
                                default:
                                    return false;
                            }
                    }
                }
            } else {
                // Newer rate set: only itemSale and itemNegative are tested here, and other item
                // types pass unchecked.
                for (ItemModel item : fm.getParagon().getItems()) {
                    switch (item.getItemType()) {
                        case itemSale:
                        case itemNegative:
                            switch (fm.getVat(item.getVat()).getVat()) {
                                case 0:
                                case 5:
                                case 19:
                                case 23:
                                    continue;
                                default:
                                    return false;
                            }
                    }
                }
            }

        }


        // Reached when no checked item had a disallowed rate, including a receipt with no items.
        return true;
    }


    /**
     * Returns a new array holding array1's elements followed by array2's, typed with array1's
     * runtime component type. If array2 holds an element that type cannot store, toArray throws
     * ArrayStoreException; a null argument throws as well.
     */
    public static <T> T[] concatWithCollection(T[] array1, T[] array2) {
        List<T> resultList = new ArrayList<>(array1.length + array2.length);
        Collections.addAll(resultList, array1);
        Collections.addAll(resultList, array2);

        @SuppressWarnings("unchecked")
        T[] resultArray = (T[]) Array.newInstance(array1.getClass().getComponentType(), 0);
        return resultList.toArray(resultArray);
    }

    /**
     * True from roundStartDate onward, the start day included: on 20220701 it is true, on 20220630
     * false.
     */
    public static boolean isAfterRoundDate() {
        if(roundStartDate <= Long.parseLong(Formatter.get().generateStringDate("yyyyMMdd", new Date())))
            return true;

        return false;
    }

    /**
     * Same inclusive check against vatStartDate, so with the current value it is true from
     * 20250101 onward.
     */
    public static boolean isAfterNewVATDate() {
        if(vatStartDate <= Long.parseLong(Formatter.get().generateStringDate("yyyyMMdd", new Date())))
            return true;

        return false;
    }


    /**
     * Splits array at each occurrence of delimiter, dropping the delimiters and never producing
     * empty pieces: [1,2,0,0,3] with delimiter [0,0] gives [1,2] and [3]; leading, trailing or
     * adjacent delimiters add nothing. An empty delimiter gives an empty list, and an array
     * shorter than the delimiter comes back whole unless it is empty.
     */
    public static List<byte[]> split(byte[] array, byte[] delimiter) {
        List<byte[]> byteArrays = new LinkedList<byte[]>();
        if (delimiter.length == 0) {
            return byteArrays;
        }
        int begin = 0;

        // The loop bound stops at the last start index where the whole delimiter still fits, so
        // array[i + j] stays in range.
        outer:
        for (int i = 0; i < array.length - delimiter.length + 1; i++) {
            for (int j = 0; j < delimiter.length; j++) {
                if (array[i + j] != delimiter[j]) {
                    // On the first mismatching byte the labelled outer loop moves on to the next
                    // start index.
                    continue outer;
                }
            }

            // If delimiter is at the beginning then there will not be any data.
            if (begin != i)
                byteArrays.add(Arrays.copyOfRange(array, begin, i));
            // After a match, begin moves past the delimiter and i is set to begin - 1 so the
            // loop's i++ resumes right after it; overlapping matches are therefore not found, e.g.
            // [0,0,0] with [0,0] gives one match and then the piece [0].
            begin = i + delimiter.length;
            // continue searching after the matched delimiter
            i = begin - 1;
        }

        // delimiter at the very end with no data following?
        if (begin < array.length) {
            // Adds the bytes after the last delimiter, or the whole array when no delimiter
            // matched.
            byteArrays.add(Arrays.copyOfRange(array, begin, array.length));
        }

        return byteArrays;
    }

    /**
     * Returns the SHA-1 digest of data as text from Formatter.encodeToHexString. If the runtime
     * lacks SHA-1, the trace is printed and the empty string is returned instead of throwing.
     */
    public static String getSHA1Hash(byte[] data){
        String sha1 = "";
        try
        {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(data);
            sha1 = Formatter.encodeToHexString(crypt.digest());
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return sha1;
    }

}
