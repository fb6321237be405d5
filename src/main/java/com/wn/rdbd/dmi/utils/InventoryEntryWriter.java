/*
 * Keeps a snapshot of each adapter's group name and field values and writes it to the inventory
 * file as a header followed by one table per configured group. Callers pass the adapter list to
 * write() or updateInventoryFileNow(), and both rebuild the snapshot under syncLocalMemory. With a
 * positive interval, the constructor starts a background thread that rewrites the file each
 * interval or on wake-up, and write() only refreshes the snapshot. Otherwise write() writes the
 * file at once. File output is serialized by a lock shared by all instances, and dispose() ends
 * the background loop.
 */
package com.wn.rdbd.dmi.utils;

import com.wn.rdbd.dmi.CIMGroupDefinition;
import com.wn.rdbd.dmi.ConfigParameter;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.rdbd.dmi.MifinFieldEntry;
import com.wn.rdbd.dmi.Utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class encapsulates the writing of local memory to the external file. It
 * can operate in asynchronous write mode or synchronous mode.
 **/
public final class InventoryEntryWriter {
	private final Object syncWrite = new Object();
	private final String targetFileName;
	private final int asynchronousWriteInterval;
	private final boolean isAsyncWriteEnabled;
	private final AsyncWriter asyncWriter;
	private final List<CIMGroupDefinition> groupDefinitions;
	private final String fileHeader;

	public InventoryEntryWriter(ConfigParameter configuration) {
		this.targetFileName = configuration.getCimInventoryDataOutputfilename();
		this.asynchronousWriteInterval = configuration.getAsyncOutputTime();
		// A zero or negative interval selects synchronous mode, and the thread is then never
		// started, so wait(0), which has no timeout, is never reached.
		this.isAsyncWriteEnabled =  asynchronousWriteInterval > 0;
		this.groupDefinitions = configuration.getCIMGroupDefinitions();
		this.fileHeader = configuration.getMifFileHeader();
		asyncWriter = new AsyncWriter();
		if (isAsyncWriteEnabled){
			asyncWriter.start();
		}
	}

	/**
	 * Rewrites the file once per interval; a wake-up cuts the current wait short.
	 */
	private final class AsyncWriter extends Thread{
		private volatile boolean shouldFinish = false;
		private final List<CharSequence> list = new ArrayList<CharSequence>();
		private final Object syncListAccess = new Object();
		private final Object syncWait = new Object();

