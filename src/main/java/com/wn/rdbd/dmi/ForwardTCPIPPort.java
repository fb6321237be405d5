package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * This class can establish and keep up a connection to a given TCP port.
 * After Connection is up, it can send a command over the TCP Connection and waits until an answer is received.
 * Also it notifies the TCPServer Client Threads of received monitoring notifications.
 */
public class ForwardTCPIPPort
{
   public static final String SVN_REVISION="$Revision:: 37752            $";
   public static final String SVN_DATE="$LastChangedDate:: 2017-05-22 17:36:31#$";

   int portNumber = -1;
   Object SocketSync=new Object();
   Socket theSocket=null;
   java.io.PrintWriter out=null;
   BufferedReader in=null;
   /**
    * Collects the lines of the block being read until a blank line ends it.
    */
   Vector<String> currentPackage=new Vector<String>();  // Vector with lines which can be read using readline()
   String[] lastGetAnswer=null;
   /**
    * Lets only one sendGetCommand run at a time and hands lastGetAnswer from the reader thread to
    * the waiting sender.
    */
   private final Object syncAnswer=new Object();

   Thread theThread;
   volatile boolean endBackgroundThread=false;

   private static void debug(final String s)
   {
     if(Logger.isDebugOn()) Logger.debug2("ForwardTCPIPPort: "+s);
   }

   public ForwardTCPIPPort(int portNumber_)
   {
      portNumber=portNumber_;
   }

   /**
    * Start a separate thread to establish a connection (if it is not up)
    * and manage receiving of data.
    */
   void startListenerThread()
   {
     // The thread only delegates to runBackgroundThread().
     class ListenerThread extends Thread
     {
       ForwardTCPIPPort me;
       ListenerThread(ForwardTCPIPPort me_)
       {
         me=me_;
       }
       public void run()
       {
         me.runBackgroundThread();
       }
     };

     ListenerThread t = new ListenerThread(this);
     theThread=t;
     endBackgroundThread=false;
     t.start();
   }


   /**
    * Ends the listener thread; closing the socket ends a read it is blocked in.
    */
   void stopListenerThread()
   {
     endBackgroundThread=true;
     Socket s=theSocket;
     if(s!=null)
     {
       try
       {
         s.close();
       }
       catch(IOException e) {}
     }
   }

   /**
    * Sends one line and waits up to timeout ms for the next non-notify block. Returns null without
    * a connection, on a write error, or on timeout.
    */
   String[] sendGetCommand(final String cmdLine, int timeout)
   {
      String[] retValue=null;
      debug("{sendGetCommand+"+this.portNumber+"('"+cmdLine+"', tmo="+timeout+")");

      synchronized(syncAnswer)
      {
         if(this.theSocket==null)
         {
           debug("}sendGetCommand+"+this.portNumber+"(..) returnes null (no connection)");
           return null;
         }
         lastGetAnswer=null;
         // Discards partial lines so the answer block starts after this command; a notify block
         // being read is kept, so it is still relayed.
         synchronized(currentPackage)
         {
            if(currentPackage.size()>0 && !currentPackage.elementAt(0).startsWith("notify"))
               currentPackage.setSize(0);
         }
         try
         {
            synchronized(this.SocketSync)
            {
               if (this.out != null)
               {
                  this.out.write(cmdLine + Utils.LineSeparator);
                  this.out.flush();
                  // PrintWriter keeps its errors to itself
                  if (this.out.checkError()) throw new IOException("write to port "+this.portNumber+" failed");
                  debug("  sendGetCommand+"+this.portNumber+":write '"+cmdLine+ Utils.LineSeparator +"'...");
               } else debug("sendGetCommand() OUT =null!!");
            }
         }
         catch(Exception e) { Logger.debug("JavaCIMAdapter.FormwardTCPIPPort error:"+e.getMessage());
                              e.printStackTrace();
                              debug("}sendGetCommand+"+this.portNumber+"(..) returnes null");
                              return null; }
         debug("  sendGetCommand.wait()-start");
         // The deadline is fixed, so after early wake-ups the wait shrinks, e.g. timeout 5000 and
         // a wake-up after 1200 ms leaves 3800 ms.
         long tEnd = System.currentTimeMillis() + timeout;
         long newRemainingTime;
         for (long remainingTime = timeout; remainingTime > 0; remainingTime = newRemainingTime)
         {
         	try
         	{
         		syncAnswer.wait(remainingTime);
         	}
         	catch (InterruptedException ie)
         	{
         		// Keeps the interrupt flag set for the caller.
         		Thread.currentThread().interrupt();
         	}
         	// stop waiting as soon as the answer has arrived
         	if (lastGetAnswer != null)
         	{
         		break;
         	}
         	newRemainingTime = tEnd - System.currentTimeMillis();
         	// The remaining time can only grow if the clock went back; stop instead of waiting
         	// longer.
         	if (newRemainingTime > remainingTime)
         	{
         		break;
         	}
         }
         debug("  sendGetCommand.wait()-end");
         retValue=lastGetAnswer;
         lastGetAnswer=null;
      }
      debug("}sendGetCommand+"+this.portNumber+"(..) returnes");
      return retValue;
   }

