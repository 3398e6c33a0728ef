package de.melletor.common.listdiff;

/**
 * Calculates the difference between two objects.
 * 
 * @param <X> Type of the left hand side object (oldValue).
 * @param <Y> Type of the right hand side object (newValue).
 * @param <R> Result type (the difference object).
 * 
 * @see ListDiffCalculator
 */
public interface ObjectDiffCalculator<X, Y, R> {

	/**
	 * Returns a diff object.
	 * 
	 * @param lhs
	 *            left hand side object (oldValue).
	 * @param rhs
	 *            right hand side object (newValue).
	 * @return The difference object.
	 */
	public R calcDiff(X lhs, Y rhs);

}
