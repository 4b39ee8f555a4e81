/*
 * Queues a non-fiscal graphic for printing on the current paragon from fm.getParagon(). doCommand
 * checks the database and then runs parseParams, which in fm states 4, 10 or 34 reads a print type
 * (0 to 2) and a graphic index (1 to 20) into fields. The host then sends the payload through
 * block, and every chunk accumulates in baos. On the last chunk, the fields and the buffered bytes
 * choose a printer escape string in hex. That string is added after a centred announcement line:
 * as normal items in state 10, and as final items saved to the database in the other states.
 */
package sk.renbelix.ekasask.fm;

import java.io.ByteArrayOutputStream;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.utility.BMPLoader;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.driver.PosNet;
import sk.renbelix.ekasask.printer.utility.Utils;

public class PrintGraphic extends FmCommand implements BlockOutInterface {

    private static final Logger logger = LoggerManager.getLogger(PrintGraphic.class.getName());
    /**
     * Set by parseParams to 0, 1 or 2; block reads it, so parseParams must succeed before the last
     * block call.
     */
    private int printType;
    /**
     * Graphic slot from 1 to 20, checked in parseParams and written into the escape string by
     * block.
     */
    private int graphicIndex;
    /**
     * Collects every chunk passed to block; a chunk that fails is cut back out in the catch of
     * block.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public PrintGraphic(EKasa eKasa, AppCommunicationDriver appCommunication, byte[] binary, String[] params) {
        super(eKasa, appCommunication, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Upper-case hex digits indexed by value 0 to 15, used by integerToHex.
     */
    final String digits = "0123456789ABCDEF";

    /**
     * Converts a positive int to upper-case hex with no padding: it takes base-16 digits from the
     * low end and inserts each at the front, so 48 gives 30 and 57 gives 39; zero or negative
     * input gives 0.
     */
    private String integerToHex(int input) {
        if (input <= 0) {
            return "0";
        }

        StringBuilder hex = new StringBuilder();

        while (input > 0) {
            int digit = input % 16;
            hex.insert(0, digits.charAt(digit));
            input = input / 16;
        }
        return hex.toString();

    }

