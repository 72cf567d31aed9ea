/*
 * Constant key lists for the attachment type panel: row operation columns, the subset still shown
 * for bills not in draft, and file extensions that can be previewed.
 */
package kd.bos.ext.tmc.prop.fbd;

import java.util.Arrays;
import java.util.List;

/**
 * 附件类型面板（fbd_attachtype_panel）标识
 */
public class AttachTypePanelProp {

    /** 分录行操作 */
    public static final List<String> ENTRY_OP_COLUMN_KEY = Arrays.asList("preview", "download", "rename", "retype", "deleteattach");

    /** 非暂存单据仍显示的分录行操作 */
    public static final List<String> ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY = Arrays.asList("preview", "download");

    /** 可预览的文件类型 */
    public static final List<String> SUPPORT_PREVIEW_TYPE = Arrays.asList("pdf", "jpg", "jpeg", "png", "gif", "bmp", "txt",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "ofd");

    /**
     * Constants only; never instantiated.
     */
    private AttachTypePanelProp() {
    }
}
