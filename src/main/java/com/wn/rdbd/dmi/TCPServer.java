package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;
import com.wn.rdbd.dmi.utils.MonitoringEntry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This is the TCPServer which is loaded by the CIM-adapter class. It supports
 * the 'socket based interface' for the TCP/IP communication.
 */
public class TCPServer {

    public TCPServer(JavaCIMAdapter javaCIMAdapter, int port) {
        this.port = port;
        this.javaCIMAdapter = javaCIMAdapter;

        this.context = Context.getInstance();
    }

    // ----------------------------------------------
    // This is BOOT strapping of starting the TCPServer
    // ----------------------------------------------
    // -----------------------------------------------------------------------------
    /**
     * startServer() : start the server thread / socket
     *
     */
    public void startServer() {
        Logger.debug2("TCPServer.startServer()");

        try {
            theServerSocket = new ServerSocket(port, 5);
        } catch (SecurityException se) {
            Logger.debug2("TCPServer: Unable to open TCP/IP port " + port
                    + ".  Security Exception,  no embedded TCP server started; " + se.getMessage() + "; ignored.");
            return;
        } catch (Exception e) {
            Logger.debug2("TCPServer: Unable to open TCP/IP port " + port
                    + ".  No embedded TCP server started;"
                    + e.getMessage() + "; ignored.");
            return;
        }

        Logger.debug2("TCPServer: server started at port " + port);

        /* start Threads */
        class ServerTh extends Thread {
            TCPServer t = null;

            public ServerTh(TCPServer t) {
                this.t = t;
            }

            @Override
            public void run() {
                setName("WNJavaCIMAdapter.TCPServer.serverThread");
                t.runServer();
            }
        }
        serverThread = new ServerTh(this);
        serverThreadIsRunning = true;
        serverThread.start();

        if (flagSendMonitoringAsync) {
            class MonitoringSendTh extends Thread {
                TCPServer t = null;

                public MonitoringSendTh(TCPServer t) {
                    this.t = t;
                }

                @Override
                public void run() {
                    setName("WNJavaCIMAdapter.TCPServer.monitoringSendThread");
                    t.runMonitoringSendThread();
                }
            }
            monitoringSendThread = new MonitoringSendTh(this);
            monitoringSendThreadIsRunning = true;
            monitoringSendThread.start();

        }// if
    }// startServer

    // ----------------------------------------------
    // This is BOOT strapping for stopping the TCPServer
    // ----------------------------------------------
    // -----------------------------------------------------------------------------
    /**
     * stopServer() : stop the server thread / socket
     *
     */
    public void stopServer() {
        Logger.debug2("TCPServer.stopServer()");

        // try to interrupt listening server
        try {
            if (theServerSocket != null) {
                theServerSocket.close();
            }
        } catch (IOException e) {
        }// try

        // close the client connections, so their threads leave the blocking read
        for (DataOutputStream o : connectionsOut) {
            try {
                if (o != null) {
                    o.close();
                }
            } catch (IOException e) {
            }
        }

        // check for existing serverThread
        if (serverThread == null) {
            return;
        }

        // stop server and connect Threads
        serverThreadIsRunning = false;
        try {
            serverThread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }//

        if (flagSendMonitoringAsync) {

            // check for existing monitoringSendThread
            if (monitoringSendThread == null) {
                return;
            }
            // stop monitoringsendthread
            monitoringSendThreadIsRunning = false;
            // and make sure, the thread will wake up
            synchronized (monitoringJobs) {
                Logger.debug2("stopServer: notify() MonitoringThread");
                monitoringJobs.notify();
            }
            try {
                monitoringSendThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }//
        }

    }// stopServer

    // ----------------------------------------------
    // function to be called from others
    // ----------------------------------------------

    /**
     * add a new Monitoring entry to 'notify' the TCP-host when sending
     * monitoring (only supported when it's socket based service)
     *
     * @param values String[] containing monitoring info
     *
     */
    public void addMonitoringEntry(String[] values) {
        addMonitoringEntry0(values, true);
    }// addMonitoringEntry(String[] values)

    /**
     * add a new Monitoring entry to 'notify' the TCP-host
     *
     * @param monitoringEntry containing monitoring info
     *
     */
    public void addMonitoringEntry(MonitoringEntry monitoringEntry) {
        addMonitoringEntry(monitoringEntry.values());
    }//  addMonitoringEntry(MonitoringEntry monitoringEntry)

