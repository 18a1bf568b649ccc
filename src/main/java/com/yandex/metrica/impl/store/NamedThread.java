/*
 * isRunning turns false once the thread is interrupted, so an interrupt ends a loop that tests it.
 */
package com.yandex.metrica.impl.store;

/**
 * A thread with a name, whose loop goes on while isRunning().
 */
class NamedThread extends Thread {

    NamedThread(String name) {
        super(name);
    }

    boolean isRunning() {
        return !isInterrupted();
    }
}
