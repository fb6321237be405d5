package com.wn.rdbd.dmi.utils;

import com.wn.rdbd.dmi.ConfigParameterMIFIN;
import com.wn.rdbd.dmi.MifinFieldEntry;
import com.wn.rdbd.dmi.UPOSBaseFlags;
import com.wn.rdbd.dmi.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable result of reading one MIFIN file. Both lists are unmodifiable views, and the factory
 * keeps no other reference to the lists it hands over.
 */
public final class MifinFile {
		
	private final String filename;
	private final boolean wasReadSuccessfully;
	private final List<MifinFieldEntry> mifinCIMFieldEntries;
	private final List<ConfigParameterMIFIN> configEntries;
	
	private MifinFile(final String filename, 
						final boolean wasReadSuccessfully,
						final List<MifinFieldEntry> mifinCIMFieldEntries,
						final List<ConfigParameterMIFIN> configEntries) {
		this.filename = filename;
		this.wasReadSuccessfully = wasReadSuccessfully;
		this.mifinCIMFieldEntries = Collections.unmodifiableList(mifinCIMFieldEntries);
		this.configEntries = Collections.unmodifiableList(configEntries);
	}
	
	/**
	 * Reads the mifin file with the given filename into a MifinFile instance.
	 * @param filename  the (simple) name of the file.
	 * @param dirDefined  if true, specfies that a directory must be specified.
	 * @param classPaths  if dirDefined == true: the possible (absolute) directory path(s) where the MIFIN file might be located;
	 * 						otherwise is ignored.
	 * @param groupname  the device class (i.e., group) name of the device instance this MIFIN is for.
	 * @return a mifinfile instance. Never <code>null</code>.
	 */
	public static MifinFile createInstance(final String filename, final boolean dirDefined, final String[] classPaths, final String groupname) {
		         
		boolean wasReadSuccessfully = false;
		List<MifinFieldEntry> mifinCIMFieldEntries = new ArrayList<MifinFieldEntry>();
		List<ConfigParameterMIFIN> mifinConfigEntries = new ArrayList<ConfigParameterMIFIN>();
            
		if (filename != null  &&  filename.length() > 0) {
			
			String mifinName = filename;
			// For the properties-stream lookup a bare name gets a leading slash: "dev.mifin"
			// becomes "/dev.mifin", while "./dev.mifin" and "/dev.mifin" are kept. The directory
			// search below uses the unprefixed filename.
			if (mifinName.charAt(0) != '.'  &&  mifinName.charAt(0) != '/')
				mifinName = "/"+mifinName;
			
			InputStream f = null;
			String msg = "";
        	try {
        		if (!dirDefined) {
    			   f  = Utils.getPropertiesStream(mifinName);
        		}
        		else {
        			if (classPaths != null) {
                    	// Directories are tried in array order, and the first readable file wins
                    	// (break below). Missing directories, missing or unreadable files and open
                    	// errors all fall through to the next entry.
                    	for (int mifinCnt = 0; mifinCnt < classPaths.length; mifinCnt++) {
                    		if (new File(classPaths[mifinCnt]).isDirectory()) {
                   		      String fNameMifin = classPaths[mifinCnt]+File.separator+filename;
                      	      Logger.debug2("MifinFile: checking for file "+fNameMifin);

                   		      File fMifinFile = new File(fNameMifin);
   		      	              if (!fMifinFile.isFile())
   			      	              Logger.debug2(" "+fNameMifin+"    not found, ignored.");
   		      	              else {
   			      	              if (!fMifinFile.canRead())
   			      		              Logger.eDebug("MifinFile: NOTE: file '"+fNameMifin+"' not readable; ignored.");
   			      	              else {
   			      		              try {
   			      			              f = new FileInputStream(fMifinFile);
   			      			              break;
   			      		              }
   			      		              catch (IOException ioe) {
   			      			              Logger.eDebug("MifinFile: NOTE: file '"+fNameMifin+"' error: "+ioe.getMessage());
   			      		              }
   			      	              }
   		      	              }
                    		}
                    		else
                   	      	   Logger.debug2(" "+classPaths[mifinCnt]+"  directory not found, ignored.");	
                    	}
        			}
        		}
        		// f stays null when nothing was found, so parsing is skipped and both lists stay
        		// empty.
        		if (f != null) {
        			try {
        				parseMifinFileContent(mifinName, f, mifinConfigEntries, mifinCIMFieldEntries);
        			} finally {
        				f.close();
        			}
        		}
    			  
        	} catch (Exception e) {
        		if (Logger.isDebugOn())
        			e.printStackTrace(System.out);

        		f = null;
     		   msg = e.getMessage();
        	}
        	
        	if (Logger.isDebugOn()) {
        		if (f == null)
        			 Logger.debug2(" READING from file  "+filename+":  file not found ("+msg+")- ignored");
        		else {
    			      Logger.debug2("######## Readin "+filename);

    			      if (!mifinConfigEntries.isEmpty()) {
   					    Logger.debug2("        Config parameters in file "+mifinName);
   					    int len = mifinConfigEntries.size();
   					    for (int i = 0; i < len; i++) {
   						   ConfigParameterMIFIN p =  mifinConfigEntries.get(i);
   						   Logger.debug2("        #"+i+"="+p.getName()+",value="+p.getValue());
   					    }
       			  }
        		}
        	}
        	
       		// Only a found and fully parsed file counts as read. Generic entries are inserted at
       		// the front, so the final order is getGenericDataScheme(), then the device-category
       		// list for groupname, then the file's own entries.
       		if (f != null) {
       			wasReadSuccessfully = true;
       			mifinCIMFieldEntries.addAll(0, UPOSBaseFlags.getGenericDevCatDataSchemeList(groupname));
       			mifinCIMFieldEntries.addAll(0, UPOSBaseFlags.getGenericDataScheme());
       			
       			Logger.debug2("        Class "+groupname+" has "+mifinCIMFieldEntries.size()+" Entries");
           	}
		}	        	

		return new MifinFile(filename, wasReadSuccessfully, mifinCIMFieldEntries, mifinConfigEntries);
		
	}

	
   /**
	* Read the contents of the passed input stream and put all mifin entries or config parameters into the passed lists.
	* Config parameters are given in the form "config.name=value".
    * @param filename  only passed for logging the MIFIN source.
	 * @param inputStream the input stream to be parsed.
	 * @param configParameter  the list to be filled with all config parameters, possibly not empty.
	 * @param mifinEntries  the list to be filled with all mifin entries, possibly not empty.
	 * @throws IOException in case of error during reading out from the stream.
    */
   private final static void parseMifinFileContent(final String filename, final InputStream inputStream, final List<ConfigParameterMIFIN> configParameter, final List<MifinFieldEntry> mifinEntries) throws IOException {
       final LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(inputStream, "US-ASCII"));
       String line;
       while ((line = lineReader.readLine()) != null) {
    	   line = line.trim();
    	   if (line.length() == 0)
    		   continue;
    	   if (line.charAt(0) == '#')  // ignore comment lines
    		   continue;
           
    	   // The key is the trimmed text between "config." and the first '='. The value is
    	   // everything after it, so it may itself contain '='. "config.Port = 5 " gives key
    	   // "Port" and value "5". A line without '=' is logged and skipped.
    	   if (line.startsWith("config.")) {
               int pos = line.indexOf('=');
               if (pos < 0) {
                   Logger.eDebug("MifinFile ERROR: reading file '"+filename+",line "+lineReader.getLineNumber()+": illegal format for configparameter line '"+line+"'; ignored.");
                   continue;
               }
               String key = line.substring("config.".length(), pos).trim();
               String value = line.substring(pos+1).trim();
               configParameter.add(new ConfigParameterMIFIN(key, value));
			   continue;
           }

		   // A positive number in brackets repeats the line that many times. With "[3]" the line
		   // is parsed three times, with "[3]" and every "$i" replaced by 1, 2 and 3. A missing,
		   // non-numeric, zero or negative count parses the line once, unchanged.
		   int pos1a = line.indexOf('[');
		   int pos1b = line.indexOf(']');
		   int count = -1;
		   if ((pos1a >= 0)&&(pos1b > pos1a)) {
			 try {		
			   count = Integer.parseInt( line.substring(pos1a+1, pos1b)); 	
			 } catch (Exception e) {}		   				
		   }
		   
	       try {
               if (count > 0) {

	            for (int number = 1; number <= count; number++) {
			     String tempLine = line.replaceAll("\\x5b"+count+"\\x5d",Integer.toString(number));
			     tempLine= tempLine.replaceAll("\\x24i", Integer.toString(number));
			     mifinEntries.add(MifinFieldEntry.parseMifinEntry(tempLine));
			    }
			   } else {
	               mifinEntries.add(MifinFieldEntry.parseMifinEntry(line));    
               }   
		   } catch (Exception e) {
		       Logger.eDebug("MifinFile ERROR: reading file '"+filename+",line "+lineReader.getLineNumber()+": illegal format for parameter line '"+line+"'; ignored.");
           }    
       }
   }


	public String getFilename() {
		return filename;
	}


	public boolean wasReadSuccessfully() {
		return wasReadSuccessfully;
	}


	public List<MifinFieldEntry> mifinCIMFieldEntries() {
		return mifinCIMFieldEntries;
	}


	public List<ConfigParameterMIFIN> configEntries()  {
		return configEntries;
	}
	
}
