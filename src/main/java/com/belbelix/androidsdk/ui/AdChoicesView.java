package com.belbelix.androidsdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belbelix.androidsdk.AdChoices;
import com.belbelix.androidsdk.BaseController;

/**
 * The AdChoices mark that an ad layout must hold: it shows the ad's AdChoices icon and opens the
 * AdChoices page when tapped.
 */
public class AdChoicesView extends ImageView {

    public AdChoicesView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }

    /**
     * Without AdChoices, or without their page, the mark is hidden.
     */
    public void bind(final AdChoices adChoices, final BaseController controller) {
        if (adChoices == null || TextUtils.isEmpty(adChoices.getUrl())) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(adChoices.getImageUrl())) {
            controller.imageLoader.loadInto(adChoices.getImageUrl(), this);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.openAdChoicesUrl(adChoices.getUrl());
            }
        });
    }
}
