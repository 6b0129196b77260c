package com.syvitra.tv;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in: under Robolectric on SDK 35, ImageView.setImageURI of a file fails inside
 * ImageDecoder's file-descriptor path, which a device doesn't. This decodes the file as the device
 * would. Registered in robolectric.properties.
 */
@Implements(ImageView.class)
public class HostImageView extends org.robolectric.shadows.ShadowView {
    @RealObject
    private ImageView real;

    @Implementation
    protected void setImageURI(Uri uri) {
        real.setImageDrawable(uri == null ? null
                : new BitmapDrawable(real.getResources(), BitmapFactory.decodeFile(uri.getPath())));
    }
}
