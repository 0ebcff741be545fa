/*
 * Notified once the recovery script file has been ensured.
 */
package com.welnelin.flashify.copy;

public interface UpdateListener {

    public void onFinished();
}
