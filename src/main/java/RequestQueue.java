/*
 * Posts queued form bodies over HTTP POST, one at a time, on a background thread and hands each
 * reply to Protocol. enqueue appends a body, tagged with a sequence number, under the object lock
 * and wakes the worker. run takes the head entry, sends it with up to three retries, removes it
 * and dispatches the response to handleResponse or handleError. The queue arrays and count are
 * guarded by the object lock. send leaves its result in the shared status and response fields for
 * run to read, and it may replace the static server URL from a reply header.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable
{

    /**
     * Fields are assigned before the worker thread starts, so the thread sees an empty queue.
     */
    public RequestQueue()
    {
        stopped = false;
        requests = new String[5];
        requestIds = new int[5];
        count = 0;
        requestSeq = 1;
        new Thread(this).start();
    }

    /**
     * When three requests are pending, the new one is dropped silently. The tid field is appended
     * as is, so body must already end where a new field can begin. The sequence is bumped first,
     * so the first tid is 2.
     */
    public final synchronized void enqueue(String body, int requestId)
        throws IOException
    {
        if(count < 3)
        {
            requestSeq++;
            requests[count] = (new StringBuffer(String.valueOf(body))).append("tid=")
                .append(requestSeq).toString();
            requestIds[count] = requestId;
            count++;
            notify();
        }
    }

    /**
     * Not synchronized itself; run calls it while holding the lock.
     */
    public final boolean hasPending()
    {
        if(count > 0)
            return true;
        else
            return false;
    }

    public final void run()
    {
label0:
        while(true)
        {
            if(stopped)
                return;
            synchronized(this)
            {
                do
                {
                    // The whole send, retry and dispatch happen while the lock is held, so any
                    // enqueue from another thread blocks until the handler returns.
                    if(hasPending())
                    {
                        String body = requests[0];
                        int requestId = requestIds[0];
                        if(body != null)
                        {
                            send(body);
                            // retry up to three more times until the server reports success
                            for(int attempt = 1; status != 2 && attempt <= 3; attempt++)
                                send(body);

                            // The head is removed before dispatch, so its slot is free while the
                            // handler runs. The lock is reentrant, so an enqueue from this same
                            // thread does not block.
                            removeHead();
                            // A reply counts as success only if it has at least three bytes and
                            // the third is not 60. Otherwise handleError gets the response, which
                            // may be the empty array set by send.
                            if(response != null && response.length >= 3 && response[2] != 60)
                                Protocol.handleResponse(response, requestId);
                            else
                                Protocol.handleError(response, requestId);
                        }
                        // The continue leaves the synchronized block, so stopped is checked again
                        // before the next entry.
                        continue label0;
                    }
                    try
                    {
                        // wait releases the lock until notify in enqueue wakes the thread.
                        wait();
                    }
                    catch(InterruptedException e) { }
                } while(!stopped);
            }
            return;
        }
    }

    /**
     * Shifts every slot down by one and clears the last, keeping pending entries packed from index
     * 0.
     */
    private void removeHead()
    {
        for(int i = 1; i < requests.length; i++)
        {
            requests[i - 1] = requests[i];
            requestIds[i - 1] = requestIds[i];
        }

        requests[4] = null;
        requestIds[4] = -1;
        count--;
    }

    private void send(String body)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        OutputStream outputstream = null;
        String rewrittenUrl;
        byte marker = 0;
        boolean failed = false;
        // A send that fails before a reply is read keeps no status from an earlier request.
        status = 0;
        try
        {
            httpconnection = (HttpConnection)Connector.open(serverUrl);
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("Content-Length", Integer.toString(body.length()));
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputstream = httpconnection.openOutputStream();
            // Each char is written as a single byte (its low eight bits), so Content-Length equals
            // the char count.
            for(int index = 0; index < body.length(); index++)
                outputstream.write(body.charAt(index));

            datainputstream = httpconnection.openDataInputStream();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(1024);
            byte buffer[] = new byte[512];
            int read;
            // Reading stops when read returns 0 or -1.
            while((read = datainputstream.read(buffer)) > 0) 
                bytearrayoutputstream.write(buffer, 0, read);
            bytearrayoutputstream.close();
            response = bytearrayoutputstream.toByteArray();
            if(response == null || response.length < 2)
            {
                failed = true;
            } else
            {
                // Status is the byte sum of the first two bytes, so bytes 1 and 1 give 2, the
                // value that stops the retry loop in run.
                status = (byte)(response[0] + response[1]);
                if((marker = response[2]) == 60)
                    failed = true;
                else
                if((rewrittenUrl = httpconnection.getHeaderField("X-RewrittenURL")) != null
                    && isSameServer(rewrittenUrl))
                    serverUrl = rewrittenUrl;
            }
        }
        catch(Exception e)
        {
            failed = true;
        }
        finally
        {
            try
            {
                if(datainputstream != null)
                    datainputstream.close();
                if(outputstream != null)
                    outputstream.close();
                if(httpconnection != null)
                    httpconnection.close();
            }
            catch(IOException e) { }
            Runtime.getRuntime().gc();
        }
        // When a send fails without the 60 marker, response becomes empty, so run's length check
        // routes it to handleError; with the marker, the received bytes are kept.
        if(failed && marker != 60)
            response = new byte[0];
    }

    private static boolean isSameServer(String url)
    {
        int hostStart = serverUrl.indexOf("://");
        if(hostStart < 0)
            return false;
        int pathStart = serverUrl.indexOf('/', hostStart + 3);
        String prefix = pathStart < 0 ? serverUrl + "/" : serverUrl.substring(0, pathStart + 1);
        return url.startsWith(prefix);
    }

    public final boolean containsId(int requestId)
    {
        boolean found = false;
        // Scans all five slots, not only the first count entries.
        for(int j = 0; j < requestIds.length; j++)
            if(requestIds[j] == requestId)
            {
                found = true;
                break;
            }

        return found;
    }

    private volatile boolean stopped;
    private String requests[];
    private int requestIds[];
    private int count;
    /**
     * Written by send and read by run's retry loop; it is reset to 0 at the start of each send.
     */
    private byte status;
    private byte response[];
    private int requestSeq;
    /**
     * Static, so a rewrite adopted by one send applies to every later request.
     */
    private static String serverUrl = "http://requests.example/tincan/MobRequestServlet";

}
