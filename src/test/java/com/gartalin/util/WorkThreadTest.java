/*
 * Checks that WorkThread runs queued requests one at a time on its own thread, counts both running
 * and queued requests as duplicates, and drops its queue on exit. Req logs its start, with the
 * thread name, and its end; request "a" waits on mGate for up to 5 s so a test can keep the worker
 * busy.
 */
package com.gartalin.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkThreadTest {
    final List<String> mLog = new ArrayList<String>();
    final CountDownLatch mGate = new CountDownLatch(1);

    class Req implements WorkReq, Match4Req {
        final String mKey;
        Req(String key) { mKey = key; }
        public void execute() {
            synchronized (mLog) { mLog.add("start " + mKey + " " + Thread.currentThread().getName()); }
            if (mKey.equals("a")) {
                try { mGate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            synchronized (mLog) { mLog.add("end " + mKey); }
        }
        public void cancel() { }
        /**
         * Two requests match when both are Req with equal keys, so a new Req("a") finds the one
         * running.
         */
        public boolean matchs(WorkReq r) { return r instanceof Req && ((Req) r).mKey.equals(mKey); }
    }

    @Test
    public void runsInOrderAndFindsDuplicates() throws Exception {
        WorkThread t = new WorkThread();
        t.start();
        t.addReq(new Req("a"));
        t.addReq(new Req("b"));
        while (mLog.isEmpty()) Thread.sleep(5);
        // Once "start a" is logged, a is executing and b waits in the queue; both count as
        // duplicates.
        assertTrue(t.isDuplicateWorking(new Req("a"))); // running
        assertTrue(t.isDuplicateWorking(new Req("b"))); // queued
        assertFalse(t.isDuplicateWorking(new Req("c")));
        mGate.countDown();
        while (t.isDuplicateWorking(new Req("b"))) Thread.sleep(5);
        // b runs only after a ends, both on the thread named WorkThread.
        assertEquals("[start a WorkThread, end a, start b WorkThread, end b]", mLog.toString());
        t.exit();
        t.join(2000);
        assertFalse(t.isAlive());
    }

    @Test
    public void exitDropsQueuedRequests() throws Exception {
        WorkThread t = new WorkThread();
        t.start();
        t.addReq(new Req("a"));
        t.addReq(new Req("b"));
        while (mLog.isEmpty()) Thread.sleep(5);
        // exit while a blocks on the gate: a finishes once the gate opens, but b never starts.
        t.exit();
        mGate.countDown();
        t.join(2000);
        assertFalse(t.isAlive());
        assertEquals("[start a WorkThread, end a]", mLog.toString());
    }
}
