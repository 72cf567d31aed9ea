/*
 * Declares one lookup that returns the scan system as a string, given client credentials, a URL
 * and a phone number.
 */
package kd.bos.ext.fi.bei.ocr.api;

public interface ScanService {

    String getScanSystem(String clientId, String clientSercet, String url, String phone);
}
