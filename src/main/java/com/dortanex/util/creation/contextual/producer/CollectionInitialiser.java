package com.dortanex.util.creation.contextual.producer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A new, mutable collection of the field's type, holding the context value's elements if there
 * are any.
 */
public class CollectionInitialiser implements Producer {

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object produce(Class<?> type, Object contextValue) {
		Collection collection = type.isAssignableFrom(ArrayList.class) ? new ArrayList() : new LinkedHashSet();
		if (contextValue instanceof Collection) {
			collection.addAll((Collection) contextValue);
		}
		return collection;
	}
}
