/*
 * Builds a PDF print job for one record and runs it through BosPrintServiceHelper, returning the
 * resulting attachment. The print work carries a single task that holds the page, form, template
 * and the one primary key.
 */
package kd.bos.ext.fi.bei.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;

/**
 * 电子回单打印帮助类
 */
public class BeiPrintHelper {

	/**
	 * The constructor is private, so the class is used only through its static method.
	 */
	private BeiPrintHelper() {
	}

	/**
	 * 打印方法
	 */
	public static PrtAttach doNewPrint(String pageId, String formId, String templateId, Object pkId) {

		// 组装打印参数
		PrintWork printWork = new PrintWork();
		printWork.setPageId(pageId);
		// The print language comes from the current request context.
		printWork.setPrintLang(RequestContext.get().getLang().toString());

		// 输出附件格式：pdf
		printWork.setExpType("pdf");

		// 组装打印任务信息
		PrintTask printTask = new PrintTask();
		printTask.setPageId(pageId);
		printTask.setFormId(formId);
		printTask.setTplId(templateId);
		// The one-element list means each call prints exactly one record.
		printTask.setPkIds(Collections.singletonList(pkId));

		List<PrintTask> taskList = new ArrayList<>(1);
		taskList.add(printTask);
		printWork.setTaskList(taskList);
		// 调用打印
		return BosPrintServiceHelper.execPrint(printWork);
	}

}
