/*
 * Shows a download dialog whose progress bar, byte counts, percentage, speed and remaining time
 * are refreshed through updateProgress, which is synchronized so a download thread can call it.
 * Each call measures the bytes received since the last accepted sample. Once at least a second and
 * more than 1 KB have passed, it adds a bytes-per-second sample to a rolling window of 50 and
 * averages that window. Text is formatted on the calling thread and posted to a Handler created
 * with this object, so the constructor must run on a thread with a Looper, normally the UI thread.
 * The bar stays indeterminate until a total larger than one byte is known.
 */
package com.welnelin.flashify.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;
import com.afollestad.materialdialogs.i;
import com.welnelin.flashify.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadProgressDialog {

    TextView speedView;
    TextView progressView;
    TextView percentageView;
    TextView timeLeftView;

    ProgressBar progressBar;

    /**
     * One format per unit; the array index is the number of times the speed has been divided by
     * 1024, and higher units show more decimals.
     */
    private static final String[] SPEED_UNITS = new String[]{"%.0f b/s" ,"%.0f KB/s", "%.1f MB/s", "%.2f GB/s", "%.3f TB/s"};

    /**
     * Both stay -1 until the first updateProgress call records a baseline, so that call never
     * produces a speed.
     */
    private long lastTime = -1;
    private long lastBytes = -1;
    private g dialog;
    private Handler handler = new Handler();

    /**
     * Rolling window of at most 50 speed samples, guarded by LOCK, which is static and so shared
     * by every instance.
     */
    private List<Double> speeds = Collections.synchronizedList(new ArrayList<Double>());
    private static final Object LOCK = new Object();

    public DownloadProgressDialog(Context context, final DialogInterface.OnClickListener cancel, DialogInterface.OnClickListener pause) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_download_dialog, null);
        percentageView = view.findViewById(R.id.textViewPercentage);
        progressView = view.findViewById(R.id.textViewProgress);
        speedView = view.findViewById(R.id.textViewSpeed);
        timeLeftView = view.findViewById(R.id.textViewTimeLeft);

        progressBar = view.findViewById(R.id.progressBar);
        // There is no fraction to show until a total size arrives in updateProgress.
        progressBar.setIndeterminate(true);

        h builder = new h(context);
        builder.a(false).a("Downloading...").a(view, true);
        if (cancel != null) {
            builder.e("Cancel");
            // Set only when a cancel listener is given; the callback passes the dialog on to that
            // listener with which set to 0.
            builder.a(new i() {
                @Override
                public void c(g materialDialog) {
                    cancel.onClick(materialDialog, 0);
                }
            });
        }

        dialog = builder.b();
    }

    private String formatSpeed(double speed) {
        return formatSpeedUnit(0, speed);
    }

    static final int[] TIME_DIVISORS = new int[]{60, 60, 24};
    static final String[] TIME_UNITS = new String[]{"second", "minute", "hour", "day"};

    /**
     * While the value reaches the next unit it is divided by 60, 60 and then 24, and the remainder
     * is dropped: 7500 seconds becomes 125 minutes, then 2, printed as "2 hours". Days are never
     * divided further. The plural "s" is left off only for exactly 1.
     */
    private String formatTime(long time, int stage) {
        if (stage == TIME_DIVISORS.length) return time + " " + TIME_UNITS[stage] + (time == 1 ? "" : "s");
        if (time < TIME_DIVISORS[stage]) return time + " " + TIME_UNITS[stage] + (time == 1 ? "" : "s");
        else return formatTime(time/TIME_DIVISORS[stage], ++stage);
    }

    /**
     * Mean of the window, or 0 when it is empty; updateProgress calls it only after adding a
     * positive sample, so there the result is never 0.
     */
    private double averageSpeed() {
        synchronized (LOCK) {
            double total = 0;
            for(double n : speeds) total += n;
            return speeds.size() > 0 ? total/speeds.size() : 0;
        }
    }

    /**
     * Divides by 1024 until the value drops below 1024 or TB is reached: 1,572,864 B/s becomes
     * 1536 KB/s and then "1.5 MB/s".
     */
    private String formatSpeedUnit(int unit, double speed) {
        if(speed < 1024 || unit == SPEED_UNITS.length-1) return String.format(SPEED_UNITS[unit], speed);
        else return formatSpeedUnit(unit + 1, speed/1024);
    }

    public DownloadProgressDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public synchronized void updateProgress(final long bytes, final long totalBytes) {
        double currentTime = System.currentTimeMillis();
        double delta = currentTime - lastTime;
        double deltaBytes = bytes - lastBytes;

        // A sample needs a baseline, at least 1000 ms since it and more than 1024 new bytes.
        // Smaller or quicker updates leave the baseline in place, so bytes keep adding up toward
        // the next sample.
        if (lastBytes != -1 && delta >= 1000 && deltaBytes > 1024) { //1KB

            final double bytespersecond = delta > 0 ? (1000.0/delta)*(deltaBytes) : 0;
            synchronized (LOCK) {
                speeds.add(bytespersecond);
                if(speeds.size() > 50) speeds.remove(0);
            }
            final String speed = formatSpeed(averageSpeed());
            // Seconds remaining, or 0 when the total is unknown; for example 52,428,800 bytes left
            // at an average of 1,048,576 B/s gives 50 seconds.
            final long timeLeft = totalBytes > 0 ? (long) ((double) (totalBytes - bytes) / averageSpeed()) : 0;
            // NaN or infinite when totalBytes is 0, but the posted code shows it only when
            // totalBytes > 1.
            final float percentage = (float) ((double) bytes / totalBytes * 100.0);

            // Views are touched only inside this Runnable on the handler's thread; everything it
            // shows is computed above and captured as finals.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    float megabytes = (float) (bytes / 1024d / 1024d);
                    speedView.setText(speed);
                    if (totalBytes > 1) {
                        timeLeftView.setText(String.format("%s left", formatTime(timeLeft, 0)));
                        float totalMegabytes = (float) (totalBytes / 1024d / 1024d);
                        progressView.setText(String.format("%.1fMB/%.1fMB", megabytes, totalMegabytes));

                        percentageView.setText(String.format("%.1f%%", percentage));

                        progressBar.setIndeterminate(false);
                        progressBar.setMax(100);
                        progressBar.setProgress((int) (percentage));
                    } else {
                        progressBar.setIndeterminate(true);
                        progressView.setText(String.format("%.1fMB", megabytes));
                    }
                }
            });

            // The baseline moves only when a sample is taken.
            lastBytes = bytes;
            lastTime = System.currentTimeMillis();
        }

        //First measure?
        if (lastBytes == -1) {
            // Runs after the sampling block, so the first call only sets the baseline and the next
            // accepted call measures against it.
            lastBytes = bytes;
            lastTime = System.currentTimeMillis();
        }

    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.cancel();
        dialog.dismiss();
    }

}
