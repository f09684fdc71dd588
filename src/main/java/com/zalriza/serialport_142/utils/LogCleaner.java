package com.zalriza.serialport_142.utils;

class LogCleaner extends Thread {
    final DebugLog owner;

    LogCleaner(final DebugLog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        super.run();
        // Runs the cleanup off the writing thread, then clears the flag so a later write can start
        // another.
        owner.deleteOldLogs();
        owner.cleaning = false;
    }
}
