/*
 * Runnable base that redeclares run() as abstract for subclasses in this package.
 */
package com.lanmezo.universal.media;

abstract class MediaRunnable implements Runnable {

    @Override
    public abstract void run();
}
