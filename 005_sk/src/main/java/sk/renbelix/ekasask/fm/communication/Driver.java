package sk.renbelix.ekasask.fm.communication;

/**
 * Clearing running stops the loop. run() sets stopSignal when it exits.
 */
public abstract class Driver implements Runnable{
	protected boolean running = false;
	protected boolean stopSignal = false;
	protected Thread t;
	
	public Driver() {

	}
	
	/**
	 * Spusti driver
	 */
	public synchronized void startDriver(){
		t = new Thread(this);		
		t.start();
	}
	
	/**
	 * Ukonci driver
	 * @param async true - asynchonne ukoncenie, false - pocka na ukoncenie
	 */
	public synchronized void stopDriver(boolean async){
		// Only asks the loop to stop; run() notices at its next check of running.
		running = false;
		
		if(!async){
			while(stopSignal == false){
				try {
					Thread.sleep(5);
				} catch (Exception e) {}
			}
		}
	}
}
