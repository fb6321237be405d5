/*
 * Appends monitoring entries as text lines to a size-capped file and rotates a full file into
 * numbered backups. Writes go straight to the file, or, when a positive async interval is
 * configured, are queued and written by a background thread once per interval. appendToFile
 * serializes rotation and appending on one lock, and adjustFileLength runs before each append.
 * dispose stops the background thread by setting its finish flag and waking it.
 */
package com.wn.rdbd.dmi.utils;

import com.wn.rdbd.dmi.ConfigParameter;
import com.wn.rdbd.dmi.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class MonitoringEntryWriter {

	private final Object syncWrite = new Object();

	private final String targetFileName; 
	private final int targetFileMaxSize; 
	private final int targetFileMaxBackupFiles;
	
	private final int asynchronousWriteInterval;
	private final boolean isAsyncWriteEnabled;
	private final AsyncWriter asyncWriter;

	public MonitoringEntryWriter(final ConfigParameter configuration) {
	     this.targetFileName = configuration.getCimMonitoringDataOutputfilename(); 
		 this.targetFileMaxSize = configuration.getCimMonitoringDataOutputfileMaxSize(); 
		 this.targetFileMaxBackupFiles = configuration.getCimMonitoringDataOutputfileNum();
		 
		 this.asynchronousWriteInterval = configuration.getAsyncOutputTime();
		 // A zero or negative interval disables async mode; the thread object is still created but
		 // never started.
		 this.isAsyncWriteEnabled = asynchronousWriteInterval > 0;
		 this.asyncWriter = new AsyncWriter();
		 if (isAsyncWriteEnabled)
			 asyncWriter.start();
	}
	
	
	public void write(final MonitoringEntry monitoringEntry) {
		 write(monitoringEntry.toString());
	}
	   
   /**
    * In async mode the line only joins the queue and reaches the file on the thread's next pass;
    * otherwise it is written in the caller's thread.
    */
   private void write(final CharSequence line) {

	   if (isAsyncWriteEnabled)
			asyncWriter.appendToList(line);
	   else
		   appendToFile(line);

   }

   private final class AsyncWriter extends Thread {
	   
	   private volatile boolean shouldFinish = false;
	   private final List<CharSequence> list = new ArrayList<CharSequence>();
	   private final Object syncListAccess = new Object();
	   private final Object syncWait = new Object();
	   
	   @Override
	public void run() {
	   
	   	    final List<CharSequence> listSnapshot = new ArrayList<CharSequence>();
	   	    
		    // Each pass waits up to the interval or until wakeUp, then moves queued lines into a
		    // local snapshot under the list lock, so file writing does not hold the lock callers
		    // use to enqueue.
		    while(!shouldFinish) {
				synchronized(syncWait) {
					try {
						syncWait.wait(asynchronousWriteInterval);
					} catch (InterruptedException e) {
						// Sets the interrupt status again so it is not lost.
						Thread.currentThread().interrupt(); 
					}
				}
				
				if (!list.isEmpty()) {
					synchronized (syncListAccess) {
						listSnapshot.addAll(this.list);
						this.list.clear();
					}
					
					// write
					for (CharSequence cs : listSnapshot)
						appendToFile(cs);
					// The snapshot is cleared so the next pass starts empty and no line is written
					// twice.
					listSnapshot.clear();
				}
			}
	   }

	   /**
	    * Adds the line as an entry to the {@link #list}; it is written out with the next periodic write. 
		* @param line  the entry to be written. 
		*/
	public void appendToList(final CharSequence line) {
		 synchronized (syncListAccess) {
			list.add(line);
		 }
	}

	/**
	 * Wakes this thread from waiting such that a write takes place immediately. 
	 */
	public void wakeUp() {
		synchronized (syncWait) {
			syncWait.notifyAll();
		}
	}
  }

   private void appendToFile(final CharSequence line) {
       
      // The lock keeps the async thread and synchronous callers from rotating or appending at the
      // same time; each call opens the file in append mode and closes it again.
      synchronized (syncWrite) {

         BufferedWriter bufferedWriter = null;
         Writer writer = null;
    	 try {
  	        
  	        adjustFileLength(targetFileName, targetFileMaxSize, targetFileMaxBackupFiles);
  	        writer = new FileWriter(targetFileName, true);
  	        bufferedWriter = new BufferedWriter(writer);
  	        bufferedWriter.write(line.toString());
  	      
		    } catch (IOException e) {
		    	Logger.errorOnceOnly("write monitoring entry failed due to "+e.getMessage(),e);
		    } finally {
		    	close(bufferedWriter);
		    	close(writer);
		    }
      }
   }

   private static void close(final Writer writer) {
   	    try  {  
   		  if (writer != null)  
   			  writer.close();  
   		}  
   		catch (Exception e) 
   		{ 
   			Logger.debug2("  addMonitoringEntry() ERROR: "+e.getMessage());
   		}
	}

	public void dispose() {
		asyncWriter.shouldFinish = true;
		asyncWriter.wakeUp();
	}
	
	   private static void adjustFileLength(final String name, final int max, final int num) {
		   
		   final boolean debug = Logger.isDebugOn();
		   final File f = new File(name);
		   
		   if (!f.exists())
			   return;
		   // max is in kilobytes, so max=1024 rotates once the file reaches 1,048,576 bytes; the
		   // check runs before the write, so the file can go past the cap by one line.
		   if (f.length() < max * 1024) 
			   return; // OK nothing to do	       
	       
		   if (debug)
			   Logger.debug("adjustFileLength(): File Length limit "+max+" KB reached.");
		   int idx = -1;
		   final int mod = 100;
		   final String p = f.getAbsoluteFile().getParent(); 
		   if (debug)
			   Logger.debug("adjustFileLength(): File path is '"+p+"'");
           final String[] fileNames = new File(p).list();
           // exts[n] is set to 1 when "<name>.<n>" exists; only suffixes 0 to 99 are marked.
           final byte[] exts = new byte[mod + 1];
           for (int i = 0; i < mod; i++) 
        	   exts[i] = 0;
           int i;
           if (fileNames != null) {
        	    final String n = f.getName() + ".";
        	    final int ln = n.length();
			    for (i = 0; i < fileNames.length; i++) {
		    	    final int len = fileNames[i].length();
		    	    if (len >= ln) {
		    		   if (n.equals(fileNames[i].substring(0, ln))) {
		    			   final String s = fileNames[i].substring(ln);
		    			   final int no = Utils.string2Int(s, mod + 1);
		    			   if (no >= 0 && no < mod) 
		    				   exts[no] = 1;
		    		   }
	    		   }
		    	 }
           }
   	    
   	    if (debug) {
   	    	Logger.debug("adjustFileLength(): Exts:");
   	    	final StringBuilder sb = new StringBuilder();
   	    	for (i = 0; i < exts.length; i++)
   	    		sb.append(" ").append(exts[i]);
   	    	Logger.debug(sb.toString());
   	    }
   	    // Picks the first free slot whose cyclic predecessor is used, which is the slot after the
   	    // newest backup. With .3, .4 and .5 present, idx=6; with no backups, idx stays -1.
   	    for (i = 0; i < mod; i++) {
   	    	final int ilast = (i + mod - 1) % mod;
   	    	if (exts[i] == 0 && exts[ilast] != 0) {
   	    		idx = i;
   	    		break;
   	    	} 
   	    }
   	    if (debug)
   	    	   Logger.debug("adjustFileLength(), idx=" + idx + ", num=" + num + ", max =" + max + "KB");
   	    
   	    // Clear old files here
   	    if (idx >= 0) {
   	    	// Deletes backups from idx onward, wrapping at 100, up to ilast. For idx=6 and num=3,
   	    	// ilast=3: .6 to .99 and .0 to .3 are removed, so .4 and .5 remain. The cnt guard
   	    	// stops the loop after at most 201 steps.
   	    	final int ilast = (idx + mod - num) % mod;
   	    	int cnt = 0;
   	    	 i = idx;
   	   	    do {
   	   	    	if (exts[i] != 0) {
   	   	    		if (debug)
   	   	    			Logger.debug("adjustFileLength(ilast=" + ilast + "): delete '" + name + "." + i + "'");
   	   	    		
   	   	    		try {
   	   	    			new File(name + "." + i).delete();
   	   	    		}
   	   	    		catch (SecurityException se) {
   	   	    			Logger.debug("JavaCIMAdapter.adjustFileLength(): :ERROR in removing file:" + se.getMessage());
   	   	    		}
					}
   	   	    	if (i == ilast)
   	   	    		break;
   	   	    	i = (i + 1) % mod;
   	   	    } while (cnt++ < 2 * mod);
   	   	    
			// The current file becomes backup .idx; the next FileWriter call creates a fresh file.
			final File F1 = new File(name + "." + idx);
			
			try {
				if (F1.exists())
					F1.delete();
				f.renameTo(F1);
				return; // done
			}
			catch (SecurityException se) {
				Logger.debug("JavaCIMAdapter.adjustFileLength(): :ERROR in accessing file:" + se.getMessage());
			}
		} 
		else { // all files are 'dirty, since no free idx found
			// With no backups present, the file becomes .0, so the next rotation finds idx=1.
			try {
				File F1 = new File(name + ".0");
				if (F1.exists())
					F1.delete();
		    	f.renameTo(F1);			    			
				F1 = new File(name + "." + (mod - 1));	
				if (F1.exists())
					F1.delete();
			} catch (final SecurityException se) { 
				Logger.debug("JavaCIMAdapter.adjustFileLength(): :ERROR in removing file:" + se.getMessage());
		    }
		}
	}
}
