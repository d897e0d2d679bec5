package za.co.selvevo.connect.ghana.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadPools {

    private ThreadPools() {
    }

    /**
     * Makes the threads that run work off the caller's thread.
     */
    public static ThreadFactory factory() {
        return Executors.defaultThreadFactory();
    }
}
