/*
 * Supplies image views to an Android Gallery from bitmaps added with addImage, shown in insertion
 * order. Every item gets the same x by y pixel size, taken either from the screen or from the
 * caller. Each view also gets the gallery item background read from the HelloGallery styleable.
 * count tracks how many bitmaps are stored and is what the Gallery sees as the item count.
 */
package com.calnofen.magicbattlelite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Vector;

public class GalleryAdapter extends BaseAdapter {
    private static String TAG = "ImageAdapter";
    private static boolean DEBUG = false;
    private Vector<Bitmap> bitmapVector = new Vector<Bitmap>();
    private Context mContext;
    int mGalleryItemBackground;
    /**
     * Last position passed to getView, which getItemPosition returns.
     */
    int position;
    int x;
    int y;
    int count;

    public GalleryAdapter(Context c) {
        int screenHeight = MBApplication.getScreenHeight();
        int screenWidth = MBApplication.getScreenWidth();
        y = screenHeight / 4;
        // Example: an 800 pixel wide, 480 pixel high screen gives items 500 wide and 120 high.
        x = (int) (screenWidth * 0.625);
        
        mContext = c;
        TypedArray a = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
        // Falls back to 0, meaning no background resource, when the theme does not define the
        // attribute.
        mGalleryItemBackground = a.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
        a.recycle();
        count = 0;
        
        if(DEBUG) Log.d(TAG, "setting gallery size to ("+x+","+y+")");
    }
    
    public GalleryAdapter(Context c, int szx, int szy) {
        mContext = c;
        TypedArray a = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = a.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
        if (a != null){a.recycle();};
        count = 0;
        x = szx;
        y = szy;
        if(DEBUG) Log.d(TAG, "setting gallery size to ("+x+","+y+")");
    }


    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public Object getItemPosition() {
        return position;
    }

    public void addImage(Bitmap newImage){
        bitmapVector.add(newImage);
        count++;
        if(DEBUG) Log.d(TAG, "added item count now "+count);
    }
    
    public void clearGallery(){
        bitmapVector.clear();
        count = 0;
    }

    public View getView(int p, View convertView, ViewGroup parent) {
        // A new ImageView is built on every call, and convertView is not reused.
        ImageView i = new ImageView(mContext);
        if(DEBUG) Log.d(TAG, "getView called with position "+p);
        position = p;
        // A position at or past count gets an empty view that still has the common size and
        // background.
        if(count != 0 && position < count){
            Bitmap b = bitmapVector.get(p);
            i.setImageBitmap(b);
        }
        i.setLayoutParams(new Gallery.LayoutParams(x, y));
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setBackgroundResource(mGalleryItemBackground);
        return i;
    }
}
