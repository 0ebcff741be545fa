/*
 * Drives ExplorerActivity under Robolectric as a file picker. It builds a small folder tree in the
 * app's cache folder, stores a last folder in the default shared preferences, and opens the
 * activity with a GET_CONTENT intent that carries an ".img" filter. It then checks that listings
 * drop files the filter rejects, that the ".." row climbs one folder, that tapping a file returns
 * it as the activity result, and that a new activity opens in the folder last shown. The titles
 * helper reads each row straight from the adapter, so it does not need the ListView to have laid
 * out its rows.
 */
package com.welnelin.flashify.explorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.flashify.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExplorerActivityTest {

    /**
     * Asks the adapter for a new view at every position, with no convertView, and reads its
     * R.id.textViewTitle text, so the result follows the adapter's order. A row layout without
     * that id makes findViewById return null, and this throws NullPointerException.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void browsesFilteredGoesUpPicksAndReopensTheLastFolder() throws Exception {
        // FileUtils.writeStringToFile creates missing parent folders, which is how sd and sd/Sub
        // come into being. The result is c.img inside Sub, and a.img and b.zip directly in sd,
        // where b.zip is there only to be filtered out.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sd");
        File sub = new File(root, "Sub");
        FileUtils.writeStringToFile(new File(sub, "c.img"), "c", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "a.img"), "a", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "b.zip"), "b", "UTF-8");
        // commit() writes synchronously, so "last_folder" is stored before the activity below is
        // built. The first listing shows that the activity opens in Sub because of it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_folder", sub.getPath()).commit();

        // The assertion that follows checks that the package manager resolves this exact intent to
        // ExplorerActivity, so a change to the activity's intent filter fails here rather than in
        // the listing checks.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/octet-stream")
                .putExtra("XTRA_FILTER", ".img");
        assertEquals(ExplorerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(pick, 0).activityInfo.name);
        // setup() takes the activity through create, start and resume, so its list is filled
        // before the first assertion.
        ActivityController<ExplorerActivity> controller = Robolectric.buildActivity(ExplorerActivity.class, pick).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        // Inside Sub, only the ".." row and c.img appear.
        assertEquals(List.of("..", "c.img"), titles(list));

        // Position 0 is "..", so this click moves up to sd. There b.zip is left out by the filter,
        // while the folder Sub is still listed.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(List.of("..", "a.img", "Sub"), titles(list));
        // After the listing above, position 1 is a.img. Picking it sets RESULT_OK and a result Uri
        // whose path equals the file's path.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(new File(root, "a.img").getPath(), shadowOf(controller.get()).getResultIntent().getData().getPath());

        // The second activity is built with the same intent but must open in sd, the folder the
        // first one last showed, not in Sub as stored at the start. So leaving sd has to have
        // replaced "last_folder", and the test reads the activity's currentDir field directly.
        controller.pause().stop().destroy();
        ExplorerActivity again = Robolectric.buildActivity(ExplorerActivity.class, pick).setup().get();
        assertEquals(root.getAbsolutePath(), again.currentDir.getAbsolutePath());
    }
}
