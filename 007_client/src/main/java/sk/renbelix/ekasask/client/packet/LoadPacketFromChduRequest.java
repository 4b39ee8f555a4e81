/*
 * Handles the request that loads the stored data packets of one transaction from the CHDU. process
 * goes through four packet kinds in a fixed order: request, response, status, then lpt. For each
 * kind it first asks PPEKK for the packet count, then fetches indexes 0 to count minus 1 one at a
 * time. It hands the collected index-to-bytes map to the matching setter of
 * LoadPacketFromChduResponse. The transaction ID is the only parameter, and every command reads it
 * again from the map.
 */
package sk.renbelix.ekasask.client.packet;

import java.util.HashMap;
import java.util.Map;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduDataPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduDataPacketVersion;

public class LoadPacketFromChduRequest extends AbstractPacketRequest {

    public final static byte[] COMMAND = new byte[] {0x01, 0x10};

    private LoadPacketFromChduRequest(long ppekkId)
    {
        super(ppekkId);

        // Starts empty; the first getInstance replaces it, and the second lets deserializeParam
        // fill the map from received bytes.
        data.put(PARAMETER_TRANSACTION_ID, "");
    }

    public static LoadPacketFromChduRequest getInstance(long ppekkId, String transactionId)
    {
        LoadPacketFromChduRequest request = new LoadPacketFromChduRequest(ppekkId);

        request.setTransactionId(transactionId);

        return request;
    }

    public static LoadPacketFromChduRequest getInstance(long ppekkId, byte[] data)
    {
        LoadPacketFromChduRequest request = new LoadPacketFromChduRequest(ppekkId);

        request.deserializeParam(data);

        return request;
    }

    public final static String PARAMETER_TRANSACTION_ID = "TransactionId";

    public String getTransactionId()
    {
        return data.get(PARAMETER_TRANSACTION_ID);
    }

    public void setTransactionId(String transactionId)
    {
        data.put(PARAMETER_TRANSACTION_ID, transactionId);
    }

    @Override
    public AbstractPacketResponse process() {
        LoadPacketFromChduResponse response = new LoadPacketFromChduResponse(ppekkId);

        try {
            // Ziskanie jedinacnej instancie spracovavata danych
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                // Ak je instancia null - ppekk zle inicializovaneho
                response.setErrorCode(2L);
            }
            else
            {
                GetChduDataPacketCount command_count = GetChduDataPacketCount.getInstance(getTransactionId(), "request");
                ppekk.process(command_count);
                String txtCount = command_count.getResponse().getCount();

                // A null count skips this kind entirely, so setRequest is never called for it. A
                // non-numeric count throws NumberFormatException and ends the whole request with
                // code 3.
                if (txtCount != null)
                {
                    Map<Integer, byte[]> requests = new HashMap<Integer, byte[]>();
                    int count = Integer.parseInt(txtCount);
                    // Indexes are zero-based: a count of "3" requests 0, 1 and 2, and if index 1
                    // throws, the map holds only keys 0 and 2. A count of 0 still sets an empty
                    // map.
                    for (int i= 0; i < count; i++)
                    {
                        try {
                            GetChduDataPacketVersion command = GetChduDataPacketVersion.getInstance(getTransactionId(), "request", i);

                            ppekk.process(command);

                            requests.put(i, command.getResponse().getData());
                        }
                        catch (Exception e)
                        {
                            // skip packets that cannot be read
                        }
                    }
                    response.setRequest(requests);
                }

                // The count query sits outside the per-packet try. If it throws, the request map
                // already set stays on the response, but the outer catch still sets code 3.
                command_count = GetChduDataPacketCount.getInstance(getTransactionId(), "response");
                ppekk.process(command_count);
                txtCount = command_count.getResponse().getCount();

                if (txtCount != null)
                {
                    Map<Integer, byte[]> responses = new HashMap<Integer, byte[]>();
                    int count = Integer.parseInt(txtCount);
                    for (int i= 0; i < count; i++)
                    {
                        try {
                            GetChduDataPacketVersion command = GetChduDataPacketVersion.getInstance(getTransactionId(), "response", i);

                            ppekk.process(command);

                            responses.put(i, command.getResponse().getData());
                        }
                        catch (Exception e)
                        {
                            // skip packets that cannot be read
                        }
                    }
                    response.setResponse(responses);
                }

                // Status packets follow the same count-then-fetch steps, using the kind string
                // "status".
                command_count = GetChduDataPacketCount.getInstance(getTransactionId(), "status");
                ppekk.process(command_count);
                txtCount = command_count.getResponse().getCount();

                if (txtCount != null)
                {
                    Map<Integer, byte[]> statuses = new HashMap<Integer, byte[]>();
                    int count = Integer.parseInt(txtCount);
                    for (int i= 0; i < count; i++)
                    {
                        try {
                            GetChduDataPacketVersion command = GetChduDataPacketVersion.getInstance(getTransactionId(), "status", i);

                            ppekk.process(command);

                            statuses.put(i, command.getResponse().getData());
                        }
                        catch (Exception e)
                        {
                            // skip packets that cannot be read
                        }
                    }
                    response.setStatus(statuses);
                }

                // lpt is the last kind, and its map is set before code 0 is written.
                command_count = GetChduDataPacketCount.getInstance(getTransactionId(), "lpt");
                ppekk.process(command_count);
                txtCount = command_count.getResponse().getCount();

                if (txtCount != null)
                {
                    Map<Integer, byte[]> lpts = new HashMap<Integer, byte[]>();
                    int count = Integer.parseInt(txtCount);
                    for (int i= 0; i < count; i++)
                    {
                        try {
                            GetChduDataPacketVersion command = GetChduDataPacketVersion.getInstance(getTransactionId(), "lpt", i);

                            ppekk.process(command);

                            lpts.put(i, command.getResponse().getData());
                        }
                        catch (Exception e)
                        {
                            // skip packets that cannot be read
                        }
                    }
                    response.setLpt(lpts);
                }

                // Code 0 means all four count queries returned without throwing, even if some
                // single packets were skipped.
                response.setErrorCode(0L);
            }
        } catch (Exception e) {
            // An exception from PPEKK.install, from a count query or from parsing a count ends
            // here, with code 3 and the fixed EKasa code -1111111.
            response.setErrorCode(3L);
            response.setErrorCodeEkasa(-1111111L);
        }

        return response;
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
