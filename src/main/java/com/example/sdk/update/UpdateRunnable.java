/*
 * Runs FirmwareUpdater.performUpdate on the thread start2 creates, discarding its result code.
 */
package com.example.sdk.update;

class UpdateRunnable implements Runnable{

    final FirmwareUpdater owner;
    UpdateRunnable(FirmwareUpdater updater) {
        owner = updater;
    }

    @Override
    public void run() {
        owner.performUpdate();
    }

}
