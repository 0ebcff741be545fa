/*
 * Handler-side half of list loading: hands the list that ListLoader fetched to listCallback. The
 * callback is read at delivery time, so one cleared in the meantime gets nothing.
 */
package com.welnelin.flashify.backup;

import java.util.List;

class ListDelivery implements Runnable {
    final ListLoader owner;
    final List backups;

    ListDelivery(ListLoader listLoader, List backups) {
        this.owner = listLoader;
        this.backups = backups;
    }

    @Override
    public void run() {
        if (this.owner.owner.listCallback != null) {
            this.owner.owner.listCallback.onBackupsLoaded(backups);
        }
    }
}
