package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FlashPageTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        resetDevice();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void flashesBootImageFromChosenFile() throws Exception {
        partition("boot", new byte[4 << 20]);
        File image = new File(activity.getCacheDir(), "boot-new.img");
        byte[] content = bootImage(1 << 20);
        FileUtils.writeByteArrayToFile(image, content);

        // No download is offered for this device, so the picker opens at once.
        activity.findViewById(R.id.chooseBoot).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));

        AlertDialog confirm = nextDialog(null);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog reboot = nextDialog(confirm);
        assertEquals(activity.getString(R.string.flash_successful), shadowOf(reboot).getTitle().toString());
        byte[] flashed = readPartition("boot");
        assertArrayEquals(content, java.util.Arrays.copyOf(flashed, content.length));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.recentsBootImages)).getChildCount());
    }
}
