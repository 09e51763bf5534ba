package com.gartalin.util;

import java.util.LinkedList;

/**
 * Runs queued requests one at a time, in the order they were added, on its own thread.
 */
public class WorkThread extends Thread {
    private final LinkedList<WorkReq> mQueue = new LinkedList<WorkReq>();
    private WorkReq mRunning;
    private boolean mExit = false;

    public WorkThread() {
        super("WorkThread");
    }

    public synchronized void addReq(WorkReq req) {
        mQueue.add(req);
        notifyAll();
    }

    /**
     * Whether a queued or running request does the same work as req. A request that implements
     * Match4Req decides by matchs(); any other matches only itself.
     */
    public synchronized boolean isDuplicateWorking(WorkReq req) {
        if (matches(mRunning, req)) {
            return true;
        }
        for (WorkReq r : mQueue) {
            if (matches(r, req)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(WorkReq r, WorkReq req) {
        if (r instanceof Match4Req) {
            return ((Match4Req) r).matchs(req);
        }
        return r != null && r == req;
    }

    /** Drops the queue, cancels the running request and ends the thread once it returns. */
    public synchronized void exit() {
        mExit = true;
        mQueue.clear();
        if (mRunning != null) {
            mRunning.cancel();
        }
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            WorkReq req;
            synchronized (this) {
                mRunning = null;
                while (!mExit && mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mExit) {
                    return;
                }
                req = mQueue.removeFirst();
                mRunning = req;
            }
            req.execute();
        }
    }
}
