/*
 * Holds the string keys for the fields of the receipt archive data, each value being its constant
 * name in lower case, so TRANSACTIONAMOUNTINFIGURE maps to "transactionamountinfigure".
 */
package kd.bos.ext.fi.bei.prop;

public class ELecReceiptArchiveProp {

	public static final String CURRENCY = "currency";
	public static final String IDENTIFYINGCODE = "identifyingcode";
	public static final String TRANSACTIONAMOUNTINFIGURE = "transactionamountinfigure";
	public static final String CONTRACTNUMBER = "contractnumber";
	public static final String TYPEOFINVOICE = "typeofinvoice";
	public static final String DATEOFISSUE = "dateofissue";
	public static final String UNIQUECODE = "uniquecode";
	public static final String PAYANDREVAMOUNT = "payandrevamount";
	public static final String HASBEENCLAIMED = "hasbeenclaimed";
	public static final String HASBEENBOOKED = "hasbeenbooked";
	public static final String HASBEENRECONCILED = "hasbeenreconciled";
	public static final String HASBEENTRANSFER = "hasbeentransfer";
	/**
	 * CURRENCY and the keys from BATCHCODE through BOOKDATE have the same values as the like-named
	 * keys in ElcStatementArchiveProp, so code reading either archive kind can use the same field
	 * names.
	 */
	public static final String BATCHCODE = "batchcode";
	public static final String TICKETTYPE = "tickettype";
	public static final String FILEURL = "fileurl";
	public static final String BILLID = "billid";
	public static final String SEQNO = "seqno";
	public static final String ORG = "org";
	public static final String BOOKDATE = "bookdate";
}
