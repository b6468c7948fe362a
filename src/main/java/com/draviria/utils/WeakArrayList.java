package com.draviria.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list holding its items by weak reference. Collected items are dropped from size() and
 * iteration.
 */
public class WeakArrayList<T> implements Iterable<T> {

	private final ArrayList<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

	public void add(T item) {
		items.add(new WeakReference<T>(item));
	}

	public void addAll(WeakArrayList<T> other) {
		for (T item : other) {
			add(item);
		}
	}

	/**
	 * Removes every entry identical to o, and collected ones.
	 */
	public void remove(Object o) {
		for (Iterator<WeakReference<T>> i = items.iterator(); i.hasNext(); ) {
			T item = i.next().get();
			if (item == null || item == o) {
				i.remove();
			}
		}
	}

	public int size() {
		remove(null);
		return items.size();
	}

	/**
	 * The item, or null once collected.
	 */
	public T get(int index) {
		return items.get(index).get();
	}

	/**
	 * Iterates over the items still alive when it is created.
	 */
	@Override
	public Iterator<T> iterator() {
		ArrayList<T> alive = new ArrayList<T>();
		for (WeakReference<T> ref : items) {
			T item = ref.get();
			if (item != null) {
				alive.add(item);
			}
		}
		return alive.iterator();
	}
}