   /**
    * Runs until stopListenerThread: reconnects to localhost on portNumber every 10 s while the
    * connection is down, then reads line by line.
    */
   void runBackgroundThread()
   {
     debug("backgroundthread started ");
      while(!endBackgroundThread)
      {
         // wenn ich keinen connect hab....
         synchronized(SocketSync)
         {
            if(theSocket==null)
            {
               try
               {
                  debug("trying to connect to socket 'localhost' "+portNumber+" ...");
                  theSocket=new Socket("localhost",portNumber);
                  out = new java.io.PrintWriter(theSocket.getOutputStream(),true);
                  in = new BufferedReader(new InputStreamReader(theSocket.getInputStream()));
                  debug("CONNECTION TO  socket 'localhost' "+portNumber+" was sucessful!");
               }
               catch(UnknownHostException e)
               {
                  debug("connecting to socket localhost "+portNumber+" failed: "+e.getMessage());
                  Utils.Wait(10000);
                  debug("connecting to socket localhost "+portNumber+" : try again");
                  continue;
               }
               catch( IOException e )
               {
                  debug("connecting to socket localhost "+portNumber+" failed Couldn't get I/O for connection : "+e.getMessage());
                  Utils.Wait(10000);
                  if(theSocket!=null)
                  {
                     try
                     {
                        theSocket.close();
                     }
                     catch(IOException ee) {}
                     theSocket=null;
                  }
                  debug("connecting to socket localhost "+portNumber+" : try again");
                  continue;
               }
            }
         }

         try
         {
           debug("  BackgroundThread-before ReadLine");
           // Read outside SocketSync, so a blocking readLine does not stop sendGetCommand from
           // writing.
           String lineRead=in.readLine();
           if(lineRead==null)
           {
              // end of stream: treat like a broken connection and reconnect
              throw new IOException("connection closed by peer");
           }
           debug("  BackgroundThread-after ReadLine, returns length "+lineRead.length()+":"+lineRead.trim());
           currentPackage.add(lineRead);

           // A blank line ends a block; blocks starting with "notify" go to the TCP server as
           // monitoring, any other block is the command answer.
           if(lineRead.trim().length()==0 && currentPackage.size()>0)
           {
              // notify-TCP-Bloecke??
              String firstLine=currentPackage.elementAt(0);
              if(firstLine.startsWith("notify"))
              {
                 String[] sarr=new String[currentPackage.size()];
                 currentPackage.copyInto(sarr);
                 currentPackage.setSize(0);
                 // monitoring-entry setzen
                 tcpServerAddMonitoringEntry0(sarr, false);
              }
              else
              {
                 // ansonsten: Antwort auf das letzte ausgegebene Kommando enthalten???
                 debug("{BackgroundThread: Answer of a command received...");
                 // Sets the answer and notifies under syncAnswer so a sender in wait() sees it.
                 synchronized(syncAnswer)
                 {
                    String[] sarr=new String[currentPackage.size()];
                    currentPackage.copyInto(sarr);
                    lastGetAnswer=sarr;
                    currentPackage.setSize(0);
                    syncAnswer.notifyAll();
                 }
              }
           }
         }
         catch( IOException e )
         {
            debug("reading from socket localhost "+portNumber+" failed Couldn't get I/O for connection : "+e.getMessage());
            // not while sendGetCommand writes
            synchronized(SocketSync)
            {
               try
               {
                  in.close();
               }
               catch(IOException ee)
               {
               }
               out.close();
               try
               {
                  theSocket.close();
               }
               catch(IOException ee)
               {
               }
               // A null socket makes the next loop pass reconnect.
               theSocket=null;  // Es konnte offenbar der Serverthread gebeendet werden...
            }
         }
      }
   }

   /**
    * Notifications are dropped while no TCP server is running. The context is taken here, since
    * the ports are created while the context itself is being built.
    */
   private void tcpServerAddMonitoringEntry0(String[] sarr, boolean prependTokens) {
     TCPServer tcpServer = Context.getInstance().getTcpServer();
     if (tcpServer != null)
     {
       tcpServer.addMonitoringEntry0(sarr, prependTokens);
     }
   }
}
