/*
 * Shows a static map image centred on a coordinate. setMapView formats longitude,latitude as a key
 * and uses a bitmap from the shared soft-reference cache while it is still held; otherwise it
 * starts a LoadMapImageTask. The task requests the map image, decodes it and caches it under the
 * same key. Back on the UI thread, the task applies the image only if the view still wants that
 * key, so a late result for an earlier coordinate is discarded.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocationImageView extends ImageView {
    /**
     * Static and synchronized, so all instances and background tasks share it; soft references let
     * the system reclaim bitmaps, which setMapView treats like a cache miss.
     */
    private static final Map<String, SoftReference<Bitmap>> imageAche = Collections
            .synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    private String currentGeo;

    public LocationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LocationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationImageView(Context context) {
        super(context);
    }

    public void setMapView(LocationCoordinate2D selectedGeo) {
        String strGeo = String.format("%s,%s", //
                Double.toString(selectedGeo.getLongitude()), Double.toString(selectedGeo.getLatitude()));
        // Recorded before any load so onPostExecute can tell whether its result is still wanted.
        currentGeo = strGeo;
        SoftReference<Bitmap> reference = imageAche.get(strGeo);
        if (reference != null) {
            Bitmap bitmap = reference.get();
            // The cached bitmap was reclaimed, so it is fetched again.
            if (bitmap == null) {
                new LoadMapImageTask().execute(strGeo);
            } else {
                this.setImageBitmap(bitmap);
            }
        } else {
            new LoadMapImageTask().execute(strGeo);
        }
    }

    private final class LoadMapImageTask extends AsyncTask<String, Void, Bitmap> {

        private String geo;

        @Override
        protected Bitmap doInBackground(String... params) {
            geo = params[0];
            InputStream stream = null;
            try {
                StringBuilder sbUrl = new StringBuilder();
                sbUrl.append("http://api.map.baidu.com/staticimage?");
                sbUrl.append("center=").append(params[0]);
                sbUrl.append("&width=");
                // Width is three fifths of SysUtils.WIDTH capped at 1024; e.g. 1080 gives 648,
                // while 2000 gives 1200 and is cut to 1024.
                int imgWidth = SysUtils.WIDTH * 3 / 5;
                imgWidth = imgWidth > 1024 ? 1024 : imgWidth;
                sbUrl.append(String.valueOf(imgWidth));
                sbUrl.append("&height=");
                // Height applies the same 3/5 scaling and 1024 cap to ViewUtils.rp(150).
                int imgHeight = ViewUtils.rp(150) * 3 / 5;
                imgHeight = imgHeight > 1024 ? 1024 : imgHeight;
                sbUrl.append(String.valueOf(imgHeight));
                sbUrl.append("&markers=").append(params[0]);
                sbUrl.append("&markerStyles=-1");
                sbUrl.append("&zoom=15");
                LogUtils.d("mapppp sbUrl=%s", sbUrl.toString());
                stream = WebUtils.inputStreamFromURL(WebUtils.createURL(sbUrl.toString()));
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // Stored even if decoding returned null; such an entry reads like a reclaimed one
                // and leads to a reload next time.
                imageAche.put(params[0], new SoftReference<Bitmap>(bitmap));
                return bitmap;
            } catch (Exception ex) {

            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            // Reached after any exception; onPostExecute ignores a null result and leaves the
            // current image.
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            // Comparing with currentGeo drops results for a coordinate the view has since moved
            // away from.
            if (result != null && geo.equals(currentGeo)) {
                LocationImageView.this.setImageBitmap(result);
                LogUtils.d("mapppp onPostExecute result=%s", result);
            }
            super.onPostExecute(result);
        }
    }

}
