/*
 * Runs HTTP GET downloads and form POSTs for the engine, and reports each result back on the
 * OpenGL rendering thread. GetDataFromURL and PostToURL can be called from any thread: they post
 * to a main-looper handler, which creates and starts a DownloadTask or PostTask there. Each task
 * does its network work in the background while holding a partial wake lock. Its onPostExecute
 * then queues GGLib.httpCompleteCallback on the GLSurfaceView, with status 0 for success and 1 for
 * failure. The static context, view and handler are set only by the constructor, so a GGNetwork
 * must be built before either static entry point is used.
 */
package com.talnera.ggengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class GGNetwork
{
	private static String TAG = "GGNetwork";

	/**
	 * Shared by every task; a later GGNetwork construction replaces them for all tasks started
	 * after it.
	 */
	private static GLSurfaceView mainView = null;
	private static Context       mainContext = null;
	
	private static Handler handler = null;
	
	public GGNetwork(Context ctx, GLSurfaceView gl)
	{
		GGLog.Verbose(TAG, "Constructing");
		
		mainContext = ctx;
		mainView = gl;

		// Binds to the main looper, so tasks are always created and started on the main thread,
		// whatever thread calls the static entry points.
		handler = new Handler(Looper.getMainLooper());
	}
	
	public void onDestroy()
	{
	}
	
	static public void GetDataFromURL(final String url)
    {
        GGLog.Verbose(TAG, String.format("GetDataFromURL(%s)", url));
		// handler is null until the constructor has run, so calling this earlier throws
		// NullPointerException.
		handler.post(new Runnable()
		{
			 public void run()
	         {
				new DownloadTask(mainContext).execute(url);
			 }
		});
    }

    static public void PostToURL(final String url, final String params)
    {
        GGLog.Verbose(TAG, String.format("PostToURL(%s)", url));
        handler.post(new Runnable()
        {
            public void run()
            {
                // The URL and the body travel as two varargs, read back as sUrl[0] and sUrl[1] in
                // doInBackground.
                new PostTask(mainContext).execute(url, params);
            }
        });

    }
	
	private static class DownloadTask extends AsyncTask<String, Integer, String> 
	{
		/**
		 * Filled in doInBackground so onPostExecute and the queued callback can report which URL
		 * finished.
		 */
		private String url = null;
		/**
		 * Stays null when the request fails before the body is read; the failure branch never
		 * touches it.
		 */
		private ByteArrayOutputStream data = null;
		private Context context;
		
	    public DownloadTask(Context context) { this.context = context; }

	    @Override
	    protected void onPreExecute()
	    {
	    	GGLog.Verbose(TAG, "onPreExecute()");
	        super.onPreExecute();
	    }
	  
	    @Override
	    protected String doInBackground(String... sUrl) 
	    {
	    	GGLog.Verbose(TAG, String.format("doInBackground(%s)", sUrl[0]));
	    	
	    	this.url = sUrl[0];
	    	
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running during the transfer. The finally block
	        // releases it on every exit, including the early returns.
	        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wakeLock.acquire();

	        InputStream   input = null;
	        HttpURLConnection connection = null;
	        try 
	        {
	            URL url = new URL(sUrl[0]);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	
	            // A non-200 status becomes a message such as "Server returned HTTP 404 Not Found",
	            // which onPostExecute reports as a failure.
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	            {
	            	return "Server returned HTTP "+ connection.getResponseCode() + " " + connection.getResponseMessage();
	            }

	            // This will be useful to display download percentage
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();

	            // download the file
	            input = connection.getInputStream();
	            // The buffer is presized from Content-Length, and the -1 for an unknown length is
	            // clamped to 0; the stream grows as needed either way.
	            data = new ByteArrayOutputStream(Math.max(fileLength, 0));

	            byte[] buffer = new byte[4096];
	            long total = 0;
	            int count;

	            while ((count = input.read(buffer)) != -1) 
	            {
	                // Progress example: after 2048 of 8192 bytes, 2048*100/8192 publishes 25.
	                // onProgressUpdate only calls super, so nothing uses these values.
	                total += count;

	                // publishing the progress....
	                if (fileLength > 0)
	                    publishProgress((int) (total * 100 / fileLength));

	                data.write(buffer, 0, count);
	            }               
	        } 
	        catch (Exception e) 
	        {
	        	return e.toString();
	        } 
	        finally 
	        {
	            try 
	            {
	            	// Closing a ByteArrayOutputStream keeps its bytes, so onPostExecute can still
	            	// call toByteArray later.
	            	if (data != null)
						data.close();
	                if (input != null)
	                    input.close();
	            } 
	            catch (IOException e)
	            {
	            }

	            if (connection != null)
	                connection.disconnect();

	            wakeLock.release();
	        }
	        // Reached only when the read loop has finished with no exception.
	        return "OK";
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	        super.onProgressUpdate(progress);
	    }
	    
	    @Override
	    protected void onPostExecute(final String resultMsg) 
	    {
	    	// The "OK" marker sends the downloaded bytes with status 0. Any other string is passed
	    	// on as the error message, with null data and status 1.
	    	if (resultMsg == "OK")
			{
	    		GGLog.Verbose(TAG, String.format("onPostExecute Completed, url=%s", url));
	    		
	    	    // Queued so that GGLib.httpCompleteCallback runs on the GLSurfaceView's rendering
	    	    // thread, not on the main thread.
	    	    mainView.queueEvent(new Runnable()
			    {
			        @Override
			        public void run()
			        {
			        	GGLog.Verbose(TAG, "calling httpCompleteCallback. resultMsg="+resultMsg);
			        	
			        	GGLib.httpCompleteCallback(
								url, data.toByteArray(), 0, resultMsg);
				        
			        	GGLog.Verbose(TAG, "done calling httpCompleteCallback.");
			        }
			    });
			}
	    	else
	    	{
	    		GGLog.Error(TAG, String.format("onPostExecute Failed, url=%s, message=%s", url, resultMsg));
	    		
	    		mainView.queueEvent(new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
	    				GGLog.Verbose(TAG, "calling httpCompleteCallback. resultMsg="+resultMsg);
	    				 
	    				GGLib.httpCompleteCallback(url, null, 1, resultMsg);
	    				 
	    				GGLog.Verbose(TAG, "done calling httpCompleteCallback.");
	    			}
	    		});
	    	}
	        super.onPostExecute(resultMsg);
	    }
	}

    /**
     * Sends params as a form POST and returns the response body as the task result, or "ERROR"
     * when the request fails.
     */
    private static class PostTask extends AsyncTask<String, Integer, String>
    {
        private String url = null;
        private String params = null;
        private Context context;

        public PostTask(Context context) { this.context = context; }

        @Override
        protected void onPreExecute()
        {
            GGLog.Verbose(TAG, "onPreExecute()");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            // sUrl[0] is the target URL and sUrl[1] is the request body, as passed by PostToURL.
            this.url = sUrl[0];
            this.params = sUrl[1];
            GGLog.Verbose(TAG, String.format("doInBackground(%s, %s)", this.url, this.params));

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            HttpURLConnection connection = null;
            try
            {
                // The encoded result is not used; the params are sent as given
                URLEncoder.encode(params, "UTF-8");

                URL urlObj = new URL(this.url);
                connection = (HttpURLConnection) urlObj.openConnection();
                // Must be set before getOutputStream so the connection can carry a request body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");

                // Opening the output stream sends the request, and params is written exactly as
                // the caller passed it.
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(params);
                wr.flush();
                wr.close();

                String line = null;
                // For error statuses (400 and above) getInputStream throws, so the result is
                // "ERROR".
                InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null)
                {
                    // readLine strips line terminators, and each line gets "\n" back, so a body of
                    // "a\r\nb" is returned as "a\nb\n".
                    sb.append(line + "\n");
                }

                String text = sb.toString();

                isr.close();
                reader.close();

                return text;
            }
            catch(Exception e)
            {
                // Every failure, from a bad URL to an I/O or HTTP error, collapses into this
                // single marker.
                return "ERROR";
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
                wakeLock.release();
            }
        }

        @Override
        protected void onPostExecute(final String resultMsg)
        {
            // On success the response text goes to the callback as resultMsg, with null data and
            // status 0. On failure it goes with status 1.
            if (resultMsg != "ERROR")
            {
                GGLog.Verbose(TAG, String.format("onPostExecute Completed, url=%s, params=%s, result=%s", url, params, resultMsg));

                mainView.queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GGLib.httpCompleteCallback(url, null, 0, resultMsg);
                    }
                });
            }
            else
            {
                GGLog.Error(TAG, String.format("onPostExecute Failed, url=%s, params=%s, message=%s", url, params, resultMsg));

                mainView.queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GGLib.httpCompleteCallback(url, null, 1, resultMsg);
                    }
                });
            }
            super.onPostExecute(resultMsg);
        }
    }
}
