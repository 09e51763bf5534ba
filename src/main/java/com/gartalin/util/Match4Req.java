package com.gartalin.util;

/** A request that can tell whether another request does the same work. */
public interface Match4Req {
    boolean matchs(WorkReq req);
}
