/*
 * Loads an image for an ImageView. It checks the shared BitmapCache first, downloads over HTTP
 * only on a miss, and writes the download back to the cache. The URL, tag ID and thumbnail flag
 * are fixed at construction, and the execute arguments are not read. On the UI thread the bitmap
 * is set only if the view still exists and, when an ID was given, the view's tag still matches
 * that ID. A task built without a view passes a non-null bitmap to the onOk hook instead.
 */
package nl.ixvovel.toonti.me.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.BitmapCache;
import nl.ixvovel.toonti.me.data.Constants;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * The actual AsyncTask that will asynchronously download the image.
 */
public class CachedBitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    public static final String TAG = "CachedBitmapDownloader";
    /**
     * Weak so a pending download does not keep the view from being collected. It is null when no
     * view was passed.
     */
    private final WeakReference<ImageView> imageViewReference;
    private String mUrl;
	private String mID;
	private boolean mThumb;
	private Context mContext;
	/**
	 * Shared by every task: on each cache miss it receives the absolute hash of the URL. Nothing
	 * here removes entries.
	 */
	public static ArrayList<Integer> queue = new ArrayList<Integer>();

    public CachedBitmapDownloaderTask(ImageView imageView, String url, String ID, boolean thumb, Context context) {
        if (imageView != null) {
        	imageViewReference = new WeakReference<ImageView>(imageView);
        }else{
        	imageViewReference = null;
        }
        mUrl = url;
        mID = ID;
        mThumb = thumb;
        mContext = context;
    }

    /**
     * Actual download method.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
    	// The process-wide cache is created lazily, with this task's context, by the first task
    	// that runs.
    	if( Constants.bitmapCache == null ){
            Constants.bitmapCache = new BitmapCache( mContext );
        }

    	Bitmap bit = Constants.bitmapCache.getBitmap( mUrl );
    	
    	if( bit == null ){
			// For example, a URL hash of -42 is stored as 42.
			int image_id = Math.abs( mUrl.hashCode() );
			queue.add( image_id );
			bit = downloadBitmap( mUrl );

			Constants.bitmapCache.writeFile(bit, mUrl);
		}
        return bit;
    }


    /**
     * Spaces in the URL are escaped as %20 before parsing, and other characters pass through
     * unchanged. The method returns null for a non-200 status, a missing entity, a stream
     * BitmapFactory cannot decode, or any exception. The outer finally closes the client on every
     * path.
     */
    static Bitmap downloadBitmap(String url) {
        AndroidHttpClient client = null;
        HttpGet getRequest = null;
        try {
        	URI uri = new URI(url.replace(" ", "%20"));
        	client = AndroidHttpClient.newInstance("Android");
        	getRequest = new HttpGet( uri );
            
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent(); 
                    // The wrapper makes skips requested while decoding advance the full distance.
                    final Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
                    

                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // The request is not created yet when the URL itself is invalid
            if (getRequest != null) {
                getRequest.abort();
            }
        } finally {
            if (client != null) {
            	client.close();
            }
        }
        return null;
    }

    /**
     * Makes skip keep going until n bytes are skipped or the stream ends. When the underlying skip
     * returns 0, one byte is read: if it exists it counts as skipped, and if read returns -1 the
     * loop stops with the shorter count. For example, skipping 10 where the stream skips 4, then
     * 0, then a byte is read, then 5 returns 10.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int b = read();
                      if (b < 0) {
                          break;  
                      } else {
                          bytesSkipped = 1; 
                      }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Once the image is downloaded, associates it to the imageView
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // After cancellation the bitmap is dropped, so any view update below sets null.
        if (isCancelled()) {
            bitmap = null;
        }
        if (imageViewReference != null) {
        	ImageView imageView = imageViewReference.get();
        	if (imageView != null) {
        		// An empty ID skips the tag check and sets the bitmap directly.
        		if( mID.equals("") ){
        			imageView.setImageBitmap(bitmap);
        	    }else{
            		// The view's tag must be a String, and the bitmap is applied only when that
            		// tag equals this task's ID.
            		String imgID = (String) imageView.getTag();
                    if (mID.equals(imgID)) {
                    	if( mThumb && bitmap != null ){
                    		// Thumbnails are scaled to 80 by 80 pixels without filtering. A null
                    		// bitmap skips the scaling.
                    		Bitmap thumb = Bitmap.createScaledBitmap( bitmap, 80, 80, false);
                    		imageView.setImageBitmap(thumb);
                    	}else{
                    		imageView.setImageBitmap(bitmap);
                    	}
                    }
        		}
        	}
        }
        else if (bitmap != null) {
        	Log.d("ImageDownloader", "bitmap not null");
            onOk(bitmap);
        }
    }
    
    /**
     * Empty hook that a subclass overrides to receive the bitmap when no ImageView was given.
     */
    protected void onOk(Bitmap bitmap) {}
}
