/*
 * Runs a subclass's run() over a list of items, either on the calling thread or on this thread
 * once started. The single-item overloads wrap the item in a new list first. A Thread can be
 * started only once, so each instance serves one runAsync call.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsAsyncTask<T> extends Thread {
	protected List<T> listOfItems;

	public void runSync(List<T> items) {
		this.listOfItems = items;
		this.run();
	}

	public void runSync(T item) {
		this.listOfItems = new ArrayList<>();
		this.listOfItems.add(item);
		runSync(this.listOfItems);
	}

	public void runAsync(List<T> items) {
		this.listOfItems = items;
		this.start();
	}

	public void runAsync(T item) {
		List<T> listOfItems = new ArrayList<>();
		listOfItems.add(item);
		this.runAsync(listOfItems);
	}
}
