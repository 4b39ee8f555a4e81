/*
 * Same task API as Server, but every script request starts a thread of its own, and the
 * processingSemaphor monitor lets only one FmServer run at a time. A request gets the next id, is
 * put into actualTasks with its own /api/tasks/<id> context, and the id is returned as text before
 * the script starts. When the thread finishes, the id moves from actualTasks to reports as
 * FINISHED or FAILURE, reports are cut to the 128 highest ids and copied into reportStorage. The
 * status enum has no QUEUED value, so a task waiting for the monitor reports RUNNING just like the
 * one executing.
 */
package sk.renbelix.ekasask.restapi.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.fm.config.Config;
import sk.renbelix.restapi.server.Authenticator;
import sk.renbelix.restapi.server.BearerData;
import sk.renbelix.restapi.server.ResponseObject;
import sk.renbelix.restapi.server.ResponseObjectInterface;
import sk.renbelix.restapi.server.RestApiException;
import sk.renbelix.restapi.server.RestApiServer;
import sk.renbelix.restapi.server.handler.RestApiAuthenticate;
import sk.renbelix.restapi.server.handler.RestApiPegasScript;
import sk.renbelix.restapi.server.json.PegasScriptRequest;

public class Server_old {
    /**
     * FINISHED and FAILURE are stored in reports; RUNNING and TASK_DOES_NOT_EXIST are only built
     * per poll.
     */
    private enum Status{
        FINISHED,
        RUNNING,
        TASK_DOES_NOT_EXIST,
        FAILURE
    }

    /**
     * Stored outcome of a finished task; polls serialize it directly once the id has left
     * actualTasks.
     */
    private static class Report{

        private Status status;
        private String report;

        public Report()
        {
            this.status = Status.FAILURE;
            this.report = "";
        }
        public Report(Status result, String report)
        {
            this.status = result;
            this.report = report;
        }

        public Status getStatus() {
            return status;
        }

        public String getReport() {
            return report;
        }
    }

    /**
     * Per-poll answer for a pending or unknown task, never stored.
     */
    private static class TaskReport{
        private final Status status;
        private final String report;
    
        public TaskReport(Status status, String report) {
            this.status = status;
            this.report = report;
        }
    
        public Status getStatus(){
            return this.status;
        }
    
        public String getReport(){
            return this.report;
        }
    }
	
	/**
	 * Created from Server's class name, so log records from this class appear under Server's
	 * logger.
	 */
	public static Logger logger = Logger.getLogger(Server.class.getName());
	private RestApiServer server = null;
	private int port;
	/**
	 * Post-increment hands out the old value, so ids run 0, 1, 2 and so on until loadReports moves
	 * the counter past restored ids.
	 */
	private long TASK_ID;
	private Authenticator authenticator;
	/**
	 * Ids enter here before their thread starts and leave when it ends, so a task waiting for
	 * processingSemaphor is also in this set.
	 */
	private final HashSet<Long> actualTasks = new HashSet<Long>(); //ID taskov, ktore este bezia
	private final HashMap<Long,Report> reports = new HashMap<>(); //Reporty ukoncenych taskov (uspesnych aj neuspesnych)
	private final HashMap<Long,Report> reportStorage = new HashMap<>(); //Kopia reportov, z ktorej sa nacitavaju pri starte
	private final Object processingSemaphor = new Object(); //Skripty bezia po jednom
	
	/**
	 * Port and first task id are fixed here; nothing is bound until start.
	 */
	public Server_old () {
    	port = 48080;
		TASK_ID = 0;
	}
	public int getPort() {
		return port;
	}

