/*
 * Runs a one-shot HTTP connectivity test on its own thread. It posts a 512-byte timestamped body,
 * reads the reply into a bounded buffer, and checks that the reply is the body repeated as many
 * times as the request type says. Progress counts and a final Result go to a RequestListener, and
 * each failing stage records its own numeric code in resultCode and exception text in resultText.
 * The fields finished, connection and timeoutTimer are shared by the test thread, shutdown callers
 * and a Timer thread, and are changed under the object lock. Once finished is set by a cancel or
 * timeout, later stages neither overwrite codes nor post a second result.
 */
package ixmerix.connectiontest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpConnectionTester extends Thread
{
    /**
     * Incremented by reportProgress: two steps in run and ten in performExchange, so a full
     * successful run reaches NUMBER_OF_STEPS.
     */
    private int progressStep = 0;
    /**
     * True while idle and after completion, shutdown or timeout; false only while a test runs.
     * Later stages check it to stop early and to keep a timeout's code.
     */
    private boolean finished = true;
    private RequestListener listener = null;
    /* the tests that are currently in progress, and results */
    private int resultCode = SUCCESS;
    /**
     * Zero means no stage failed. Nonzero codes name the failing stage: 1 to 24 for the HTTP
     * exchange, 25 to 31 for reply checks, 98 for building the body and 99 for a timeout.
     */
    public static final int SUCCESS = 0;
    private String resultText = null;
    /**
     * Published under the lock once opened, so shutdown and reportTimeout can close it from other
     * threads.
     */
    private HttpConnection connection = null;
    /**
     * Non-null only while the 120-second timeout is pending. reportTimeout treats null as meaning
     * the test has already ended.
     */
    private Timer timeoutTimer = null;
    /* the number of progress steps */
    public static final int NUMBER_OF_STEPS = 12;


    /**
     * Starts only when no test is running. It first resets the listener, result and progress
     * state, then Thread.start runs run() on the new thread.
     */
    public synchronized void start(RequestListener _listener)
    {
        /* Test that a thread is not already running */
        if (finished)
        {
            /* remember the listener */
            listener = _listener;

            /* Reset display memebers */
            timeoutTimer = null;
            connection = null;
            resultCode = SUCCESS;
            resultText = null;

            /* Reset the flow controlmembers */
            finished = false;
            progressStep = 0;

            /* start the thread */
            super.start();
        }
    }


    /**
     * Performs one DUPLICATE_RESPONSE test: build the body, exchange it, validate the reply, then
     * post one Result unless shutdown or a timeout has already set finished.
     */
    public void run()
    {
        byte[] data = null;
        long sentTimeStamp = 0L;
        long received = 0L;
        Result r = null;
        /* create the "Request" class for one receipt */
        Request receiptRequest = new Request(buildRequestBody(Request.DUPLICATE_RESPONSE),
                Request.DUPLICATE_RESPONSE);
        /* indicate progress */
        reportProgress();
        // A null body means buildRequestBody failed with code 98. The exchange is skipped, but a
        // Result carrying that code is still posted below.
        if (null != receiptRequest.toByte())
        {
            /* perform the request for one receipt */
            if (!finished)
            {
                sentTimeStamp = System.currentTimeMillis();
                data = performExchange(receiptRequest, 1);
                // received is the whole round trip in milliseconds, covering connect, send and
                // read. Under 2000 it marks the Result as instant; for example, 1500 gives true
                // and 2000 gives false.
                received = System.currentTimeMillis() - sentTimeStamp;
            }
            /* check length */
            if ((!finished) && (null != data))
            {
                // Any failure is recorded in resultCode and resultText, which the Result built
                // below reads.
                validateResponse(data, null, receiptRequest);
                /* indicate progress */
                reportProgress();
            }
        }
        /* finished all of the tests */
        if (!finished)
        {
            /* check for cancel */
            synchronized (this)
            {
                /* create the result */
                /* only if quick connection and success */
                r = new Result(resultCode, 1, resultText, (received < 2000L));
                /* reset values */
                resultCode = SUCCESS;
                // The Result already holds the code and text, so clearing the fields here does not
                // change what the listener receives.
                resultText = null;
                /* close/release the timer */
                if (null != timeoutTimer)
                {
                    // Cancelling and nulling the timer under the lock makes a late reportTimeout
                    // return without reporting.
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        }
        /* post the construction of the result */
        if (!finished)
        {
            // finished is read again outside the lock, so a timeout or shutdown after the block
            // still suppresses the post.
            listener.testsCompleted(r);
        }
        // Marks the tester idle, which start checks.
        finished = true;
    }


    /**
     * Cancels the test from any thread. It sets finished so the test thread stops at its next
     * check and posts nothing, cancels the timer, and closes any open connection.
     */
    public synchronized void shutdown()
    {
        finished = true;
        /* close the connection */
        Connection con = null;
        /* stop timeout/timer */
        if (null != timeoutTimer)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        /* check the localcopy for a connection */
        if (null != (con = connection))
        {
            /* close the connection */
            try
            {
                con.close();
            }
            catch (IOException e)
            {
            }
        }
    }


    /*
     * This will create the timeout timer task that is private, when it
     * times out, it will call this method.
     */
    private void reportTimeout(int testNumber)
    {
        Connection con = null;
        synchronized (this)
        {
            /* run or shutdown has already finished the test */
            if (null == timeoutTimer)
            {
                // Null once run has taken its result or shutdown has run, so the timeout does not
                // report a second outcome.
                return;
            }
            /* release the timer's thread */
            timeoutTimer.cancel();
            // Setting finished stops run from posting its own Result and stops later stages from
            // overwriting code 99.
            finished = true;
            /* obtain the connection */
            con = connection;
            resultCode = 99;
            resultText = "Timeout. Test did not finish in time.";
            // The listener is called on the Timer's thread while this object's lock is held.
            listener.testsCompleted(new Result(resultCode, testNumber, resultText, false));
        }
        /* shutdown the connection */
        if (null != con)
        {
            // The connection is closed only after the lock is released.
            try
            {
                con.close();
            }
            catch (IOException e)
            {
            }
        }
    }


    /**
     * Posts the request body and returns the reply bytes, or null when a stage before the body
     * copy fails. Each stage catches IOException and other exceptions separately, sets its own
     * code and rethrows. The outer catch then closes the connection and keeps the exception text.
     */
    private byte[] performExchange(Request request, int testNumber)
    {
        // The read buffer below is 50*1024+512 = 51712 bytes, 512 more than the 51200 expected for
        // a 512-byte body of type 100. A longer reply therefore still reads as too long rather
        // than being cut to exactly the expected size.
        HttpConnection con = null;
        // Read at most this many bytes of the response.
        byte[] data = new byte[50 * 1024 + 512];
        /* the bytes returned to the caller */
        byte[] response = null;
        /* creat a local outpur stream in here so we can */
        /* close the stream on error with finally clause */
        DataOutputStream dos = null;
        DataInputStream dis = null;
        /* data received */
        int read = 0;
        // Holds the HTTP status first and then each read count; the read loop relies on the status
        // not being -1 to start.
        int r = 0;
        try
        {
            try
            {
                // Open failures map to codes 1 to 4 by exception type, and these codes are set
                // even if the test was already cancelled.
                con = (HttpConnection) Connector.open(
                        "http://www.roadinfo.example/client/p2/test.asp",
                        Connector.READ_WRITE);
            }
            catch (SecurityException e)
            {
                synchronized (this)
                {
                    resultCode = 1;
                }
                /* rethrow */
                throw e;
            }
            catch (ConnectionNotFoundException e)
            {
                // ConnectionNotFoundException is an IOException, so this catch must precede the
                // IOException catch to produce code 2.
                synchronized (this)
                {
                    resultCode = 2;
                }
                /* rethrow */
                throw e;
            }
            catch (IOException e)
            {
                synchronized (this)
                {
                    resultCode = 3;
                }
                /* rethrow */
                throw e;
            }
            catch (Exception e)
            {
                synchronized (this)
                {
                    resultCode = 4;
                }
                /* rethrow */
                throw e;
            }
            /* indicate progress */
            reportProgress();
            /* create the timeout */
            synchronized (this)
            {
                /* remember the connection */
                connection = con;
                /* generate the timer */
                timeoutTimer = new Timer();
                // A one-shot task calls reportTimeout after 120 seconds unless run or shutdown
                // cancels the timer first.
                timeoutTimer.schedule(new TimerTask()
                {
                    private int step = 0;


                    // Stores the test number and returns the task itself, so the task can be set
                    // up inline in the schedule call.
                    private TimerTask set(int _t)
                    {
                        step = _t;
                        return this;
                    }


                    public final void run()
                    {
                        reportTimeout(step);
                    }
                }.set(testNumber), (120L * 1000L));
            }
            // From here the shared connection field is used. Codes are set only while finished is
            // false, so a failure caused by a cancel or timeout keeps that earlier outcome.
            try
            {
                // Set the request method and headers
                connection.setRequestMethod(HttpConnection.POST);
            }
            catch (IOException e)
            {
                synchronized (this)
                {
                    if (!finished)
                    {
                        resultCode = 5;
                    }
                }
                /* rethrow */
                throw e;
            }
            catch (Exception e)
            {
                synchronized (this)
                {
                    if (!finished)
                    {
                        resultCode = 6;
                    }
                }
                /* rethrow */
                throw e;
            }
            /* indicate progress */
            reportProgress();
            try
            {
                try
                {
                    dos = ((OutputConnection) connection).openDataOutputStream();
                }
                catch (IOException e)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 7;
                        }
                    }
                    /* rethrow */
                    throw e;
                }
                catch (Exception e)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 8;
                        }
                    }
                    /* rethrow */
                    throw e;
                }
                /* indicate progress */
                reportProgress();
                try
                {
                    dos.write(request.toByte());
                }
                catch (IOException e)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 9;
                        }
                    }
                    /* rethrow */
                    throw e;
                }
                catch (Exception e)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 10;
                        }
                    }
                    /* rethrow */
                    throw e;
                }
                /* indicate progress */
                reportProgress();
                /* check for cancel */
                if (finished)
                {
                    // A cancel noticed after writing aborts through the outer catch; because
                    // finished is set, no code or text is recorded.
                    throw new Exception();
                }
                try
                {
                    dos.close();
                    // Nulling dos tells the finally block that the stream is already closed.
                    dos = null;
                }
                catch (IOException e)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 11;
                        }
                    }
                    /* rethrow */
                    throw e;
                }
                catch (Exception e)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 12;
                        }
                    }
                    /* rethrow */
                    throw e;
                }
                /* indicate progress */
                reportProgress();
                read = 0;
                /* finished sending data to the server */
            }
            finally
            {
                /* release the output stream */
                if (null != dos)
                {
                    try
                    {
                        dos.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            try
            {
                /* get the responce from the server */
                r = connection.getResponseCode();
            }
            catch (IOException e)
            {
                synchronized (this)
                {
                    if (!finished)
                    {
                        resultCode = 13;
                    }
                }
                /* rethrow */
                throw e;
            }
            catch (Exception e)
            {
                synchronized (this)
                {
                    if (!finished)
                    {
                        resultCode = 14;
                    }
                }
                /* rethrow */
                throw e;
            }
            /* You can read the HTTP status code */
            if (HttpConnection.HTTP_OK == r)
            {
                /* indicate progress */
                reportProgress();
                read = 0;
                try
                {
                    try
                    {
                        /* retriever the data stream */
                        dis = ((InputConnection) connection).openDataInputStream();
                    }
                    catch (IOException e)
                    {
                        synchronized (this)
                        {
                            if (!finished)
                            {
                                resultCode = 16;
                            }
                        }
                        /* rethrow */
                        throw e;
                    }
                    catch (Exception e)
                    {
                        synchronized (this)
                        {
                            if (!finished)
                            {
                                resultCode = 17;
                            }
                        }
                        /* rethrow */
                        throw e;
                    }
                    /* indicate progress */
                    reportProgress();
                    // The loop below reads until end of stream (-1), a full buffer or a cancel. r
                    // still holds the 200 status on entry, so the loop starts.
                    read = 0;
                    // Read and display the response
                    try
                    {
                        /* keep going until finished or EOF */
                        while (!finished && (read < data.length) && (-1 != r))
                        {
                            if (-1 != (r = dis.read(data, read, data.length - read)))
                            {
                                read += r;
                            }
                        }
                    }
                    catch (EOFException e)
                    {
                        /* continue */
                    }
                    catch (IOException e)
                    {
                        synchronized (this)
                        {
                            if (!finished)
                            {
                                resultCode = 18;
                            }
                        }
                        /* rethrow */
                        throw e;
                    }
                    catch (Exception e)
                    {
                        synchronized (this)
                        {
                            if (!finished)
                            {
                                resultCode = 19;
                            }
                        }
                        /* rethrow */
                        throw e;
                    }
                    /* transfer the data to the return array */
                    if (!finished)
                    {
                        // Sized to the bytes actually read, which may be zero; on cancel response
                        // stays null.
                        response = new byte[read];
                        if (read > 0)
                        {
                            System.arraycopy(data, 0, response, 0, read);
                        }
                    }
                    /* indicate progress */
                    reportProgress();
                    read = 0;
                    try
                    {
                        dis.close();
                        // Nulling dis tells the finally block not to close it again.
                        dis = null;
                    }
                    catch (IOException e)
                    {
                        synchronized (this)
                        {
                            if (!finished)
                            {
                                resultCode = 21;
                            }
                        }
                        /* rethrow */
                        throw e;
                    }
                    catch (Exception e)
                    {
                        synchronized (this)
                        {
                            if (!finished)
                            {
                                resultCode = 22;
                            }
                        }
                        /* rethrow */
                        throw e;
                    }
                    /* indicate progress */
                    reportProgress();
                }
                finally
                {
                    /* release dis */
                    if (null != dis)
                    {
                        try
                        {
                            dis.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            else
            {
                synchronized (this)
                {
                    if (!finished)
                    {
                        // Any status other than 200 gives code 15, and resultText then carries the
                        // status, such as Http Code: 404.
                        resultCode = 15;
                    }
                }
                throw new Exception("Http Code: " + String.valueOf(r));
            }
            try
            {
                connection.close();
                connection = null;
            }
            catch (IOException e)
            {
                // Close failures record a code only when no earlier stage has failed.
                if (SUCCESS == resultCode)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 23;
                        }
                    }
                }
                /* rethrow */
                throw e;
            }
            catch (Exception e)
            {
                if (SUCCESS == resultCode)
                {
                    synchronized (this)
                    {
                        if (!finished)
                        {
                            resultCode = 24;
                        }
                    }
                }
                /* rethrow */
                throw e;
            }
            /* indicate progress */
            reportProgress();
        }
        catch (Exception e)
        {
            // Every failure ends here: the connection is closed quietly, and the exception text is
            // kept unless a cancel or timeout already ended the test.
            try
            {
                if (null != connection)
                {
                    connection.close();
                    connection = null;
                }
            }
            catch (Exception ex)
            {
            }
            synchronized (this)
            {
                if (!finished)
                {
                    resultText = e.toString();
                }
            }
        }
        // Requests a garbage collection before returning; response holds only a copy of the bytes
        // read.
        System.gc();
        return response;
    }


    /**
     * Checks a reply against its request in order: an optional comparison with an earlier reply
     * (code 28), then length, then content. It records codes 25 to 27 for test one (retry null) or
     * 29 to 31 otherwise, and returns true only if every check passes.
     */
    private boolean validateResponse(byte[] data, byte[] retry, Request request)
    {
        boolean success = true;
        int blockSize = request.getSendSize();
        int chunk = 0;
        int test = 0;
        /* check for clash */
        if ((null != retry) && sameBytes(data, retry))
        {
            synchronized (this)
            {
                resultCode = 28;
                resultText = "Test Two recieved same data from server as Test One. Query must be cached.";
                success = false;
            }
        }
        if (success)
        {
            // test is 1 when there is no earlier reply, which picks the first code of each pair. A
            // reply longer than expected gives 27 or 31; a shorter one gives 25 or 29.
            test = (retry == null) ? 1 : 0;
            /* check for failure, but still have data */
            if (request.getReceiveSize() < data.length)
            {
                synchronized (this)
                {
                    resultCode = (test == 1) ? 27 : 31;
                    resultText = "Expected " + String.valueOf(request.getReceiveSize()) +
                                 ", received " + String.valueOf(data.length) +
                                 " bytes.";
                    success = false;
                }
            }
            else
            {
                /* check for success */
                if (request.getReceiveSize() == data.length)
                {
                    /* get the number of blocks */
                    int amount = data.length / blockSize +
                                 ((data.length % blockSize == 0) ? 0 : 1);
                    // Each blockSize slice of the reply must equal the sent body. Example: a
                    // 512-byte body of type 100 gives 51200/512 = 100 blocks. The expected size is
                    // always type times blockSize, so the rounded-up count equals the exact count
                    // whenever this branch runs.
                    for (chunk = 0; (chunk < amount) && success; chunk++)
                    {
                        for (int i = 0; (i < blockSize) && success; i++)
                        {
                            if (data[(chunk * blockSize) + i] != request.toByte()[i])
                            {
                                success = false;
                            }
                        }
                    }
                    /* check the result */
                    if (!success)
                    {
                        synchronized (this)
                        {
                            resultCode = (test == 1) ? 26 : 30;
                            resultText = "Content recieved is invalid.";
                        }
                    }
                }
                else
                {
                    synchronized (this)
                    {
                        resultCode = (test == 1) ? 25 : 29;
                        resultText = "Expected " + String.valueOf(request.getReceiveSize()) +
                                     ", received " + String.valueOf(data.length) +
                                     " bytes.";
                        success = false;
                    }
                }
            }
        }
        return success;
    }


    /**
     * True only for equal lengths and equal bytes, stopping at the first difference.
     */
    private static boolean sameBytes(byte[] one, byte[] two)
    {
        boolean same = true;
        if (one.length != two.length)
        {
            same = false;
        }
        else
        {
            /* loop throught the parts of the data */
            for (int i = 0; (i < one.length) && same; i++)
            {
                if (one[i] != two[i])
                {
                    same = false;
                }
            }
        }
        return same;
    }


    /**
     * Builds the body as the code byte, seven zero bytes and 63 copies of the current time as
     * 8-byte longs: 1 + 7 + 504 = 512 bytes. For any other code the preallocated 512-byte array is
     * returned, and any exception returns null with code 98.
     */
    private byte[] buildRequestBody(byte code)
    {
        byte[] data = new byte[512];
        long value = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        /* build the message */
        try
        {
            if ((code == Request.DUPLICATE_RESPONSE) ||
                (code == Request.SINGLE_RESPONSE))
            {
                /* message Code */
                dos.writeByte(code);
                /* zero header bytes */
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                /* fill up the remaining data with a value */
                for (int i = 0; i < 63; i++)
                {
                    // The timestamp makes each run's body differ from earlier ones, so a reply
                    // repeating an earlier body fails the content check.
                    dos.writeLong(value);
                }
                dos.flush();
                data = baos.toByteArray();
            }
            /* close the array stream */
            try
            {
                dos.close();
            }
            catch (IOException e)
            {
                /* do nothing */
            }
        }
        catch (Exception e)
        {
            data = null;
            synchronized (this)
            {
                resultCode = 98;
                resultText = e.toString();
            }
        }
        return data;
    }


    /**
     * Report the progress
     */
    private void reportProgress()
    {
        // Called on the test thread; on a full run the listener sees 1 through NUMBER_OF_STEPS.
        listener.progress(++progressStep);
    }
}
