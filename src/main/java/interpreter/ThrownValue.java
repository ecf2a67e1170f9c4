/*
 * Unchecked exception that carries any interpreter value, read back through getValue.
 */
package interpreter;

public final class ThrownValue extends RuntimeException {
	private Object value;

	public ThrownValue(final Object x){
		value = x;
	}

	public final Object getValue(){
		return value;
	}
}
