/*
 * Makes sure /cache/recovery/openrecoveryscript exists, creating /cache and /cache/recovery first
 * when they are absent, all through shell commands on a background thread. Before each mkdir or
 * touch, a_2.e is consulted for the parent, and a_2.a is given "rw" when it returns "ro".
 * onPostExecute calls finishUpdate, which closes the optional progressDialog and then notifies the
 * listener without any success value.
 */
package com.welnelin.flashify.copy;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.core.ShellFiles;
import com.d.a.a_2;

import java.io.File;

public class UpdateCommandsTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private UpdateListener listener;
    private g progressDialog;
    /**
     * When false, no dialog is created and progressDialog stays null, which is why finishUpdate
     * checks it.
     */
    private boolean showDialog;

    public UpdateCommandsTask(UpdateListener listener, Activity context, boolean showDialog) {
        this.listener = listener;
        this.context = context;
        this.showDialog = showDialog;
    }

    public Void ensureScriptFile(Void... nothing) {
        File root = new File("/");

        File cache = new File(root, "cache");
        File recovery = new File(cache, "recovery");
        File scriptFile = new File(recovery, "openrecoveryscript");

        // Make sure /cache/recovery/openrecoveryscript exists
        if (!ShellFiles.fileExists(cache)) {
            try {
                if (a_2.e(root.getAbsolutePath()).equals("ro")) {
                    a_2.a(root.getAbsolutePath(), "rw");
                }
                ShellCommand.runCommand("mkdir /cache");
                // Given "ro" after the mkdir whether or not it was changed before; an exception
                // above skips both the mkdir and this call.
                a_2.a(root.getAbsolutePath(), "ro");
            } catch (Exception ignored) {
            }
        }
        if (!ShellFiles.fileExists(recovery)) {
            try {
                if (a_2.e(cache.getAbsolutePath()).equals("ro")) {
                    a_2.a(cache.getAbsolutePath(), "rw");
                }
            } catch (Exception ignored) {
            }
            // This mkdir is outside the try, so it is attempted even if the a_2 calls throw.
            ShellCommand.runCommand("mkdir " + recovery.getAbsolutePath());
        }
        // The script file is checked twice: the first check only decides whether /cache/recovery
        // gets "rw", the second creates the file with touch.
        if (!ShellFiles.fileExists(scriptFile)) {
            try {
                if (a_2.e(recovery.getAbsolutePath()).equals("ro")) {
                    a_2.a(recovery.getAbsolutePath(), "rw");
                }
            } catch (Exception ignored) {
            }
        }
        if (!ShellFiles.fileExists(scriptFile)) {
            ShellCommand.runCommand("touch " + scriptFile.getAbsolutePath());
        }
        return null;
    }

    protected void finishUpdate(Void nothing) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public Void doInBackground(Void... paths) {
        return ensureScriptFile(paths);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishUpdate(result);
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            progressDialog = new h(context)
                    .a(true, 0)
                    .b("Updating commands...")
                    .c();
        }
    }
}
