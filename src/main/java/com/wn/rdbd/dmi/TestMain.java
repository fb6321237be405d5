/*
 * Runs a console client against a server at the given host and port: each line typed on standard
 * input is sent, and the reply is printed. The main thread and a background reader share theAnswer
 * as both buffer and lock. The main thread sends while holding it and then waits, and the reader
 * fills it with one reply and notifies. Input ends on a line starting with end, at the end of
 * standard input, or once the server has closed the connection.
 */
package com.wn.rdbd.dmi;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;

public class TestMain {
    static final String CR = "\r\n";
    Socket clientSocket;
    DataOutputStream outToServer = null;
    BufferedReader inFromServer = null;
    static void LOG(final String s) {
        System.out.println("JavaCIM-Testmain-" + new Date().toString() + ":" + s);
    }
    
    public static void main(final String[] args) {
        // With fewer than two arguments it prints the usage text and exits with status 1.
        if (args.length < 2) {
            LOG("Call <prg> <hostname> <portNo>");
            LOG("        to connect to a JavaCIM Adapter instance");
            System.exit(1);
        }
        String hostname = args[0];
        // Used when args[1] is not a number.
        int portNo = 1121;
        if (args.length > 1) {
            try {
                portNo = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {}
        }
        final TestMain tm = new TestMain();
        // The exit status is 1 when connecting or sending fails, otherwise 0.
        System.exit(tm.doIt(hostname, portNo));
    }
    
    /**
     * Holds the latest reply and is also the monitor for the send-and-wait handshake.
     */
    StringBuffer theAnswer = new StringBuffer(10000);
    
    int doIt(final String hostname, final int portNo) {
        try {
            BufferedReader inFromUser = new BufferedReader(new InputStreamReader(System.in));
            
            LOG("connection to server " + hostname + " port# " + portNo);
            clientSocket = new Socket(hostname, portNo);
            outToServer = new DataOutputStream(clientSocket.getOutputStream());
            inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            
            class ReaderThread extends Thread { // background thread
                TestMain t;
                public ReaderThread(final TestMain t) {
                    this.t = t;
                }
                @Override
                public void run() {
                    t.runAsBackground();
                }
            }
            final ReaderThread bg = new ReaderThread(this);
            bg.start();
            String sentence;
            int answerNo = 0;
            do {
                sentence = inFromUser.readLine();
                // the end of standard input ends as "end" does
                if (sentence == null) {
                    break;
                }
                // The lock is held from the send until wait releases it, and the reader takes the
                // same lock before storing a reply, so a reply cannot be stored and notified
                // before the main thread waits.
                synchronized (theAnswer) {
                    outToServer.writeBytes(sentence + '\n');
                    try {
                        theAnswer.wait();
                    } catch (InterruptedException ignored) {
                    }
                    System.out.println("ANSWER #" + answerNo++ + " IS\n" + theAnswer);
                }
            } while (!sentence.startsWith("end") && !clientSocket.isClosed());
            clientSocket.close();
        } catch (IOException ioe) {
            LOG("Error:" + ioe.getMessage());
            ioe.printStackTrace(System.out);
            return 1;
        }
        
        return 0;
    }
    
    /**
     * A reply is every line up to the next empty line, each stored with CRLF. When the server
     * closes the connection, the socket is closed and the main thread woken, so it ends too.
     */
    void runAsBackground() {
        String lAnswer = null;
        while (true) {
            try {
                // Blocks outside the lock until the first line of a reply arrives.
                lAnswer = inFromServer.readLine();
                synchronized (theAnswer) {
                    theAnswer.setLength(0);
                    while (lAnswer != null && lAnswer.length() != 0) { // read until an empty line
                        theAnswer.append(lAnswer);
                        theAnswer.append(CR);
                        lAnswer = inFromServer.readLine();
                    }
                }
                
                if (lAnswer == null) {
                    // Closing the socket makes the main loop's isClosed check true, so the main
                    // thread stops after printing this last reply.
                    clientSocket.close();
                }
                synchronized (theAnswer) {
                    // Wakes the main thread waiting on theAnswer after each reply, and once more
                    // when the connection ends.
                    theAnswer.notify();
                }
                if (lAnswer == null) {
                    break;
                }
            } catch (IOException e) {
                System.out.println("Error reading from socket:" + e.getMessage());
                e.printStackTrace();
                break;
            }
            System.out.println("FROM SERVER: " + theAnswer.toString());
        }
        
    }
}
