/*
 * Drives the flash screen. The user chooses a boot image, recovery image or zip, and that choice
 * becomes the FlashItem in currentFlash. It is checked, confirmed in a dialog and then passed to
 * Flasher.flashFile. A choice reaches the fragment through onActivityResult or through the "data"
 * argument read in onCreate. A file URI goes straight to prepareFlash; any other URI is first
 * copied or downloaded on App.executor, and its progress and completion return through the
 * FlashListener methods onProgress and onFinished, which hop back to the UI thread through
 * uiHandler. recentFlashes holds past flashes, shown as rows in per-type groups and serialized to
 * a private file named RecentFlashes.
 */
package com.welnelin.flashify;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.a;
import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.d;
import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.FileInfo;
import com.welnelin.flashify.core.FileTransfer;
import com.welnelin.flashify.core.FlashItem;
import com.welnelin.flashify.core.FlashListener;
import com.welnelin.flashify.core.Flasher;
import com.welnelin.flashify.core.RecoveryInfo;
import com.welnelin.flashify.core.ResultCallback;
import com.welnelin.flashify.dialogs.DownloadProgressDialog;
import com.welnelin.flashify.downloads.DownloadLinksActivity;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlashFragment extends Fragment implements FlashListener {

    /**
     * The item being built or flashed. A button sets its type before the picker opens, and
     * onActivityResult later fills in the name, path and parent folder (label) on this same
     * object.
     */
    FlashItem currentFlash;
    /**
     * True from the start of downloadFile until onFinished. It is saved in onSaveInstanceState so
     * that a recreated fragment can reopen the progress dialog.
     */
    boolean downloading;

    /**
     * Created in onCreate on the main thread, so anything posted to it from transfer threads runs
     * on the UI thread.
     */
    Handler uiHandler;

    DownloadProgressDialog progressDialog;

    /**
     * Keyed by the three types "boot", "recovery" and "zip", as filled in onCreateView.
     */
    private Map<String, ViewGroup> recentGroups;
    /**
     * The section header for each type; it is shown while its group has rows and hidden when the
     * group empties.
     */
    private Map<String, View> recentTitles;
    /**
     * Newest first. Loaded from disk in onCreateView and written back by saveRecentFlashes.
     */
    List<FlashItem> recentFlashes;
    protected File currentFile;

    /**
     * Set to "twrp" or "cwm" when the confirm dialog in prepareFlash is accepted.
     */
    protected String recoveryType;

    View.OnClickListener bootClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (checkDailyLimit()) {
                return;
            }
            currentFlash = new FlashItem();
            currentFlash.type = "boot";
            openFilePicker();
        }
    };

    View.OnClickListener recoveryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (checkDailyLimit()) {
                return;
            }
            currentFlash = new FlashItem();
            currentFlash.type = "recovery";
            openFilePicker();
        }
    };

    View.OnClickListener zipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (checkDailyLimit()) {
                return;
            }
            currentFlash = new FlashItem();
            currentFlash.type = "zip";
            openFilePicker();
        }
    };

    /**
     * The result arrives through onProgress and onFinished. onFinished then hands the file on as a
     * picked file, which continues to prepareFlash.
     */
    private void downloadFile(final Uri uri) {
		progressDialog = new DownloadProgressDialog(getActivity(), null, null);
        progressDialog.setTitle("Downloading...");
        progressDialog.show();

        // Set before the work is queued, so a rotation during the transfer restores the dialog in
        // onCreate.
        downloading = true;
        // A content link is copied by FileLoadRunnable, any other downloaded.
        App.executor.execute("content".equals(uri.getScheme()) ? new FileLoadRunnable(this, uri) : new Runnable() {

            @Override
            public void run() {
                // progress and completion are reported back through the FlashListener callbacks
                FileTransfer.download(uri, getActivity(), FlashFragment.this);
            }
        });
    }

    /**
     * Finds the row through its tag, which addRecentEntry set to this same FlashItem, so the
     * lookup relies on the item's equals. The section title is hidden once the last row of that
     * type is removed.
     */
    void removeRecentEntry(FlashItem flash) {
        ViewGroup viewGroup = recentGroups.get(flash.type);
        viewGroup.removeView(viewGroup.findViewWithTag(flash));
        recentFlashes.remove(flash);
        if (viewGroup.getChildCount() == 0) {
            recentTitles.get(flash.type).setVisibility(View.GONE);
        }
    }

    /**
     * An index of -1 appends the row, as pruneMissingFiles does; 0 puts it at the top. The tag is
     * set to the item so removeRecentEntry can find the row later. Nothing happens while the
     * fragment has no activity or is detached.
     */
    void addRecentEntry(final FlashItem flash, int index) {
        if (getActivity() == null) return;
        if (isDetached()) return;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.layout_recent_entry, null);
        v.setTag(flash);

        TextView title = v.findViewById(R.id.title);
        TextView summary = v.findViewById(R.id.summary);

        View entry = v.findViewById(R.id.entry);
        entry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap reflashes through prepareFlash, so the checks and the confirm dialog run
                // again after the same daily-limit gate as the pick buttons.
                if (checkDailyLimit()) {
                    return;
                }
                prepareFlash(flash);
            }
        });

        View delete = v.findViewById(R.id.delete);
        delete.setOnClickListener(new RemoveRecentClickListener(this, flash));

        title.setText(flash.fileName);
        summary.setText(flash.label);

        ViewGroup viewGroup = recentGroups.get(flash.type);
        if (index == -1) {
            viewGroup.addView(v);
        } else {
            viewGroup.addView(v, index);
        }
        recentTitles.get(flash.type).setVisibility(View.VISIBLE);
    }


    private void showWrongExtensionDialog(String type, String... extensions) {
        String message = String.format(Locale.US, App.context.getString(R.string.wrong_extension_boot_recovery), type);
        new b_2(getActivity()).b(R.string.wrong_file_extension).a(Html.fromHtml(message)).c(R.string.ok, new CloseDialogListener(this)).b();
    }


    /**
     * Does nothing once the fragment has no activity or is detached. Otherwise it offers a reboot
     * (RebootListener) or more flashing (OpenFlashQueueListener).
     */
    void showRebootDialog(final List<String> availableOptions) {
        if (getActivity() == null) return;
        if (isDetached()) return;
        String message = getString(R.string.in_order_to_complete_you_need_to_reboot);

        new b_2(getActivity()).b(getString(R.string.flash_successful)).a(message).b(
                getString(R.string.reboot_now), new RebootListener(this))
                .a(getString(R.string.flash_more), new OpenFlashQueueListener(this)).b();
    }

    boolean hasWrongExtension(String type, String fileName) {
        if (type == null || fileName == null) return false;
        boolean matches = true;
        if (type.contains("zip") && fileName.endsWith("img")) {
            matches = true;
        } else if ((type.contains("boot") || type.contains("recovery")) && fileName.endsWith("zip")) {
            matches = true;
        } else {
            matches = false;
        }
        return matches;
    }

    /**
     * Queries Flasher.isPartitionAvailable for boot and recovery off the UI thread and ignores the
     * answers. onCreate runs this only when no download is being resumed.
     */
    private void startBackgroundTask() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Flasher.isPartitionAvailable("boot");
                Flasher.isPartitionAvailable("recovery");
            }
        }).start();
    }

    /**
     * The list order zip, boot, recovery maps to options 0, 1 and 2. Pass null when the file is
     * already local, or the URI when it still has to be fetched.
     */
    void showFlashTypeChooser(final Uri download) {
        String[] flashTypes = {App.context.getString(R.string.zip_file), App.context.getString(R.string.boot_image), App.context
                .getString(R.string.recovery_image)};

        h dialog = new h(getActivity()).a(R.string.what_are_you_flashing_).a(
                flashTypes).b(true).e("Cancel").a(new a() {

            @Override
            public void onSelection(h materialDialog, View view, int option, CharSequence charSequence) {
                switch (option) {
                    case 0: {
                        currentFlash.type = "zip";
                        break;
                    }
                    case 1: {
                        currentFlash.type = "boot";
                        break;
                    }
                    case 2: {
                        currentFlash.type = "recovery";
                        break;
                    }
                }

                // Without a link the file is already chosen, so it goes on to the flash.
                if (download == null) {
                    prepareFlash(currentFlash);
                } else {
                    downloadFile(download);
                }
            }
        }).b();

        dialog.show();
    }

    /**
     * The steps run in order: required fields, the extension check for image types, the partition
     * check, and finally the confirm dialog. An empty path or a single space counts as unreadable.
     */
    void prepareFlash(final FlashItem flash) {
        if (flash.type == null || flash.fileName == null || flash.filePath == null || flash.filePath.equals("") || flash
                .filePath.equals(" ")) {
            showInvalidFileDialog();
            return;
        }

        if ("boot".equals(flash.type) || "recovery".equals(flash.type)) {
            // Only names ending in a dot and three word characters are checked. For example,
            // "twrp.zip" picked as recovery becomes a zip flash, "twrp.tar" gets the
            // wrong-extension dialog, and "twrp" with no extension passes unchanged.
            if (flash.fileName.matches(".*\\.\\w{3}")) {
                String lower = flash.fileName.toLowerCase(Locale.US);

                if (!lower.endsWith(".img") && !lower.endsWith(".lok")) {
                    if (!lower.endsWith(".zip")) {
                        showWrongExtensionDialog(flash.type, ".img", ".lok");
                        return;
                    } else {
                        flash.type = "zip";
                    }
                }
            }
        }

        // Queried after any retyping, so a boot pick that turned into a zip is not stopped by a
        // missing partition. Zips go ahead whatever this returns.
        boolean partitionAvailable = Flasher.isPartitionAvailable(flash.type);

        if ((flash.type.equals("boot") || flash.type.equals("recovery")) && !partitionAvailable) {
            showMissingPartitionDialog(flash.type);
            return;
        }

        String message = String.format(getActivity().getString(R.string.flash_s_), flash.type);

		View dialogView = null;
        if (flash.type.equals("zip")) {
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.prepare_flash_zip, null);
        } else {
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.prepare_flash, null);
        }

        // The checkboxes and the radio group are null-checked below, because the inflated layout
        // may not contain them.
        final CheckBox checkWipeCache = dialogView.findViewById(R.id.checkWipeCache);
        final CheckBox checkWipeDalvik = dialogView.findViewById(R.id.checkWipeDalvik);
        final CheckBox checkWipeData = dialogView.findViewById(R.id.checkWipeData);

        final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroupRecovery);
        final View optionsLayout = dialogView.findViewById(R.id.optionsLayout);

        if (radioGroup != null) {
            // TWRP is preselected when RecoveryInfo reports TWRP or Philz, and CWM otherwise. The
            // options panel shows only for TWRP, and TwrpVisibilityListener keeps it in step as
            // the choice changes.
            if (RecoveryInfo.isTwrp() || RecoveryInfo.isPhilz()) {
                radioGroup.check(R.id.twrp);
            } else {
                radioGroup.check(R.id.cwm);
            }
            optionsLayout.setVisibility(radioGroup.getCheckedRadioButtonId() == R.id.twrp ? View.VISIBLE : View.GONE);
            radioGroup.setOnCheckedChangeListener(new TwrpVisibilityListener(this, optionsLayout));

        }

        TextView fileName = dialogView.findViewById(R.id.textViewFile);
        TextView location = dialogView.findViewById(R.id.textViewLocation);
        fileName.setText(flash.fileName);
        location.setText(flash.label);
        h dialog = new h(getActivity()).a(message).b(true).a(
                dialogView, true).c(R.string.yup_).e(R.string.maybe_not_).a(
                new h.h() {

                    @Override
                    public void onClick(h materialDialog, d dialogAction) {
                        // A missing checkbox counts as unchecked. Without a radio group the boot
                        // mode defaults to "cwm".
                        flashFileWithOptions(flash,
                                checkWipeCache != null && checkWipeCache.isChecked(),
                                checkWipeDalvik != null && checkWipeDalvik.isChecked(),
                                checkWipeData != null && checkWipeData.isChecked(),
                                // Kept for OpenFlashQueueListener, which opens the queue after a TWRP zip.
                                recoveryType = radioGroup != null ?
                                        radioGroup.getCheckedRadioButtonId() == R.id.twrp ? "twrp" : "cwm" : "cwm");
                    }
                }).b();
        dialog.show();
        // Stored after the dialog is shown, so the confirm handler and anything that later reads
        // currentFlash work on this item.
        currentFlash = flash;
    }

    /**
     * Rebuilds the rows in stored order. Each entry whose file still exists at label + "/" +
     * fileName is appended, and the rest are dropped from the list in memory only, until the next
     * save.
     */
    private void pruneMissingFiles() {
        Iterator<FlashItem> iterator = recentFlashes.iterator();
        while (iterator.hasNext()) {
            FlashItem flash = iterator.next();
            File file = new File(flash.label + "/" + flash.fileName);
            if (file.exists()) {
                addRecentEntry(flash, -1);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Flashes with no wipes and a null boot mode, bypassing prepareFlash's checks and dialog.
     */
    void flashRecent(FlashItem flash) {
        flashFileWithOptions(flash, false, false, false, null);
    }


    void showPremiumDialog(String explanation) {
        new b_2(getActivity()).b(R.string.premium_feature).a(explanation).c(
                R.string.premium_details, new GoPremiumDialogListener(this))
                .b(R.string.unlock_premium, new UpgradeDialogListener(this))
                .a(R.string.no_thanks, new DismissDialogListener(this)).b();
    }

    /**
     * Uses Java serialization on the whole list, so FlashItem must be Serializable. It runs from
     * onPause, and loadRecentFlashes reads the same private file back.
     */
    final void saveRecentFlashes() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(App.context.openFileOutput("RecentFlashes", Context.MODE_PRIVATE));
            out.writeObject(recentFlashes);
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Uses request code 12, the same as the file picker, so a returned URI is handled by
     * onActivityResult like a pick.
     */
    final void openDownloadLinks(String type) {
        Intent intent = new Intent(getActivity(), DownloadLinksActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, 12);
    }

    @SuppressWarnings("unchecked")
    private List<FlashItem> loadRecentFlashes() {
        List<FlashItem> list = null;
        try {
            ObjectInputStream input = new ObjectInputStream(App.context.openFileInput("RecentFlashes"));
            list = (List<FlashItem>) input.readObject();
            input.close();
        } catch (Exception e) {
            list = new LinkedList<FlashItem>();
        }
        return list;
    }

    /**
     * Needs currentFlash with its type already set. Zip asks for application/zip and the others
     * for application/octet-stream, plus an XTRA_FILTER extra of .zip or .img. If no app handles
     * GET_CONTENT, a toast is shown instead.
     */
    final void openFilePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("application/" + (("zip".equals(currentFlash.type)) ? "zip" : "octet-stream"));
        intent.putExtra("XTRA_FILTER", currentFlash.type.equals("zip") ? ".zip" : ".img");
        try {
            startActivityForResult(intent, 12);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.you_need_to_install_a_file_explorer, Toast.LENGTH_LONG).show();
        }
    }

    private void showInvalidFileDialog() {
        new b_2(getActivity()).b(getActivity().getString(R.string.invalid_file))
                .a(getActivity().getString(R.string.something_is_wrong_with_this_file_it_could_not_be_read_)).c("OK", new DismissPromptListener(this)).b();
    }

    @Override
    public void onProgress(long done, long total) {
        System.out.println("Got progress: " + done + "/" + total);
        if (total > 0)
            progressDialog.updateProgress(done, total);
    }

    /**
     * Records the item as currentFlash before starting, so later result handling that reads
     * currentFlash sees what was flashed.
     */
    protected void flashFileWithOptions(FlashItem flash, boolean wipeCache, boolean wipeDalvik, boolean wipeData, String bootMode) {
        System.out.println("Flash file called with file: " + flash.fileName);
        currentFlash = flash;
        Flasher.flashFile(getActivity(), getString(R.string.flashing_), new FlashResultListener(this), currentFlash, wipeCache, wipeDalvik, wipeData, bootMode);
    }

    protected DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Flasher.cancel();
        }
    };

    protected void showMissingPartitionDialog(String type) {
        new b_2(getActivity()).b("Partition not found")
                .a("Your " + type + " partition couln't be found. You won't be able to flash " + type + " images.\nYou can still flash zip files.")
                .b("OK", new NullSafeDismissListener(this)).b();
    }

    @Override
    public void onFinished(final boolean finished, Exception e, final File file) {
        downloading = false;
        // FinishedRunnable hands the file on as a picked one, which also records its folder.
        uiHandler.post(new FinishedRunnable(this, finished && file != null, file));
    }

    /**
     * Returns true after showing the limit prompt; callers must stop when it does. The limit
     * applies when the user is not premium or App.enforceLimit is set. For example, with numusages
     * 3 and a count of 3 the tap is blocked, while at a count of 2 it goes ahead.
     */
    protected boolean checkDailyLimit() {
        if ((!MainActivity.premium || App.enforceLimit) && DailyCounter.getCount() >= this.getResources().getInteger(R.integer.numusages)) {
            new b_2(getActivity()).b(R.string.limit_reached)
                    .a(R.string.this_app_has_a_daily_limit_of_3_flashes_you_can_unlock_the_limit_with_an_in_app_payment)
                    .c(R.string.premium_details, new GoPremiumListener(this))
                    .b(R.string.unlock_premium, new UpgradeChoiceListener(this))
                    .a(android.R.string.no, new DismissChoiceListener(this)).b();

            return true;
        }
        return false;
    }

    /**
     * Posts to uiHandler so that callers on other threads can use it. The message is dropped if
     * the fragment has lost its activity by then.
     */
    protected void showMessage(final String message) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                new b_2(getActivity()).a(message).c(android.R.string.ok, (h.h) null).b();
            }
        });
    }

    private ResultCallback flashResultListener = new ResultCallback() {

        @Override
        public void onResult(boolean success, Exception exception, File source) {
            if (!success || exception != null || source == null) {
                String message = getString(R.string.something_went_wrong_and_the_file_couldn_t_be_flashed);
                new b_2(getActivity()).b(R.string.flash_unsuccessful).a(message).c(android.R.string.ok, (h.h) null).b();
                return;
            }
            if (recentFlashes.contains(currentFlash)) {
                removeRecentEntry(currentFlash);
            }
            recentFlashes.add(0, currentFlash);
            addRecentEntry(currentFlash, 0);
            saveRecentFlashes();
            List<String> availableOptions = new ArrayList<String>();
            if (currentFlash.type.equals("zip")) {
                availableOptions.add(App.context.getString(R.string.reboot));
            }
            showRebootDialog(availableOptions);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A result can arrive with no current item, for example after the fragment was
            // recreated, so a fresh one is made.
            if (currentFlash == null) {
                currentFlash = new FlashItem();
            }

            if (!"file".equals(data.getScheme())) {
                downloadFile(data.getData());
                return;
            }
            String filePath = data.getData().getPath();
            File file = new File(filePath);
            String fileName = file.getName();
            currentFlash.label = file.getAbsoluteFile().getParentFile().getAbsolutePath();
            currentFlash.fileName = file.getName();
            currentFlash.filePath = file.getAbsolutePath();
            if (currentFlash.type == null) {
                currentFlash.type = Flasher.detectFileType(fileName);
                if (currentFlash.type == null) {
                    showFlashTypeChooser(null);
                    return;
                }
            }
            if (currentFlash.type == null || fileName == null) {
                new b_2(getActivity()).b(
                        getString(R.string.error_loading_the_file)).a(
                        getString(R.string.something_went_wrong_and_the_file_couldn_t_be_loaded_please_try_again_or_choose_a_different_file_)).c(
                        "OK", new SafeDismissListener(this)).b();
                return;
            }
            prepareFlash(currentFlash);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        if (getArguments() != null && getArguments().getParcelable("data") != null) {
            currentFlash = new FlashItem();
            Uri data = getArguments().getParcelable("data");
            FileInfo info = FileTransfer.getFileInfo(data, getActivity());
            currentFlash.type = Flasher.detectFileType(info.name);
            currentFlash.fileName = info.name;
            if ("file".equals(data.getScheme())) {
                File file = new File(data.getPath());
                currentFlash.filePath = file.getAbsolutePath();
                currentFlash.label = file.getAbsoluteFile().getParentFile().getAbsolutePath();
                if (currentFlash.type == null) {
                    showFlashTypeChooser(null);
                } else {
                    prepareFlash(currentFlash);
                }
            } else {
                if (currentFlash.type == null) {
                    showFlashTypeChooser(data);
                } else {
                    downloadFile(data);
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the flag so the dialog reopens, and FileTransfer.progressListener is
            // pointed at this new instance.
            downloading = savedInstanceState.getBoolean("SAVE_FLASHING_INPUTSTREAM");
        }

        if (downloading && progressDialog == null) {
			progressDialog = new DownloadProgressDialog(getActivity(), null, null);
            progressDialog.setTitle("Downloading...");
            progressDialog.show();

            FileTransfer.progressListener = this;
        } else {
            startBackgroundTask();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_flash, container, false);

        View chooseBoot = view.findViewById(R.id.chooseBoot);
        chooseBoot.setOnClickListener(new BootFlashClickListener(this));
        View chooseRecovery = view.findViewById(R.id.chooseRecovery);
        chooseRecovery.setOnClickListener(new RecoveryFlashClickListener(this));
        View chooseZip = view.findViewById(R.id.chooseZip);
        chooseZip.setOnClickListener(new ZipFlashClickListener(this));

        recentGroups = new HashMap<String, ViewGroup>();
        recentGroups.put("boot", view.findViewById(R.id.recentsBootImages));
        recentGroups.put("recovery", view.findViewById(R.id.recentRecoveryImages));
        recentGroups.put("zip", view.findViewById(R.id.recentsZipFiles));

        recentTitles = new HashMap<String, View>();
        recentTitles.put("boot", view.findViewById(R.id.recentBootImagesTitle));
        recentTitles.put("recovery", view.findViewById(R.id.recentRecoveryImagesTitle));
        recentTitles.put("zip", view.findViewById(R.id.recentZipFilesTitle));

        recentFlashes = loadRecentFlashes();
        pruneMissingFiles();

        return view;
    }

    @Override
    public void onDestroy() {
        // The dialog belongs to the activity being destroyed. A download still flagged gets a new
        // dialog in the next onCreate.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveRecentFlashes();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back under the same key in onCreate.
        outState.putBoolean("SAVE_FLASHING_INPUTSTREAM", downloading);
        super.onSaveInstanceState(outState);
    }

}
