/*
 * Fetches text over HTTP with basic authentication and keeps a copy in a local file, so later
 * calls can answer from that file instead of the network. The constructor fixes the cache location
 * from a path and a name. When either of them is null, no file is used and each download goes to
 * the network. download checks fileExists and, unless forced, returns readDownloadedFile.
 * Otherwise it fetches the body, joins its lines and writes them to the same file that
 * readDownloadedFile and getDownloadedFile later read back as text or as a bitmap.
 */
package org.sysalio.radioapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sysalio.radioapp.MainActivity;

public class kDataDownloader
{
      Bitmap bm          = null;
      File fileFile      = null;
      File fileDir       = null;
      String sdcard_path = null;
      String file_path   = null;
      String file_name   = null;
      String file_url    = null;
      String result = "";
      boolean exists = false;
      final int timeout = 4 * 1000; // 4 sec

      public kDataDownloader(String path, String name, String url)
      {
          file_path = path;
          file_name = name;

          // A cache file is set up only when both path and name are given. Otherwise fileDir and
          // fileFile stay null, which makes fileExists false and makes download skip both the
          // cache read and the write.
          if( (file_path != null) && (file_name != null) )
          {
             sdcard_path = Environment.getDataDirectory().getAbsolutePath() + "/data/com.teracomm.gmademo/files/";

             // A non-empty path gets a leading slash so it joins the base directory as a
             // subfolder, e.g. "img" becomes "/img". An empty path is left as it is, and the file
             // then sits directly in the base directory.
             if( (!file_path.startsWith("/")) && (file_path.length() > 0) )
                 file_path = "/" + file_path;
             fileDir = new File(sdcard_path + file_path);
             fileFile = new File(fileDir.getAbsolutePath(), file_name);
          }

          file_url = url;
      }

      /**
       * Returns the cached text unless bForceDownload is set. Connect timeouts and unknown hosts
       * both surface as UnknownHostException. A malformed URL, a read timeout or any other IO
       * error returns null.
       */
      public String download(final boolean bForceDownload, Context context) throws UnknownHostException
      {
          String s = "";

          // A cached copy wins unless the caller forces a refresh. The cached text comes through
          // readDownloadedFile, so it can be null on a read error.
          if(fileExists() && !bForceDownload)
              return readDownloadedFile();

          URL myFileUrl = null;
          try
          {
               Log.d("FileURL is... ", file_url);

               myFileUrl = new URL(file_url);

               if( (fileDir != null) && (fileFile != null) )
               {
                  // mkdirs creates the folder chain before the write below. The old file is
                  // removed only on a forced download, so a forced download that then fails leaves
                  // no cached copy behind.
                  fileDir.mkdirs();
                  if(fileExists() && bForceDownload)
                      fileFile.delete();
               }

                // NO_WRAP keeps the encoded password on one line, as a header value needs, since
                // the default Base64 flags end the output with a newline.
                RadioConsts rc = new RadioConsts(context);

                // Encode the app password for basic authentication
                String basicAuth = "Basic " + new String(Base64.encode(rc.getAppPassword().getBytes(), Base64.NO_WRAP));

                //Retrieve connection object that way so that there is possibility for header alteration
                HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();

              //Set timeout constant, just to be sure that the settings does not block us COMPLETELY!
              conn.setConnectTimeout(timeout);
              // A server that stalls mid-body times out too, and the download returns null.
              conn.setReadTimeout(timeout);

                //Pass base 64 encoded string to the request header
                conn.setRequestProperty("Authorization", basicAuth);

                //Set input
                conn.setDoInput(true);
                // A connect timeout is rethrown as UnknownHostException, so callers handle both
                // no-connection cases through the one exception the method declares.
                try {
                    conn.connect();
                } catch (SocketTimeoutException ste) {
                    Log.e("A-Market/kDataDownloader", "Timeout");
                    throw new UnknownHostException(ste.getMessage());
                } catch (UnknownHostException uhe) {
                    Log.e("A-Market/kDataDownloader", "Unknown Host. Have we connection?");
                    throw new UnknownHostException(uhe.getMessage());
                }

               // Lines are concatenated without separators, so a body of "a\nb" is returned and
               // stored as "ab".
               BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()), 1024*32);
                String l = "";
                // reads out the complete answer from the server, joining the lines

                for( l = br.readLine(); l != null; l = br.readLine())
                    s += l;
                br.close();
                conn.disconnect();

                // Without a cache location the text is returned and never saved.
                if( (fileFile == null) || (fileDir == null))
                    return s;

              try // to write to file
              {
                   FileOutputStream fos = new FileOutputStream(fileFile.getAbsolutePath());
                   try
                   {
                       // getBytes uses the platform default charset. Because the stream is not
                       // opened in append mode, this replaces any earlier content.
                       fos.write(s.getBytes());
                   } 
                   catch(NullPointerException NPE)
                   {
                       Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, NPE);                      
                       return s;
                   }
                   fos.flush();
                   fos.close();
              } 
              catch(FileNotFoundException e) 
              {
                   Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, e);
              }
              catch(Throwable t)
              {
                   // a failed write still returns the downloaded text
              }
          }
          catch (FileNotFoundException ex)
          {
               // The write step catches its own FileNotFoundException, so this one comes from the
               // connection side, for instance when HttpURLConnection reports a missing resource.
               // The download then returns null.
               Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
               return null;
          }
          catch (MalformedURLException ex)
          {
               Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
               return null;
          }
          catch (IOException ex)
          {
               Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
               return null;
          }

          return s;
      }

      public Bitmap getDownloadedFile()
      {
          if( (fileFile == null) )
              return null;
          // decodeFile yields null when the stored bytes are not a decodable image.
          return BitmapFactory.decodeFile(fileFile.getAbsolutePath());
      }

      public String readDownloadedFile()
      {
          String s = null;

          FileInputStream is = null;
          BufferedReader br = null;

        // Without a cache location the result is null.
        if( (fileDir == null) || (fileFile == null) )
            return s;
        
        try
         {
           is = new FileInputStream(fileFile);               
           br = new BufferedReader(new InputStreamReader(is), 8*1024);
             String l = "";
             // reads out the complete stored file, joining the lines

             s = "";
             // Line breaks are dropped just as in download, so the text read back matches what a
             // download stored.
             l = br.readLine();
             while(l != null)
             {
                   s += l;
                   l = br.readLine();
             }
             
             is.close();
        }
        catch (FileNotFoundException ex)
        {
            // A missing file leaves s null, because s becomes "" only after the stream opens. A
            // file that exists but is empty returns "".
            Logger.getLogger(kDataDownloader.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(kDataDownloader.class.getName()).log(Level.SEVERE, null, ex);
            s = null;
        }

          return s;
      }

      public boolean fileExists()
      {
          if( (fileFile == null) )
              return false;
          return fileFile.exists();
      }
}
