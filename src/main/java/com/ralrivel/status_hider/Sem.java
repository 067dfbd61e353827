package com.ralrivel.status_hider;

import java.util.concurrent.Semaphore;

/**
 * Semaphore holder.
 */
public class Sem {

    /**
     * Single-permit lock; no permit is available while the country ranges are loading.
     */
    public static final Semaphore LOCK = new Semaphore(1);

}
