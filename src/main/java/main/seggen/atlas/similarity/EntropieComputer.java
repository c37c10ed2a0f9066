package main.seggen.atlas.similarity;

import java.util.Hashtable;

/**
 * to compute the Entropy. 
 */
public final class EntropieComputer
{
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final int BIT_SHIFT = 16; 
	/**
	 * Low 16 bits. A key splits back into its two values only when both lie in 0..65535.
	 */
	private static final int BIT_MASK = 65535; 
	
	/** hashtable of the grey-value-pairs */
	private final Hashtable <Integer, Integer> _grey_pairs = new Hashtable<Integer, Integer>();
	/** has entropy been computed?  */
	private boolean _is_computed = false;
	/** the computed entropy */
	private float _entropy = 0;
	/** the number of keys*/
	private int  _total_key_num = 0;
	 
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// other methods	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** clears the grey-value-pairs*/
	public void clear()
	{   
		_is_computed = false;
		_grey_pairs.clear();
		_total_key_num = 0;
	}
	 
	/** insert a key to the grey-value-pairs
		@param key	the key to inserted
	*/
	public void insert_pair_key(int key)
	{
		// Any insert changes the distribution, so the cached entropy is invalidated.
		_is_computed = false;
		if(_grey_pairs.containsKey(key))
			_grey_pairs.put(key, _grey_pairs.get(key).intValue() + 1);   
		else
			_grey_pairs.put(key, 1);
		
		_total_key_num++;
	} 
	
	
	
	 
	/** computes the Entropy of the keys 
		@return the entropy
	*/
	public float compute()
	{        
		// Cached until the next insert or clear. With no keys the entropy is 0.
		if(_is_computed == false)
		{      
			
			float result = 0;
			for(int v : _grey_pairs.values())
			{
				float p = v * 1.0f / _total_key_num;
				// Natural log, so the result is in nats. Two keys of count 1 each give p = 0.5 and
				// an entropy of about 0.693.
				result = (float)(result - p * Math.log(p));
			}
			_is_computed = true; 
			_entropy = result;
		}							    
		return _entropy;
	}
	
	
	
	
	/**
	 * Returns the live table. Changes made through it do not reset the cached entropy.
	 */
	public Hashtable<Integer, Integer> get_data()
	{
		return _grey_pairs;
	} 
	
	/** splits a hashvalue into to value-pairs 
		@param hash	the hashvalue
		@param result	the splitted result-set
	*/
	public static void invert_hash(int hash, int[] result)
	{
		result[0] = (hash >> BIT_SHIFT) & BIT_MASK;
		result[1] = hash & BIT_MASK;
	} 
	
	/** Mehtode to calculate a key from to values
	 * @param x  the x-value
	 * @param y  the y-value
	 * @returns  key value 
	 */
	public static int get_hash(int x, int y)
	{
		// get_hash(3, 5) = 3 * 65536 + 5 = 196613; invert_hash gives back 3 and 5.
		return x << BIT_SHIFT | y;
	}
}