    /**
     * add a new Monitoring entry to 'notify' the TCP-host when sending
     * monitoring (only supported when it's socket based service)
     *
     * @param values String[] containing monitoring info must fit to that
     * structures names [] = { "date", "severity","computerName","componentName",
     * "instanceName", "monitoringCode", "monitoringCodeExtended", "text",
     * "additionalText" }
     *
     * @param prependTokens : if true, each value is prefixed with
     * 'notify.&lt;name&gt;='; otherwise the values are sent as given
     *
     */
    public void addMonitoringEntry0(String[] values, boolean prependTokens) {
        // names of the tags for notification:
        String[] names = { "date", "severity", "computerName",
            "componentname", "instanceName", "monitoringCode",
            "monitoringCodeExtended", "text", "additionalText" };
        if (values == null) {
            return;
        }

        // set the names (prepend tags only if prependTokens is true)
        String[] valuesComplete = new String[values.length];
        if (prependTokens) {
            for (int i = 0; i < values.length; i++) {
                valuesComplete[i] = "notify." + names[i] + "=" + values[i];
            }
        } else // values[0] = name[0],  valuesComplete => the same
        {
            for (int i = 0; i < values.length && i < names.length; i++) {
                valuesComplete[i] = values[i];
            }
        }

        if (!flagSendMonitoringAsync) {
            addMonitoringEntryIntern(valuesComplete);
            return;
        }

        // ------------------------------------------------------------
        // here we add the job to the thread-synchronous data-structure
        // and wake-Up the thread ...
        // ------------------------------------------------------------
        synchronized (monitoringJobs) {

            Logger.debug2("TCPServer.addMonitoringEntry: monitoringJobs.add() (size="
                    + (monitoringJobsMax + 1) + ")");

            if (monitoringJobsMax < (monitoringJobs.length - 1)) {
                monitoringJobs[monitoringJobsMax++] = valuesComplete;
            }

            monitoringJobs.notify();
        }
    }// addMonitoringEntry(String[] values)

