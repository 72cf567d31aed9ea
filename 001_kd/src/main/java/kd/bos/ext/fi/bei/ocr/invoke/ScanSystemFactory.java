/*
 * Creates a ScanServiceImpl on the first call and hands back the stored instance on later calls.
 */
package kd.bos.ext.fi.bei.ocr.invoke;

import kd.bos.ext.fi.bei.ocr.impl.ScanServiceImpl;

public class ScanSystemFactory {
	private static volatile ScanServiceImpl instance = null;

	public static ScanServiceImpl getScanService(){
		if(instance==null){
			instance = new ScanServiceImpl();
		}
		return instance;
	}
}
