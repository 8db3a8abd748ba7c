package casa.JION.lease;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jini.core.lease.LeaseMapException;

/**
 * Maps each lease to the duration in milliseconds to pass to renew. Failures from the last
 * renewAll or cancelAll are collected in exceptionMap.
 */
public class LeaseMap 
implements net.jini.core.lease.LeaseMap{
	
	protected HashMap <Lease,Long> map=null;
	protected HashMap <Lease,Exception> exceptionMap = null;	
	
	/**
	 * Crate a LeaseMap with one lease initialized
	 * @param lease The lease to be added
	 * @param duration The duration of the lease in miliseconds
	 */
	public LeaseMap(Lease lease, long duration)
	{
		map = new HashMap<Lease,Long>();	
		exceptionMap = new HashMap<Lease,Exception>();
		put(lease, duration);	
	}

	/**
	 * Crate a LeaseMap with one lease initialized
	 * @param map
	 * @param lease The lease to be added
	 * @param duration The duration of the lease in miliseconds
	 */
	public LeaseMap(Map <Lease,Long> map, Lease lease, long duration)
	{
		// The given map must be a HashMap, or the cast throws ClassCastException. It is not
		// copied, so changes here show in the caller's map.
		this.map = (HashMap <Lease,Long>)map;
		exceptionMap = new HashMap<Lease,Exception>();
		put(lease, duration);
	}

	protected boolean checkKey(Object key)
	{
		// A null key, or a lease of another implementation, fails instanceof and is rejected with
		// IllegalArgumentException. checkValue treats null values the same way.
		if ( key instanceof Lease )
			return true;
		else return false;
	}
	
	protected boolean checkValue( Object value )
	{
		if ( value instanceof Long )
			return true;
		else return false;
	}	
	@Override			
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		if ( !checkKey(key) )
			throw new IllegalArgumentException("Key is not a Lease object");
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue( Object value ) {
		if ( !checkValue(value) )
			throw new IllegalArgumentException("Value is not a Long object");
		return map.containsValue(value);
	}


	@Override
	public Object get(Object key){
		if ( !checkKey(key) )
			throw new IllegalArgumentException("Key is not a Lease object");
		return map.get(key);
	}

	@Override
	public Object put(Object key, Object value){
		if ( !checkKey(key) )
			throw new IllegalArgumentException("Key is not a Lease object");
		if ( !checkValue(value) )
			throw new IllegalArgumentException("Value is not a Long object");
		return map.put((Lease) key, (Long) value);
	}

	@Override
	public Object remove(Object key){
		 if ( !checkKey(key) )
			throw new IllegalArgumentException("Key is not a Lease object");		 
		return map.remove(key);
	}

	@Override
	public void putAll (Map m){
		map.putAll(m);
	}

	@Override
	public void clear(){
		map.clear();
	}

	@Override
	public Set keySet() {
		return map.keySet();
	}

	@Override
	public Collection values() {		
		return map.values();
	}

	@Override
	public Set entrySet() {		
		return map.entrySet();
	}

	@Override
	public boolean canContainKey(Object key) {
		if (checkKey(key))
			return true;
		else return false;
	}

	@Override
	public void renewAll() throws LeaseMapException, RemoteException {
		
		// the failures of this call only
		exceptionMap = new HashMap<Lease,Exception>();
	
		// Walks the keys and values of one HashMap in step. This relies on both views iterating in
		// the same order while the map is unchanged.
		Iterator <Lease> leases = map.keySet().iterator();
		Iterator <Long> values = map.values().iterator();
		Lease temp =null;
		Long duration = null;
		while (leases.hasNext()){
			try{
			temp = leases.next();
			duration = values.next();
			// A failing lease does not stop the loop. Its exception is recorded and the remaining
			// leases are still renewed.
			temp.renew(duration);
			}
			catch (Exception e)
			{
				exceptionMap.put(temp,e);
			}
		}		
		
		if (exceptionMap.size()!=0){
			// Failed leases are removed only after the loop, because removing during keySet
			// iteration would throw ConcurrentModificationException.
			Iterator <Lease> it= exceptionMap.keySet().iterator();
		while(it.hasNext())
			map.remove(it.next());
		// Thrown only if at least one lease failed. The exception carries exceptionMap, and those
		// leases are already gone from this map.
		throw new LeaseMapException("There were some errors while renewing some leases",exceptionMap);
		
		}
	}
	

	@Override
	public void cancelAll() throws LeaseMapException, RemoteException {

		exceptionMap = new HashMap<Lease,Exception>();
		
		Iterator <Lease> leases = map.keySet().iterator();		
		Lease temp =null;
		while (leases.hasNext()){
			try{
			temp = leases.next();			
			temp.cancel();
			}
			catch (Exception e)
			{
				exceptionMap.put(temp,e);
			}
		}		
		
		if (exceptionMap.size()!=0){
			// Same pattern as renewAll: remove after iterating, then throw with the collected
			// failures.
			Iterator <Lease> it= exceptionMap.keySet().iterator();
		while(it.hasNext())
			map.remove(it.next());
		throw new LeaseMapException("There were some errors while canceling some leases",exceptionMap);
		
		}
	}
	
	public String toString (){
		StringBuffer string = new StringBuffer();
		Iterator <Lease> leases = map.keySet().iterator();
		Iterator <Long> values = map.values().iterator();
	
		while (leases.hasNext())
		{
			string.append(leases.next()+" , "+values.next()+"\n");
		}
		
		if (exceptionMap.size()>0){
			string.append("\nExceptions List\n");
			leases = exceptionMap.keySet().iterator();
			Iterator <Exception> e= exceptionMap.values().iterator();
			while (leases.hasNext()){
				string.append(leases.next() +" , "+ e.next().getMessage());
			}
		}
		
		
		return string.toString();
	}
	
	
	
	public static void main(String[] args){

	}

	
}
