/*
 * Background half of list loading, run on a new thread by setListeners: calls getRestoreList off
 * the handler thread, then posts the result as a ListDelivery.
 */
package com.welnelin.flashify.backup;

import java.util.List;

class ListLoader implements Runnable {
    final AbstractBackupper owner;

    ListLoader(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        List backups = this.owner.getRestoreList();
        this.owner.handler.post(new ListDelivery(this, backups));
    }
}