    private void addMonitoringEntryIntern(String[] values) {
        if (values == null) {
            return;
        }

        int i = 0;
        for (i = 0; i < connectionsOut.length; i++) {
            // taken once: the connection's thread may forget it meanwhile
            DataOutputStream o = connectionsOut[i];
            if (o != null) {
                try {
                    boolean found = false;
                    // one notify block at a time on this stream
                    synchronized (o) {
                        for (int j = 0; j < values.length; j++) {
                            if (values[j] != null) {
                                o.write(string2byteArray(values[j] + this.CR));
                                found = true;
                            }
                        }
                        if (found) {
                            o.write(string2byteArray(this.CR)); // sending end-of-block
                        }
                    }
                } catch (IOException ioe) {
                    Logger.eDebug("TCPServer.addMonitoringEntry("
                            + Arrays.toString(values)
                            + "): error: " + ioe.getMessage());
                    if (Logger.isErrorDebugOn()) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }

    // ----------------------------------------------
    // functions that have the server Logic
    // ----------------------------------------------
    /**
     * to test if the service-port is only to adiminister from the local host
     *
     */
    public boolean isFlagOnlyLocalHost() {
        return this.flagOnlyLocalHost;
    }

    /**
     * to set the boolean flag to define if the service-port is only to
     * administer from the local host
     *
     */
    public void setFlagOnlyLocalHost(boolean flagOnlyLocalHost) {
        this.flagOnlyLocalHost = flagOnlyLocalHost;
    }

    /**
     * flagCommandGetFile
     *
     * to set the boolean flag to define if the 'getfile' command is allowed to
     * execute over the socket-port =>
     * <value>true == the file system is open as service and commands could
     * read any file locally on the disk (as long as permitted)
     *
     */
    public void setFlagCommandGetFile(boolean flagCommandGetFile) {
        this.flagCommandGetFile = flagCommandGetFile;
    }

    /**
     * setFlagSendMonitoringAsync
     *
     * Defines (sets the member var) if the special Thread 'MonitoringSendTh' is
     * used when sending the Monitoring as async (writing to the const) or not
     *
     * @param <flagSendMonitoringAsync> :Boolean
     *
     */
    public void setFlagSendMonitoringAsync(boolean flagSendMonitoringAsync) {
        this.flagSendMonitoringAsync = flagSendMonitoringAsync;
    }

    /**
     * runMonitoringSendThread()
     *
     * the run function that is used when the Monitoring is transmitted ascync to
     * the socket
     *
     */
    public void runMonitoringSendThread() {
        Logger.debug2("TCPServer.MonitoringSendTh.running ()");

        while (monitoringSendThreadIsRunning) {
            synchronized (monitoringJobs) {
                while (this.monitoringJobsMax > 0) {
                    String[] values = (String[]) monitoringJobs[0];
                    for (int i = 1; i < this.monitoringJobsMax; i++) {
                        monitoringJobs[i - 1] = monitoringJobs[i];
                    }
                    this.monitoringJobsMax--;

                    addMonitoringEntryIntern(values);
                }
                Logger.debug2("TCPServer.MonitoringSendTh.sleep()");

                try {
                    monitoringJobs.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }//

                Logger.debug2("TCPServer.MonitoringSendTh.wakeup()");
            }
        }
        Logger.debug2("TCPServer.MonitoringSendTh.ends ()");
    }// runMonitoringSendThread

    /**
     * runServer() : thread where server will runserver.. listen on the
     * ServerSocket for incoming clients. For each client creat a client thread
     * and wake it up.
     *
     */
    public void runServer() {
        Logger.debug2("TCPServer.running ()");
        while (serverThreadIsRunning) {
            Socket connection = null;

            if (theServerSocket == null) {
                break;
            }

            // listen on the Port
            try {
                connection = theServerSocket.accept();
            } catch (IOException ioe) {
                Logger.debug2("TCPServer.runServer(): IOException when waitin on connection: " + ioe.getMessage());
                // IOException in accept() => just inform and continue waiting
                // for next connection, dont terminate
                // => wait shortly and continue
                waitMilliSeconds(1000);
                continue;
            }

            // check if connection is allowed at all ...
            String s = connection.getInetAddress().getHostAddress();
            Logger.debug2("TCPServer.runServer(): connection from " + s + " found.");

            // only localhost allowed ?
            if (this.isFlagOnlyLocalHost()) {
                if (!s.equals(LOCAL_HOST)) {
                    String t = "TCPServer.runServer(): connection found!! from '"
                            + s + "'; REJECTED, only LOCALHOST allowed.";

                    if (javaCIMAdapter != null) {
                        javaCIMAdapter.addMonitoringEntry(JavaCIMAdapter.HINT, 0, 0, t, "");
                    }

                    Logger.debug2(t);
                    // report ...and disconnect again:
                    try {
                        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                        out.write(string2byteArray("JavaCIMAdapter: connection closed - remote access not allowed." + this.CR));
                        connection.close();
                    } catch (IOException e) {
                        try {
                            connection.close();
                        } catch (IOException e2) {
                        }
                    }//

                    continue;
                }//
            }// if only localhost

            Logger.debug2("TCPServer.runServer(): connection found!! from '" + s + "'");

            // and start/wake-UP connection thread ...
            int i = 0;
            for (i = 0; i < connections.length; i++) {
                if (connections[i] == null) {
                    break;
                }
            }
            if (i >= connections.length) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
                continue;
            }

            class ServerConTh extends Thread {
                TCPServer t = null;
                int no = 0;
                Socket con;

                public ServerConTh(TCPServer t, int no, Socket con) {
                    this.t = t;
                    this.no = no;
                    this.con = con;
                }

                @Override
                public void run() {
                    this.t.runConnection(no, con);
                }
            }
            connections[i] = new ServerConTh(this, i, connection);
            connections[i].start();

            waitMilliSeconds(1000);

        }// while
    }

    /**
     * runConnection() : thread function of runConnection. Read commands from
     * socket and perform actions...stop if socket/thread must stop, otherwise
     * return to socket.read-wait ...
     *
     */
    public void runConnection(int no, Socket connection) {
        Logger.debug2("TCPServer.runConnection(" + no + ") start");

        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            // remember the output stream
            connectionsOut[no] = out;

            // sending Welcome command ...
            out.write(string2byteArray(this.cmdWelcome()));

            // forever do..
            while (serverThreadIsRunning) {
                Thread.yield();

                // get command:
                StringBuffer buff = new StringBuffer();
                int ch;
                while ((ch = in.read()) >= 0) {
                    if (ch == 13) {
                        continue;
                    }

                    if (ch == 10) {
                        break;
                    }

                    buff.append((char) ch);
                }// while read
                // end of stream: the client has gone, close as on quit
                if (ch < 0) {
                    break;
                }
                // --------------  toke out command and dispatch ...
                String cmd = buff.toString().trim();
                int endPos = cmd.length();
                for (int i = 0; i < cmd.length(); i++) {
                    if (cmd.charAt(i) == ' ') {
                        endPos = i;
                        break;
                    }
                }
                String cmdToken = cmd.substring(0, endPos);
                String cmdRest = cmd.substring(endPos).trim();

                // analyse and react ...
                if (cmdToken.equals("?")) {
                    out.write(string2byteArray(this
                            .cmdHelp()));
                } else if (cmdToken.equals("help")) {
                    out.write(string2byteArray(this
                            .cmdHelp()));
                } else if (cmdToken.equals("getfile")) {
                    if (flagCommandGetFile) {
                        this.cmdGetFile(cmd, out);
                    } else {
                        out.write(string2byteArray("? getfile command "
                                + " not allowed! Try ? or help for getting commands "
                                + this.CR + this.CR));
                    }
                } else if (cmdToken.equals("call")) {
                    this.cmdCall(cmd, out);
                } else if (cmdToken.equals("get")) {
                    out.write(string2byteArray(this
                            .cmdGet(cmd, 0)));
                } else if (cmdToken.equals("gete")) {
                    out.write(string2byteArray(this
                            .cmdGet(cmd, 1)));
                } else if (cmdToken.equals("getd")) {
                    out.write(string2byteArray(this
                            .cmdGet(cmd, 2)));
                } else if (cmdToken.equals("q") || cmdToken.equals("bye")
                        || cmdToken.equals("quit")) {
                    break;
                } // cmd set mode
                else if (cmdToken.equals("setmode")) {
                    out.write(string2byteArray(this.cmdSetMode(cmdRest) + this.CR));
                } // unknown command
                else {
                    out.write(string2byteArray("? unknown commands ; try ? or help for getting commands " + this.CR + this.CR));
                }
            }// while true
            //  ------------------------------------------------ close connection ...
            in.close();
            out.close();

            // forget out in the array o connections
            connectionsOut[no] = null;
            connection.close();

        } catch (IOException ioe) {
            Logger.debug2("TCPServer.runConnection (): IOException when waitin on commands: "
                    + ioe.getMessage());
            // close and forget the connection as on quit
            connectionsOut[no] = null;
            try {
                connection.close();
            } catch (IOException e) {
            }
        }//
        // ...and terminate the CONNECTION 'THREAD' ...
        Logger.debug2("TCPServer.runConnection(" + no + ") end");

        // remove from list of threads
        connections[no] = null;
    }

    /**
     * cmdHelp() function to return the Help string for cmd
     *
     * @return String: the text for the command
     *
     */
    public String cmdHelp() {
        String s = "";
        s += ("#JavaPOS CIM Adapter: revision  $Revision:: 37770            $ from $LastChangedDate:: 2017-05-23 11:17:16#$" + this.CR);

        s = s + "#Commands are:" + this.CR;
        s = s + "#   get  [<devCat>][.<openName>]   to get the inventory fields" + this.CR;
        s = s + "#        Example:" + this.CR;
        s = s + "#         get JavaPOS_Scanner   to get all inventory information for Scanner instances." + this.CR;
        s = s + "#         get JavaPOS_Scanner.WN_EL16_COM   to get all inventory information for Scanner" + this.CR;
        s = s + "#                     instance with open name WN_EL16_COM." + this.CR;
        s = s + "#   gete [<devCat>][.<openName>]   to get the inventory fields with length and description info" + this.CR;
        s = s + "#                                  However, only the already set fields are shown" + this.CR;
        s = s + "#   getd [<devCat>][.<openName>]   to get the inventory fields scheme" + this.CR;
        s = s + "#   setmode <param> <value>        to set a mode for transferring via telnet session." + this.CR;
        s = s + "#              Current modes are:" + this.CR;
        s = s + "#              ascii crlf|lf|uue   (lf is default) crlf means to translate lf to crlf" + this.CR;
        s = s + "#                                  uue means files are uuencoded for transmission." + this.CR;
        s = s + "#              xml 1|0             enable this flag to let the CIM adapte generate XML data record" + this.CR;
        s = s + "#                                  this is also for notify messages" + this.CR;
        s = s + "#                                  (NOT YET IMPLEMENTED)" + this.CR;
        s = s + "#              fieldchange <time>  if greater or equal 0 the CIM adapter " + this.CR;
        s = s + "#                                  will generate notification events with a delay of <time> " + this.CR;
        s = s + "#                                  milliseconds  after a field change to alert the socket-listener. " + this.CR;
        s = s + "#                                  (NOT YET IMPLEMENTED)" + this.CR;

        s = s + "#   call   [<devCat>][.<openName>] <methodName> <arg1> <arg2> ..." + this.CR;
        s = s + "#                                  to call the method 'CIMInventoryCALLCommandReceived' in the corresponding device service ..." + this.CR;
        s = s + "#                                  with the designated method name and arguments." + this.CR;

        if (this.flagCommandGetFile) {
            s = s + "#   getfile /<filename>  to get a local file with absolute path (only text files)" + this.CR;
        }

        s = s + "#   quit (or bye) to disconnect the TCP connection" + this.CR;
        s = s + "#   help (or ?) to show this help" + this.CR;
        s = s + this.CR;
        return s;
    }

    /**
     * cmdWelcome() function to return the welcome string
     *
     * @return String: return the 'welcome' text for the command
     *
     */
    public String cmdWelcome() {
        String s = "#Welcome to Acme Retail Java CIM Adapter" + this.CR;
        s += ("inventory.javaposcimadapter.revision=$Revision:: 37770            $" + this.CR);
        s += ("inventory.javaposcimadapter.date=$LastChangedDate:: 2017-05-23 11:17:16#$" + this.CR);
        s += this.CR;

        return s;
    }

    /**
     * cmdSetMode(String restToken) command to let define for the telnet-command
     * line session, several modes the information are sent. (ASCII / UUencoding
     * and XML ...
     *
     *
     * @return String ascii reply ... of the actual set 'mode'
     *
     */
    public String cmdSetMode(String restToken) {
        String s = "";

        // return all modes and states ...
        if (restToken.length() == 0) {
            s += "# ascii IS " + this.modeAscii + this.CR;
            return s;
        }
        if (restToken.startsWith("ascii ")) {
            String m = restToken.substring(6).trim();
            boolean found = false;

            for (int i = 0; i < this.modeValuesAscii.length; i++) {
                if (m.equals(this.modeValuesAscii[i])) {
                    found = true;
                    break;
                }
            }//
            if (!found) {
                s += "# mode ascii: illegal value '" + m + "': ignored." + this.CR;
                return s;
            }//

            this.modeAscii = m;
            s += "# mode ascii IS NOW " + m + this.CR;
            return s;
        }// if

        return s;
    }//

    /**
     * cmdGet(String cmdLine, int extended) command to return data FIELDS.
     * String to the port ..
     *
     * @param extended is the detailing level passed to the CIM adapter (0, 1
     * or 2)
     * @return String : return the inventory fields
     *
     */
    public String cmdGet(String cmdLine, int extended) {
        // remove whitespaces
        StringTokenizer st = new StringTokenizer(cmdLine.trim(), " \t");
        String cmd = "";
        String devCat = "";
        String openName = "";

        // get all values from command line:
        if (st.hasMoreTokens()) {
            cmd = st.nextToken();
        }
        // any argumented ?
        if (st.hasMoreTokens()) {
            String arg = st.nextToken();
            if (!arg.equals("all")) {
                StringTokenizer st1 = new StringTokenizer(arg.trim(), ".");
                if (st1.hasMoreTokens()) {
                    devCat = st1.nextToken();
                }
                if (st1.hasMoreTokens()) {
                    openName = st1.nextToken();
                }
            }
        }

        // call function for the CIM adapter class ...
        String[] sarr = JavaCIMAdapter.getCIMFieldValuesAsAnswerString(
                devCat, openName, extended);

        // also get forwarded port answers (if existing) ...
        String s = "";
        for (ForwardTCPIPPort p : context.forwardTCPIPPorts()) {
            String[] sarr2 = p.sendGetCommand(cmdLine, 5000);
            if (sarr2 != null) {
                for (int k = 0; k < sarr2.length; k++) {
                    String line = sarr2[k];
                    if (line.length() > 0) {
                        s += line + this.CR;
                    }
                }//
            }
        }

        // combine array of strings and insert CR/LF's ...
        for (int i = 0; i < sarr.length; i++) {
            s += sarr[i] + this.CR;
        }// for i

        return s;
    }//

    /**
     * cmdGetFile command to read in a file and write it to the TCP Port
     *
     * @param cmdLine String command line containing the file name
     * @param out OutputStream the stream where to write to
     *
     */
    public void cmdGetFile(String cmdLine, OutputStream out) {
        // remove whitespaces
        StringTokenizer st = new StringTokenizer(cmdLine.trim(), " \t");

        String fileName = "";
        String cmd = "";

        // get all values from command line:
        if (st.hasMoreTokens()) {
            cmd = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            fileName = st.nextToken();
        }

        // locals
        int iModeAscii = 0;

        // which mode do we should use ?
        if (this.modeAscii.equals("crlf")) {
            iModeAscii = 1;
        } else if (this.modeAscii.equals("uue")) {
            iModeAscii = 2;
        }

        InputStream in = null;
        try {

            // header: filename
            out.write(string2byteArray("# filename \"" + fileName
                    + "\"" + this.CR));

            File f = new File(fileName);
            if (f.isDirectory()) {
                this.cmdGetFileDir(fileName, out);
                out.write(string2byteArray(this.CR));
                return;
            }//

            // open file and put the content:
            in = new BufferedInputStream(
                    new FileInputStream(fileName));

            // send the lines
            if (iModeAscii == 2) {

                out.write(string2byteArray("#begin 644 " + fileName
                        + this.CR));

                byte line[] = new byte[45];
                for (;;) {
                    // read up to 45 Byte of data into the line
                    // and register the length
                    int len = 0;
                    int theByte = -1;
                    for (len = 0; len < line.length; len++) {
                        theByte = in.read();
                        if (theByte < 0) {
                            break;
                        }

                        line[len] = (byte) (theByte & 0xFF);
                    }

                    // set the last byte to 0
                    if (len < line.length) {
                        line[len] = 0;
                    }

                    // set the one but lastbyte to 0 (if len==45-1)
                    if (len + 1 < line.length) {
                        line[len + 1] = 0;
                    }

                    // write out 'len' (+32) as character
                    out.write('#');
                    out.write((len & 0x3F) + 32);

                    // write out the uudata
                    int usedLen = ((len + 2) / 3) * 3;
                    for (int i = 0; i < usedLen; i += 3) {
                        // read 3 Bytes in
                        byte p1 = line[i];
                        byte p2 = line[i + 1];
                        byte p3 = line[i + 2];

                        // translate to 4 bytes
                        int c1 = (p1) >> 2;
                        int c2 = ((p1 << 4) & 0x30) | (p2 >> 4) & 0xF;
                        int c3 = ((p2 << 2) & 0x3C) | (p3 >> 6) & 0x3;
                        int c4 = p3 & 0x3F;

                        // write those out and added 32
                        out.write((c1 & 0x3F) + 32);
                        out.write((c2 & 0x3F) + 32);
                        out.write((c3 & 0x3F) + 32);
                        out.write((c4 & 0x3F) + 32);
                    }// for

                    // ende of line -> CRLF
                    out.write('\r');
                    out.write('\n');

                    // are we at end-of-file -> leave
                    if (theByte < 0) {
                        out.write(string2byteArray("#end 644 " + fileName
                                + this.CR));
                        break;
                    }//
                }// for(;;)
            } else// normal ASCII, no uucoding
            {
                int theByte = 0;
                boolean crFound = true;

                while ((theByte = in.read()) >= 0) {
                    if (crFound) {
                        out.write(string2byteArray("#|"));
                        crFound = false;
                    }
                    if (theByte == 10) {
                        crFound = true;
                        if (iModeAscii == 1) {
                            out.write(13);
                        }//

                        out.write(10);
                    } else {
                        out.write(theByte & 0xFF);
                    }
                }// while read
                // a last line without line feed is ended first
                if (!crFound) {
                    out.write(string2byteArray(this.CR));
                }
            }// if ascii or uue /normal

            in.close();

            out.write(string2byteArray(this.CR));

        } catch (IOException ioe) {
            try {
                if (in != null) {
                    in.close();
                }
                out.write(string2byteArray("# error reading file: "
                        + ioe.getMessage() + this.CR + this.CR));
            } catch (IOException e) {
            }
        }//
    }

    /**
     * cmdGetFileDir() lists the directory
     *
     * @param fileName String dirname where the files should be listed
     * @param out OutputStream the strem where to write to
     */
    public void cmdGetFileDir(String fileName, OutputStream out) {
        // first get the directory content
        File f = new File(fileName);
        String[] names = f.list();

        try {
            if (names == null) {
                throw new IOException("cannot list " + fileName);
            }
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                String name2 = Utils.formatString(name, 40, false/* right */);

                File f1 = new File(fileName + File.separator + name);
                if (f1.exists()) {
                    String length = "";
                    if (f1.isDirectory()) {
                        length = Utils.formatString("<DIR>", 20, false/* right */);
                    } else {
                        length = Utils.formatString(Long.toString(f1.length()) + " Bytes", 20, true /* right */);
                    }
                    String rights = "";
                    rights += (f1.isHidden() ? "H" : " ");
                    rights += (f1.canRead() ? "R" : " ");
                    rights += (f1.canWrite() ? "W" : " ");
                    String date = Utils.formatString(new Date(
                            f1.lastModified()).toString(),
                            20, true /* right */);

                    String l = "#|" + name2 + " " + length + " " + rights
                            + " " + date;

                    out.write(string2byteArray(l + this.CR));
                }// if
            }// for
        } catch (IOException ioe) {
            try {
                out.write(string2byteArray("# error reading file: "
                        + ioe.getMessage() + this.CR));
            } catch (IOException e) {
            }
        }//

    }//

