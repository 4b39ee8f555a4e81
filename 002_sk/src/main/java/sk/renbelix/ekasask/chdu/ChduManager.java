package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;

/**
 * This class provides easy connection to CHDU.
 */
public final class ChduManager
{
    private static final Logger LOG = LoggerManager.getLogger(ChduManager.class.getName());

    static
    {
        // Registers the BouncyCastle provider once, when the class is loaded.
        Security.addProvider(new BouncyCastleProvider());
    }

    private UUID chduId;
    private PPEKK ppekk;
    private if_ listener;

    public String deviceId = null;
    public String firmwareVersion = null;
    public String hardwareVersion = null;
    public String chduSn = null;

    // if no transaction is present on the chdu
    private boolean transactionMissing;

    public ConnectionState state;
    public try_ counters;
    private CounterListener counterListener;
    private RttListener rttListener;
    
    /**
     * Used to identify transaction sequence implemented in this manager
     */
    private root.case_.try_.do_ transactionSeq;

    /**
     * Connection to CHDU.
     */
    public root.int_.if_ chdu;
    private ScheduledExecutorService keepaliveScheduler;
    private AtomicBoolean autoConnecting;

    private AtomicLong lastAutoConnect;

    private ChduManager(PPEKK ppekk, UUID chduId, if_ chduListener) throws root.byte_.if_
    {
        this.ppekk = ppekk;
        this.chduId = chduId;
        listener = chduListener;
        // Starts at (0,0). The sequence is set from device data on every successful connect.
        transactionSeq = new root.case_.try_.do_(0,0, new SequenceListener());
        
        // These calls are made on root.int_.for_ itself rather than on an instance, so each new
        // manager sets them again.
        root.int_.for_.do__5(Configuration.isChduKeepaliveEnabled());
        
        root.int_.for_.do__4("eKasaSK1 2", "CHDUA1 2");
        root.int_.for_.if__3(Configuration.getChduPacketSize()); 
        root.int_.for_.do__3(Configuration.getChduCommunicationTimeout());
        root.int_.for_.do__9(new root.native_.do_());
        root.int_.for_.do__8(new ConnectionEvents());
        counters = new try_();
        counterListener = new CounterListener(counters);
        root.int_.for_.do__6(counterListener);
        rttListener = new RttListener(counters);
        root.int_.for_.do__7(rttListener);
        state = ConnectionState.Created;
        
        lastAutoConnect = new AtomicLong();
        autoConnecting = new AtomicBoolean();
    }

    /**
     * Creates ChduManager - a facade class to handy access to CHDU.
     *
     * @param ppekk Instance of PPEKK which provides you possibilites to work with context data.
     * @param chduId CHDU identifier used to obtain connection data from the configuration
     * @param chduListener Events listener that implements communication callback methods
     * @return ChduManager instance
     * @throws EKasaException If the manager cannot be created
     */
    public static ChduManager create(PPEKK ppekk, UUID chduId, if_ chduListener) throws EKasaException
    {
        try
        {
            return new ChduManager(ppekk, chduId, chduListener);
        }
        catch (Exception e)
        {
            throw new EKasaException(3L, e);
        }
    }

