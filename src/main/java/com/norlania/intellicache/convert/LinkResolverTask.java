/*
 * Runs a list of link resolvers concurrently and reduces their callbacks to a single result for
 * its own listener. It registers itself as every resolver's listener, starts each one, and counts
 * the callbacks under a lock. The first success is passed on; if none succeeds, the last failure
 * is.
 */
package com.norlania.intellicache.convert;

public class LinkResolverTask extends AbsAsyncTask<SocialNetworkLinkResolver> implements OnLinkResolvedListener {

    private final Object SYNC_LOCK = new Object();
    private OnLinkResolvedListener listener;
    private int linksResolved=0;
    private int maxLinkResolver=0;
    private boolean completed = false;

    public LinkResolverTask(OnLinkResolvedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        if(listOfItems == null || listOfItems.size() == 0) {
            listener.onLinkResolved(false, null, null);
            return;
        }
        // The count is set before any resolver starts, so an early callback compares against the
        // full total. With three resolvers where only the third succeeds, the callbacks run
        // linksResolved to 1, 2, 3 and report once at 3.
        maxLinkResolver = listOfItems.size();
        for(SocialNetworkLinkResolver task: listOfItems){
            task.setOnLinkResolvedListener(this);
            task.resolveAsynchronously();
        }
    }

    // Reports the first successful result, or the last result once all resolvers failed
    @Override
    public synchronized void  onLinkResolved(boolean success, String url, String title) {
        synchronized (SYNC_LOCK){
            linksResolved++;
            if(!completed && ( success ||  linksResolved == maxLinkResolver)) {
                // completed stops later callbacks from reporting again after the first report.
                completed = true;
                listener.onLinkResolved(success, url, title);
            }


        }

    }
}
