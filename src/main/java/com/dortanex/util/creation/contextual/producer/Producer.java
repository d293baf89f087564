package com.dortanex.util.creation.contextual.producer;

/**
 * Produces the value of a {@link com.dortanex.util.creation.contextual.ContextuallySet} field.
 */
public interface Producer {
	/**
	 * @param type the declared type of the field
	 * @param contextValue the value found in the context, or null
	 */
	Object produce(Class<?> type, Object contextValue);
}
