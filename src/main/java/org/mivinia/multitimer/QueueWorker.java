/*
 * MultiTimerBase owns the shared state: saveQueue, which doubles as the lock and wait monitor,
 * plus currentSave and the saveWorkerRunning flag. The worker hands out a new save only while
 * currentSave is null. Something else must clear currentSave and notify on saveQueue before the
 * next save starts. Clearing saveWorkerRunning and then notifying ends the thread.
 */
package org.mivinia.multitimer;

/**
 * Background loop that takes queued saves one at a time and runs each on the UI thread. All queue
 * access happens under the saveQueue lock.
 */
public final class QueueWorker implements Runnable {
    public final MultiTimerBase base;

    public QueueWorker(MultiTimerBase base) {
        this.base = base;
    }

    @Override
    public final void run() {
        MultiTimerBase timerBase = base;
        synchronized (timerBase.saveQueue) {
            while (timerBase.saveWorkerRunning) {
                boolean canProcessCurrentSave = false;
                try {
                    do {
                        // Waits while a save is still in progress or the queue is empty. wait
                        // releases the lock so that producers can add entries meanwhile.
                        if (timerBase.currentSave == null && timerBase.saveQueue.size() != 0) {
                            canProcessCurrentSave = true;
                            break;
                        }
                        timerBase.saveQueue.wait();
                    } while (timerBase.saveWorkerRunning);
                    // Reached when saveWorkerRunning turned false while waiting, which ends the thread.
                    if (!canProcessCurrentSave) {
                        return;
                    }
                } catch (InterruptedException e) {
                }
                if (timerBase.saveQueue.size() > 0) {
                    // Takes the entry at the highest index, not the first one.
                    timerBase.currentSave = (MultiTimerBase.QueuedTimerSave) timerBase.saveQueue.remove(timerBase.saveQueue.size() - 1);
                    timerBase.currentSave.timer.getTitlePrefixForLogging();
                    timerBase.saveQueue.size();
                    if (timerBase.currentSave != null) {
                        timerBase.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // currentSave is read again on the UI thread, and nothing runs if
                                // it has been cleared by then.
                                MultiTimerBase.QueuedTimerSave queuedTimerSave = timerBase.currentSave;
                                if (queuedTimerSave != null) {
                                    timerBase.runSave(queuedTimerSave.saveData);
                                }
                            }
                        });
                    }
                }
            }
            return;
        }
    }
}
