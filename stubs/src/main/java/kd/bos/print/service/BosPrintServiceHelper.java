// Stand-in for the Kingdee platform's BosPrintServiceHelper: the print engine (a renderer, not rebuilt). It answers
// one file a bill printed, at the print service's address.
package kd.bos.print.service;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.PrintServiceHelper;

public class BosPrintServiceHelper {

    public static PrtAttach execPrint(PrintWork printWork) {
        PrtAttach attach = new PrtAttach();
        for (PrintTask task : printWork.getTaskList()) {
            for (Object pkId : task.getPkIds()) {
                attach.getAttachDetail().add(new PrtAttach.AttachDetail(PrintServiceHelper.createPdfUrl(printWork.getPageId(),
                        task.getFormId(), task.getTplId(), new Object[]{pkId})));
            }
        }
        return attach;
    }
}
