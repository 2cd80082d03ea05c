/*
 * Fetches a length-prefixed UTF-8 string over HTTP GET, meant to run on its own thread through
 * run. The caller sets url, starts the thread, and then reads result, or failed when the fetch did
 * not succeed. reset closes whatever connection is still open and clears the failure flag for
 * another attempt.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{
    private HttpConnection connection = null;
    private InputStream input = null;
    String url;
    String result = null;
    boolean failed = false;
    
    public final void run()
    {
        DataInputStream stream = null;
        
        try
        {
            // The third argument asks the connection to raise timeout exceptions instead of
            // blocking indefinitely.
            connection = (HttpConnection)Connector.open(url, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            input = connection.openInputStream();
            
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                failed = true;
            }
            else
            {
                stream = new DataInputStream(input);
                byte [] temp = new byte[1];
                // The first body byte is read and discarded before the length.
                stream.read(temp, 0, 1);
                
                int strLen = DataUtil.readLength(stream);
                
                if (strLen < 0)
                {
                    failed = true;
                }
                else
                {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    int count = 0;
                    
                    // Reads one byte at a time, stopping early if the stream ends.
                    while (count < strLen && stream.read(temp, 0, 1) == 1)
                    {
                        data.write(temp[0]);
                        ++count;
                    }
                    
                    // A body shorter than the declared length counts as failed, and no partial
                    // string is kept.
                    if (count < strLen)
                    {
                        failed = true;
                    }
                    else
                    {
                        result = new String(data.toByteArray(), 0, strLen, "UTF-8");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including a bad URL or an encoding error, only sets failed.
            failed = true;
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (IOException e)
            {
            }
            
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException e2)
            {
            }
            
            connection = null;
        }
    }
    
    /**
     * Can close a connection that run is still using. It clears failed but leaves result as it
     * was.
     */
    public final void reset()
    {
        try
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
            
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
            
            failed = false;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }
    
    // Passes checked exceptions on without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
