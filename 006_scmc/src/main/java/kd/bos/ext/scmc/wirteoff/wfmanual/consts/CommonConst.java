/*
 * Holds the fixed entry keys of the four manual write-off participants.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.consts;

public class CommonConst {

    /** 手工核销界面各参与方的分录标识，依次对应后缀 _a、_b、_c、_d */
    public static final String[] ENTRY_KEYS = {"entry_a", "entry_b", "entry_c", "entry_d"};
}
