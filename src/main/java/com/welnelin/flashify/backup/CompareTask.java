package com.welnelin.flashify.backup;

import java.util.List;

/**
 * Delivers a comparison on the handler thread. The callback is chosen only by which list is
 * larger.
 */
class CompareTask implements Runnable {
    final AbstractBackupper owner;
    final List onlineList;
    final List localList;
    final List changed;

    CompareTask(AbstractBackupper backupper, List onlineList, List localList, List changed) {
        this.owner = backupper;
        this.onlineList = onlineList;
        this.localList = localList;
        this.changed = changed;
    }

    @Override
    public void run() {
        if (this.owner.comparisonListener != null) {
            // A larger online list calls onBackupsRefreshed, a smaller one onBackupsRemoved, and
            // equal sizes onBackupsChanged. Nothing happens when no listener is set.
            if (this.onlineList.size() > this.localList.size()) {
                this.owner.comparisonListener.onBackupsRefreshed(this.changed);
            } else if (this.onlineList.size() < this.localList.size()) {
                this.owner.comparisonListener.onBackupsRemoved(this.changed);
            } else {
                this.owner.comparisonListener.onBackupsChanged(this.changed);
            }
        }
    }
}
