/*
 * Static helpers for building, filtering, comparing and combining collections, maps and
 * Properties. Most methods copy into a new ArrayList, LinkedHashSet or LinkedHashMap, so results
 * keep encounter order. removeAt, which deletes through the collection's own iterator, and
 * putAllProperties, which writes into its target, change their inputs. getRange returns a live
 * subList view for List input. The Collection union, intersection, findExtras and getMissing drop
 * duplicates, while the List union keeps them. orderDiffersAt drives containsInOrder, count drives
 * containsEachExactlyOnce, and indexOfDuplicate drives containsNoDuplicate.
 */
package com.soltator.util.collections;

import com.soltator.util.condition.Condition;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class CollectionsUtils {

	
	public static <T> ArrayList<T> makeArrayList(T... items) {
		ArrayList<T> result = new ArrayList<T>();
		for (T item : items)
			result.add(item);
		return result;
	}
	
	public static <T> HashSet<T> makeHashSet(T... items) {
		HashSet<T> result = new HashSet<T>();
		for (T item : items)
			result.add(item);
		return result;
	}
	
	/**
	 * The first pair is a separate parameter, so at least one entry is always given; a repeated
	 * key keeps its first position but takes the last value.
	 */
	public static <K,V> Map<K,V> makeMap(Pair<K,V> first, Pair<K,V>... rest) {
		Map<K,V> result = new LinkedHashMap();
		result.put(first.key, first.val);
		for (Pair<K,V> pair : rest) {
			result.put(pair.key, pair.val);
		}
		return result;
	}
	
	public static <K,V> Pair<K,V> pair(K key, V val) {
		return new Pair(key, val);
	}
	
	/**
	 * Pair does not override equals or hashCode, so two pairs with equal contents are still
	 * distinct as set elements or map keys.
	 */
	public static class Pair<K,V> implements Serializable {
		private static final long serialVersionUID = -4253643903493750379L;
		public final K key;
		public final V val;
		public Pair(K key, V val) {
			this.key = key;
			this.val = val;
		}
		@Override
		public String toString() {
			return key+"="+val;
		}
	}

	/**
	 * Properties is a Hashtable, so a null key or value throws NullPointerException, and a
	 * non-String value reads as null through getProperty.
	 */
	public static Properties makeSingletonProperties(String key, Object val) {
		Properties result = new Properties();
		result.put(key, val);
		return result;
	}
	
	public static <V> Properties makeProperties(Pair<String,V> first, Pair<String,V>... rest) {
		Properties result = new Properties();
		result.put(first.key, first.val);
		for (Pair<String,V> pair : rest) {
			result.put(pair.key, pair.val);
		}
		return result;
	}
	
	public static void putAllProperties(Properties from, Properties to) {
		// propertyNames also walks the defaults of from, so inherited values are copied into to as
		// ordinary entries and overwrite existing ones.
		for (Enumeration<?> propNames = from.propertyNames(); propNames.hasMoreElements(); ) {
			String propName = (String) propNames.nextElement();
			to.setProperty(propName, from.getProperty(propName));
		}
	}
	
	public static <T> List<T> filter(Iterable<? extends T> list, Condition.ParametrisedCondition<T> filter) {
		List<T> result = new ArrayList<T>();
		for (T t : list) {
			if (filter.evaluate(t))
				result.add(t);
		}
		return result;
	}
	
	/**
	 * The condition sees only keys; each kept entry carries its value unchanged.
	 */
	public static <T,V> Map<T,V> filter(Map<? extends T,V> map, Condition.ParametrisedCondition<T> filter) {
		Map<T,V> result = new LinkedHashMap<T,V>();
		for (Map.Entry<? extends T,V> entry : map.entrySet()) {
			if (filter.evaluate(entry.getKey()))
				result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	
	/**
	 * Unboxing a null element throws NullPointerException; order follows iteration, e.g. [3, 1]
	 * gives {3, 1}.
	 */
	public static int[] toIntArray(Collection<Integer> indices) {
		int[] indicesUnboxed = new int[indices.size()];
		int i = 0;
		for (Integer e : indices) {
			indicesUnboxed[i++] = e.intValue();
		}
		return indicesUnboxed;
	}

	public static <T> T getAt(Iterator<T> iterator, int i) {
		// Skips i elements and returns the next, so i=0 yields the first; a negative i skips
		// nothing and also yields the first element. A short iterator throws
		// NoSuchElementException.
		while (i-- > 0) {
			iterator.next();
		}
		return iterator.next();
	}
	
	public static <T> T getAt(Iterable<T> iterable, int i) {
		// Lists use direct get, which rejects a negative index, whereas other iterables walk the
		// iterator.
		if (iterable instanceof List) {
			return ((List<T>)iterable).get(i);
		} else {
			return getAt(iterable.iterator(), i);
		}
	}
	
	/**
	 * Walks the whole collection; the result is null both for an empty collection and for one
	 * whose last element is null.
	 */
	public static <T> T getLast(Collection<T> col) {
		T result = null;
		for (T val : col) {
			result = val;
		}
		return result;
	}

	/**
	 * Example: a set iterating a, b, c, d with range 1 to 3 yields [b, c]. For non-List input,
	 * fromIndex above toIndex yields an empty list, whereas subList throws.
	 */
	public static <T> Collection<T> getRange(Collection<T> iterable, int fromIndex, int toIndex) {
		if (iterable instanceof List) {
			return ((List<T>)iterable).subList(fromIndex, toIndex);
		} else {
			List<T> result = new ArrayList<T>();
			Iterator<T> iterator = iterable.iterator();
			for (int i = 0; i < fromIndex; i++) {
				iterator.next();
			}
			for (int i = fromIndex; i < toIndex; i++) {
				result.add(iterator.next());
			}
			return result;
		}
	}

	/**
	 * Works on any collection whose iterator supports remove; index 2 on [a, b, c] skips a and b
	 * and removes c.
	 */
	public static <T> T removeAt(Collection<T> col, int index) {
		if (index < 0) throw new IndexOutOfBoundsException("Index "+index+" must be >= 0");
		
		Iterator<T> iterator = col.iterator();
		try {
			for (int i = 0; i < index; i++) {
				iterator.next();
			}
			T result = iterator.next();
			iterator.remove();
			return result;
			
		} catch (NoSuchElementException e) {
			// Running off the end is reported as IndexOutOfBoundsException, with the collection's
			// contents in the message.
			throw new IndexOutOfBoundsException("Index "+index+" larger than collection size "+col);
		}
	}

	public static boolean containsAny(Collection<?> col, Collection<?> contenders) {
		// A Set is used as-is with its own equality; other collections are copied into a HashSet
		// for hashed lookups.
		Set<?> set = col instanceof Set ? (Set<?>)col : new HashSet<Object>(col);
		for (Object contender : contenders) {
			if (set.contains(contender)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Concatenation keeps duplicates: [a, b] and [b] give [a, b, b]; the Collection overload below
	 * would give [a, b].
	 */
	public static <T> List<T> union(List<? extends T> col1, List<? extends T> col2, List<? extends T>... cols) {
		List<T> result = new ArrayList<T>();
		result.addAll(col1);
		result.addAll(col2);
		for (List<? extends T> col : cols) {
			result.addAll(col);
		}
		return result;
	}

	public static <T> Collection<T> union(Collection<? extends T> col1, Collection<? extends T> col2, Collection<? extends T>... cols) {
		Set<T> result = new LinkedHashSet<T>();
		result.addAll(col1);
		result.addAll(col2);
		for (Collection<? extends T> col : cols) {
			result.addAll(col);
		}
		return result;
	}

	public static <T> Collection<T> unionOfCollectionOfCollections(Collection<? extends Collection<? extends T>> cols) {
		Set<T> result = new LinkedHashSet<T>();
		for (Collection<? extends T> col: cols) {
			result.addAll(col);
		}
		return result;
	}

	public static <T> Collection<T> intersection(Collection<? extends T> col1, Collection<? extends T> col2, Collection<? extends T>... cols) {
		// Order follows col1: [c, a, b] with [b, c] gives [c, b].
		Set<T> result = new LinkedHashSet<T>();
		result.addAll(col1);
		result.retainAll(col2);
		for (Collection<? extends T> col : cols) {
			result.retainAll(col);
		}
		return result;
	}

	/**
	 * Does <tt>list</tt> contain <tt>expectedOrder</tt> vals in the given order?
	 * E.g. <tt>containsInOrder( ["a", "b"], ["a", "c", "b"]) == true</tt>
	 * but <tt>containsInOrder( ["a", "b"], ["b", "c", "a"]) == false</tt>.
	 */
	public static boolean containsInOrder(List<?> expectedOrder, List<?> list) {
		if (orderDiffersAt(expectedOrder, list) == -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Extra values in data are allowed and an empty expectedVals returns true; each check rescans
	 * data through count.
	 */
	public static <T> boolean containsEachExactlyOnce(Collection<? extends T> expectedVals, Collection<? extends T> data) {
		for (T val : expectedVals) {
			if (count(data, val) != 1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Where does <tt>list</tt> differ from <tt>expectedOrder</tt>?
	 * E.g. <tt>orderDiffersAt( ["a", "b"], ["a", "c", "b"]) == -1</tt>
	 * since the list contains them in the expected order [a,b].
	 * <p>
	 * However <tt>orderDiffersAt( ["a", "b"], ["b", "c", "a"]) == 1</tt>
	 * because the 2nd element of <tt>expectedOrder</tt> is not found after the 1st.
	 * <p>
	 * If <tt>list</tt> doesn't contain all of the values of <tt>expectedOrder</tt>,
	 * in order, then returns the position in <tt>expectedOrder</tt> of the first missing
	 * element.
	 */
	public static int orderDiffersAt(List<?> expectedOrder, List<?> list) {
		// One iterator over list is shared across all expected values, so each match must come
		// after the previous one. Trace for [a, b] against [b, c, a]: a is found after skipping b
		// and c (count becomes 1), then the iterator is exhausted and 1 is returned. A repeated
		// expected value needs its own occurrence: [a, a] against [a] returns 1.
		int count = 0;
		Iterator<?> iterForList = list.iterator();
		Iterator<?> iterForExpected = expectedOrder.iterator();
		
		while (iterForExpected.hasNext()) {
			Object expectedVal = iterForExpected.next();
			
			boolean found = false;
			while (iterForList.hasNext()) {
				Object contender = iterForList.next();
				// Null-safe equality, so a null expected value matches only a null element.
				if ((contender != null) ? contender.equals(expectedVal) : (expectedVal == null)) {
					found = true;
					break;
				}
				// else carry on looking
			}
			
			if (!found)
				return count;
			
			count++;
		}
		
		return -1;
	}
	
	public static <K,V> Map<K,V> unmodifiableCopy(Map<? extends K,? extends V> map) {
		// The copy is shallow: later changes to the source are not seen, but elements are shared.
		return Collections.unmodifiableMap(new LinkedHashMap<K,V>(map));
	}
	
	public static <T> List<T> unmodifiableCopy(List<? extends T> c) {
		return Collections.unmodifiableList(new ArrayList<T>(c));
	}
	
	public static <T> Set<T> unmodifiableCopy(Set<? extends T> c) {
		return Collections.unmodifiableSet(new LinkedHashSet<T>(c));
	}
	
	public static <T> Collection<T> unmodifiableCopy(Collection<? extends T> c) {
		// Overloads are chosen by static type, so a Set passed as a Collection is routed here to
		// keep set semantics; anything else becomes a list that keeps duplicates.
		if (c instanceof Set) return unmodifiableCopy((Set<? extends T>)c);
		else return Collections.unmodifiableList(new ArrayList<T>(c));
	}
	
	public static boolean hasOverlap(Collection<?>... cols) {
		// The running set holds every element of earlier collections; removeAll only changes it
		// when it returns true, and then the method returns at once. Example: [a], [b], [a, c]
		// hits on a. Repeats inside a single collection do not count.
		Set<Object> result = new HashSet<Object>();
		for (Collection<?> col : cols) {
			if (result.removeAll(col))
				return true;
			result.addAll(col);
		}
		return false;
	}
	
	public static <T> Collection<T> findExtras(Collection<? extends T> col, Collection<? extends T> col2) {
		// Keeps the elements of col absent from col2, deduplicated, in col's order and read-only;
		// getMissing computes the same but returns it modifiable.
		Set<T> result = new LinkedHashSet<T>(col);
		result.removeAll(col2);
		return Collections.unmodifiableSet(result);
	}
	
	public static boolean hasDuplicates(Collection<?> col) {
		if (col.size() != new HashSet<Object>(col).size()) {
			return true;
		}
		return false;
	}

	/**
	 * One Random serves all calls; an empty input makes nextInt(0) throw IllegalArgumentException.
	 */
	private static Random prng = new Random();
	
	public static <T> T getRandomElement(List<T> list) {
		int i = prng.nextInt(list.size());
		return list.get(i);
	}
	
	public static <T> T getRandomElement(Collection<T> col) {
		int i = prng.nextInt(col.size());
		// toArray copies the whole collection on every call.
		return (T) col.toArray()[i];
	}
	
	/**
	 * @return elements missing from <tt>col2</tt>.
	 */
	public static <T> Collection<T> getMissing(Collection<? extends T> col1, Collection<? extends T> col2) {
		Collection<T> result = new LinkedHashSet<T>(col1);
		result.removeAll(col2);
		return result;
	}

	/**
	 * @return number of times that <tt>expected</tt> appears within <tt>col</tt>.
	 */
	public static <T> int count(Collection<? extends T> col, T expected) {
		int count = 0;
		for (T element : col) {
			if ((expected != null) ? expected.equals(element) : (element == null)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Holds no entries: lookups return empty lists, null, -1 or 0, and removeAll and
	 * removeLast(key, value) report no change. The other mutators throw
	 * UnsupportedOperationException.
	 */
	static class EmptyKeyValuePairList<K, V> extends AbstractList<KeyValuePair<K, V>> implements KeyValuePairList<K, V> {
		@Override
		public KeyValuePair<K, V> get(int index) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public void add(int index, K key, V value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(K key, V value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<K> findKeysOf(V value) {
			return Collections.emptyList();
		}

		@Override
		public List<V> getAll(K key) {
			return Collections.emptyList();
		}

		@Override
		public List<Integer> getAllIndices(K key) {
			return Collections.emptyList();
		}

		@Override
		public V getFirst(K key) {
			return null;
		}
		
		@Override
		public int getFirstIndex(K key) {
			return -1;
		}
		
		@Override
		public V getLast(K key) {
			return null;
		}
		
		@Override
		public int getLastIndex(K key) {
			return -1;
		}
		
		@Override
		public List<K> keys() {
			return Collections.emptyList();
		}
		
		@Override
		public List<V> values() {
			return Collections.emptyList();
		}
		
		@Override
		public int removeAll(K key, V value) {
			return 0;
		}
		
		@Override
		public int removeAll(K key) {
			return 0;
		}
		@Override
		public boolean removeFirst(K key, V value) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public V removeFirst(K key) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean removeLast(K key, V value) {
			return false;
		}
		
		@Override
		public V removeLast(K key) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void replaceAtEnd(K key, V value) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals) {
			throw new UnsupportedOperationException();
		}
	}

	public static <K, V> KeyValuePairList<K, V> emptyKeyValuePairList() {
		// Each call creates a new instance.
		return new EmptyKeyValuePairList<K, V>();
	}
	
	public static boolean containsNoDuplicate(Collection<?> col) {

		if( -1 == indexOfDuplicate( col ) )
			return true;
		else
			return false;
		
	}
	
	/**
	 * Returns the position of the first repeat, e.g. [a, b, a] gives 2. index equals the position
	 * because the loop returns before skipping its increment.
	 */
	public static int indexOfDuplicate(Collection<?> col) {
	
		Collection<Object> seen = new HashSet<Object>();
		int index = 0;
		for( Object element : col ) {
			if( seen.contains(element) )
				return index;
			else {
				seen.add(element);
				index++;
			}
		}
		return -1;

	}
	
	/**
	 * Each repeated value appears once, in the order of its second occurrence: [a, b, b, a, b]
	 * gives [b, a].
	 */
	public static <T> Collection<T> findDuplicates(Collection<T> col) {
		Collection<T> duplicates = new LinkedHashSet<T>();
		Collection<T> seen = new HashSet<T>();
		for (T element : col) {
			if (!seen.add(element)) {
				duplicates.add(element);
			}
		}
		return duplicates;
	}

	public static <T> boolean collectionEquals(Collection<? extends T> col1, Collection<? extends T> col2) {
		// Multiplicities are ignored beyond the size check: [a, a, b] and [a, b, b] compare equal.
		if (col1.size() != col2.size()) {
			return false;
		} else {
			return new LinkedHashSet<T>(col1).equals(new LinkedHashSet<T>(col2));
		}
	}

	/**
	 * Returns null for an empty collection; ties keep the earliest element because only a strictly
	 * greater value replaces it.
	 */
	public static <T extends Comparable<T>> T max(Collection<T> col) {
		T result = null;
		for (T val : col) {
			if ((result == null) || (val.compareTo(result) > 0)) {
				result = val;
			}
		}
		return result;
	}
}
