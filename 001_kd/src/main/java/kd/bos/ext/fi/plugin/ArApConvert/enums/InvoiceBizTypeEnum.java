/*
 * Pairs each invoice business type's display name with a fixed long id; getValue returns that id
 * and toString prints both, e.g. "name = 形式发票, value = 1571047306646894592".
 */
package kd.bos.ext.fi.plugin.ArApConvert.enums;

public enum InvoiceBizTypeEnum {
    SP00001_S("增值税普通发票",1533326256802853888L),
    SP00002_S("增值税专用发票",1533341968170710016L),
    SP00003_S("其它发票类别",1533345651843375104L),
    SP00004_S("形式发票",1571047306646894592L),
   ;

    private String name;

    private long value;

    private InvoiceBizTypeEnum(String name, long value){
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString(){
        return "name = " + name
                + ", value = " + value;
    }

    public String getName(){
        return this.name;
    }

    public long getValue(){
        return this.value;
    }
}
