/*
 * Downloads and stores licence codes for fiscal devices. `run` derives one device id from each
 * .ini file in the working directory. For each device whose stored licence is missing, empty or
 * rejected by SetLicence.validation, it queries the device, asks the local licence API and falls
 * back to the web API. The first licence returned is saved into both the PPEKK and the fiscal
 * memory. validateLicense does the same fetch for a single device.
 */
package sk.renbelix.ekasask.downloadLicence;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.EKasa;
import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.SetLicence;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.LicenseDataResponse;

public class DownloadLicenseRunnable implements Runnable {

    private static final Logger logger = LoggerManager.getLogger(DownloadLicenseRunnable.class.getName());

    @Override
    public void run() {
        List<Integer> ppekkIds = new ArrayList<Integer>();

        for (File file : Function.getFilesList(System.getProperty("user.dir"), null, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".ini");
            }
        })) {
            // The .ini filter ignores case but this name match does not, so only an exact
            // lower-case ppekk.ini maps to id 1.
            if (file.getName().equals("ppekk.ini")) {
                ppekkIds.add(1);
            } else {
                // the id follows a six-character file name prefix
                ppekkIds.add(Integer.parseInt(file.getName().substring(6, file.getName().indexOf("."))));
            }
        }

        logger.info("Licencia: Spustam prehladavac ID");

        for (Integer id : ppekkIds) {
            EKasa eKasa = Daemon.getInstance().getEKasa(id);

            try {
                // Validation runs only on a non-empty stored licence; a null, empty or invalid one
                // starts the download.
                if ((eKasa.getFm().getLicence() == null ||
                        eKasa.getFm().getLicence().isEmpty()) ||
                        (!SetLicence.validation(eKasa.getPPEKK(), eKasa.getFm().getLicence()))) {

                    GetChduInfo getChdu = GetChduInfo.getInstance();
                    // The info query is run on the device before the serial number is read from
                    // eKasa below.
                    eKasa.getPPEKK().process(getChdu);

                    logger.info("Licencia: API - Local");

                    // The web API is tried only when the local call returns null.
                    LicenseDataResponse licencia = RestApi.callLicenseLocalApi("3", eKasa.getChduInfo().getSn());
                    if (licencia == null) {
                        logger.info("Licencia: API - Web");
                        licencia = RestApi.callLicenseApi("3", eKasa.getChduInfo().getSn());
                    }

                    // Only the first licence of a non-empty array is used; a null response or an
                    // empty list leaves the stored licence unchanged.
                    if (licencia != null && licencia.licenses != null && licencia.licenses.length != 0) {
                        logger.info("Licencia: FM save");
                        eKasa.getPPEKK().setLicenseCode(licencia.licenses[0].license);
                        eKasa.getFm().setLicence(licencia.licenses[0].license);
                    }
                }
            } catch (EKasaException | FmStoreToDbException e) {
                // A failure is logged and the loop goes on with the next id, so one device does
                // not stop the rest.
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Copies the fiscal memory licence into the PPEKK first, so validation checks the stored code.
     * The download starts only if validation fails and Function.isAfterRoundDate() holds. Unlike
     * run, it does not query CHDU info and reads the serial number from eKasa.getChduInfo() as it
     * stands. Exceptions go to the caller, such as CheckImageCRC.doCommand.
     */
    public static void validateLicense(EKasa eKasa, PPEKK ppekk, FmFiscalMemory fm) throws FmStoreToDbException, EKasaException {
        ppekk.setLicenseCode(fm.getLicence());

        if (!SetLicence.validation(ppekk, ppekk.getLicenseCode())) {
            if (Function.isAfterRoundDate()) {

                logger.info("Licencia: API - Local");

                LicenseDataResponse licencia = RestApi.callLicenseLocalApi("3", eKasa.getChduInfo().getSn());
                if (licencia == null) {
                    logger.info("Licencia: API - Web");
                    licencia = RestApi.callLicenseApi("3", eKasa.getChduInfo().getSn());
                }

                if (licencia != null && licencia.licenses != null && licencia.licenses.length != 0) {
                    logger.info("Licencia: FM save");
                    ppekk.setLicenseCode(licencia.licenses[0].license);
                    fm.setLicence(licencia.licenses[0].license);
                }
            }
        }
    }
}
