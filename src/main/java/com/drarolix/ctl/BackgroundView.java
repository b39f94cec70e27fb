/*
 * Draws the placeholder background shown before the game renders. The constructor chooses the
 * image once. A drawable resource named defback is used if the package has one, stretched to fill
 * the view. Otherwise a splash PNG asset is chosen by display size and drawn unscaled and centred.
 * onDraw draws whichever one was found, or nothing.
 */
package com.drarolix.ctl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarolix.ctl.util.AWTools;

import java.io.IOException;
import java.io.InputStream;

public final class BackgroundView
    extends View
{
    private Drawable drawable;
    private Bitmap bitmap;
    private int offsetX;
    private int offsetY;

    public BackgroundView(Context context)
    {
        super(context);

        //Do we have a defback.png that works?
        String pkgName = AWTools.getActivity().getPackageName();
        // A drawable resource is preferred; it is looked up by name, without the extension, and
        // fills the view each time it is drawn.
        int id = AWTools.getActivity().getResources().getIdentifier("defback", "drawable", pkgName);

        if (id != 0)
        {
            AWTools.log (9, "new default view system!!!!!!");
            drawable = AWTools.getActivity().getResources().getDrawable(id);
        }
        else
        {
            // Portrait displays (width below height) are matched by height against 1024, 984, 800
            // and 480; landscape ones against 560, 480 and 320. A 720x1280 portrait display gets
            // default800x1280.png, and a 1280x720 landscape one gets default1024x600.png.
            String png = "";

            DisplayMetrics metrics = new DisplayMetrics();
            AWTools.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int w = metrics.widthPixels;
            int h = metrics.heightPixels;

            if (w < h)
            {
                if(h >= 1024)
                {
                    png = "default800x1280.png";
                }
                else if (h >= 984)
                {
                    png = "default600x1024.png";
                }
                else if (h >= 800)
                {
                    png = "default480x854.png";
                }
                else if (h >= 480)
                {
                    png = "default320x480.png";
                }
            }
            else
            {
                if(h >= 560)
                {
                    png = "default1024x600.png";
                }
                else if(h >= 480)
                {
                    png = "default854x480.png";
                }
                else if(h >= 320)
                {
                    png = "default480x320.png";
                }
            }

            AWTools.log (1, "Selected default png " + png);

            InputStream splashStream = AWTools.openAsset(png);

            // With no asset stream, bitmap stays null and onDraw draws nothing.
            if (null != splashStream)
            {
                bitmap = BitmapFactory.decodeStream(splashStream);
                try
                {
                    splashStream.close();
                }
                catch (IOException e)
                {
                }

                // The offsets centre the bitmap and go negative when it is larger than the
                // display. An 800-pixel-wide image on a 720-pixel display gives offsetX = -40,
                // cropping 40 pixels from each side.
                offsetX = (w - bitmap.getWidth()) / 2;
                offsetY = (h - bitmap.getHeight()) / 2;
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        if (drawable != null)
        {
            // Bounds are reset on each draw so the drawable follows the view's current size.
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
        else if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, offsetX, offsetY, null);
        }
    }

}
