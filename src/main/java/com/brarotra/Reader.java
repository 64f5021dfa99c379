/*
 * Reads files packaged as Android app assets, either into a byte array or by streaming them to a
 * file path. Open must be called with an Activity first, to store its AssetManager in a shared
 * static field. Both readers log and return null or false while that field is unset, and Close
 * clears it.
 */
package com.brarotra;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Reader {
	
	private static AssetManager am = null;
	
	/**
	 * Once a manager is held, later calls are ignored, so another activity's context does not
	 * replace it; the cast throws if context is not an Activity.
	 */
	public static void Open(Object context)
	{
		if (am != null)
			return;
		
		am = ((Activity)context).getAssets();
	}
	
	public static void Close()
	{
		// The AssetManager is the activity's own, shared by the app, so it is let go, not closed.
		if (am != null)
		{
			am = null;
		}
	}
	
	public static byte[] ReadBytes(String filePath)
	{
		if (am == null)
		{
			Log.e("unity", "assetManager is null");
			return null;
		}
	
		InputStream stream = null;
		try {	
			stream = am.open(filePath);
			
			// Uses available() as the full length and reads until all of it has arrived.
			int len = stream.available();
            byte[] data = new byte[len];
            new DataInputStream(stream).readFully(data);
            
            return data;
		} 
		catch (Exception e) {
			// Any failure, including a missing asset, is logged and turned into a null result
			// instead of being thrown.
			Log.e("unity", "Copy file.",e);
			return null;
		} 
		finally{
			if (stream != null) {
				try {
					stream.close();
				} 
				catch (Exception e) {
					Log.e("unity", "Failed to close input steam.",e);
				}
			}
		}
	}
	
	public static boolean ReadToFile(String filePath, String target) {
		if (am == null)
		{
			Log.e("unity", "assetManager is null");
			return false;
		}
		
		InputStream in = null;
		FileOutputStream out = null;
		try {	
			in = am.open(filePath);
			File outFile = new File(target);
			// Opening creates or truncates target; if copying fails midway, the partly written
			// file stays.
			out = new FileOutputStream(outFile);
			
			byte[] buffer = new byte[4096];   
            int count = -1;   
              
            // Each chunk is written with the count read returned, which can be fewer than 4096
            // bytes.
            while((count = in.read(buffer)) != -1){   
                out.write(buffer, 0, count);   
            }   
            return true;
		} 
		catch (Exception e) {
			Log.e("unity", "Copy file.",e);
			return false;
		} 
		finally{
			if (in != null) {
				try {
					in.close();
				} 
				catch (Exception e) {
					Log.e("unity", "Failed to close input steam.",e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} 
				catch (Exception e) {
					Log.e("unity", "Failed to close output steam.",e);
				}
			}
		}
	}
}
