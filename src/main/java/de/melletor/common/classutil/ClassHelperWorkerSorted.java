/*
 * Overrides the worker's three factory methods with linked collections, so sets and maps the
 * inherited scanning code builds through them keep insertion order instead of hash order.
 */
package de.melletor.common.classutil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ClassHelperWorkerSorted extends ClassHelperWorker
{
	@Override
	public Set<Class<?>> createEmptyClassesSet()
	{
		return new LinkedHashSet<>();
	}

	@Override
	public Set<String> createEmptyStringSet()
	{
		return new LinkedHashSet<>();
	}


	@Override
	public Map<String,Set<String>> createEmptyMapOfSets()
	{
		// Duplicate-resource results then list resource names in the order they were first found
		// while walking the given class path elements.
		return new LinkedHashMap<>();
	}
}
