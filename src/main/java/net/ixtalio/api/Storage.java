package net.ixtalio.api;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one block of data in a MIDP record store of its own name.
 */
public class Storage {

	/**
	 * Replaces what the named store held; null leaves no store behind.
	 */
	public static void write(byte[] data,String name) throws RecordStoreException
	{
		if(exists(name))
		{
			RecordStore.deleteRecordStore(name);
		}
		if(data==null) return;
		
		RecordStore store=RecordStore.openRecordStore(name, true);
		try
		{
			store.addRecord(data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	public static byte[] read(String name) throws RecordStoreException
	{
		RecordStore store=RecordStore.openRecordStore(name, false);
		try
		{
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	public static boolean exists(String name)
	{
		String[] names=RecordStore.listRecordStores();
		if(names==null) return false;
		for(int i=0;i<names.length;i++)
		{
			if(names[i].equals(name)) return true;
		}
		return false;
	}
	
}
