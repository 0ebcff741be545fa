/*
 * Inflates premium_stock as a fragment view with no state or behavior of its own.
 */
package com.welnelin.flashify.premium;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnelin.flashify.R;

public class PremiumStockFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false since the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.premium_stock, container, false);
    }

}
