// Stand-in for the Kingdee platform's ILocaleString: a text with a value by language.
package kd.bos.dataentity.entity;

public interface ILocaleString extends java.io.Serializable {

    String getLocaleValue();
}
