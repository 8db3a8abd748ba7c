package casa.JION.space;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jini.core.entry.Entry;

/**
 * This class is used to represent the response of an API function
 * (in, read ,take , ..) as a future. It is relatively based on the FutureTask
 * from the JDK.
 */
public  class FutureMessage implements Future<Entry>
 
 {
	/**
	* The referenc  to the message in the cache
	*/
	protected String cacheID = null ;
	
	/**
	 * A lock on which the running thread will wait
	 */
	protected Object myLock = null;

	private JavaSpace jspace=JavaSpaceSingleton.getInstance();



	/**
	 * Lifecycle: STARTED at construction, RUNNING once get is entered, then COMPLETED or CANCELLED
	 * depending on the answer.
	 */
	private static final int RUNNING=1;
	private static final int COMPLETED=2;
	private static final int CANCELLED=3;
	private static final int STARTED=0;

	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		// Any value outside 0..3 is rejected.
		if (state != RUNNING && 
				state != COMPLETED && 
				state != CANCELLED && 
				state != STARTED)
			
			throw new RuntimeException("State may only be 0, 1, 2 or 3");
		
		this.state = state;
	}
	
	/**
	 * A new FutuereMessage instance
	 * @param cachID
	 * @param myLock
	 */

	public FutureMessage(String cachID, Object  myLock) {
	// Both arguments are required. A null throws before any state is set.
	if (cachID == null 
	   || myLock == null)
	throw new NullPointerException();
	this.cacheID = cachID ;
	this.myLock = myLock; 
	setState(STARTED);
	}	
	/**
	 * Attempts to cancel execution of this task. This attempt only succeeds
	 * if the task is running and mayInterruptIfRunning is true.
	 * 
	 * @param mayInterruptIfRunning:
	 * true if the thread executing this  task should be interrupted;
	 *  otherwise, in-progress tasks are allowed to complete
	 * 
	 * @return false if the task could not be cancelled, typically 
	 * because it has already completed normally; true otherwise
	 * 
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Cancel only succeeds from RUNNING with mayInterruptIfRunning. A STARTED future, whose
		// get was never called, cannot be cancelled.
		if(state==COMPLETED||state==CANCELLED){ return false;}
		else if(state==RUNNING){
			if(mayInterruptIfRunning){
				try {
					// The state becomes CANCELLED only if the space's cancel returns without
					// throwing.
					jspace.cancel(cacheID);
					setState(CANCELLED);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				
			}
			else 
				return false;
		}else
			return false;
	}
	
	/**
	 * Returns true if the task was cancelled before it completed normally.
	 * @return true if this task was cancelled before it completed.
	 */
	public boolean isCancelled(){
		if (state==CANCELLED)
			return true;
		return false;
	}
	
	/**
	 * Returns true if this task completed. Completion may be due 
	 * to normal termination, an exception, or cancellation -- in all 
	 * of these cases, this method will return true.
	 *  
	 * @return true if  this task completed.
	 */
	public boolean isDone() {
		if (state==COMPLETED||state==CANCELLED)
			return true;
		// Before a terminal state is reached, the future counts as done once an answer sits in the
		// space's cache.
		return jspace.answerExists(cacheID);
		
	}
	
	/**
	 * The blocking get method, wait for the request to be executed if necessary.
	 */
	public Entry get() throws InterruptedException, ExecutionException{
		   Entry entry = null;
		try {
			// Long.MAX_VALUE ms is effectively unbounded. The timed get never throws
			// TimeoutException itself; a timeout shows up as a null result.
			entry = get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return entry;
		
	}
	
	/**
	 * Waits if necessary for at most the given time for the computation to complete, 
	 * and then retrieves its result, if available. If the request 
	 * was executed,and the result is returned otherwise, a null value is returned.
	 * 
	 * @param timeout
	 * @param unit
	 * @return The result of the computation
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public Entry get (long timeout, TimeUnit unit) 
	                 throws InterruptedException, ExecutionException, TimeoutException{
	// A COMPLETED future is not short-circuited. Calling get again sets RUNNING and re-reads the
	// answer.
	if(state == CANCELLED){
		throw new CancellationException();
	}
	setState(RUNNING);
	// Sub-millisecond timeouts round to 0: 500 µs gives ttl 0, and wait(0) waits until notified
	// with no time limit.
	long  ttl = unit.toMillis(timeout);
	
	Entry e = null;
			// The answer is checked under myLock so a notification sent while holding myLock
			// cannot slip in between the check and the wait.
			synchronized (myLock) 
			{
				if (jspace.answerExists(cacheID) == false)
				{
						System.out.println(this +" Waiting "  + myLock);
							// Returns on notify, timeout or spurious wakeup. There is no loop, so
							// the answer is read once whichever happened.
							myLock.wait(ttl);
						System.out.println(this + " Noooooooo Waiting");
					}
					}	
	
	
	try {
		// No answer after waiting marks the future CANCELLED. A later get then throws
		// CancellationException.
		e = jspace.getAnswer(cacheID);
		if (e != null)
			setState(COMPLETED);
		else 
			setState(CANCELLED);
		
	} catch (Exception e1) {
		// On failure the state stays RUNNING and the caller gets the failure.
		throw new ExecutionException(e1);
	}
	return e;
	}
	
	public String toString()
	{
		String s=null;
		if(state==RUNNING)
			{s="running";}
		if(state==CANCELLED)
		{s="cancelled";}
		if(state==COMPLETED)
		{s="completed";}
		if(state==STARTED)
		{s="started";}
		
					
		return "The Future with the reference: "+cacheID+" and the lock: "+myLock+" is "+s;
	}

		public static void main(String[] args) {
			JavaSpaceSingleton.getInstance();
			  FutureMessage msg = new FutureMessage("2493458818470", new Object());
			try {
				System.out.println(msg.get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
	}

}
