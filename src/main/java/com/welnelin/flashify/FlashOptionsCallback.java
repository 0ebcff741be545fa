package com.welnelin.flashify;

import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.i;
import com.welnelin.flashify.core.FlashItem;

class FlashOptionsCallback extends i {

    private final FlashFragment fragment;
    private final CheckBox optionBox;
    private final RadioGroup radioGroup;
    private final FlashItem item;
    private final CheckBox cacheBox;
    private final CheckBox dalvikBox;
    FlashOptionsCallback(FlashFragment flashFragment,
            CheckBox optionBox, RadioGroup radioGroup,
            FlashItem item,
            CheckBox cacheBox, CheckBox dalvikBox) {
        this.fragment = flashFragment;
        this.optionBox = optionBox;
        this.radioGroup = radioGroup;
        this.item = item;
        this.cacheBox = cacheBox;
        this.dalvikBox = dalvikBox;
    }

    /**
     * A null option box means no options were offered, so the item goes straight to prepareFlash.
     */
    @Override
    public void b(g materialDialog) {
        if(this.optionBox != null) {
            // Any choice other than TWRP, including none, is sent as "cwm". The value is kept on
            // the fragment because OpenFlashQueueListener reads recoveryType later.
            fragment.recoveryType = radioGroup.getCheckedRadioButtonId() == R.id.twrp ? "twrp" : "cwm";
            fragment.flashFileWithOptions(item, this.optionBox.isChecked(), cacheBox.isChecked(),
                    dalvikBox.isChecked(), fragment.recoveryType);
        } else {
            fragment.prepareFlash(item);
        }
    }

}
