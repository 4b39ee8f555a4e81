/*
 * Runs a text script of fiscal-module commands against one device and returns a report with one
 * status line per script line. The constructor splits the script into lines. `run` opens the port,
 * passes each line through `executeCommand`, then closes the port. `executeCommand` pads and
 * splits the line's parameters and hands them to `command`, which maps each action name to a
 * single call on the low-level interface. The delimiter taken from the request is shared state: it
 * is used both to build the padding and to split the parameters. Once any step fails, the
 * remaining lines are not executed but reported as -9999, so the order of lines in the script
 * matters.
 */
package sk.renbelix.ekasask.restapi.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.restapi.server.json.PegasScriptRequest;

/**
 * Each instance holds one script, one device number and one interface, all fixed in the
 * constructor. `run` walks them once, in script order, between a single `openPort` and
 * `closePort`.
 */
public class FmServerRunnable {

    /**
     * Used only by the constructor, to log the script's length.
     */
    private static final Logger logger = LoggerManager.getLogger(FmServerRunnable.class.getName());

    /**
     * One entry per script line, in order. Each entry is an action name, a colon and
     * delimiter-separated parameters, and the same text is echoed unchanged in the report.
     */
    private ArrayList<String> commands; // Command list

    /**
     * Interface shared by every command of the batch. `run` opens its port before the first
     * command and closes it after the last.
     */
    private LowLevelFMInterfaceNoControl fmInterface;
    /**
     * Every command of the batch is sent to this one device number.
     */
    private int deviceID;
    /**
     * Separator between parameters. The constructor replaces this comma default with the request's
     * delimiter.
     */
    private String deliminer = ",";

    public FmServerRunnable(LowLevelFMInterfaceNoControl fmInterface, PegasScriptRequest scriptRequest) {
        logger.info("SCRIPT: " + scriptRequest.getPegasScript().length() + " characters");
        this.fmInterface = fmInterface;
        // Lines end at `\n` or `\r\n`. `String.split` drops trailing empty strings, so blank lines
        // at the end of the script produce no entries. A blank line in the middle stays as an
        // entry and fails in `executeCommand` for lack of a colon. An entirely empty script still
        // yields one empty entry.
        this.commands = new ArrayList<String>(Arrays.asList(scriptRequest.getPegasScript().split("\\r?\\n")));
        this.deviceID = scriptRequest.getDeviceId();
        // `executeCommand` uses this value both for the padding it appends and for splitting, so
        // both always agree with the request.
        this.deliminer = scriptRequest.getDelimiter();

    }

    /**
     * Splits on the separator while honouring backslash escapes. A separator preceded by a
     * backslash stays inside the field, and that backslash is removed. Adjacent separators give
     * empty strings, but an empty final field is dropped. Example with a comma: `a,b\,c,,x` gives
     * `[a, b,c, "", x]`; the escaped comma at index 4 is skipped, and the field from 2 to 6
     * becomes `b,c`.
     */
    private String[] split(String data, String separator) {
        // Collapses each pair of backslashes into one before scanning. As a result, an input pair
        // followed by the separator becomes a single backslash before it and counts as an escaped
        // separator.
        data = data.replaceAll("\\\\\\\\", "\\\\");
        List<String> parts = new ArrayList<String>();
        // `fromIndex` is where the next search starts. `lastIndex` is where the current field
        // starts, and it moves only when a separator is accepted, which is how escaped separators
        // get absorbed into the field.
        int fromIndex = 0;
        int lastIndex = 0;
        int toIndex = data.indexOf(separator, fromIndex);
        while (toIndex >= 0) {
            // A separator at position 0 yields an empty first field, and the next field starts at
            // index 1.
            if (toIndex == 0) {
                parts.add("");
                lastIndex = toIndex + 1;
            } else if (data.charAt(toIndex - 1) != '\\') {
                // Unescaped separator: emits the pending field, removing the escape backslash from
                // every separator it absorbed.
                parts.add(data.substring(lastIndex, toIndex)
                        .replace("\\" + separator, separator));
                // The next field begins one character past the separator's index, so the separator
                // is handled as a single character.
                lastIndex = toIndex + 1;
            }
            // The search always resumes after the current separator, whether it was accepted or
            // escaped.
            fromIndex = toIndex + 1;
            toIndex = data.indexOf(separator, fromIndex);
        }
        // Whatever follows the last accepted separator becomes the final field. When the data ends
        // right after a separator the two indexes are equal, so no empty field is added.
        toIndex = data.length();
        if (toIndex != lastIndex) {
            parts.add(data.substring(lastIndex, toIndex)
                    .replace("\\" + separator, separator));
        }
        int resultSize = parts.size();
        String[] result = new String[resultSize];
        return parts.subList(0, resultSize).toArray(result);
    }

