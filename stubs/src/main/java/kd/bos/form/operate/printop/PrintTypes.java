// Stand-in for the Kingdee platform's PrintTypes: the kind of a print (preview, print, export).
package kd.bos.form.operate.printop;

public enum PrintTypes {
    PREVIEW,
    PRINT,
    EXPORT
}
