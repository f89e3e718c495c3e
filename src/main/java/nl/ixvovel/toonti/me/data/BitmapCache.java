/*
 * Caches bitmaps as PNG files in the app's cache directory, one file per URL. The constructor
 * fixes the directory once, and getBitmap and writeFile derive the same file name from the URL
 * string, so a bitmap written under a URL is read back only under that exact string.
 */
package nl.ixvovel.toonti.me.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapCache {

   private File cacheDir;

    public BitmapCache(Context context){
        //Find the dir to save cached images
        String sdState = Environment.getExternalStorageState();
        // The external cache is used only when storage is mounted and a directory is returned;
        // otherwise the internal cache is used.
        if (sdState.equals(Environment.MEDIA_MOUNTED) && context.getExternalCacheDir() != null) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        if(!cacheDir.exists() || cacheDir == null)
            cacheDir.mkdirs();
    }

    public Bitmap getBitmap(String url)
    {
        // The file name is the absolute hash code: "a" hashes to 97, giving file "97". A missing
        // or undecodable file yields null.
        String filename=String.valueOf(Math.abs(url.hashCode()));
        File f = new File(cacheDir, filename);
        Bitmap b = BitmapFactory.decodeFile(f.getPath());

        if(b!=null)
            return b;
        return null;
    }

    public void writeFile(Bitmap bmp, String url){
        // A null bitmap writes nothing. An existing file is overwritten, and write errors are
        // printed but not passed to the caller.
        if(bmp != null){
            String filename=String.valueOf(Math.abs(url.hashCode()));
            File f = new File(cacheDir, filename);

            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(f);
                bmp.compress(Bitmap.CompressFormat.PNG, 80, stream);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try {
                    if (stream != null)
                        stream.close();
                }catch(Exception e){
                }
            }
        }
    }

}