    /**
     * Turns one script line into a dispatcher call. It pads the line with empty parameters,
     * applies `marshalCommand`, cuts off the action at the first colon and splits the rest into
     * parameters. Every exception from these steps or from the device call propagates to `run`,
     * which maps it to a status code.
     */
    private String executeCommand(String command, LowLevelFMInterfaceNoControl fm, int deviceId) throws Exception {
        // Appends a run of empty fields ended by `x`, so every index read in `command`, up to
        // `args[10]`, exists. An omitted parameter therefore arrives as an empty string instead of
        // overflowing the array. Example with a comma: `OpenDay:1` becomes `OpenDay:1,,...,x` and
        // splits into `[1, "", ..., x]`. The `x` keeps `split` from dropping the trailing empty
        // field. `replace` binds to the literal only, so the script's own text is not rewritten.
        command = command
                + ",,,,,,,,,,,,,,,,,,,x"
                    .replace(",", deliminer);
        // Runs after padding and before the split, so `~20` becomes a space in the action name and
        // in every parameter alike.
        command = marshalCommand(command);
        // Only the first colon separates the action, so later colons stay inside parameters. A
        // line with no colon gives -1 here, and `substring` then throws, which `run` reports as
        // -1000.
        int delimiterPosition = command.indexOf(':');
        final String action = command.substring(0, delimiterPosition);
        // The parameter text still carries the padding, so the resulting array always ends with
        // the `x` field.
        final String[] params = split(command.substring(delimiterPosition + 1), deliminer);
        return command(fm, deviceId, action, params);
    }

    /**
     * Replaces every `~20` with a space. `replaceAll` treats the pattern as a regex, and this one
     * contains no special characters.
     */
    private String marshalCommand(String command) {
        command = command.replaceAll("~20", " ");
        return command;
    }

