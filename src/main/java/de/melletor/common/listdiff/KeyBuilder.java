package de.melletor.common.listdiff;

/**
 * Interface to build a key object for an object.
 * 
 * @param <V> Value object type.
 * @param <K> Key object type.
 * 
 * @see ListDiffCalculator
 */
public interface KeyBuilder<V, K> {

	/**
	 * Returns the object key.
	 * 
	 * @param value Value object.
	 * 
	 * @return Key object.
	 */
	K getKey(V value);
	
}