    /**
     * Tries to connect to CHDU hardware.
     *
     * @throws EKasaException If connection data are malformed or there is some communication problem
     */
    public final void connect() throws EKasaException
    {
        try
        {
            // Waits for a running auto-connect attempt to finish, polling every 10 ms, so this
            // call and the scheduler never open the port at the same time.
            while (autoConnecting.get())
            {
            	sleep(10);
            }
            
            // Nothing is reopened when the state is Connected or the current connection still
            // reports itself open.
            if (state == ConnectionState.Connected || ((chdu != null) && chdu.if__3()))
            {
            	return;
            }
            else
            {
            	if (state != ConnectionState.Connected)
                {
                	// The auto-connect scheduler is stopped before a manual attempt. The finally
                	// block below starts it again, whether the attempt succeeds or fails.
                	stopKeepalive();
                	String conString = ppekk.getConfiguration$5d57a62(this.chduId).do__4().if__3;
                	String altConString = "";
                	
                	// Only the first alternate connection string is used. When there is none, an
                	// empty string is passed.
                	if ((ppekk.getConfiguration$5d57a62(this.chduId).do__4().for__3 != null) && (ppekk.getConfiguration$5d57a62(this.chduId).do__4().for__3.length > 0)) 
                	{
                		altConString = ppekk.getConfiguration$5d57a62(this.chduId).do__4().for__3[0];
                	}
                	
        			// With no primary connection string there is nothing to try, so the state
        			// becomes Disconnected and error 7 is raised.
        			if ((conString == null) || conString.isEmpty())
        			{
        				this.state = ConnectionState.Disconnected;
        				throw new EKasaException(7L);
        			}
        			
            		boolean connected = false;
            		root.int_.if_ chduCon = null;
            		root.byte_.if_ connectError = null;
                	// Counters are reset at the start of every connection attempt.
                	counterListener.counters.do__3();
                	
                	try {
                		chduCon = root.int_.for_.if__4(conString, altConString);
						connectWith(chduCon);
						connected = true;
					} catch (root.byte_.if_ ex) {
						connected = false;
						connectError = ex;
					}
                	
                	// retry the serial connection with the other configured port speeds
                	if (!connected && (conString.toLowerCase().contains("rs232"))) {
                		// The serial string is split on ':' and the speed is read from the third
                		// field. For "rs232:COM1:9600", every other speed in
                		// Configuration.comPortSpeeds is tried, for example "rs232:COM1:19200",
                		// and the loop stops at the first one that opens.
                		String[] orig = conString.split(":");
            			String origSpeed = orig[2];
            			StringBuilder newCon = new StringBuilder();
            			
	            		for (int comPortSpeed : Configuration.comPortSpeeds) {
	            			orig[2] = Integer.toString(comPortSpeed);
	            			
	            			// The speed that has already failed is skipped, so it is never tried
	            			// twice.
	            			if (!origSpeed.equalsIgnoreCase(orig[2])) {
	            				newCon = new StringBuilder();
	                			
		            			for (String conPart : orig) {
		            				newCon.append(conPart).append(":");
								}
		            			
		            			// Drops the trailing ':' left by the join loop above.
		            			newCon = new StringBuilder(newCon.substring(0, newCon.length() - 1));
		            			
		            			try {
		                    		chduCon = root.int_.for_.if__4(newCon.toString(), altConString);
		                    		// connectWith returns false, without opening anything, when
		                    		// the state is already Connected.
		                    		connected = connectWith(chduCon);
		                    		break;
		            			} catch (root.byte_.if_ ex) {
		            				connectError = ex;
		            			}
	            			}
						}
                	}
                	
                	// When every attempt failed, the error from the last attempt is the one
                	// thrown.
                	if (!connected) {
                	    throw connectError;
                	}
                }

            	// try to reset to idle state
                try
                {
                	// Any process still running on the device is cancelled so the session starts
                	// from idle. Failures here are only logged, and connecting continues.
                	if (chdu.do__4(root.case_.int_.do_.State, new Date()).do__3() == false)
                	{
                		chdu.do__4(root.case_.int_.do_.CancelProcess, new Date());
                	}
                }
                catch (Exception ex)
                {
                	LOG.info(ex.getMessage()+": "+Thread.currentThread().getId());
                	ex.printStackTrace();
                }
            	
    			ByteArrayOutputStream sinkSyncAndInfo = new ByteArrayOutputStream();
    			// Sync and info data must be readable. If not, error 9 is raised, and the outer
    			// catch turns it into error 7 with the state Disconnected.
    			if (chdu.do__10(root.case_.for_.do_.SyncAndInfoData, new Date(), sinkSyncAndInfo).try__2())
    			{
    				root.case_.new_ sync = null;
    				try
    				{
    					sync = root.case_.new_.do__3(sinkSyncAndInfo.toByteArray());
    				}
    				catch (root.void_.if_ e)
    				{
    					throw new EKasaException(9L);
    				}
    				
    				root.case_.try_.do_ lastTransId = new root.case_.try_.do_(sync.try__2);
    				root.case_.try_.do_ lastPrintTransId = new root.case_.try_.do_(sync.byte__2);
    				
    				// The sequence continues from the greater of the last transaction id and the
    				// last printed id, as ordered by if__4, so the next id passes both.
    				if (lastTransId.if__4(lastPrintTransId) < 0)
    				{
    					this.transactionSeq.do__4(lastPrintTransId);
    				}
    				else
    				{
    					this.transactionSeq.do__4(lastTransId);
    				}
    				
    				this.deviceId = sync.do__3;
    				this.firmwareVersion = sync.if__3 + "." + sync.for__3;
    				this.hardwareVersion = sync.int__2;
    				this.chduSn = sync.new__2;
    				
    				// The listener is told about the connection only after the device id, versions
    				// and serial number have been filled in.
    				if (listener != null)
    				{
    					listener.do__3();
    				}
    			}
    			else
    			{
    				throw new EKasaException(9L);
    			}
            }
		}
		catch (EKasaException ekx)
		{
			this.state = ConnectionState.Disconnected;
			throw new EKasaException(7L, ekx);
		}
        catch (root.byte_.if_ ecx)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(7L, ecx);
        }
        finally 
        {
        	// Runs on success and on failure, so auto-connect is rescheduled after every manual
        	// attempt.
        	scheduleAutoConnect();
		}
    }

    /**
     * Disconnects from CHDU hardware.
     */
    public final void disconnect()
    {
    	// The state is set before closing. While the auto-connect scheduler is running, a
    	// Disconnected state makes it reconnect on its next run.
    	this.state = ConnectionState.Disconnected;
        this.chdu.for__3();
    }

    /**
     * Test connection to CHDU hardware.
     *
     * @return True if connected, false otherwise.
     */
    public final boolean isConnected()
    {
        if (this.state == ConnectionState.Connected)
        {
        	return true;
        }
        else
        {
            return false;
        }
    }

    /**
     *  Call to obtain valid transaction id.
     *  
     * @return Transaction id
     * @throws EKasaException If there is a hardware I/O error.
     */
    public final synchronized String readTransactionId() throws EKasaException
    {
        // When the connection is closed, the state is marked Disconnected and error 41 is raised.
        // Most of the calls below share this guard.
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        // The sequence is advanced before it is read, so each call returns a new id. The method is
        // synchronized so that concurrent callers never get the same id.
        this.transactionSeq.do__5();

        return this.transactionSeq.for__3();
    }

    /**
     *  Call to obtain current transaction id.
     *  
     * @return Transaction id
     * @throws EKasaException If there is a hardware I/O error.
     */
    public final synchronized String currentTransactionId() throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        return this.transactionSeq.for__3();
    }

    /**
     * Test if CHDU is idle. If CHDU is idle it can process next command/transaction.
     *
     * @return True if CHDU is idle, false otherwise.
     * @throws EKasaException A generic CHDU exception
     */
    public final boolean isIdle() throws EKasaException
    {
        // When the connection is closed this returns false rather than throwing, so polling loops
        // keep running.
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            return false;
        }

        try
        {
            if (this.chdu.do__4(root.case_.int_.do_.State, new Date()).do__3() == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
        catch (Exception ex)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * Tries to stop running procedures in CHDU.
     *
     * @return True if CHDU is canceled, false otherwise.
     * @throws EKasaException A generic CHDU exception
     */
    public final boolean tryCancel() throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
        	throw new EKasaException(41L);
        }
        
        // An idle device is not sent a cancel, and in that case the method returns false.
        if (this.isIdle() == false)
        {
            try
            {
                if (this.chdu.do__4(root.case_.int_.do_.CancelProcess, new Date()).do__3() == true)
                {
                	return true;
                }
                else
                {
                	return false;
                }
            }
            catch (Exception ex)
            {
            	// A failed cancel marks the state Disconnected and returns false instead of
            	// throwing.
            	this.state = ConnectionState.Disconnected;
                return false;
            }
        }
        
        return false;
    }

    /**
     *  This method writes message to CHDU displays.
     *  
     * @param displayNumber Display number for displaying message.
     * @param lines List of message to be displayed
     * @throws EKasaException if there is some exception
     */
    public final void displayData(DISPLAY_NUMBER displayNumber, List<DisplayData> lines) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // All lines are joined into one payload. An empty list sends an empty payload.
        for (DisplayData line : lines)
        {
            byte[] data = line.toByteArray();
            buffer.write(data, 0, data.length);
        }
        
        root.case_.for_.for__2 what = null;
        // A null displayNumber makes this switch throw NullPointerException, which the language
        // raises for a switch on null.
        switch (displayNumber)
        {
	        case INTERNAL:
	            what = root.case_.for_.for__2.Display1;
	            break;
	        case EXTERNAL:
	        	what = root.case_.for_.for__2.Display2;
	            break;
	        default:
	            throw new EKasaException(24L);
        }

        try
        {
            this.chdu.do__6(what, new Date(), new ByteArrayInputStream(buffer.toByteArray()));
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     *  Sends byte array to the CHDU and returns its answer.
     *
     * @param data Raw data to send
     * @param responseType Expected answer type
     * @return Answer data
     * @throws EKasaException if there is some exception
     */
    public final byte[] sendEscape(byte[] data, int responseType) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        
        try
        {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Sent as type "U" with the shared transaction sequence. Unlike readTransactionId,
            // this method is not synchronized.
            this.chdu.do__12(new root.case_.if_.do_("U"), transactionSeq, responseType, new ByteArrayInputStream(data), reply);
            return reply.toByteArray();
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * This method sends specified fiscal transaction - SFS REQUEST, SFS RESPONSE, SFS STATUS or LPT.
     *
     * @param transaction Fiscal transaction that will be sent to the CHDU.
     * @throws EKasaException If there is a hardware I/O error.
     */
    public final synchronized void sendTransaction(new_ transaction) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        // After each write the device is polled every 100 ms until it is idle or the link closes,
        // with no time limit.
        // An error from isIdle escapes as error 43. A type not listed here sends nothing.
        switch (transaction.do__3)
        {
	        case SFS_REQUEST:
	            try
	            {
	            	this.chdu.do__5(new root.case_.try_.for_("SFS_REQUEST"), new Date(), this.transactionSeq, new ByteArrayInputStream(transaction.if__3));
	            	while (isIdle() != true)
					{
	            		if (this.chdu.if__3() == false) throw new EKasaException(41L);
	            		sleep(100);
					}
	            }
	            catch (root.byte_.if_ e)
	            {
	            	this.state = ConnectionState.Disconnected;
	                throw new EKasaException(43L);
	            }
	            break;
	
	        case SFS_RESPONSE:
				try
				{
				    this.chdu.do__5(new root.case_.try_.for_("SFS_RESPONSE"), new Date(), this.transactionSeq, new ByteArrayInputStream(transaction.if__3));
				    while (isIdle() != true)
				    {
				    	if (this.chdu.if__3() == false) throw new EKasaException(41L);
				    	sleep(100);
				    }
				}
				catch (root.byte_.if_ e)
				{
					this.state = ConnectionState.Disconnected;
				    throw new EKasaException(43L);
				}
				break;
	
	        case SFS_STATUS:
				try
				{
				    this.chdu.do__5(new root.case_.try_.for_("SFS_STATUS"), new Date(), this.transactionSeq, new ByteArrayInputStream(transaction.if__3));
				    while (isIdle() != true)
				    {
				    	if (this.chdu.if__3() == false) throw new EKasaException(41L);
				    	sleep(100);
				    }
				}
				catch (root.byte_.if_ e)
				{
					this.state = ConnectionState.Disconnected;
				    throw new EKasaException(43L);
				}
				break;
	
	        case LPT:
	            try
	            {
	            	ByteArrayInputStream payload = new ByteArrayInputStream(transaction.if__3);
	                this.chdu.do__5(new root.case_.try_.for_("LPT"), new Date(), this.transactionSeq, payload);
	                while (isIdle() != true)
					{
	                	if (this.chdu.if__3() == false) throw new EKasaException(41L);
	                	sleep(100);
					}
	            }
	            catch (root.byte_.if_ e)
	            {
	            	this.state = ConnectionState.Disconnected;
	                throw new EKasaException(43L);
	            }
	            break;
        }
    }

    /**
     * Used to read SFS transaction from CHDU, if any.
     *
     * @param type Type of transaction to read - SFS_REQUEST, SFS_RESPONSE, SFS_STATUS, LPT
     *
     * @param transactionId Transaction ID.
     *
     * @return {@link new_} object, if there is requested transaction card, otherwise null.
     * @throws EKasaException In case of I/O error or invalid answer
     */
    public final new_ readTransaction(new_.do_ type, String transactionId) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
        	ByteArrayOutputStream response = new ByteArrayOutputStream();
            root.else_.ReadResult result = null;
            // A null type makes this switch throw NullPointerException, which the generic catch
            // reports as error 9.
            switch (type)
            {
                case SFS_REQUEST:
                    result = this.chdu.do__7(new root.case_.try_.for_("SFS_REQUEST"), new root.case_.try_.do_(transactionId), response);
                    break;

                case SFS_RESPONSE:
                    result = this.chdu.do__7(new root.case_.try_.for_("SFS_RESPONSE"), new root.case_.try_.do_(transactionId), response);
                    break;

                case SFS_STATUS:
                    result = this.chdu.do__7(new root.case_.try_.for_("SFS_STATUS"), new root.case_.try_.do_(transactionId), response);
                    break;

                case LPT:
                    result = this.chdu.do__7(new root.case_.try_.for_("LPT"), new root.case_.try_.do_(transactionId), response);
                    break;
                
                default:
                    return null;
            }

            if (result.try__2() == true)
            {
                return new new_(type,transactionId, response.toByteArray());
            }
            else if ((result.int__2 == 21) && (result.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists))
            {
                return null;
            }
            
            throw new EKasaException(9L);
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (Exception ex)
        {
            throw new EKasaException(9L, ex);
        }
    }

    /**
     * Reads fiscal request from CHDU.
     *
     * @return Fiscal request
     * @throws EKasaException If there is a hardware I/O error.
     */
    private char_ readSfsRequest(String key_id) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            // When the request is absent, readTransaction returns null. Reading its data then
            // fails and is reported as error 24.
            return new char_(this.readTransaction(new_.do_.SFS_REQUEST, key_id).if__3);
        }
        catch (EKasaException thr)
        {
            throw thr;
        }
        catch (Exception ex)
        {
            throw new EKasaException(24L, ex);
        }
    }

    /**
     * Reads fiscal response from CHDU.
     *
     * @return Fiscal response
     * @throws EKasaException If there is a hardware I/O error.
     */
    private root.case_.for_ readSfsResponse(String key_id) throws EKasaException
    {
        try
        {
            return new root.case_.for_(this.readTransaction(new_.do_.SFS_RESPONSE, key_id).if__3);
        }
        catch (EKasaException thr)
        {
            throw thr;
        }
        catch (Exception ex)
        {
            throw new EKasaException(24L, ex);
        }
    }

    /**
     * Writes indices data to CHDU.
     * 
     * @param content Indices string.
     * @throws EKasaException A generic CHDU exception.
     */
    public final synchronized void writeIndices(String content) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            // Indices are stored as UTF-8 and read back in the same encoding.
            InputStream buffer = new ByteArrayInputStream(content.getBytes("UTF8"));
            this.chdu.do__6(root.case_.for_.for__2.Indices, new Date(), buffer);
            buffer.close();
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Reads indices from CHDU.
     * <pre>if no indices found returns null</pre>
     * 
     * @return String containing indices data.
     * @throws EKasaException If any I/O error occurs
     */
    public final String readIndices() throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            root.else_.ReadResult result = this.chdu.do__10(root.case_.for_.do_.Indices, new Date(), buffer);
            
            if (result.try__2() == true)
            {
            	return new String(buffer.toByteArray(), "UTF8");
            }
            else if ((result.int__2 == 21) && (result.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists))
            {
            	return null;
            }
            
            throw new EKasaException(9L);
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * writes configuration + SFS keys data + user identification data
     *
     * @throws EKasaException A generic CHDU exception.
     */
    private void writeAll(sk.renbelix.ekasask.for_ config, sk.renbelix.ekasask.if_ auth, sk.renbelix.ekasask.int_ idents) throws EKasaException
    {
        this.writeConfiguration(config);
        this.writeSfsKeys(auth);
        this.writeUserIdentification(idents);
    }

    /**
     * Upgrades CHDU firmware.
     * 
     * @param inputFile Upgrade package containing signature and firmware data.
     * @throws EKasaException CHDU exception.
     */
    public final void upgrade(InputStream inputFile) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        
        // split the package into signature and firmware parts
        root.case_.try_ upgrade = new root.case_.try_(inputFile);
        try {
			upgrade.for__3();
		} catch (IOException e) {
			throw new EKasaException(45L);
		}

		InputStream encryptedSignAndAesKey = upgrade.do__3();
		InputStream firmwareEncrypted = upgrade.if__3();
        
        try
        {
            root.else_.WriteResult result = this.chdu.do__6(root.case_.for_.for__2.Upgrade,
                    new Date(), encryptedSignAndAesKey, firmwareEncrypted);

            if (result.do__3() == false)
            {
            	throw new EKasaException(45L);
            }
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * Writes configuration data to CHDU.
     * 
     * @param configuration Configuration data
     * @throws EKasaException In case there is I/O error.
     */
    public final void writeConfiguration(sk.renbelix.ekasask.for_ configuration) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            sk.renbelix.ekasask.utils.byte_ out = configuration.throw_();
            String content = out.do__8();
            InputStream buffer = new ByteArrayInputStream(content.getBytes("UTF8"));
            this.chdu.do__6(root.case_.for_.for__2.Configuration, new Date(), buffer);
            buffer.close();
            // Waits for the device to become idle, checking at least once and then every 100 ms
            // for up to 30000 ms.
            long startTs = System.currentTimeMillis();
            
            do 
            {
                if (this.isIdle() == true)
                {
                	return;
                }
                sleep(100);
			} while ((startTs + 30000) >= System.currentTimeMillis());
            
            // On timeout the process is cancelled and error 44 is thrown to the caller as it is.
            this.chdu.do__4(root.case_.int_.do_.CancelProcess, new Date());
            throw new EKasaException(44L);
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Reads configuration data from CHDU.
     *
     * @return {@link sk.renbelix.ekasask.for_} object
     * @throws EKasaException If connection fails or there is I/O error.
     */
    public final sk.renbelix.ekasask.for_ readConfiguration() throws EKasaException
    {
        // There is no open-connection check here. When the record is absent, the
        // transactionMissing flag is set and a configuration built from an empty parser is
        // returned.
        try
        {
            this.transactionMissing = false;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            root.else_.ReadResult result = this.chdu.do__9(root.case_.for_.do_.Configuration, buffer);
            sk.renbelix.ekasask.utils.byte_ config = new sk.renbelix.ekasask.utils.byte_();

            if (result.try__2() == true)
            {
                config.if__3(new String(buffer.toByteArray(), "UTF8"));
                return sk.renbelix.ekasask.for_.do__6(config);
            }
            else if ((result.int__2 == 21) && (result.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists))
            {
                this.transactionMissing = true;
                return sk.renbelix.ekasask.for_.do__6(config);
            }
            
            throw new EKasaException(9L);
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (EKasaException thr)
        {
            throw thr;
        }
        catch (Exception ex)
        {
            throw new EKasaException(9L, ex);
        }
    }

    /**
     * Reads user identification data from CHDU.
     *
     * @return {@link sk.renbelix.ekasask.int_} object or null if data does not exists
     * @throws EKasaException If connection fails or there is I/O error.
     */
    public final sk.renbelix.ekasask.int_ readUserIdentification() throws EKasaException
    {
        try
        {
            this.transactionMissing = false;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            sk.renbelix.ekasask.utils.int_ config = new sk.renbelix.ekasask.utils.int_("UTF-8");
            buffer.reset();
            root.else_.ReadResult result = this.chdu.do__9(root.case_.for_.do_.UserIdentificationData, buffer);

            if (result.try__2() == true)
            {
                config.do__6(buffer.toByteArray());
            }
            else if ((result.int__2 == 21) && (result.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists))
            {
                this.transactionMissing = true;
            }
            else
            {
                throw new EKasaException(9L);
            }

            // if no configuration is saved in chdu and chdu is disconnected, return null
            if ((this.transactionMissing == true) && (this.isConnected() == false))
            {
                return null;
            }

            // if no configuration is saved in chdu and chdu is connected, throw exception
            if ((this.transactionMissing == true) && (this.isConnected() == true))
            {
                throw new EKasaException(9L);
            }
            
            return sk.renbelix.ekasask.int_.do__4(config);
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (EKasaException thr)
        {
            throw thr;
        }
        catch (Exception ex)
        {
            throw new EKasaException(9L, ex);
        }
    }

    /**
     * Reads SFS keys from CHDU.
     *
     * @return {@link sk.renbelix.ekasask.if_} object.
     * @throws EKasaException If connection fails or there is I/O error.
     */
    public final sk.renbelix.ekasask.if_ readSfsKeys() throws EKasaException
    {
        try
        {
            this.transactionMissing = false;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            sk.renbelix.ekasask.utils.int_ auth = new sk.renbelix.ekasask.utils.int_("UTF-8");
            buffer.reset();
            root.else_.ReadResult result = this.chdu.do__9(root.case_.for_.do_.SFS_Keys, buffer);

            if (result.try__2() == true)
            {
                auth.do__6(buffer.toByteArray());
            }
            else if ((result.int__2 == 21) && (result.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists))
            {
                this.transactionMissing = true;
            }
            else
            {
                throw new EKasaException(9L);
            }

            // if no configuration is saved in chdu and chdu is disconnected, return null
            if ((this.transactionMissing == true) && (this.isConnected() == false))
            {
                return null;
            }

            // if no configuration is saved in chdu and chdu is connected, throw exception
            if ((this.transactionMissing == true) && (this.isConnected() == true))
            {
                throw new EKasaException(9L);
            }
            
            return sk.renbelix.ekasask.if_.do__4(auth);
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
        catch (EKasaException th)
        {
            throw th;
        }
        catch (Exception ex)
        {
            throw new EKasaException(9L, ex);
        }
    }

    /**
     * Writes SFS keys to the CHDU.
     *
     * @param configuration SFS keys data
     * @throws EKasaException In case of any I/O error.
     */
    public final void writeSfsKeys(sk.renbelix.ekasask.if_ configuration) throws EKasaException
    {
        // Unlike most calls, this guard raises error 41 without changing the state.
        if (this.chdu.if__3() == false)
        {
            throw new EKasaException(41L);
        }

        try
        {
            sk.renbelix.ekasask.utils.int_ iniFile = configuration.for__3();
            InputStream buffer = new ByteArrayInputStream(iniFile.do__5());
            this.chdu.do__6(root.case_.for_.for__2.SFS_Keys, new Date(), buffer);
            buffer.close();
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Writes User identification to CHDU.
     *
     * @param configuration User identification data
     * @throws EKasaException In case of any I/O error.
     */
    public final void writeUserIdentification(sk.renbelix.ekasask.int_ configuration) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
            throw new EKasaException(41L);
        }

        try
        {
            sk.renbelix.ekasask.utils.int_ iniFile = configuration.if__3();
            InputStream buffer = new ByteArrayInputStream(iniFile.do__5());
            this.chdu.do__6(root.case_.for_.for__2.UserIdentificationData, new Date(), buffer);
            buffer.close();
        }
        catch (root.byte_.if_ e)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }
    
    /**
     * Returns device id if CHDU is connected.
     * 
     * @return String containing CHDU device id or null if CHDU is disconnected
     */
    public final String getDeviceId()
    {
    	return this.deviceId;
    }
    
    /**
     * Returns installed version of firmware if CHDU is connected.
     * 
     * @return String containing CHDU firmware version or null if CHDU is disconnected
     */
    public final String getFirmwareVersion()
    {
    	return this.firmwareVersion;
    }
    
    /**
     * Returns installed version of hardware if CHDU is connected.
     * 
     * @return String containing CHDU hardware version or null if CHDU is disconnected
     */
    public final String getHardwareVersion()
    {
    	return this.hardwareVersion;
    }

    /**
     * Returns serial number of CHDU if CHDU is connected.
     * 
     * @return String containing serial number of CHDU or null if CHDU is disconnected
     */
	public final String getChduSn() {
		return chduSn;
	}

    /**
     *  Reads storage information.
     *  
     * @param type Storage type
     * @return Storage information
     * @throws EKasaException In case of any I/O error.
     */
    private byte_ readStorage(byte_.do_ type) throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
        	this.state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try 
        {
            // Every storage query reads fresh sync data from the device. Nothing is cached.
            root.case_.new_ sync = this.readSyncAndInfo();
            root.case_.new_.do_ info = null;

            switch (type)
			{
				case DATA_STORAGE:
				{
                    info = sync.goto__2;
                    break;
				}

				case KEY_STORAGE:
				{
                    info = sync.long__2;
                    break;
				}
				
                case INTERNAL_STORAGE:
                {
                    info = sync.this_;
                    break;
                }

                default: { break; }
			}

            return new byte_(type, info.do__3, info.if__3);
        }
        catch (root.byte_.if_ e) 
        {
        	this.state = ConnectionState.Disconnected;
        	throw new EKasaException(9L);
		}
        catch (EKasaException thr)
        {
            throw thr;
		}
    }

    /**
     * Returns information about CHDU storages.
     * @return {@link root.case_.int_} object, containing information about storage capacity.
     * 
     * @throws EKasaException In case of any I/O error.
     */
    public final root.case_.int_ readStorageInfo() throws EKasaException
    {
        if (this.chdu.if__3() == false)
        {
            throw new EKasaException(41L);
        }

        try 
        {
            // Reads fresh sync data once and builds all three storage entries from that single
            // reply.
            root.case_.new_ sync = this.readSyncAndInfo();

            return new root.case_.int_(
            		sync.case__2, sync.else__2, sync.char__2, 
            		new byte_(byte_.do_.DATA_STORAGE, sync.goto__2.do__3, sync.goto__2.if__3),
            		new byte_(byte_.do_.KEY_STORAGE, sync.long__2.do__3, sync.long__2.if__3),
            		new byte_(byte_.do_.INTERNAL_STORAGE, sync.this_.do__3, sync.this_.if__3));
        }
        catch (root.byte_.if_ e) 
        {
        	this.state = ConnectionState.Disconnected;
        	throw new EKasaException(9L);
		}
        catch (EKasaException thr)
        {
            throw thr;
		}
    }

    /**
     * Reads information about current session.
     * @return {@link root.case_.new_} object, containing information about current session.
     * @throws root.byte_.if_ In case of any I/O error.
     * @throws EKasaException In case of any unexpected error.
     */
    private root.case_.new_ readSyncAndInfo() throws root.byte_.if_, EKasaException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A failed read and a reply that cannot be parsed are both reported as error 9.
        root.else_.ReadResult result = this.chdu.do__10(root.case_.for_.do_.SyncAndInfoData, new Date(), buffer);
        
        if (result.try__2() == true)
        {
            try
            {
            	root.case_.new_ sync = root.case_.new_.do__3(buffer.toByteArray());
            	return sync;
            }
            catch (root.void_.if_ e)
            {
            	throw new EKasaException(9L);
			}
        }
        else
        {
            throw new EKasaException(9L);
        }
    }
    
    /**
     * Gets current state of counters.
     * 
     * @return try_ object
     */
    public final try_ getCounters()
    {
    	return this.counters;
    }
    
    /**
     * Checks the serial number length.
     * @param sn Serial number
     * @return True if the serial number does not have 8 characters
     */
    public static boolean hasInvalidSnLength(String sn) {
    	// A null sn throws NullPointerException. For example, "12345678" gives false and "1234567"
    	// gives true.
    	if (sn.length() == 8)
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }

	/**
	 * Looks for a status record first. If there is none, it needs both a request and a response.
	 * The result is null when there is no CHDU serial number, when no request exists, or when the
	 * request has no response.
	 */
	public final root.final_.int_ getTransactionInfo(String pKeyId) throws EKasaException
	{
		try
		{
	    	if (this.chduSn == null)
	    	{
	    		LOG.info("CHDU.getTransactionInfo - NO CHDU SN");
	    		return null;
	    	}
	    	
			new_ statusRes = this.readTransaction(new_.do_.SFS_STATUS, pKeyId);
			
			if (statusRes != null) 
			{
				case_ dataInfo = new case_(statusRes.if__3);
				return new root.final_.int_(true, pKeyId, dataInfo.do__3, dataInfo.if__3, dataInfo.for__3, dataInfo.int__2, null);
			}
			
			statusRes = this.readTransaction(new_.do_.SFS_REQUEST, pKeyId);
			if (statusRes != null) 
			{
    	    	new_ responseForResult = this.readTransaction(new_.do_.SFS_RESPONSE, pKeyId);
				char_ sfsRequest = new char_(statusRes.if__3);
    			
    	    	if (responseForResult != null)
    	    	{
    				root.case_.for_ sfsResponse = new root.case_.for_(responseForResult.if__3);
    				root.final_.new_ trans = new root.final_.new_(
    						this.chduSn,
    						sfsRequest.do__3,
    						sfsRequest.int__2,
    						sfsRequest.else__2,
    						pKeyId,
    						sfsResponse.if__3(),
    						(sfsRequest.case__2 == null) ? pKeyId : sfsRequest.case__2,
    						sfsRequest.byte__2,
    						null,
    						sfsResponse.int__2(),
    						(sfsRequest.new__2),
    						sfsRequest.try__2,
    						sfsRequest.if__3,
    						sfsRequest.for__3,
    						sfsRequest.char__2);
    				
    				SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
    				// Built as the yyyyMM form of the request's if__3 value, then '/', then
    				// for__3.
    				String pcd = format.format(sfsRequest.if__3) +"/"+ sfsRequest.for__3;   
    				return new root.final_.int_(false, pKeyId, sfsResponse.if__3(), sfsRequest.byte__2, sfsRequest.do__3.for__3, pcd, trans);
    	    	}
			}
	    }
		catch (EKasaException th)
	    {
	        throw th;
	    }
	    catch (Exception ex)
	    {
	        throw new EKasaException(9L, ex);
	    }
		
		return null;
	}

	/**
	 * Returns null when there is no CHDU serial number, no request, or no response for the
	 * request.
	 */
	public final root.final_.new_ getTransactionStatus(String pKeyId) throws EKasaException
	{
		try
		{
	    	if (this.chduSn == null)
	    	{
	    		LOG.info("CHDU.getTransactionStatus - NO CHDU SN");
	    		return null;
	    	}
	    	
	    	new_ requestTansaction = this.readTransaction(new_.do_.SFS_REQUEST, pKeyId);
	    	if (requestTansaction != null) 
	    	{
				new_ responseForResult = this.readTransaction(new_.do_.SFS_RESPONSE, pKeyId);
				char_ sfsRequest = new char_(requestTansaction.if__3);
				
				if (responseForResult != null) 
				{
					root.case_.for_ sfsResponse = new root.case_.for_(responseForResult.if__3);
					return new root.final_.new_(
							this.chduSn,
							sfsRequest.do__3,
							sfsRequest.int__2,
							sfsRequest.else__2,
							pKeyId,
							sfsResponse.if__3(),
							(sfsRequest.case__2 == null) ? pKeyId : sfsRequest.case__2,
							sfsRequest.byte__2,
							null,
							sfsResponse.int__2(),
							(sfsRequest.new__2),
							sfsRequest.try__2,
							sfsRequest.if__3,
							sfsRequest.for__3,
							sfsRequest.char__2);
				}
			}
	    }
		catch (EKasaException th)
	    {
	        throw th;
	    }
	    catch (Exception ex)
	    {
	        throw new EKasaException(9L, ex);
	    }
	    
	    return null;
	}
	
	/**
	 * Follows the try__2 links back to the first transaction and returns that oldest node, with
	 * the nodes linked in both directions. A link to a transaction that cannot be read raises
	 * error 9.
	 */
	private root.long_.do_ getTransactionChain(String pKeyId) throws EKasaException
	{
		root.final_.new_ currentChainStatus = this.getTransactionStatus(pKeyId);
		if (currentChainStatus == null)
		{
			return null;
		}
		
		root.long_.do_ currentChainNode = new root.long_.do_(currentChainStatus);		
		
		while ((currentChainStatus.try__2 != null))
		{
			root.final_.new_ previousStatus = this.getTransactionStatus(currentChainStatus.try__2);
			if (previousStatus == null)
			{
				throw new EKasaException(9L);
			}
			
			root.long_.do_ previousNode = new root.long_.do_(previousStatus);
			// Copies the newer transaction's int__2 into the older one's byte__2 as the walk moves
			// back.
			previousStatus.byte__2 = currentChainStatus.int__2;
			currentChainNode.if__4(previousNode);
			previousNode.do__4(currentChainNode);
			currentChainNode = previousNode;
			currentChainStatus = previousStatus;
		}
		
		return currentChainNode;
	}

    /**
     * Does nothing when auto-connection is disabled or no connection string is configured.
     * Otherwise any earlier scheduler is shut down and replaced, so only one exists.
     */
    private void scheduleAutoConnect()
    {
    	String connString = "";
    	try {
    		connString = ppekk.getConfiguration$5d57a62(chduId).do__4().if__3;
    		
			if (Configuration.isChduCommunicationAutoConnectionEnabled() == false || 
					connString == null ||
					connString.isEmpty())
			{
				return;
			}
		} catch (EKasaException e1) {
			return;
		}

    	if (keepaliveScheduler != null)
    	{
    		keepaliveScheduler.shutdown();
    	}
    	
		keepaliveScheduler = Executors.newScheduledThreadPool(1);
		LOG.info("Autoconnection sheduler starting");
		autoConnecting.set(false);
		lastAutoConnect.set(System.currentTimeMillis());
		
		Runnable keepaliveRunnable = new Runnable() {
			public void run() {
				try {
					// Each run does nothing unless the state is Disconnected. The first run starts
					// at once, and later runs follow after the configured delay in milliseconds.
					if(state != ConnectionState.Disconnected)
					{
						return;
					}
					
					String conString = ppekk.getConfiguration$5d57a62(chduId).do__4().if__3;
	            	// Auto-connect uses only the primary connection string and never the alternate
	            	// one or the serial speed retries.
	            	String altConString = "";
					autoConnecting.set(true);
					LOG.error("Autoconnection started");
					
		        	root.int_.if_ chduCon = root.int_.for_.if__4(conString, altConString);
	            	
	            	if(ChduManager.this.connectWith(chduCon) && listener != null)
	            	{
	            		listener.do__3();
	            	}

	            	LOG.error("Autoconnection success");
				}
				catch (Exception e) {
					LOG.error("Autoconnection sheduler exception: "+e);
				}
				finally {
					// The flag is always cleared, so connect() never waits forever after a failed
					// attempt.
					autoConnecting.set(false);
				}
			}
		};
		
		keepaliveScheduler.scheduleWithFixedDelay(keepaliveRunnable, 0, Configuration.getCchduAutoConnectionRepeatTime(), TimeUnit.MILLISECONDS);
    }
    
    private void stopKeepalive()
    {
    	LOG.debug("Keepalive sheduler shutdown");
    	
    	if (keepaliveScheduler != null)
    	{
    		keepaliveScheduler.shutdown();
    		keepaliveScheduler = null;
    	}
    }
    
    /**
     * Synchronized, so the manual and scheduled paths cannot both install a connection. The
     * connection is opened before it is stored, so chdu only ever holds a connection that opened
     * without error.
     */
    private synchronized boolean connectWith(root.int_.if_ chduConnection) throws root.byte_.if_ {
		if (state != ConnectionState.Connected)
		{
    		chduConnection.do__3();
    		this.chdu = chduConnection;
    		this.state = ConnectionState.Connected;
			return true;
		}
		
		return false;
    }
    
    private static void sleep(int ms)
    {
		try
		{
			// An interruption is printed and then ignored, and the thread's interrupt status stays
			// cleared, so the polling loops carry on.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
    }
    
    
    public enum ConnectionState
    {
    	Created, Connected, Disconnected;
    }
    
    final class CounterListener implements root.class_.new_.do_
    {
    	/**
    	 * Counts connection events into the shared counters object. for__3 and int__2 both
    	 * increment the same counter.
    	 */
    	private ChduManager owner = ChduManager.this;
    	try_ counters;
    	
    	CounterListener(try_ countersInfo)
    	{
    		this.counters = countersInfo;
    	}
    	
		public void resetCounters()
		{
			counters.do__3();
		}
		
		@Override
		public void do__3()
		{
            this.counters.if__3.getAndIncrement();
		}
		
		@Override
		public void if__3()
		{
            this.counters.for__3.getAndIncrement();
		}
		
		@Override
		public void for__3()
		{
            this.counters.int__2.getAndIncrement();
		}
		
		@Override
		public void int__2()
		{
            this.counters.int__2.getAndIncrement();
		}
    }
    
    final class RttListener implements root.class_.if_.if__2
    {
    	try_ counters;
    	private ChduManager owner = ChduManager.this;
    	
    	RttListener(try_ countersInfo)
    	{
    		this.counters = countersInfo;
    	}
    	
		@Override
		public void do__3(long milis)
		{
			// Keeps only the latest measured round-trip time. Each report overwrites the last.
			this.counters.do__3.set(milis);
		}
    }
    
    final class SequenceListener implements root.case_.try_.if_
    {
    	private ChduManager owner = ChduManager.this;
    	
		@Override
		public void do__3(int oldDirSeq, int newDirSeq, int oldTransSeq,
				int newTransSeq)
		{
			// Only the new directory and transaction pair is passed to the listener.
			if (this.owner.listener != null)
			{
				new root.case_.try_.do_(oldDirSeq, oldTransSeq);
				owner.listener.do__4(new root.case_.try_.do_(newDirSeq, newTransSeq));
			}
		}
    }
    
    final class ConnectionEvents implements root.class_.if_.for_
    {

    	private ChduManager owner = ChduManager.this;
    	
		@Override
		public void for__3()
		{
			
		}

		@Override
		public void if__3()
		{
			// Marking the state Disconnected here is what lets the auto-connect scheduler
			// reconnect on its next run.
			this.owner.state = ConnectionState.Disconnected;
			if (this.owner.listener != null)
			{
				this.owner.listener.if__3();
			}
		}

		@Override
		public void int__2()
		{
			if (this.owner.listener != null)
			{
				this.owner.listener.for__3();
			}
		}

		@Override
		public void new__2()
		{

		}

		/**
		 * try__2 and else__2 both map to the same listener callback, as do char__2 and goto__2.
		 */
		@Override
		public void try__2()
		{
			if (this.owner.listener != null)
			{
				this.owner.listener.int__2();
			}
		}

		@Override
		public void else__2()
		{
			if (this.owner.listener != null)
			{
				this.owner.listener.int__2();
			}
		}

		@Override
		public void byte__2()
		{
			if (this.owner.listener != null)
			{
				this.owner.listener.new__2();
			}
		}

		@Override
		public void case__2()
		{

		}

		@Override
		public void char__2()
		{
			if (this.owner.listener != null)
			{
				this.owner.listener.try__2();
			}
		}

		@Override
		public void goto__2()
		{
			if (this.owner.listener != null)
			{
				this.owner.listener.try__2();
			}
		}
    }
}
