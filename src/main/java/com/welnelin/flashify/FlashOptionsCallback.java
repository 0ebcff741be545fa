package com.welnelin.flashify;

import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.i;
import com.welnelin.flashify.core.FlashItem;

class FlashOptionsCallback extends i {

    private final FlashFragment fragment;
    private final CheckBox wipeCacheBox;
    private final RadioGroup radioGroup;
    private final FlashItem item;
    private final CheckBox wipeDalvikBox;
    private final CheckBox wipeDataBox;
    FlashOptionsCallback(FlashFragment flashFragment,
            CheckBox wipeCacheBox, RadioGroup radioGroup,
            FlashItem item,
            CheckBox wipeDalvikBox, CheckBox wipeDataBox) {
        this.fragment = flashFragment;
        this.wipeCacheBox = wipeCacheBox;
        this.radioGroup = radioGroup;
        this.item = item;
        this.wipeDalvikBox = wipeDalvikBox;
        this.wipeDataBox = wipeDataBox;
    }

    /**
     * A null wipeCacheBox means no options were offered, so the item goes straight to prepareFlash.
     */
    @Override
    public void b(g materialDialog) {
        if(this.wipeCacheBox != null) {
            // Any choice other than TWRP, including none, is sent as "cwm". The value is kept on
            // the fragment because OpenFlashQueueListener reads recoveryType later.
            fragment.recoveryType = radioGroup.getCheckedRadioButtonId() == R.id.twrp ? "twrp" : "cwm";
            fragment.flashFileWithOptions(item, this.wipeCacheBox.isChecked(), wipeDalvikBox.isChecked(),
                    wipeDataBox.isChecked(), fragment.recoveryType);
        } else {
            fragment.prepareFlash(item);
        }
    }

}
