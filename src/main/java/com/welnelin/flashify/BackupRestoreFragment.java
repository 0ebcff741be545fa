/*
 * Shows the running kernel and recovery, lets the user back either one up to one of the four
 * destinations offered as radio buttons, and lists existing backups in two groups keyed "boot" and
 * "recovery", each row with restore and delete actions. onCreateView fills two label-keyed maps,
 * entryGroups and titleViews, which addEntry, removeEntry and updateEntrySummary use to find a
 * backup's list and heading. The backupper callbacks drive those methods. A backup whose
 * destination still needs a login is kept in pendingBackup with needsLogin set. onLoggedIn replays
 * it, and it is saved and restored with the fragment's state. A restore must pass a daily-count
 * check, a premium check and a partition check before its confirmation dialog appears.
 */
package com.welnelin.flashify;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.backup.AbstractBackupper;
import com.welnelin.flashify.backup.BackupInfo;
import com.welnelin.flashify.backup.ComparisonListener;
import com.welnelin.flashify.backup.ListCallback;
import com.welnelin.flashify.backup.LoginListener;
import com.welnelin.flashify.backup.ResultListener;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.core.AppUtils;
import com.welnelin.flashify.core.ActivityUtils;
import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.Flasher;
import com.welnelin.flashify.core.KernelVersion;
import com.welnelin.flashify.core.RecoveryInfo;
import com.welnelin.flashify.core.ResultCallback;
import com.welnelin.flashify.model.StringHolder;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the three backup listener interfaces so the fragment can register itself on a
 * backupper with setListeners(this, this).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BackupRestoreFragment extends Fragment implements ComparisonListener, ListCallback,
        LoginListener {

    private View rootView;
    private TextView kernelText, recoveryText;

    /**
     * Both maps hold only the keys "boot" and "recovery", put in onCreateView, so any BackupInfo
     * passed to the entry methods must carry one of those labels.
     */
    private Map<String, ViewGroup> entryGroups;
    private Map<String, View> titleViews;

    /**
     * Re-reads the recovery info whenever a result arrives and ignores background notifications.
     */
    private ResultCallback dataListener = new ResultCallback() {
        @Override
        public void onResult(StringHolder result) {
            refreshRecoveryInfo();
        }

        @Override
        public void onBackground() {
        }
    };


    /**
     * needsLogin and pendingBackup are set together when the chosen destination was not available.
     * onLoggedIn then replays the backup through replayPendingBackup.
     */
    protected boolean needsLogin;
    /**
     * Written under the "backup" key in onSaveInstanceState and read back in onViewStateRestored.
     * BackupInfo must therefore be Serializable. The OK button of statusListener's dialog and
     * errorListener's login branch set it back to null.
     */
    BackupInfo pendingBackup;

    /**
     * Cuts everything up to and including the first '-' after "Linux version". For example, "Linux
     * version 3.4.0-perf-g12" becomes "perf-g12". If the marker or a later '-' is missing, the
     * input comes back unchanged.
     */
    private CharSequence stripKernelVersion(CharSequence in) {
        String str = in.toString();
        int index = str.indexOf("Linux version");
        if (index != -1) {
            index = str.indexOf('-', index);
            if (index != -1) {
                in = str.substring(index + 1);
            }
        }
        return in;
    }

    /**
     * Finds the row in the label's group whose title text equals the backup's path and rewrites
     * its summary as size plus age. It stops at the first match. If no row matches, nothing
     * changes and no row is added.
     */
    private void updateEntrySummary(BackupInfo backupInfo) {
        ViewGroup entryGroup = entryGroups.get(backupInfo.label);
        for (int i = 0; i < entryGroup.getChildCount(); i++) {
            View entry = entryGroup.getChildAt(i);
            TextView nameView = entry.findViewById(R.id.title);
            if (nameView.getText().equals(backupInfo.path)) {
                TextView summaryView = entry.findViewById(R.id.summary);
                summaryView.setText(AppUtils.formatSize(backupInfo.size) + ", " +
                        AppUtils.getTimeAgo(backupInfo.timestamp));
                return;
            }
        }
    }

    /**
     * Builds one row per backup: restore and delete handlers, title and summary. An index of -1
     * appends the row, and any other index inserts it at that position. It returns early when the
     * fragment has no activity, because the inflater and backupper both need one.
     */
    final void addEntry(final BackupInfo backupInfo, int index) {
        if (getActivity() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View entryView = inflater.inflate(R.layout.layout_entry, null);

        // The BackupInfo tag is how removeEntry later finds this row with findViewWithTag.
        entryView.setTag(backupInfo);

        TextView titleText = entryView.findViewById(R.id.title);
        TextView summaryView = entryView.findViewById(R.id.summary);

        ImageView iconView = entryView.findViewById(R.id.icon);
        AbstractBackupper backupper = AbstractBackupper.getInstance(getActivity(),
                backupInfo.type);

        iconView.setImageResource(backupper.getIcon());

        View entry = entryView.findViewById(R.id.entry);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRestore(backupInfo);
            }
        });

        View delete = entryView.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeEntry(backupInfo);
            }
        });

        titleText.setText(backupInfo.path);
        summaryView.setText(AppUtils.formatSize(backupInfo.size) + ", "
                + AppUtils.getTimeAgo(backupInfo.timestamp));

        // The label picks the list: "boot" rows go under the kernel group and "recovery" rows
        // under the recovery group.
        ViewGroup entryGroup = entryGroups.get(backupInfo.label);
        if (index == -1) {
            entryGroup.addView(entryView);
        } else {
            // If the group starts below the root view's current height, the root view is scrolled
            // to the group's top before the row is inserted.
            if (entryGroup.getTop() > rootView.getHeight()) {
                rootView.scrollTo(0, entryGroup.getTop());
            }
            entryGroup.addView(entryView, index);
        }

        // Any group with a row shows its heading. removeEntry hides it again once the group's last
        // row is removed.
        titleViews.get(backupInfo.label).setVisibility(View.VISIBLE);
    }

    /**
     * One read of the recovery log is queued on App.executor. The text itself comes from a
     * separate direct read on the calling thread, and that read is skipped when the activity is
     * dead.
     */
    final void refreshRecoveryInfo() {
        App.executor.execute(new Thread() {
            @Override
            public void run() {
                RecoveryInfo.readRecoveryFromLog();
            }
        });
        if (ActivityUtils.isActivityDead(getActivity())) {
            return;
        }
        recoveryText.setText(RecoveryInfo.readRecoveryFromLog());
    }

    /**
     * The row is removed from the view first. The heading is hidden if the group is now empty, and
     * only then is the backupper for the backup's type asked to delete the stored backup.
     */
    private void removeEntry(BackupInfo backupInfo) {
        ViewGroup entryGroup = entryGroups.get(backupInfo.label);
        View toRemove = entryGroup.findViewWithTag(backupInfo);
        entryGroup.removeView(toRemove);

        if (entryGroup.getChildCount() == 0) {
            titleViews.get(backupInfo.label).setVisibility(View.GONE);
        }

        AbstractBackupper.getInstance(getActivity(), backupInfo.type).removeBackup(backupInfo);
    }

    /**
     * The type is "boot" or "recovery". After the partition check it opens a dialog with a name
     * field and destination radio buttons. The positive button maps the chosen button to a
     * destination number, asks for a login when needed and starts the backup with errorListener as
     * its result listener.
     */
    private void startBackup(final String type) {
        if (!Flasher.isPartitionAvailable(type)) {
            showPartitionMissing(type);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.prepare_backup, null);

        final View error = view.findViewById(R.id.clearCheckinMessage);
        final EditText editText = view.findViewById(R.id.editTextBackupName);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error view is shown while the name contains a '/' or '\', and hidden
                // otherwise.
                if (s.toString().contains("/") || s.toString().contains("\\")) {
                    error.setVisibility(View.VISIBLE);
                } else {
                    error.setVisibility(View.GONE);
                }
            }
        });
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error view strips both separators. In replaceAll, the Java literal
                // "\\\\" is the regex for one backslash, so "a/b\c" becomes "abc".
                editText.setText(editText.getText().toString()
                        .replaceAll("/", "").replaceAll("\\\\", ""));
                error.setVisibility(View.GONE);
            }
        });
        // The name is prefilled from the displayed recovery text, or from the displayed kernel
        // version after stripKernelVersion for any other type.
        if ("recovery".equals(type)) {
            editText.setText(recoveryText.getText());
        } else {
            editText.setText(stripKernelVersion(kernelText.getText()));
        }

        final RadioGroup group = view.findViewById(R.id.backupDestination);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
                App.context);

        // Backup destinations: 0 Dropbox, 1 Box, 2 SD card, 3 Drive
        final int defaultBackupType = defaultPrefs.getInt("backupType", 2);

        int checkedId;
        // Any stored value outside 0 to 3 falls through to the SD card button. A stored 7, for
        // example, preselects radioSdcard.
        switch (defaultBackupType) {
            case 1:
                checkedId = R.id.radioBox;
                break;
            case 0:
                checkedId = R.id.radioDropbox;
                break;
            case 3:
                checkedId = R.id.radioDrive;
                break;
            case 2:
            default:
                checkedId = R.id.radioSdcard;
                break;
        }
        // The event is sent when the dialog opens. It reports the stored default destination, not
        // the one the user finally picks.
        Analytics.sendEvent("Backup", "Backup " + type,
                AbstractBackupper.getInstance(getActivity(), defaultBackupType).getTitle(),
                (long) defaultBackupType);

        group.check(checkedId);

        // The title is formatted with "kernel" when the type is "boot", and with "recovery"
        // otherwise.
        new h(getActivity())
                .a(view, true)
                .a(String.format(App.context.getString(R.string.backup_current),
                        type.equals("boot") ? "kernel" : "recovery"))
                .c(R.string.back_it_up_)
                .e(R.string.maybe_not_)
                .b(true)
                .a(new b_2.b_2() {

                    @Override
                    public void onPositive(b_2 dialog) {
                        // Turns the checked radio button back into a destination number using the
                        // same 0 to 3 scheme. If the id matches no case, the stored default is
                        // kept.
                        RadioButton radioBtn = group.findViewById(
                                group.getCheckedRadioButtonId());

                        int backupType = defaultBackupType;

                        switch (radioBtn.getId()) {
                            case R.id.radioSdcard:
                                backupType = 2;
                                break;
                            case R.id.radioDropbox:
                                backupType = 0;
                                break;
                            case R.id.radioBox:
                                backupType = 1;
                                break;
                            case R.id.radioDrive:
                                backupType = 3;
                                break;
                        }

                        AbstractBackupper backupper = AbstractBackupper.getInstance(getActivity(),
                                backupType);

                        // A login is requested only when the destination is unavailable but
                        // online. The backup call that follows runs either way, and its result
                        // arrives at errorListener.
                        if (!backupper.isAvailable() && backupper.isOnline()) {
                            backupper.requestLogin();
                        }
                        backupper.backup(editText.getText().toString(), type, errorListener);

                        // If the destination is still unavailable, the backup is kept so
                        // onLoggedIn can retry it. replayPendingBackup replays it as backup(path,
                        // label), so the first two arguments must land in label and path.
                        if (!backupper.isAvailable() && backupper.isOnline()) {
                            pendingBackup = new BackupInfo(type, editText.getText().toString(), null,
                                    0, backupType);
                            needsLogin = true;
                        }
                    }
                })
                .b()
                .show();
    }

    private void showKernelInfo() {
        kernelText.setText(KernelVersion.getKernelVersion());
    }

    /**
     * Runs three gates in order, and each one shows its own dialog and returns: the daily limit,
     * premium-only destinations, and a missing partition. Only after these does it log analytics
     * and ask for confirmation. A user counts as premium only when MainActivity.premium is true
     * and App.premiumDisabled is false.
     */
    private void startRestore(final BackupInfo info) {
        // The limit blocks once the count reaches the numusages resource, not only when it goes
        // past it. If numusages were 3, a count of 3 already opens the limit dialog instead of
        // restoring.
        if ((!MainActivity.premium || App.premiumDisabled)
                && DailyCounter.getCount() >= getResources()
                .getInteger(R.integer.numusages)) {
            MainActivity.analyticsLabel = "Limit Restore "
                    + AbstractBackupper.getInstance(getActivity(), info.type).getTitle();
            new com.afollestad
                    .materialdialogs.b_2(
                    getActivity())
                    .b(R.string.limit_reached)
                    .a(R.string.this_app_has_a_daily_limit_of_3_flashes_you_can_unlock_the_limit_with_an_in_app_payment)
                    .c(R.string.premium_details,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AboutDialog.showPremiumDialog(getActivity());
                                }
                            })
                    .b(R.string.unlock_premium,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AboutDialog.unlockPremium(getActivity());
                                }
                            })
                    .a(R.string.nope,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .b();
            return;
        }
        // Box (1) and Drive (3) restores are premium only
        if ((info.type == 1
                || info.type == 3)
                && (!MainActivity.premium || App.premiumDisabled)) {
            MainActivity.analyticsLabel = "Restore "
                    + AbstractBackupper.getInstance(getActivity(),
                    info.type).getTitle() + " not allowed.";
            new b_2(getActivity())
                    .b(R.string.premium_feature)
                    .a(R.string.backups_using_box_is_for_premium_users_only_)
                    .c(R.string.premium_details,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AboutDialog.showPremiumDialog(getActivity());
                                }
                            })
                    .b(R.string.unlock_premium,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AboutDialog.unlockPremium(getActivity());
                                }
                            })
                    .a(R.string.no_thanks,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .b();
            return;
        }
        // The partition is checked by label ("boot" or "recovery"), the same key used for the
        // entry groups.
        if (!Flasher.isPartitionAvailable(info.label)) {
            showPartitionMissing(info.label);
            return;
        }

        // Logs the backup's label and the title of its destination's backupper, with the type
        // number as the value.
        Analytics.sendEvent(
                "Restore",
                "Restore " + info.label,
                AbstractBackupper.getInstance(getActivity(), info.type).getTitle(),
                (long) info.type);

        new b_2(getActivity())
                .b(String.format(
                        getActivity().getString(
                                R.string.restore_this_s_image_),
                        info.label))
                .a(info.path)
                .b(getActivity().getString(
                        R.string.yup_),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A backup kept off the phone is fetched and written back by its
                                // own backupper, which reports through the listener.
                                if (info.type != 2) {
                                    AbstractBackupper.getInstance(getActivity(), info.type)
                                            .restore(info, new ResultListener() {
                                                @Override
                                                public void onResult(String error, BackupInfo backupInfo) {
                                                    // Results that arrive after the activity is gone are
                                                    // dropped. A null error means success and leads to
                                                    // the reboot prompt, and any other value is shown as
                                                    // text.
                                                    if (ActivityUtils.isActivityDead(getActivity())) {
                                                        return;
                                                    }
                                                    if (error == null) {
                                                        showRestoreSuccess(info);
                                                    } else {
                                                        new b_2(getActivity())
                                                                .b(R.string.restore_finished).a(error).b();
                                                    }
                                                }
                                            });
                                    return;
                                }
                                // An SD card backup (type 2) is flashed straight from its path by
                                // Flasher.flashBackup, with the label naming the partition.
                                Flasher.flashBackup(info.label,
                                        info.path,
                                        getActivity(),
                                        new Flasher.FlashCallback() {
                                            @Override
                                            public void flashFinished(String text) {
                                                Log.d("Flashify", "Flashing finished. Result text: " + text);
                                                // A null result shows no dialog. Text that
                                                // Flasher.containsError flags is shown as it stands,
                                                // and any other text counts as success.
                                                if (text == null) {
                                                    return;
                                                }
                                                if (Flasher.containsError(text)) {
                                                    new com.afollestad
                                                            .materialdialogs
                                                            .b_2(
                                                            getActivity())
                                                            .b(R.string.restore_finished)
                                                            .a(text)
                                                            .b();
                                                } else {
                                                    showRestoreSuccess(info);
                                                }
                                            }
                                        });
                            }
                        })
                .a(getActivity().getString(
                        R.string.maybe_not_),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .b();
    }

    /**
     * Offers a reboot or a "flash more" choice. The second one asks the backup's own backupper for
     * the file by label and path.
     */
    private void showRestoreSuccess(final BackupInfo backupInfo) {
        new b_2(getActivity())
                .b(getString(R.string.restore_was_successful))
                .a(getString(R.string.in_order_to_complete_you_need_to_reboot))
                .b(getString(R.string.reboot_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Flasher.reboot();
                            }
                        })
                .a(getActivity().getString(
                        R.string.flash_more),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AbstractBackupper
                                        .getInstance(getActivity(), backupInfo.type)
                                        .getBackupFile(
                                                backupInfo.label,
                                                backupInfo.path);
                            }
                        })
                .b();
    }

    /**
     * pendingBackup must be non-null here. Its path is passed as the first argument and its label
     * as the second, matching the order in which startBackup stored them.
     */
    protected void replayPendingBackup() {
        AbstractBackupper.getInstance(getActivity(), pendingBackup.type)
                .backup(pendingBackup.path, pendingBackup.label, errorListener);
    }

    /**
     * Installed as the restore listener only in onViewStateRestored, for a backup kept across
     * recreation. It shows the result in a dialog whose OK button clears pendingBackup. When the
     * result is flagged as an error, it also asks the backupper to delete the kept backup.
     */
    ResultListener statusListener = new ResultListener() {
        @Override
        public void onResult(String result, BackupInfo backupInfo) {
            if (ActivityUtils.isActivityDead(getActivity())) {
                return;
            }
            new b_2(getActivity())
                    .b(R.string.backup_result)
                    .a(result)
                    .b("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pendingBackup = null;
                        }
                    })
                    .b();
            // The dialog is built before this check, so a null result still shows a dialog and
            // only skips the error cleanup.
            if (result == null) {
                return;
            }
            if (Flasher.containsError(result)) {
                AbstractBackupper abstractBackupper = AbstractBackupper.getInstance(getActivity(),
                        pendingBackup.type);
                abstractBackupper.removeBackup(pendingBackup);
            }
        }
    };

    /**
     * Receives results for every backup started here, and onViewStateRestored also sets it as the
     * backup listener. It ignores results once the activity is dead or finishing, and it ignores
     * null results.
     */
    ResultListener errorListener = new ResultListener() {
        @Override
        public void onResult(String result, BackupInfo backupInfo) {
            if (ActivityUtils.isActivityDead(getActivity())) {
                return;
            }

            if (getActivity().isFinishing()) {
                return;
            }
            if (result == null) {
                return;
            }

            // When a login is pending for a kept backup and the result contains
            // BackupErrors.LOGIN_MESSAGE, both fields are cleared with no dialog. onLoggedIn then
            // has nothing to replay.
            if (needsLogin && pendingBackup != null) {
                if (result.contains(BackupErrors.LOGIN_MESSAGE)) {
                    needsLogin = false;
                    pendingBackup = null;
                    return;
                }
            }

            // A result that starts with the login_required string only sets needsLogin, with no
            // dialog, so the next onLoggedIn replays pendingBackup.
            if (result.startsWith(App.context.getString(R.string.login_required))) {
                needsLogin = true;
                return;
            }

            new b_2(getActivity())
                    .b(R.string.backup_result)
                    .a(result)
                    .b();
        }
    };

    protected DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * The kept backup is replayed before needsLogin is cleared. The fragment is then registered on
     * the backupper for the type just logged in, since onCreateView registered only backuppers
     * that were already available.
     */
    @Override
    public void onLoggedIn(int type) {
        if (needsLogin) {
            replayPendingBackup();
            needsLogin = false;
        }

        System.out.println("Logged in. Requesting backups");
        AbstractBackupper.getInstance(getActivity(), type).setListeners(this, this);
    }

    protected void showPartitionMissing(String type) {
        new b_2(getActivity())
                .b("Partition not found")
                .a("Your " + type + " partition couln't be found. You won't be able to flash " + type + " images.\n"
                        + "You can still flash zip files.")
                .b("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .b();
    }

    /**
     * Each backup is inserted at position 0, so the list ends up reversed on screen. Loading [A,
     * B, C] shows C, then B, then A. onBackupsRefreshed below works the same way.
     */
    @Override
    public void onBackupsLoaded(List<BackupInfo> backupInfos) {
        for (BackupInfo backupInfo : backupInfos) {
            addEntry(backupInfo, 0);
        }
    }

    /**
     * Each removed backup goes through removeEntry, which also calls removeBackup on its
     * backupper.
     */
    @Override
    public void onBackupsRemoved(List<BackupInfo> removed) {
        for (BackupInfo info : removed) {
            removeEntry(info);
        }
    }

    @Override
    public void onBackupsRefreshed(List<BackupInfo> backupInfos) {
        for (BackupInfo backupInfo : backupInfos) {
            addEntry(backupInfo, 0);
        }
    }

    /**
     * Only summaries are rewritten here, and backups with no matching row are skipped.
     */
    @Override
    public void onBackupsChanged(List<BackupInfo> backupInfos) {
        for (BackupInfo updated : backupInfos) {
            updateEntrySummary(updated);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        System.out.println("On Activity created: " + savedInstanceState);

    }

    /**
     * Every backupper in backupTypes receives each activity result, whatever its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int type : AbstractBackupper.backupTypes) {
            AbstractBackupper.getInstance(getActivity(), type)
                    .onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_backup_restore, container,
                false);

        rootView.findViewById(R.id.backupCurrent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup("boot");
            }
        });
        rootView.findViewById(R.id.backupRecovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup("recovery");
            }
        });
        rootView.findViewById(R.id.backupRecoveryInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshRecoveryInfo();
            }
        });
        // The "hide-info" preference, false by default, hides the button that refreshes recovery
        // info.
        if (PreferenceManager.getDefaultSharedPreferences(App.context).getBoolean("hide-info", false)) {
            //noinspection ConstantConditions
            rootView.findViewById(R.id.backupRecoveryInfo).setVisibility(View.GONE);
        }
        kernelText = rootView.findViewById(R.id.currentKernel);
        recoveryText = rootView.findViewById(R.id.currentRecovery);

        // These keys are the only labels the entry methods can resolve. A backup with any other
        // label has no list to go into.
        entryGroups = new HashMap<String, ViewGroup>();
        entryGroups.put("boot", rootView.findViewById(R.id.restoreBootList));
        entryGroups.put("recovery", rootView.findViewById(R.id.restoreRecoveryList));

        titleViews = new HashMap<String, View>();
        titleViews.put("boot", rootView.findViewById(R.id.restoreBootTitle));
        titleViews.put("recovery", rootView.findViewById(R.id.restoreRecoveryTitle));

        // Only backuppers that are already available get listeners now. The others are registered
        // in onLoggedIn once their login completes.
        for (int type : AbstractBackupper.backupTypes) {
            AbstractBackupper backupper = AbstractBackupper.getInstance(getActivity(),
                    type);
            if (backupper.isAvailable()) {
                backupper.setListeners(this, this);
            }

        }

        System.out.println("On create view: " + savedInstanceState);

        setHasOptionsMenu(true);

        // Registration lets greenrobot EventBus deliver StringHolder events to onEventMainThread.
        // onDestroy unregisters before the fragment goes away.
        EventBus.getDefault().register(this);

        return rootView;
    }

    /**
     * Detaches the backupper that holds the kept backup, if there is one, before the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (pendingBackup != null) {
            AbstractBackupper.getInstance(getActivity(), pendingBackup.type).detach();
        }
        super.onDestroy();
    }

    /**
     * By EventBus naming, this runs on the main thread for each posted StringHolder and shows its
     * value as the recovery text.
     */
    public void onEventMainThread(StringHolder info) {
        recoveryText.setText(info.value);
    }

    /**
     * The kept backup is stored so onViewStateRestored can rewire its backupper after recreation.
     * The bundle holds null when nothing is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("backup", pendingBackup);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showKernelInfo();
        RecoveryInfo.startRecoveryLookup();
    }

    /**
     * After recreation, the kept backup's backupper is given statusListener, errorListener and the
     * new activity, so its results reach this fragment instead of the old one.
     */
    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        System.out.println("On View restored: " + savedState);

        if (savedState != null) {
            pendingBackup = (BackupInfo) savedState.getSerializable("backup");
        }
        if (pendingBackup != null) {
            AbstractBackupper backupper = AbstractBackupper.getInstance(getActivity(),
                    pendingBackup.type);
            backupper.setRestoreListener(statusListener);
            backupper.setBackupListener(errorListener);
            backupper.setActivity(getActivity());

        }
    }
}
