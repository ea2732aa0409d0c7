/*
 * Stores a list of items for a subclass's run method, then runs it on the calling thread or starts
 * a new thread. Single-item overloads wrap the item in a one-element list.
 */
package com.norlania.intellicache.convert;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsAsyncTask<T> extends Thread{
    protected List<T> listOfItems;

    public void runSync(List<T> listOfT) {
        this.listOfItems = listOfT;
        this.run();
    }
    public void runSync(T t){
        this.listOfItems = new ArrayList<>();
        listOfItems.add(t);
        runSync(listOfItems);
    }

    public void runAsync(List<T> listOfT) {
        this.listOfItems = listOfT;
        // A Thread starts only once, so a second runAsync on the same instance throws
        // IllegalThreadStateException.
        this.start();
    }

    public void runAsync(T t){
        List<T> listOfT = new ArrayList<>();
        listOfT.add(t);
        runAsync(listOfT);
    }

}