	/**
	 * Work runs on a new thread, so start returns before the port is bound, and an IOException
	 * surfaces as RuntimeException on that thread only.
	 */
	public void start(Config config)
	{
		Thread thread = new Thread(() -> {
			try {
				server = new RestApiServer(new InetSocketAddress(port), 0);
				authenticator = new Authenticator () {
					@Override
					public boolean validate(String userName, String password) {
						logger.info("REST-API AUTENTIFIKACIA");
						return userName.equals(config.getRestUser()) && password.equals(config.getRestPassword());
					}
				};
				server.createContext("/api/authenticate", new RestApiAuthenticate(authenticator));
				server.createContext("/api/pegas-script", new RestApiPegasScript(authenticator) {
					@Override
					protected String processPegasScript(PegasScriptRequest request) {
						final long currentTask = TASK_ID++;
						// Registration comes before the worker thread, so a poll for the returned
						// id always finds a context and the id in actualTasks.
						PrepareProcessRequest(currentTask);
						// One new thread per request; how many are waiting is bounded only by
						// incoming requests, since each blocks on the monitor until its turn.
						new Thread(new ProcessRequest(currentTask, request, config)).start();
						return ""+currentTask;
					}
				});

				server.createContext("/api/async-state", new RestApiPegasScript(authenticator){
					@Override
					protected String processPegasScript(PegasScriptRequest request){
						// Fully qualified because the nested enum Status shadows the class of the
						// same name in this package.
						return new sk.renbelix.ekasask.restapi.server.Status(request).run();
					}
				});

				logger.info("STARTUJEM REST-API SERVER!");
				server.start();
				// Needs the running server, because restored ids get their contexts registered on
				// it.
				loadReports();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});

		thread.start();
	}


	/**
	 * The id is added and its context created under the actualTasks lock; the handler re-reads
	 * actualTasks and reports on every call, so its answer follows the task from start to finish.
	 */
	private void PrepareProcessRequest(long currentTask)
	{
		String taskPath = "/api/tasks/"+currentTask;
		synchronized (actualTasks){
			actualTasks.add(currentTask);
			server.createContext(taskPath, new RestApiTaskStatus(authenticator) {
				@Override
				protected ResponseObjectInterface getTaskStatus(HttpExchange exchange, long taskId, BearerData bearer) throws RestApiException {
					// Presence in actualTasks alone decides this, so queued and executing tasks
					// both read RUNNING.
					if(actualTasks.contains(taskId)){
						TaskReport report = new TaskReport(Status.RUNNING, "Task is running");
						String s = jsonSerialization.toJson(report);
						return new ResponseObject(HttpURLConnection.HTTP_OK, s);
					}
					if(reports.containsKey(taskId)){
						final Report report = reports.get(taskId);
						String s = jsonSerialization.toJson(report);
						return new ResponseObject(HttpURLConnection.HTTP_OK, s);
					}
					
					TaskReport report = new TaskReport(Status.TASK_DOES_NOT_EXIST, "Task does not exist");
					String s = jsonSerialization.toJson(report);
					// Contexts made here answer an unknown id with status 200 and
					// TASK_DOES_NOT_EXIST in the body.
					return new ResponseObject(HttpURLConnection.HTTP_OK, s);
				}
			});
		}
	}

    /**
     * Carries one task's id, script and config into its own thread.
     */
    private class ProcessRequest implements Runnable{

        private long currentTask;
        private PegasScriptRequest script;
        private Config config;
        public ProcessRequest(long currentTask, PegasScriptRequest script, Config config){
            this.currentTask = currentTask;
            this.script = script;
            this.config = config;
        }

        @Override
        public void run(){
            try {
                logger.info("SCRIPT PROCESS (" + currentTask + "): TCP DRIVER INITIALIZATION");
                // Each task opens its own superserver connection on the local host before waiting
                // for the monitor.
                TcpDriverSwHandshake driver = new TcpDriverSwHandshake(InetAddress.getLocalHost().getHostAddress(), config.getSuperserverPort());

                logger.info("SCRIPT PROCESS (" + currentTask + "): FM INTERFACE INSTANCE INICIALIZATION");
                LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(driver);

                logger.info("SCRIPT PROCESS (" + currentTask + "): RUN SCRIP PARSER");
                String report;
                // Java monitors grant no order, so waiting tasks may run in any order, not in
                // order of their ids.
                synchronized (processingSemaphor){
                    report =  new FmServer(fmInterface, script).run();
                }
                // Removal from actualTasks and storing the report happen in one locked block, so a
                // finished id moves straight from one collection to the other.
                synchronized (actualTasks){
                    actualTasks.remove(currentTask);
                    Report report1 = new Report(Status.FINISHED,report);
                    reports.put(currentTask, report1);
                    logger.info("SCRIPT PROCESS (" + currentTask + "): FINISHED");
                }
            } catch (Exception e) {
                // Any exception, including a failed host lookup, is stored as FAILURE with the
                // exception message, which can be null.
                synchronized (actualTasks){
                    actualTasks.remove(currentTask);
                    Report report1 = new Report(Status.FAILURE, e.getMessage());
                    reports.put(currentTask, report1);
                    logger.info("SCRIPT PROCESS (" + currentTask + "): FINISHED");
                }
            }

            //Odstranenie najstarsich reportov a ich kontextov
            synchronized (reports){
                // Each pass drops the lowest id; with 130 reports for ids 0 to 129 the loop runs
                // twice, removing ids 0 and 1 and their contexts.
                while (reports.size() > 128){//Uchovava sa max 128 reportov
                    HashMap.Entry<Long, Report> min = null;

                    for(HashMap.Entry<Long, Report> entry : reports.entrySet()){
                        if(min == null || min.getKey() > entry.getKey()){
                            min = entry;
                        }
                    }

                    if(min != null){
                        try {
                            // A failure to remove the context is ignored so the report is still
                            // dropped.
                            server.removeContext("/api/tasks/"+min.getKey());
                        }catch(Exception ex){}
                        reports.remove(min.getKey());
                    }
                }
            }

            // Run after every task, so the copy always matches reports after trimming.
            saveReports();
        }
    }

	/**
	 * Clears and refills the copy, so ids evicted from reports vanish from storage as well.
	 */
	private void saveReports() {
	    synchronized (reportStorage){
            reportStorage.clear();
            reportStorage.putAll(reports);
        }
	}

	/**
	 * Does nothing when reportStorage is empty; otherwise restores it into reports, trims,
	 * registers contexts and advances TASK_ID.
	 */
	private void loadReports() {
	    synchronized (reportStorage) {
            if (!reportStorage.isEmpty()) {
                try {
                    reports.putAll(reportStorage);
                    // The maximum is taken before trimming, but trimming removes only the lowest
                    // ids, so the result is the same.
                    Long maxTaskId = 0L;

                    for (Long taskId : reports.keySet()) {
                        if (taskId > maxTaskId) {
                            maxTaskId = taskId;
                        }
                    }

                    try {
                        //Odstranenie najstarsich reportov
                        synchronized (reports) {
                            while (reports.size() > 128) {//Uchovava sa max 128 reportov
                                HashMap.Entry<Long, Report> min = null;

                                for (HashMap.Entry<Long, Report> entry : reports.entrySet()) {
                                    if (min == null || min.getKey() > entry.getKey()) {
                                        min = entry;
                                    }
                                }

                                if (min != null) {
                                    reports.remove(min.getKey());
                                }
                            }
                        }
                    }catch(Exception ex){}

                    // Trimming is done before this loop, so evicted ids never get a context and
                    // none need removing.
                    for (Long taskId : reports.keySet()){
                        String taskPath = "/api/tasks/"+taskId;
                        server.createContext(taskPath, new RestApiTaskStatus(authenticator) {
                            @Override
                            protected ResponseObjectInterface getTaskStatus(HttpExchange exchange, long taskId, BearerData bearer) throws RestApiException {
                                if(actualTasks.contains(taskId)){
                                    TaskReport report = new TaskReport(Status.RUNNING, "Task is running");
                                    String s = jsonSerialization.toJson(report);
                                    return new ResponseObject(HttpURLConnection.HTTP_OK, s);
                                }
                                if(reports.containsKey(taskId)){
                                    final Report report = reports.get(taskId);
                                    String s = jsonSerialization.toJson(report);
                                    return new ResponseObject(HttpURLConnection.HTTP_OK, s);
                                }

                                TaskReport report = new TaskReport(Status.TASK_DOES_NOT_EXIST, "Task does not exist");
                                String s = jsonSerialization.toJson(report);
                                // Contexts recreated here answer an unknown id with status 404,
                                // unlike those from PrepareProcessRequest.
                                return new ResponseObject(HttpURLConnection.HTTP_NOT_FOUND, s);
                            }
                        });
                    }

                    // Restored ids 5 and 9 give TASK_ID 10, so new tasks never reuse a stored id.
                    TASK_ID = maxTaskId + 1;
                }catch (Exception ignored){
                    // On any failure while restoring, the storage is overwritten with whatever
                    // reports holds at that point.
                    saveReports();
                }


            }
        }
	}

}
