/*
 * Runs a batch of printer status commands for one device and builds a text report of how each one
 * ended. The constructor splits the request script into CRLF-separated commands, and run works
 * through them in order. Each command goes through executeCommand, which pads, unescapes and
 * splits its parameters, and then through command, which hands it to the device's EKasa. Each
 * command gives one report line "code/command", and a successful one adds its result lines with a
 * ">" prefix. After the first failure the remaining commands are not executed and are reported
 * with code -9999.
 */
package sk.renbelix.ekasask.restapi.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.EKasa;
import sk.renbelix.restapi.server.json.PegasScriptRequest;

public class Status {
    private static final Logger logger = LoggerManager.getLogger(Status.class.getName());
    private ArrayList<String> commands;
    private int deviceID;
    /**
     * Default parameter separator; the constructor replaces it with the request's delimiter.
     */
    private String deliminer = ",";

    public Status(PegasScriptRequest scriptRequest){
        logger.info("STATUS SCRIPT: " + scriptRequest.getPegasScript());
        // Only CRLF separates commands, so a script that uses bare LF line breaks becomes a single
        // command.
        this.commands = new ArrayList<>(Arrays.asList(scriptRequest.getPegasScript().split("\\r\\n")));
        this.deviceID = scriptRequest.getDeviceId();
        this.deliminer = scriptRequest.getDelimiter();
    }

    /**
     * Splits on the separator but treats a separator preceded by a backslash as literal text,
     * after first collapsing doubled backslashes to one. Inner empty fields are kept and a
     * trailing empty field is dropped: "a,,b\,c," gives "a", "", "b,c".
     */
    private String[] split(String data, String separator) {
        data = data.replaceAll("\\\\" + "\\\\", "\\\\");
        List<String> parts = new ArrayList<String>();
        int fromIndex = 0;
        int lastIndex = 0;
        int toIndex = data.indexOf(separator, fromIndex);

        while (toIndex >= 0) {
            // A separator at position 0 gives an empty first field, and this branch also keeps
            // charAt(toIndex - 1) from reading index -1.
            if (toIndex == 0) {
                parts.add("");
                lastIndex = toIndex + 1;
            } else if (data.charAt(toIndex - 1) != '\\') {
                parts.add(data.substring(lastIndex, toIndex).replace("\\" + separator, separator));
                lastIndex = toIndex + 1;
            }

            fromIndex = toIndex + 1;

            toIndex = data.indexOf(separator, fromIndex);
        }

        toIndex = data.length();

        if (toIndex != lastIndex) {
            parts.add(data.substring(lastIndex, toIndex).replace("\\" + separator, separator));
        }

        int resultSize = parts.size();

        String[] result = new String[resultSize];

        return parts.subList(0, resultSize).toArray(result);
    }
    private String marshalCommand(String command){
        command = command.replaceAll("~20", " ");
        return command;
    }

    private boolean ignoreCaseCompare(String source, String... compareWith){
        for(String compare : compareWith){
            if(source.equalsIgnoreCase(compare)){
                return true;
            }
        }
        return false;
    }

    private String executeCommand(String command, int deviceId) throws Exception {
        // Every comma in the padding is swapped for the active delimiter, so the padding splits
        // the same way whatever delimiter the request set.
        command += ",,,,,,,,,,,,,,,,,,,x".replace(",",deliminer); //add comma in case command is simple 'transaction' - to stop error on array index
        // Runs after padding, so each "~20" in the command becomes a space before the parameters
        // are split.
        command = marshalCommand(command);
        // The action is the text before the first colon. Without a colon, substring(0, -1) throws
        // and run reports -1000.
        int delimiterPosition = command.indexOf(':');
        String action = command.substring(0, delimiterPosition);
        String[] params = split(command.substring(delimiterPosition + 1), deliminer);
        return command(deviceId, action, params);
    }
    /**
     * Only checkPosnetPrinterStatus, matched ignoring case, is served. Any other action throws
     * Pegas06FMException(-1), which run reports as "-1/command".
     */
    private String command(int deviceNumber, String command, String... args) throws Exception {
        EKasa eKasa = Daemon.getInstance().getEKasa(deviceNumber);
        if (ignoreCaseCompare(command, "checkPosnetPrinterStatus")) {
            return eKasa.getPrinterStatus();
        } else throw new Pegas06FMException(-1);
    }

    public String run(){
        StringBuilder response = new StringBuilder();
        // This flag is never changed, so one failure stops execution of every later command.
        boolean errorBatchStopped = true;
        boolean error = false;
        for (int i = 0; i < commands.size(); i++) {
            if (error && errorBatchStopped) {
                if (response != null) {
                    // For commands "checkPosnetPrinterStatus:", "x:", "y:" the report is
                    // "0/checkPosnetPrinterStatus:", then the status lines each prefixed with ">",
                    // then "-1/x:" and "-9999/y:".
                    response.append("-9999/" + commands.get(i) + "\n");
                }
            } else {
                try {
                    String result = executeCommand(commands.get(i), this.deviceID);
                    if (result != null && !result.equals("")) {
                        // Carriage returns are removed so that splitting on LF gives clean lines;
                        // each line is also echoed to standard output.
                        result = result.replaceAll("\r", "");
                        String[] data = result.split("\n");
                        for (int j = 0; j < data.length; j++) {
                            System.out.println(data[j]);
                        }
                    }
                    if (response != null) {
                        response.append("0/" + commands.get(i) + "\n");
                        if (result != null && !result.equals("")) {
                            String[] data = result.split("\n");
                            for (int j = 0; j < data.length; j++) {
                                response.append(">");
                                response.append(new String(data[j].getBytes())).append("\n");
                            }
                        }
                    }
                } catch (Pegas06FMException e) {
                    System.out.println(e.getErrorCode());
                    error = true;
                    if (response != null) {
                        response.append("" + e.getErrorCode() + "/" + commands.get(i) + "\n");
                    }
                } catch (NumberFormatException e) {
                    System.out.println("-1001/" + e.getMessage() + "\n");
                    error = true;
                    if (response != null) {
                        response.append("-1001/" + commands.get(i) + "\n");
                    }
                } catch (IOException e) {
                    System.out.println("-10200/" + e.getMessage() + "\n");
                    error = true;
                    if (response != null) {
                        response.append("-10200/" + commands.get(i) + "\n");
                    }
                } catch (Exception e) {
                    System.out.println("-1000/" + e.getMessage() + "\n");
                    error = true;
                    if (response != null) {
                        response.append("-1000/" + commands.get(i) + "\n");
                    }
                }
            }
        }
        return response.toString();
    }
}
