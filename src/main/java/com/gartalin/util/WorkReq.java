package com.gartalin.util;

/** A piece of work run on the WorkThread. */
public interface WorkReq {
    void execute();

    /** Asks the request to stop early; how (or whether) it stops is up to the request. */
    void cancel();
}