    /**
     * cmdCall(String cmdLine, OutputStream out) call the method
     * 'CIMInventoryCALLCommandReceived()', BTW to be implemented by every
     * service which may be called over the socket
     *
     * @param cmdLine String command line where command and arguments are stored
     * @param out OutputStream sending answer to that stream ...
     *
     */
    public void cmdCall(String cmdLine, OutputStream out) {
        // locals
        int i = 0;

        // remove whitespaces
        StringTokenizer st = new StringTokenizer(cmdLine.trim(), " \t");
        String cmd = "";      // call
        String devCatAndOpenName = ""; // device category andopen name as string
        String devCat = "";
        String openName = "";
        String callName = "";   // function name to be called
        String[] arguments = null;   // arguments for call
        int numArguments = 0;
        // call function 'CIMInventoryCALLCommandReceived()' specified in
        // the iimplemented interface CIMInventoryBackCall11()
        // which each service who want to be called as 'CALL' method
        // has to promote (=> they have to implement this interface)
        // get all values from command line:

        // get the command
        if (st.hasMoreTokens()) {
            cmd = st.nextToken();     // will be "call"
        }
        // get the optional Base device category and device name
        if (st.hasMoreTokens()) {
            devCatAndOpenName = st.nextToken();
        }
        // get the 'call - name' to use (arbitrary up to user)
        if (st.hasMoreTokens()) {
            callName = st.nextToken();
        }

        // start reading all following into an String[] arguments array
        if (st.hasMoreTokens()) {
            final int MAX_ARGUMENTS = 50;
            arguments = new String[MAX_ARGUMENTS];
            i = 0;
            while (st.hasMoreTokens()) {
                if (i < MAX_ARGUMENTS) {
                    arguments[i++] = st.nextToken();
                } else {
                    break;  // too much arguments ... just cut the limit ...
                }//
            }//while collect arguments
        }
        numArguments = i;

        // split up devcat and open name
        // defined ? => use for calling only that device category and if(whatsoever)
        // only this openNamed instance !!
        i = devCatAndOpenName.indexOf('.');
        if (i < 0) {
            devCat = devCatAndOpenName;
        } else {
            devCat = devCatAndOpenName.substring(0, i);
            openName = devCatAndOpenName.substring(i + 1);
        }

        // special handling => wildcard '*' define => set to "" ...
        if (devCat.equals("*")) {
            devCat = "";
        }
        if (openName.equals("*")) {
            openName = "";
        }

        // get all CIM-Adapter instances ...
        for (JavaCIMAdapter p : this.context.getCIMAdapterInstances()) {
            // and scan if the class should be called ..
            if ((devCat.length() > 0)/* defined */
                    && !p.getGroupName().equals(devCat)) {
                // inactive loop
            } else if ((openName.length() > 0)/* defined */
                    && !p.getInstanceName().equals(openName)) {
                // inactive loop
            } else {
                // call selected class ....
                for (CIMInventoryBackCall11 listener : p.getCimInventoryListenerList()) {
                    try {
                        String answer = listener.CIMInventoryCALLCommandReceived(devCat, openName, callName, arguments, numArguments);

                        // now check for all \n's in the string ...
                        // and replace them with ONE \n followed by a 'call.return='
                        answer = answer.trim();
                        // replace all \n's with '\n' + 'call.return=';
                        String answer2
                                = Utils.stringReplace(answer,
                                        "\n",
                                        "\ncall.return=");
                        try {
                            out.write(string2byteArray(answer2 + this.CR));
                        } catch (IOException e) {
                        }//
                    } catch (Exception e) {
                        try {
                            out.write(string2byteArray("ERROR Exception:" + e.getClass().getName()
                                    + " " + p.getGroupName() + "." + p.getInstanceName() + " " + cmd + ":" + e.toString() + this.CR));

                            // try to get additional info from JposException ...
                            if (e.getClass().getName().equals("jpos.JposException")) {
                                // get additional data of this exception (getErrorCode() ...)
                                // by use of Reflection
                                Class<?> cl = e.getClass();
                                try {
                                    Method m = cl.getDeclaredMethod("getErrorCode");
                                    int errorCode = ((Integer) m.invoke(e)).intValue();
                                    m = cl.getDeclaredMethod("getErrorCodeExtended");
                                    int errorCodeExtended = ((Integer) m.invoke(e)).intValue();
                                    // getMessage() is taken from the base class two levels up
                                    m = cl.getSuperclass().getSuperclass().getDeclaredMethod("getMessage");
                                    String errorText = (String) m.invoke(e);
                                    out.write(string2byteArray("JposException" + this.CR));
                                    out.write(string2byteArray("errorCode=" + errorCode + this.CR));
                                    out.write(string2byteArray("errorCodeExtended=" + errorCodeExtended + this.CR));
                                    out.write(string2byteArray("errorText=" + errorText + this.CR));
                                } catch (SecurityException e1) {
                                    e1.printStackTrace();
                                } catch (NoSuchMethodException e1) {
                                    e1.printStackTrace();
                                } catch (InvocationTargetException e1) {
                                    e1.printStackTrace();
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }//

                            }
                        } catch (IOException e2) {
                        }//
                    }//
                }
            }
        }
        try {
            out.write(string2byteArray(this.CR)); // sending end-of-block
        } catch (IOException e1) {
        }//
    }