    @Override
    public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        // parseParams runs only when the database is usable; otherwise 0xFE is returned and the
        // fields stay unset.
        if (fm.isDbOk()) {
            return parseParams();
        }
        return (byte) 0xFE;
    }


    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 4:
            case 10:
            case 34:
                // Exactly two parameters are expected, print type then graphic index; non-numeric
                // text is caught below as a bad parameter.
                if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    printType = Integer.parseInt(params[0]);
                    if (printType < 0 || printType > 2) return Constant.FM_ERROR_BAD_PARAMETER;
                    graphicIndex = Integer.parseInt(params[1]);
                    if (graphicIndex < 1 || graphicIndex > 20) return Constant.FM_ERROR_BAD_PARAMETER;
                    return (byte) 0x00;
                } catch (NumberFormatException e) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }

    @Override
    public byte block(byte[] data, boolean isLastPart) {
        PPEKK ppekk = eKasa.getPPEKK();
        FmFiscalMemory fm = eKasa.getFm();

        // Buffer size before this chunk, so the catch can truncate back to it and drop only the
        // failed chunk.
        int dataLength = baos.size();
        try {
            baos.write(data);
            // Chunks before the last are only buffered and answered with 0.
            if (isLastPart) {
                if (ppekk == null) return (byte) 0xFD;

                if (!fm.isDbOk()) return (byte) 0xFE;

                ///POS NET
                String esc = "";
                // For printer type 82, only print type 2 builds an escape, through the PosNet
                // printer's printNvImage; types 0 and 1 leave esc empty.
                if (fm.getPrinterType() == 82) {
                    switch (printType) {
                        case 2:
                            esc = Formatter.encodeToHexString(((PosNet) ((Object) ppekk.getPrinter())).printNvImage(graphicIndex));
                            break;
                    }
                } else {
                    switch (printType) {
                        case 1:
                            // The graphic index is written as two-digit uppercase hex, so 10
                            // becomes "0A" and 16 becomes "10".
                            esc = "1C70[index_grafiky]000A0D";
                            esc = esc.replace("[index_grafiky]", String.format("%02X", graphicIndex));
                            break;
                        case 2:
                            // The zero-based index is padded to two decimal digits, and each digit
                            // is then sent as integerToHex(48 + digit). Graphic index 5 gives 04,
                            // so mn becomes 30 and nn 34; index 20 gives 19, so 31 and 39.
                            String indexString = Integer.toString((graphicIndex - 1));
                            if (indexString.length() == 1) indexString = "0" + indexString;
                            esc = "1D284C06003045[mn][nn]01010A0D";
                            esc = esc.replace("[mn]", integerToHex(48 + Integer.parseInt(indexString.charAt(0) + "")));
                            esc = esc.replace("[nn]", integerToHex(48 + Integer.parseInt(indexString.charAt(1) + "")));
                            break;
                        case 0:
                            byte[] data1 = baos.toByteArray();
                            // A payload of exactly four zero bytes selects the fixed sequence
                            // without loading a new image.
                            if (data1.length == 4 && data1[0] == (byte) 0x00 && data1[1] == (byte) 0x00 && data1[2] == (byte) 0x00 && data1[3] == (byte) 0x00) {
                                esc = "1D284C020030320A0D";
                                break;
                            } else {
                                BMPLoader.BitmapHeader bh = new BMPLoader.BitmapHeader();
                                int pos = bh.read(data1);
                                // Only 1-bit bitmaps are accepted; any other depth throws, and the
                                // catch turns that into a bad parameter result.
                                if (bh.nbitcount != 1) {
                                    throw new Pegas06FMException(LowLevelFMConstant.FM_BAD_LOGO_FORMAT);
                                }


                                byte[][] imgData = BMPLoader.readMap1(data1, bh, pos);

                                ByteArrayOutputStream fullImageData = new ByteArrayOutputStream();
                                // Four-byte header: the width rounded up to a multiple of 8, then
                                // the height, each low byte first; a width of 10 becomes 16,
                                // written as 10 00.
                                fullImageData.write((byte) (((bh.nwidth + 7) / 8) * 8 & 255));
                                fullImageData.write((byte) (((((bh.nwidth + 7) / 8) * 8) >> 8) & 255));
                                fullImageData.write((byte) (bh.nheight & 255));
                                fullImageData.write((byte) ((bh.nheight >> 8) & 255));
                                // Each row is packed 8 pixels per byte, first pixel in the high
                                // bit. A pixel value of 0 sets a 1 bit, and padding columns past
                                // the width stay 0, so a 10-pixel row yields two bytes.
                                for (int x = 0; x < bh.nheight; x++) {
                                    for (int y = 0; y < ((bh.nwidth + 7) / 8) * 8; y += 8) {
                                        StringBuilder b = new StringBuilder();
                                        for (int i = 0; i < 8; i++) {
                                            if ((y + i) < bh.nwidth && x < bh.nheight && imgData[x][y + i] == 0) {
                                                b.append("1");
                                            } else {
                                                b.append("0");
                                            }
                                        }
                                        fullImageData.write(Integer.parseInt(b.toString(), 2));
                                    }
                                }

                                // The result of the printer's loadRamImage is turned into hex and
                                // followed by the same fixed sequence used for the all-zero
                                // payload.
                                esc = Utils.bytesToHex(ppekk.getPrinter().loadRamImage(fullImageData.toByteArray()));
                                esc += "1D284C020030320A0D";
                                break;
                            }

                    }
                }


                // In state 10 both lines join the paragon as normal items; in the other allowed
                // states they are added as final items and the paragon is saved to the database at
                // once.
                if (fm.getFmState() == 10) {
                    fm.getParagon().addItem(new ItemModel.Builder()
                            .setRow(-1)
                            .setDescription(Formatter.get().align("- Nefiskálna grafická tlač -", ppekk.getPrinter().getCharPerRow(), Align.center))
                            .setItemType(ItemModel.ItemType.printAnnouncement)
                            .build());
                    fm.getParagon().addItem(new ItemModel.Builder()
                            .setRow(-1)
                            .setDescription(esc)
                            .setItemType(ItemModel.ItemType.itemBinaryPrint)
                            .build());
                } else {
                    fm.getParagon().addFinalItem(new ItemModel.Builder()
                            .setRow(-1)
                            .setDescription(Formatter.get().align("- Nefiskálna grafická tlač -", ppekk.getPrinter().getCharPerRow(), Align.center))
                            .setItemType(ItemModel.ItemType.printAnnouncement).build());

                    fm.getParagon().addFinalItem(new ItemModel.Builder()
                            .setRow(-1)
                            .setDescription(esc)
                            .setItemType(ItemModel.ItemType.itemBinaryPrint)
                            .build());

                    fm.saveDbParagon();
                }
                return (byte) 0;
            } else {
                return (byte) 0;
            }
        } catch (Exception e) {
            // On any failure the buffer is rebuilt from only the bytes held before this call, so
            // earlier chunks are kept and the failed one is dropped.
            byte[] orig = baos.toByteArray();
            baos.reset();
            baos.write(orig, 0, dataLength);
            return Constant.FM_ERROR_BAD_PARAMETER;
        }
    }
}
