package com.welnelin.flashify.backup;

import java.util.List;

/**
 * Delivers a comparison on the handler thread. The callback is chosen only by which list is
 * larger.
 */
class CompareTask implements Runnable {
    final AbstractBackupper owner;
    final List before;
    final List after;
    final List changed;

    CompareTask(AbstractBackupper backupper, List before, List after, List changed) {
        this.owner = backupper;
        this.before = before;
        this.after = after;
        this.changed = changed;
    }

    @Override
    public void run() {
        if (this.owner.comparisonListener != null) {
            // A larger before calls onBackupsRefreshed, a smaller one onBackupsRemoved, and equal
            // sizes onBackupsChanged. Nothing happens when no listener is set.
            if (this.before.size() > this.after.size()) {
                this.owner.comparisonListener.onBackupsRefreshed(this.changed);
            } else if (this.before.size() < this.after.size()) {
                this.owner.comparisonListener.onBackupsRemoved(this.changed);
            } else {
                this.owner.comparisonListener.onBackupsChanged(this.changed);
            }
        }
    }
}