    /**
     * waitMilliSeconds(int timeout) Sleep in the Thread
     *
     * @param timeout : waittime in milliseconds
     *
     */
    public static void waitMilliSeconds(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Convert string to byte array.
     *
     * Note: an UnsupportedEncodingException yields an empty array.
     *
     * @param s string
     *
     * @return byte array
     */
    public static byte[] string2byteArray(String s) {
        try {
            return s.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    private static final String LOCAL_HOST = "127.0.0.1";
    private int port;
    private boolean flagOnlyLocalHost = true; // true == only host-address
    // 127.0.0.1 allowed
    private boolean flagCommandGetFile = false;
    boolean serverThreadIsRunning = false;
    Thread serverThread = null;

    // array containing the Connection handler thread ...
    static final int TCP_CONNECTION_MAX = 5;
    DataOutputStream connectionsOut[]
            = new DataOutputStream[TCP_CONNECTION_MAX];
    Thread connections[]
            = new Thread[TCP_CONNECTION_MAX];

    private ServerSocket theServerSocket = null;
    String CR = "\r\n";
    // mode how the answer shoud be formatted:
    // "lf" = normal, no translation
    // "crlf" = translate each lf to crlf
    // "uue" = Universal uuencoding (for transmitting binary data)
    private String modeAscii = "lf";  // default
    private String[] modeValuesAscii = {"lf", "crlf", "uue"};

    private final JavaCIMAdapter javaCIMAdapter;

    private final Context context;

    // is the MonitoringSend async or not ..
    boolean flagSendMonitoringAsync = true;
    // this is the THREAD-sync object
    // and local vars ...
    private Object[] monitoringJobs = new Object[1000];  // hardcoded to max array
    private int monitoringJobsMax = 0;           // size to be filled in monitoringEntries
    // below is the thread Object for the sending Thread
    Thread monitoringSendThread = null;
    boolean monitoringSendThreadIsRunning = false;

}//end class TCPServer
