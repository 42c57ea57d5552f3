/*
 * Static helpers for reading JSON fields, saving and downloading bitmaps, and building colored
 * price labels. Downloads retry with a pause and block the calling thread; the price helpers all
 * render a localized label followed by the value in a red font through Html.fromHtml.
 */
package com.meldebex.android.pad.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import com.meldebex.android.pad.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalToolkit {

	/**
	 * Strips only the exact "<br />" and "<br/>" forms, so "a<br />b" becomes "ab" while "<br>"
	 * stays; a missing key or any other failure returns def.
	 */
	public static String getStringFromJSON(JSONObject obj, String name,
			String def) {
		String res;
		try {
			res = obj.getString(name).replace("<br />", "").replace("<br/>",
					"");
		} catch (Exception e) {
			res = def;
		}
		return res;
	}

	/**
	 * Unlike DataSingleton.parseProvinces this returns a new unordered HashMap and touches no
	 * shared state; any malformed item throws and no map is returned.
	 */
	public static HashMap<Integer, String> parseProvinces(String json)
			throws Exception {
		HashMap<Integer, String> maps = new HashMap<Integer, String>();
		JSONArray array = new JSONArray(json);
		int cnt = array.length();
		for (int i = 0; i < cnt; i++) {
			JSONObject item = array.getJSONObject(i);

			int id = item.getInt("id");
			String nm = item.getString("province");
			maps.put(id, nm);
		}

		return maps;
	}

	public static void StoreDrawable(Drawable drawable, String path)
			throws Exception {

		// Read first, so a missing drawable fails before any file is made.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// path must contain a slash, since the directory is everything before the last one;
		// without it lastIndexOf gives -1 and substring throws. Missing directories are created
		// and an existing file is overwritten.
		File dir = new File(path.substring(0, path.lastIndexOf("/")));
		dir.mkdirs();
		File file = new File(path);
		file.createNewFile();

		FileOutputStream fOut = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		fOut.flush();
		fOut.close();
	}
	
	

    public static Drawable GetDrawableFromURL(String strUrl)
    {
        // Each attempt reads the whole response into memory before decoding; any exception counts
        // as a failure, so five failures return null after about five seconds of sleeping plus
        // network time.
        if (strUrl == null || strUrl.length() == 0) return null;

        Drawable drawable = null;
        // up to 5 attempts, waiting one second after each failure
        for (int i = 0; i < 5; i++)
        {
            drawable = null;
            try
            {
                URL url = new URL(strUrl);

                BufferedInputStream in = new BufferedInputStream(url.openStream(),
                        1024 * 1024);

                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(dataStream,
                        1024 * 1024);

                try
                {
                    copy(in, out);
                }
                finally
                {
                    // Closing in finally releases the connection even when the copy fails.
                    in.close();
                }

                // Pushes bytes still held in the buffered stream into dataStream; without it
                // toByteArray could miss the tail.
                out.flush();

                byte[] data = dataStream.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                        data.length);

                drawable = new BitmapDrawable(bitmap);
            }
            catch (Exception e)
            {
            }

            if (drawable == null)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only logged, and the loop goes on to the next attempt.
                    e.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }

        return drawable;
    }
    /**
     * Copies in 32 KB chunks until read returns -1 at end of stream; out is not flushed here.
     */
    private static void copy(BufferedInputStream in, BufferedOutputStream out)
            throws IOException {
        byte [] buff = new byte[32*1024];
        int len;

        while ((len = in.read(buff)) > 0) {
            out.write(buff, 0, len);
        }
    }
    
    public static Spanned getOfficialPriceStr(String price, Context ctx) {
    	String precolor = "red";
    	return getColorSpanned(precolor, price, 
    			ctx.getResources().getString(R.string.official_price)+": ");
    }
    
    public static Spanned getOfficialPriceStrLong(String price, Context ctx) {
    	String precolor = "red";
    	return getColorSpanned(precolor, price, 
    			ctx.getResources().getString(R.string.official_price_long)+": ");
    }

    public static Spanned getSellerPriceStr(String price, Context ctx) {
    	String precolor = "red";
    	return getColorSpanned(precolor, price, 
    			ctx.getResources().getString(R.string.seller_price)+": ");
    }
    
    /**
     * Puts both prices on one line: official first, four spaces, then the short seller label.
     */
    public static Spanned getPricesStr(String sellerPrice, String officialPrice, Context ctx) {
    	String precolor = "red";
    	
    	return Html.fromHtml(
    			ctx.getResources().getString(R.string.official_price)+": " +
    			"<font color='"+precolor+"'>"+officialPrice+"</font>" +
    			"    "+
    			ctx.getResources().getString(R.string.seller_price_short)+": " +
    			"<font color='"+precolor+"'>"+sellerPrice+"</font>"
    			);
    }
    
    public static Spanned getSellerPriceStrShort(String price, Context ctx) {
    	String precolor = "red";
    	return getColorSpanned(precolor, price, 
    			ctx.getResources().getString(R.string.seller_price_short)+": ");
    }
    
    
    /**
     * For example ("red", "10", "Price: ") renders "Price: " followed by 10 in red; prefix and str
     * are passed through as HTML.
     */
    public static Spanned getColorSpanned(String color, String str, String prefix) {
    	return Html.fromHtml(prefix+"<font color='"+color+"'>"+str+"</font>");
    }
}