		@Override
		public void run() {
			// If dispose() is called during the wait, the wait ends and the write below still runs
			// once before the flag is checked, giving the file a final write.
			while(!shouldFinish){
				synchronized (syncWait) {
					try {
						syncWait.wait(asynchronousWriteInterval);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				writeSynchronous();
			}
		}

		public void wakeUp(){
			synchronized (syncWait) {
				syncWait.notifyAll();
			}
		}
	}

	/**
	 * Closes the writer if there is one; a failure on close is only logged at debug level.
	 */
	private static void close(final Writer writer){
		try{
			if(writer!=null){
				writer.close();
			}
		}
		catch(Exception e){
			Logger.debug2("  addMonitoringEntry() ERROR: " + e.getMessage());
		}
	}

	/**
	 * In synchronous mode the thread was never started, so this only sets the flag.
	 */
	public void dispose(){
		asyncWriter.shouldFinish = true;
		asyncWriter.wakeUp();
	}

	private static final String NL = Utils.LineSeparator;
	/**
	 * Static, so an I/O failure is reported through eDebug once per JVM across all instances.
	 */
	private static boolean writeExceptionMessageWritten = false;
	/**
	 * Static lock: the writes of every instance run one at a time, including writes to the same
	 * file.
	 */
	private static final Object syncWriter = new Object();

	/**
	 * writes the MIF information on the disk.
	 *
	 * @param cimAdapterInstances the adapters containing the mif data.
	 */
	public void write(final List<JavaCIMAdapter> cimAdapterInstances) {
		// In asynchronous mode the background thread writes whatever snapshot is current when its
		// interval ends.
		updateLocalMemory(cimAdapterInstances);
		if (!isAsyncWriteEnabled){
			writeSynchronous();
		}
	}

	private final Object syncLocalMemory = new Object();
	private boolean memoryUpdated = true;
	private String[][] localMemory = null;

	/**
	 * Replaces the snapshot as a whole while holding syncLocalMemory, so writeSynchronous never
	 * reads a half-built array; an adapter with three field values gives a row of length 4.
	 */
	private void updateLocalMemory(final List<JavaCIMAdapter> cimAdapterInstances){
		synchronized (syncLocalMemory) {
			final int adapterCount = cimAdapterInstances.size();
			// Row i belongs to adapter i. An adapter without field values leaves a null row, which
			// the writer skips. Column 0 holds the group name; the remaining columns hold the
			// values in the order of the group's field definitions, as the map keeps them.
			localMemory = new String[adapterCount][];
			for (int i = 0; i < adapterCount; i++){
				final JavaCIMAdapter adapter = cimAdapterInstances.get(i);
				final int cimFieldValuesLength = adapter.mifFieldValues().size();
				if (cimFieldValuesLength  < 1) {
					continue;
				}
				localMemory[i] = new String[cimFieldValuesLength + 1];
				localMemory[i][0] = adapter.getGroupName();
				int index = 1;
				for (final Map.Entry<String, MifinFieldEntry> entry : adapter.mifFieldValues().entrySet()){
					localMemory[i][index++] = entry.getValue().getValue();
				}
			}
		}
	}

	/**
	 * Writes on the caller's thread in either mode; the static lock keeps this from interleaving
	 * with the background thread.
	 */
	public void updateInventoryFileNow(final List<JavaCIMAdapter> cimAdapterInstances){
		updateLocalMemory(cimAdapterInstances);
		writeSynchronous();
	}

	private void writeSynchronous(){
		Logger.debug2(Logger.getClassName()+ "  writeInventoryFile(mifElements[][]) writing to \"" + targetFileName + "\"");
		// Before the first update there is no inventory, and no file is written.
		if (localMemory == null) {
			return;
		}
		synchronized (syncWriter) {
			int id;
			BufferedWriter out = null;
			try {
				// FileWriter truncates the target, so each pass rewrites the whole file from the
				// snapshot.
				out = new BufferedWriter(new FileWriter(targetFileName));
				out.write(fileHeader);
				// write the information for each group into file:
				synchronized (syncLocalMemory) {
					id = 1;
					// Tables follow the configured group order, and IDs count only groups that
					// have rows: with groups A, B and C and rows only for A and C, A gets ID 1 and
					// C gets ID 2.
					for (final CIMGroupDefinition cimGroupDefinition : groupDefinitions) {
						final String groupName = cimGroupDefinition.getName();
						boolean isFirst = true;
						boolean tableHeaderWritten = false;
						int recordNumber = 1;
						for (int i = 0, len = localMemory.length; i < len; i++) {
							if (localMemory[i] == null ||
								localMemory[i].length < 1 || 
								!localMemory[i][0].equals(groupName)) {
								continue;
							}
							if (isFirst) {
								isFirst = false;
								out.write(NL);
								out.write("  START TABLE" + NL);
								out.write("    NAME = \"JavaCIMAdapter_" + groupName + "\"" + NL);
								out.write("    ID = " + (id++) + NL);
								out.write("    CLASS = \"" + cimGroupDefinition.getClassName() + "\"" + NL);
								tableHeaderWritten = true;
							}

							out.write("    {");
							for (int j = 1; j < localMemory[i].length; j++) {
								String s = localMemory[i][j];
								// A null value is written as an empty quoted entry, so the row
								// {"G", "a", null} becomes {"a", ""}.
								if (s == null) {
									s = "";
								}
								out.write("\"" + s + "\""
										+ (j < localMemory[i].length - 1 ? ", "
												: ""));
							}
							out.write("}" + NL);

						}
						if (tableHeaderWritten) {
							out.write("  END TABLE" + NL);
						}
					}
					out.write(NL);
				}
				out.write("END COMPONENT" + NL);
			} catch (final IOException e) {
				// Each failure is logged through debug2, but only the first one per JVM also goes
				// through eDebug.
				if (!writeExceptionMessageWritten) {
					writeExceptionMessageWritten = true;
					Logger.eDebug(Logger.getClassName()
							+ "  updateInventoryEntries(mifElements[][]) ERROR: "
							+ e.getMessage());
				}
				Logger.debug2(
						"  updateInventoryEntries(mifElements[][]) ERROR: " + e.getMessage());
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (final Exception e) {
					Logger.debug2(
							"  updateInventoryEntries(mifElements[][]) ERROR: " + e.getMessage());
				}
			}
		}
	}
}
