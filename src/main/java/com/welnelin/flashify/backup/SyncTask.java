/*
 * Background sync started by startSync: when the network is up, it fetches the online list,
 * compares it with the cached one and then overwrites the cache. Offline, it does nothing.
 */
package com.welnelin.flashify.backup;

import com.welnelin.flashify.core.NetworkUtils;

import java.util.List;

class SyncTask implements Runnable {
    final AbstractBackupper owner;

    SyncTask(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        if (NetworkUtils.isNetworkConnected()) {
            List listBackups = this.owner.listBackups(false);
            List loadList = this.owner.loadList();
            System.out.println("Online: " + listBackups.size() + ", Local: " + loadList.size());
            // The comparison must run before saveList, since saving first would make both lists
            // identical.
            this.owner.compareLists(loadList, listBackups);
            this.owner.saveList(listBackups);
        }
    }
}