    /**
     * True when `source` equals any of the given names ignoring case. Because the whole string
     * must match, `PrintDisplay` never catches `PrintDisplay2`. With no names given, the result is
     * false.
     */
    private boolean ignoreCaseCompare(String source, String... compareWith) {
        for (String compare : compareWith) {
            if (source.equalsIgnoreCase(compare)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches by action name, ignoring case, and the first matching branch wins. Names that
     * match no branch throw an exception, which run reports as -1000. Branches with an empty body
     * fall through and return null, which run reports as success ("0/"). Only GetVariable,
     * GetLastParagon and GetParagonIDs return device text.
     */
    private String command(LowLevelFMInterface fmInterface, int deviceNumber, String command, String... args) throws Exception {
        // Each branch parses its own fields. An empty or non-numeric numeric field throws
        // `NumberFormatException`, reported as -1001. `charAt(0)` on an empty field throws
        // `StringIndexOutOfBoundsException`, reported as -1000. Parameters beyond those a branch
        // reads, padding included, are ignored.
        if (ignoreCaseCompare(command, "ParagonBegin", "OpenParagon")) {
            // Fields from `split` are never null. An empty seventh field means the script supplied
            // six values, which selects the six-parameter `paragonBegin` overload.
            if (args[6] != null && !args[6].equals("")) {
                fmInterface.paragonBegin(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                        Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]),
                        Integer.parseInt(args[5]), Integer.parseInt(args[6]));
            } else {
                fmInterface.paragonBegin(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                        Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]),
                        Integer.parseInt(args[5]));
            }
        } else if (ignoreCaseCompare(command, "ParagonEnd", "CloseParagon")) {
            fmInterface.paragonEnd(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "SellingDayBegin", "OpenDay")) {
            fmInterface.sellingDayBegin(deviceNumber, Integer.parseInt(args[0]));
        } else if (ignoreCaseCompare(command, "ItemSale")) {
            // `args[3]` supplies a single character through `charAt(0)`; any further characters in
            // that field are ignored.
            fmInterface.itemSale_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], args[2], args[3]
                            .charAt(0), args[4], args[5],
                    args[6]);
        } else if (ignoreCaseCompare(command, "ItemVoid")) {
            fmInterface.itemVoid_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], args[2], args[3]
                            .charAt(0), args[4], args[5],
                    args[6], args[7]);
        } else if (ignoreCaseCompare(command, "ItemReturn")) {
            fmInterface.itemReturn_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], args[2], args[3]
                            .charAt(0), args[4], args[5],
                    args[6], args[7]);
        } else if (ignoreCaseCompare(command, "ItemNegative")) {
            fmInterface.itemNegative_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], args[2], args[3]
                            .charAt(0), args[4], args[5],
                    args[6]);
        } else if (ignoreCaseCompare(command, "ItemDiscount")) {
            fmInterface.itemDiscount_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                    args[3], args[4].charAt(0));
        } else if (ignoreCaseCompare(command, "ItemDiscount2")) {
            // Makes the same `itemDiscount_str` call, with the same argument mapping, as the
            // `ItemDiscount` branch.
            fmInterface.itemDiscount_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                    args[3], args[4].charAt(0));
        } else if (ignoreCaseCompare(command, "SubTotal")) {
            fmInterface.subTotal(deviceNumber, Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        } else if (ignoreCaseCompare(command, "Payment")) {
            fmInterface.payment(deviceNumber, Integer.parseInt(args[0]),
                    Integer.parseInt(args[1]), Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4]), args[5]);
        } else if (ignoreCaseCompare(command, "Payment2")) {
            fmInterface.payment2(deviceNumber, Integer.parseInt(args[0]),
                    Integer.parseInt(args[1]), Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4]), args[5], Double.parseDouble(args[6]));
        } else if (ignoreCaseCompare(command, "DestroyParagon")) {
            // The third argument is fixed text, not taken from the script.
            fmInterface.destroyParagon(deviceNumber, Integer.parseInt(args[0]), "Zrušená tlač");
        } else if (ignoreCaseCompare(command, "DestroyParagonHard")) {
            // Reads device variable F11, splits it on semicolons and passes its fifth field as the
            // paragon number. Fewer than five fields throws `ArrayIndexOutOfBoundsException`
            // (-1000), and a non-numeric field gives -1001.
            String var[] = fmInterface.getVariable(deviceNumber, "F11").split(";");
            fmInterface.destroyParagon(deviceNumber, Integer.parseInt(var[4]), "Zrušená tlač");
        } else if (ignoreCaseCompare(command, "RepeatParagon")) {
            fmInterface.repeatParagon(deviceNumber);
        } else if (ignoreCaseCompare(command, "SubTotalDiscount")) {
            fmInterface.subTotalDiscount(deviceNumber, Integer
                            .parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                    args[3], args[4].charAt(0));
        } else if (ignoreCaseCompare(command, "SubTotalDiscount2")) {
            fmInterface.subTotalDiscount2_str(deviceNumber, Integer
                            .parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                    args[3], args[4], args[5].charAt(0));
        } else if (ignoreCaseCompare(command, "TextNoFM", "PrintAnnouncement")) {
            fmInterface.printAnnouncement(deviceNumber, Integer.parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "PrintNF", "PrintAnnouncementNF")) {
            fmInterface.printAnnouncementNF(deviceNumber, Integer.parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "PrintDisplay")) {
            fmInterface.printDisplay(deviceNumber, Integer.parseInt(args[0]), args[1], args[2]);
        } else if (ignoreCaseCompare(command, "ClearDisplay")) {
            fmInterface.clearDisplay(deviceNumber, Integer.parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "EscapeSequence", "SetEscapeSequence")) {
            fmInterface.setEscapeSequence(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "DepositeInDrawer")) {
            fmInterface.depositeInDrawer(deviceNumber, Integer
                            .parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                    Double.parseDouble(args[3]), Integer.parseInt(args[4]));
        } else if (ignoreCaseCompare(command, "PrintDisplay2")) {
            fmInterface.printDisplay2(deviceNumber, Integer
                            .parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "PrintBC")) {
            fmInterface.printBC(deviceNumber, Integer.parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "FreeID")) {
            // `Boolean.parseBoolean` is true only for "true" in any case. An empty or misspelled
            // flag becomes false instead of raising an error.
            fmInterface.freeID(deviceNumber, Boolean.parseBoolean(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "SetQRParm")) {
            fmInterface.setQrParm(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        } else if (ignoreCaseCompare(command, "PrintQRCode")) {
            fmInterface.printQrCode(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetHeader")) {
            fmInterface.setHeader(deviceNumber, args[0], Integer.parseInt(args[1]), args[2]);
        } else if (ignoreCaseCompare(command, "SetAdditionalHeader")) {
            fmInterface.setAdditionalHeader(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetAdditionalFooter")) {
            fmInterface.setAdditionalFooter(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetPreline")) {
            fmInterface.setPreline(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetPostline")) {
            fmInterface.setPostline(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "Fiscalization")) {
            fmInterface.fiscalization(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetDateTime")) {
            fmInterface.setDateTime(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetVAT")) {
            fmInterface.setVAT(deviceNumber, args[0], args[1].charAt(0), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        } else if (ignoreCaseCompare(command, "SetParameter")) {
            fmInterface.setParameter(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        } else if (ignoreCaseCompare(command, "SetV48")) {
            fmInterface.setV48(deviceNumber, args[0], Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "InitImageMMC", "LoadGHMMC")) {
            fmInterface.loadGHMMC(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "InitImageMMC1", "LoadGHMMC1")) {
            fmInterface.loadGHMMC1(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "InitImageNV", "LoadGHNV")) {
            // The last argument is always false here; only seven values come from the script.
            fmInterface.loadGHNV(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]), false);
        } else if (ignoreCaseCompare(command, "LoadBitMap")) {
            fmInterface.loadBitMap(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "SetEuroExchangeRate")) {
            fmInterface.setEuroExchangeRate(deviceNumber, Double.parseDouble(args[0]));
        } else if (ignoreCaseCompare(command, "SetPaymentType")) {
            fmInterface.setPaymentType(deviceNumber, Integer.parseInt(args[0]), Double.parseDouble(args[1]), Boolean.parseBoolean(args[2]));
        } else if (ignoreCaseCompare(command, "SetPaymentType2")) {
            fmInterface.setPaymentType2(deviceNumber, args[0], Integer.parseInt(args[1]), Double.parseDouble(args[2]), Boolean.parseBoolean(args[3]));
        } else if (ignoreCaseCompare(command, "SetPassword")) {
            fmInterface.setPassword(deviceNumber, args[0], args[1]);
        } else if (ignoreCaseCompare(command, "SetPrinterType")) {
            fmInterface.setPrinterType(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        } else if (ignoreCaseCompare(command, "SetPRNBd")) {
            fmInterface.setPRNBd(deviceNumber, Integer.parseInt(args[0]));
        } else if (ignoreCaseCompare(command, "SetBCParm")) {
            fmInterface.setBCparm(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        } else if (ignoreCaseCompare(command, "SetPParameter")) {
            fmInterface.setPParameter(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        } else if (ignoreCaseCompare(command, "SetPRNColumns")) {
            fmInterface.setPRNcolumns(deviceNumber, Integer.parseInt(args[0]));
        } else if (ignoreCaseCompare(command, "SetDeltaSI")) {
            fmInterface.setDeltaSI(deviceNumber, args[0], Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "SetDispF")) {
            fmInterface.setDispF(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
        } else if (ignoreCaseCompare(command, "SetBluetooth")) {
            fmInterface.setBluetooth(deviceNumber, Integer.parseInt(args[0]));
        } else if (ignoreCaseCompare(command, "SetBTPin", "SetBluetoothPin")) {
            fmInterface.setBTPin(deviceNumber, args[0], args[1]);
        } else if (ignoreCaseCompare(command, "SetWifiParam")) {
            // Reads eleven parameters, `args[0]` through `args[10]`, the widest of any branch. The
            // padding added in `executeCommand` guarantees they exist.
            fmInterface.setWifiParam(deviceNumber, Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10]);
        } else if (ignoreCaseCompare(command, "Set3GParam")) {
            fmInterface.set3GParam(deviceNumber, args[0], args[1]);
        } else if (ignoreCaseCompare(command, "SetSleepMode")) {
            fmInterface.setSleepMode(deviceNumber, args[0], args[1], args[2], args[3]);
        } else if (ignoreCaseCompare(command, "SetTPG")) {
            fmInterface.setTpg(deviceNumber, args[0], args[1]);
        } else if (ignoreCaseCompare(command, "SetUctFormat")) {
            fmInterface.setUctFormat(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "PrintReport")) {
            fmInterface.printReport(deviceNumber, args[0].charAt(0), Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "GetVariable")) {
            // Returns the device's reply as text. `run` splits it into lines and writes each one
            // after the status line, prefixed with `>`.
            return fmInterface.getVariable(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "GetJournal")) {
        } else if (ignoreCaseCompare(command, "GetLastParagon")) {
            return fmInterface.getLastParagon(deviceNumber);
        } else if (ignoreCaseCompare(command, "GetStructJournalD", "GetStructJournalZ", "GetStructJournalU")) {
        } else if (ignoreCaseCompare(command, "PrintStructJournalD")) {
            fmInterface.printStructJournalD(deviceNumber, args[0].charAt(0), args[1], args[2]);
        } else if (ignoreCaseCompare(command, "PrintStructJournalZ")) {
            fmInterface.printStructJournalZ(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "PrintStructJournalU")) {
            fmInterface.printStructJournalU(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "printJournalStructU")) {
            fmInterface.printJournalStructU(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "GetJournalStructD1")) {

        } else if (ignoreCaseCompare(command, "PrintJournalStructD1")) {
            fmInterface.printJournalStructD1(deviceNumber, args[0].charAt(0), args[1], args[2]);
        } else if (ignoreCaseCompare(command, "GetJournalStructZ1")) {

        } else if (ignoreCaseCompare(command, "PrintJournalStructZ1")) {
            fmInterface.printJournalStructZ1(deviceNumber, args[0].charAt(0),
                    Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        } else if (ignoreCaseCompare(command, "GetJournalFATD1")) {

        } else if (ignoreCaseCompare(command, "InitFP")) {
            fmInterface.initFP(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "InitFM")) {
            fmInterface.initFM(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "InitELJ")) {
            fmInterface.initELJ(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "DefiscalizationFM")) {
            fmInterface.defiscalizationFM(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "GetIntervalFDAll")) {

        } else if (ignoreCaseCompare(command, "PrintIntervalFPD")) {
            fmInterface.printIntervalFPD(deviceNumber, Integer
                            .parseInt(args[0]), args[1],
                    args[2]);
        } else if (ignoreCaseCompare(command, "PrintIntervalFPC")) {
            fmInterface.printIntervalFPC(deviceNumber, Integer
                            .parseInt(args[0]), Integer.parseInt(args[1]),
                    Integer.parseInt(args[2]));
        } else if (ignoreCaseCompare(command, "GetIntervalFPD", "GetIntervalFPC")) {

        } else if (ignoreCaseCompare(command, "PrintJobCancel")) {
            fmInterface.printJobCancel(deviceNumber);
        } else if (ignoreCaseCompare(command, "ConfirmNote")) {
            fmInterface.confirmNote(deviceNumber);
        } else if (ignoreCaseCompare(command, "VerifyCRCElj")) {
            fmInterface.verifyCRCElj(deviceNumber, Long.parseLong(args[0]));
        } else if (ignoreCaseCompare(command, "InspectionE", "InspectionEnabled")) {
            fmInterface.inspectionE(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "CloseEljCard")) {
            fmInterface.closeELJcard(deviceNumber);
        } else if (ignoreCaseCompare(command, "InspectionE1")) {
            fmInterface.inspectionE1(deviceNumber, args[0], Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "swReset")) {
            fmInterface.swReset(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "RestoreBCKP", "RestoreBackup")) {
            fmInterface.restoreBCKP(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "GetBCKP", "GetBackup")) {

        } else if (ignoreCaseCompare(command, "TestPegasFM")) {
            fmInterface.testPegasFM(deviceNumber, args[0], Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "GetRAMMP")) {
        } else if (ignoreCaseCompare(command, "SetPCHDU")) {
            fmInterface.setPCHDU(deviceNumber, Integer.parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "SetLocation")) {
            // Packs the second through sixth parameters into one array for `setLocation`.
            fmInterface.setLocation(deviceNumber, Integer.parseInt(args[0]), new String[]{args[1], args[2], args[3], args[4], args[5]});
        } else if (ignoreCaseCompare(command, "SetClientID")) {
            fmInterface.setClientID(deviceNumber, args[0], Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "PrintIssuedParagon")) {
            // `Long.parseLong` fails in the same way as `Integer.parseInt`, so a bad value here is
            // also reported as -1001.
            fmInterface.printIssuedParagon(deviceNumber, Long.parseLong(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "SetInvoiceNumber")) {
            fmInterface.setInvoiceNumber(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "VymenaPoukazu", "VoucherExchange")) {
            fmInterface.vymenaPoukazu_str(deviceNumber, args[0], args[1], args[2], args[3], args[4]);
        } else if (ignoreCaseCompare(command, "OdpocitanaZaloha")) {
            fmInterface.odpocitanaZaloha_str(deviceNumber, args[0], args[1], args[2].charAt(0), args[3]);
        } else if (ignoreCaseCompare(command, "GetParagonIDs")) {
            return fmInterface.getParagonIDs(deviceNumber, Integer.parseInt(args[0]), args[1]);
        } else if (ignoreCaseCompare(command, "SetTransactionID")) {
            fmInterface.setTransactionID(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "PrintUnsentSFSPackets")) {
            fmInterface.printUnsentSFSpackets(deviceNumber);
        } else if (ignoreCaseCompare(command, "SetEmail")) {
            fmInterface.setEmail(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "SetSMTP")) {
            fmInterface.setSMTP(deviceNumber, Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args[3]);
        } else if (ignoreCaseCompare(command, "SendUnsentSFSPackets")) {
            fmInterface.sendUnsentSFSpackets(deviceNumber);
        } else if (ignoreCaseCompare(command, "SetAutKey")) {
            fmInterface.setAutKey(deviceNumber, args[0], args[1]);
        } else if (ignoreCaseCompare(command, "SetSubjectIDData")) {
            fmInterface.setSubjectIDData(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "Popis0DPH")) {
            fmInterface.popis0DPH(deviceNumber, Integer.parseInt(args[0]));
        } else if (ignoreCaseCompare(command, "SetSellerID")) {
            fmInterface.setSellerID(deviceNumber, args[0], Integer.parseInt(args[1]));
        } else if (ignoreCaseCompare(command, "OpravaDokladu")) {
            fmInterface.opravaDokladu(deviceNumber, args[0]);
        } else if (ignoreCaseCompare(command, "GetBin")) {
            // Nothing from `getBin` reaches the report; `GetBin` appears there with its status
            // only.
            fmInterface.getBin(deviceNumber);
        } else {
            // Like every failure, this makes `run` report all remaining lines as -9999.
            throw new Exception("Unknown action: " + command);
        }
        // `run` treats this null like an empty reply: a `0/` line is written with no `>` lines
        // after it.
        return null;
    }

    /**
     * Executes the batch and returns the report. Each script line gets a line in order: a status
     * code, a slash, then the original script line. Status 0 means success. A `Pegas06FMException`
     * supplies the device's own code, -1001 means a number parse failure, -1000 any other
     * exception, and -9999 a line skipped after an earlier failure. Returned text follows its
     * status line, one `>` line per text line. Failures of `openPort` or `closePort` add a line
     * naming that step.
     */
    public String run() {
        StringBuilder response = new StringBuilder();
        // Never changed, so the first error always stops execution of the remaining commands.
        boolean errorBatchStopped = true;
        // Set by any failure, including `openPort`, and never cleared. From that point every later
        // line is reported as -9999.
        boolean error = false;

        try {
            // If the port fails to open, no command runs. The report then holds the `openPort`
            // line followed by a -9999 line for every script line.
            this.fmInterface.openPort();
        } catch (Pegas06FMException e) {
            // Error codes are also printed to standard output, in addition to the report.
            System.out.println(e.getErrorCode());
            error = true;
            if (response != null) {
                response.append(e.getErrorCode() + "/" + "openPort" + "\n");
            }
        }

        // A failure never ends the loop early, so the report always has exactly one status line
        // per script line.
        for (int i = 0; i < commands.size(); i++) {
            if (error && errorBatchStopped) {
                if (response != null) {
                    // Skipped lines still appear in the report, letting the caller match each
                    // status to its command.
                    response.append("-9999/" + commands.get(i) + "\n");
                }
            } else {
                try {
                    // The report echoes this original line, not the padded and marshalled form
                    // built in `executeCommand`.
                    String result = this.executeCommand(commands.get(i), this.fmInterface, deviceID);
                    if (result != null && !result.equals("")) {
                        // Carriage returns are removed before splitting on newlines, so CRLF and
                        // LF replies yield the same lines. The cleaned `result` is reused below
                        // for the report.
                        result = result.replaceAll("\r", "");
                        String[] data = result.split("\n");
                        for (int j = 0; j < data.length; j++) {
                            // Each reply line is also echoed to standard output.
                            System.out.println(data[j]);
                        }
                    }

                    if (response != null) {
                        // "0/" is written for any command that did not throw, including empty
                        // branches.
                        response.append("0/" + commands.get(i) + "\n");
                        // Example: a reply of `A\r\nB` to `GetLastParagon:` yields
                        // `0/GetLastParagon:` followed by `>A` and `>B`, each on its own line.
                        if (result != null && !result.equals("")) {
                            String[] data = result.split("\n");
                            for (int j = 0; j < data.length; j++) {
                                response.append(">");
                                response.append(data[j] + "\n");
                            }
                        }
                    }

                } catch (Pegas06FMException e) {
                    // Device failures are reported with the exception's own error code rather than
                    // a fixed value.
                    System.out.println(e.getErrorCode());
                    error = true;
                    if (response != null) {
                        response.append(e.getErrorCode() + "/" + commands.get(i)
                                + "\n");
                    }
                } catch (NumberFormatException e) {
                    // `NumberFormatException` is caught before the general `Exception`, which it
                    // extends, so parse failures get -1001 rather than -1000.
                    System.out.println("-1001/" + e.getMessage() + "\n");
                    error = true;
                    if (response != null) {
                        response.append("-1001/" + commands.get(i) + "\n");
                    }
                } catch (Exception e) {
                    // Reached by any other exception, for example an unknown action, a line
                    // without a colon, an empty character field, or too few F11 fields in
                    // `DestroyParagonHard`.
                    System.out.println("-1000/" + e.getMessage() + "\n");
                    error = true;
                    if (response != null) {
                        response.append("-1000/" + commands.get(i) + "\n");
                    }
                }
            }

        }

        try {
            // Closing is attempted even when opening the port or any command failed.
            this.fmInterface.closePort();
        } catch (Pegas06FMException e) {
            System.out.println(e.getErrorCode());
            error = true;
            if (response != null) {
                // Unlike every other report line, this one has no trailing newline.
                response.append(e.getErrorCode() + "/" + "closePort");
            }
        }

        // Failures of `openPort`, each command and `closePort` all end up as report lines in this
        // string.
        return response.toString();
    }

}
