/*
 * Holds the suffix letter of the first manual write-off participant.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.consts;

public class WfManualConst {

    /** 第一个参与方的后缀字母，之后的参与方依次递增 */
    public static final Character MIN_SUFFIX = 'a';
}
