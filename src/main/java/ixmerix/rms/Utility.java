package ixmerix.rms;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// A class to handle reading & writing the persistent record stores.
public class Utility
{
	/**
	 * 0 means no limit; otherwise writeRMS splits data into stores of at most this many bytes.
	 */
	private static int recordLimit;
	

	static 
	{
		// Set the default record limit to 0 (no limit).
		recordLimit = 0;
        }
	
    
	// Gets the total size of all records in a set of record stores with a given name prefix.
    private static final int getTotalRecordSize(String[] recordNames, String recordNamePrefix) throws RecordStoreException
    {
        RecordEnumeration recordEnumeration;
        int totalRecordSize, i;
        RecordStore recordStore;
        boolean isPrefix, found;
        
        i = totalRecordSize = 0;
        found = false;
        
        // Test to see if the prefix correspond to the start of a record name.
        for (i = 0; i < recordNames.length; i++)
        {
            isPrefix = recordNames[i].startsWith(recordNamePrefix);
            
            if (isPrefix)
            {
                recordStore = RecordStore.openRecordStore(recordNames[i], false);
                
                try
                {
                    recordEnumeration = recordStore.enumerateRecords(null, null, true);
                    
                    try
                    {
                        // The loop ends only through InvalidRecordIDException, which nextRecordId
                        // throws once the records run out; as a RecordStoreException it must stay
                        // in the first catch.
                        while (true)
                        {
                            totalRecordSize += recordStore.getRecordSize(recordEnumeration.nextRecordId());
                        }
                    }
                    catch (InvalidRecordIDException _invalidRecordIDException)
                    {
                        // No more records in the record store...
                        recordEnumeration.destroy();
                        recordStore.closeRecordStore();
                        found = true;
                    }
                    catch (RecordStoreException recordStoreException)
                    {
                        recordEnumeration.destroy();
                        // The enumeration is released here and the outer catch then closes the
                        // store before rethrowing.
                        throw recordStoreException;
                    }
                }
                catch (RecordStoreException recordStoreException)
                {
                    recordStore.closeRecordStore();
                    throw recordStoreException;
                }
            }
        }
        
        // found is set only after a whole store has been read, so no matching store makes readRMS
        // return null.
        if (!found)
        {
            throw new RecordStoreNotFoundException();
        }
        
        return totalRecordSize;
    }
    
    
    // Reads data from a list of RMS records.
    public static final byte[] readRMS(String recordNamePrefix)
    {
    	String[] recordNames;
        RecordStore recordStore;
        RecordEnumeration recordEnumeration;
        byte[] data;
        int i, j, recordId;
        
        data = null;
        
        try
        {
            // Get the full list of record names.
            recordNames = RecordStore.listRecordStores();
            if (null == recordNames)
            {
                throw new RecordStoreNotFoundException();
            }
            
            // Get the total size, for the RMS record set.
            data = new byte[Utility.getTotalRecordSize(recordNames, recordNamePrefix)];
            
            // Stores are read in the order prefix, prefix1, prefix2 and so on, each appended at
            // offset i; the first missing number ends the set.
            for (i = j = 0; true; j++)
            {
                // Open the RecordStore.
                try {
                	recordStore = RecordStore.openRecordStore(0 == j ? recordNamePrefix : recordNamePrefix + String.valueOf(j), false);
                
                   	try
                   	{   
                   		// Get an enumeration to the Records.
                   		recordEnumeration = recordStore.enumerateRecords(null, null, true);
                    
                   		try
                   		{
                   			// i advances by a record's size only after getRecord has filled it,
                   			// keeping records contiguous in data.
                   			for (; true; i += recordStore.getRecordSize(recordId))
                   			{
                   				// Get the bytes for this Record.
                   				recordId = recordEnumeration.nextRecordId();
                   				recordStore.getRecord(recordId, data, i);
                   			}
                   		}
                   		catch (InvalidRecordIDException _invalidRecordIDException)
                   		{
                   			// We need to close the enumeration...
                   			recordEnumeration.destroy();
                   		}
                   		catch (RecordStoreException recordStoreException)
                   		{
                   			recordEnumeration.destroy();
                   			throw recordStoreException;
                   		}
                	}
                	catch (RecordStoreException recordStoreException)
                	{
                   		recordStore.closeRecordStore();
                    	throw recordStoreException;
                	}
                }
                catch (RecordStoreNotFoundException e)
                {
                	// The first record in the set must exist, but an exception thrown for subsequent records means they don't.
                	if (0 == j)
                	{
                		// Rethrown to the outer catch, so a missing first store returns null.
                		throw new RecordStoreNotFoundException();
                	}
            		
                	break;
                }
                
                // Close the RecordStore.
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreException ex)
        {
            // Any record store failure returns null rather than partial data.
            data = null;
        }
        
        return data;
    }
    
    
    // Deletes a specified list of RMS records.
    public static final boolean deleteRMS(String recordNamePrefix)
    {
        String[] recordNames;
    	boolean result, isPrefix;
        int i;
        
        i = 0;
        result = false;
        
        try
        {
            // Get the full list of record names.
            recordNames = RecordStore.listRecordStores();
            
            // listRecordStores returns null when the suite owns no stores.
            if (null == recordNames)
            {
                throw new RecordStoreNotFoundException();
            }
            
            // Deletes every store starting with the prefix; stores deleted before a failure stay
            // deleted and false is returned.
            for (; i < recordNames.length; i++)
            {
                isPrefix = recordNames[i].startsWith(recordNamePrefix);
                
                // If recordNames is a prefix for the full record name, delete the record name.
                if (isPrefix)
                {
                    // Delete the record store.
                    RecordStore.deleteRecordStore(recordNames[i]);
                    result = true;
                }
            }
            
            if (!result)
            {
                throw new RecordStoreNotFoundException();
            }
        }
        catch (RecordStoreException _recordStoreException)
        {
            result = false;
        }
        
        return result;
    }


	// Writes data to a list of RMS records.
    public static final boolean writeRMS(byte[] data, int offset, int size, String recordNamePrefix)
    {
    	RecordStore recordStore;
        boolean result;
        int i, j, currentLength;
        
        result = false;
        j = 0;
        
        try
        {
        	// Clearing the old set first stops stale numbered stores from a longer earlier write
        	// being appended by readRMS; the result is ignored since nothing may exist yet.
        	Utility.deleteRMS(recordNamePrefix);
            // Example: size 250 with a limit of 100 writes prefix (100 bytes), prefix1 (100) and
            // prefix2 (50). A size of 0 writes no store and returns true.
            for (i = size; 0 < i; i -= currentLength, offset += currentLength, j++)
            {
                // Open the RecordStore.
                recordStore = RecordStore.openRecordStore(0 == j ? recordNamePrefix : recordNamePrefix + String.valueOf(j), true);
                currentLength = i;
                // If the record limit is set, determine the length of data to write.
                if (0 != recordLimit && currentLength > recordLimit)
                {
                    currentLength = recordLimit;
                }
                
                try
                {
                    // Write the data to a record.
                    recordStore.addRecord(data, offset, currentLength);
                }
                catch (RecordStoreException recordStoreException)
                {
                   	recordStore.closeRecordStore();
                	throw recordStoreException;
                }
                
                // Close the RecordStore.
                recordStore.closeRecordStore();
            }
            
            result = true;
        }
        catch (RecordStoreException recordStoreException)
        {
        	// A failed write removes the whole set, so no partial data is left to read.
        	Utility.deleteRMS(recordNamePrefix);
        }
        
        return result;
    }
    
    
    // Writes data to a list of RMS records.
    public static final boolean writeRMS(byte[] data, String recordNamePrefix)
    {
    	return Utility.writeRMS(data, 0, data.length, recordNamePrefix);
    }
    
    
    // Sets the maximum record length.
    public static final void setRecordLimit(int newRecordLimit)
    {
    	Utility.recordLimit = newRecordLimit;
    }
}
