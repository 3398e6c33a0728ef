package de.melletor.common.listdiff;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Calculates the difference between two lists.
 * 
 * <p>
 * The calculator uses a key object which identifies a unique object in a collection.
 * Collections are analyzed in increasing order of the key object.
 * </p>
 */
public class ListDiffCalculator {

	/**
	 * Compares two lists (using a key object) and calculates a list of
	 * differences.
	 * 
	 * @param lhs Left hand side object (oldValue).
	 * @param rhs Right hand side object (newValue).
	 * @param keyBuilder KeyBuilder to get the key object from an object.
	 * @param keyComparator Key comparator.
	 * @param diffCalculator Difference Calculator.
	 * 
	 * @return A list of difference objects.
	 */
	public <X, K, R> Collection<R> calcDiff(Collection<? extends X> lhs, Collection<? extends X> rhs,
			KeyBuilder<X, K> keyBuilder, Comparator<K> keyComparator, ObjectDiffCalculator<X, X, R> diffCalculator) {
		// Uses one key builder for both sides, so both collections hold elements of the same type
		// X.
		return calcDiff(lhs, rhs, keyBuilder, keyBuilder, keyComparator, diffCalculator);
	}

	/**
	 * Compares two lists (using two different key builders and types) and calculates a list of
	 * differences.
	 * 
	 * @param lhsColl Left hand side object (oldValue).
	 * @param rhsColl Right hand side object (newValue).
	 * @param lhsKeyBuilder KeyBuilder to get the key object from a left hand side object.
	 * @param rhsKeyBuilder KeyBuilder to get the key object from a right hand side object.
	 * @param keyComparator Key comparator.
	 * @param objDiffCalc Difference Calculator.
	 * 
	 * @return A list of difference objects.
	 */
	public <X, Y, K, R> Collection<R> calcDiff(Collection<? extends X> lhsColl, Collection<? extends Y> rhsColl,
			KeyBuilder<X, K> lhsKeyBuilder, KeyBuilder<Y, K> rhsKeyBuilder, Comparator<K> keyComparator, ObjectDiffCalculator<X, Y, R> objDiffCalc) {
		// A HashSet merges diff objects that are equal to one another and keeps no order.
		Collection<R> result = new HashSet<R>();
		// Elements whose keys compare equal collapse into one, and the set keeps the first one
		// added. A null collection counts as empty.
		SortedSet<X> lhsSet = new TreeSet<X>(new KeyBasedComparator<X, K>(lhsKeyBuilder, keyComparator));
		if (lhsColl != null) {
			lhsSet.addAll(lhsColl);
		}
		SortedSet<Y> rhsSet = new TreeSet<Y>(new KeyBasedComparator<Y, K>(rhsKeyBuilder, keyComparator));
		if (rhsColl != null) {
			rhsSet.addAll(rhsColl);
		}
		Iterator<X> lhsIter = lhsSet.iterator();
		Iterator<Y> rhsIter = rhsSet.iterator();
		X lhsObj = null;
		Y rhsObj = null;
		// A set flag means the current object was consumed and the next must be fetched. The loop
		// runs while either side still holds an unconsumed object.
		boolean lhsProcessed = true;
		boolean rhsProcessed = true;
		while (lhsIter.hasNext() || rhsIter.hasNext() || !lhsProcessed || !rhsProcessed) {
			if (lhsProcessed) {
				if (lhsIter.hasNext()) {
					lhsObj = lhsIter.next();
					lhsProcessed = false;
				} else {
					// Once a side runs out its object is null, so its key builder is then called
					// with null.
					lhsObj = null;
				}
			}
			if (rhsProcessed) {
				if (rhsIter.hasNext()) {
					rhsObj = rhsIter.next();
					rhsProcessed = false;
				} else {
					rhsObj = null;
				}
			}
			R diffObj = null;
			// Merge walk over both key-sorted sets. For example, left keys {1,3} and right keys
			// {2,3} give the calls (1,null), (null,2), (3,3). The key builders and comparator must
			// accept null, and a null key must sort after every real key so the other side's
			// remaining elements are reached.
			int compValue = keyComparator.compare(lhsKeyBuilder.getKey(lhsObj), rhsKeyBuilder.getKey(rhsObj));
			if (compValue < 0) {
				// left hand side key is lower than right hand side key
				diffObj = objDiffCalc.calcDiff(lhsObj, null);
				lhsProcessed = true;
			} else if (compValue == 0) {
				// right is equal to left
				diffObj = objDiffCalc.calcDiff(lhsObj, rhsObj);
				lhsProcessed = true;
				rhsProcessed = true;
			} else if (compValue > 0) {
				diffObj = objDiffCalc.calcDiff(null, rhsObj);
				rhsProcessed = true;
			}
			// A null diff means no difference and is not collected.
			if (diffObj != null) {
				result.add(diffObj);
			}
		}
		return result;
	}
	
	/**
	 * Compares two collections and calculates the difference between them. For
	 * each corresponding object pair lhs and rhs the diffCalculator will be
	 * called.
	 * 
	 * @param lhs left hand side collection.
	 * @param rhs right hand side collection.
	 * @param comparator Comparator for the collection elements.
	 * @param objDiffCalc An object that calculates the difference between
	 *            collection elements.
	 * @return The difference collection build by objDiffCalc.
	 */
	public Collection calcDiff(Collection lhs, Collection rhs, Comparator comparator, ObjectDiffCalculator objDiffCalc) {
		// Raw variant: each element is its own key, so the comparator compares elements directly.
		return this.calcDiff(lhs, rhs, this.objectAsKey(), this.objectAsKey(), comparator, objDiffCalc);
	}
	
	/**
	 * Returns an object key builder, which uses the object itself as key object.
	 * 
	 * @return The key builder object.
	 */
	public KeyBuilder<Object, Object> objectAsKey() {
		// Shared stateless instance.
		return OBJ_IDENT_KEY_BUILDER;
	}
	
	private static final KeyBuilder<Object, Object> OBJ_IDENT_KEY_BUILDER = new KeyBuilder<Object, Object>() {
		@Override
		public Object getKey(Object value) {
			return value;
		}
	};
	
	/**
	 * Compares arbitrary objects T using a comparator and key builder.
	 */
	private class KeyBasedComparator<T, K> implements Comparator<T> {
		
		private KeyBuilder<T, K> keyBuilder;
		private Comparator<K> keyComparator;
		
		/**
		 * Constructs a new object.
		 * 
		 * @param keyBuilder key builder object to create a key for an object.
		 * @param keyComparator comparator for the key objects.
		 */
		public KeyBasedComparator(KeyBuilder<T, K> keyBuilder, Comparator<K> keyComparator) {
			super();
			this.keyBuilder = keyBuilder;
			this.keyComparator = keyComparator;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(T o1, T o2) {
			return this.keyComparator.compare(this.keyBuilder.getKey(o1), this.keyBuilder.getKey(o2));
		}
	}
	
}
