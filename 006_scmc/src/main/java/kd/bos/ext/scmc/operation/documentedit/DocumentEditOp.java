/*
 * Opens a saved bill's electronic document in an editing page. initialize reads the settings from
 * the operation's JSON parameter, and beforeInvokeOperation stops the run on a list view or on an
 * unsaved bill. invokeOperation sends the bill context to the mscon DocumentEditService4Bos
 * service. From the reply it either opens the edit form directly, or shows a modal document list
 * whose close callback lands in closedCallBack. The shared parameter map moves between these steps
 * through the page cache key "params" as JSON, because closedCallBack reads it from the cache
 * rather than from the field.
 */
package kd.bos.ext.scmc.operation.documentedit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * 操作：电子文档编辑操作插件
 */
public class DocumentEditOp extends DefaultEntityOperate implements ICloseCallBack {

	/**
	 * Used only by buildUrl, to record a failed encoding of the custom parameters.
	 */
	private static final Log log = LogFactory.getLog(DocumentEditOp.class);

	/**
	 * Replaced in initialize by the "settingparam" object, then extended with the entity, bill and
	 * operation context before it is cached.
	 */
	private Map<String, Object> mapParam = new HashMap<>();

	@Override
	public void initialize(Map<String, Object> initParams) {
		super.initialize(initParams);
		// The outer "parameter" entry is a map whose own "parameter" entry is a JSON string; if
		// the outer entry is missing, the next line throws a NullPointerException.
		Map<String, Object> operateParams = (Map<String, Object>) initParams.get("parameter");
		String paramsStr = (String) operateParams.get("parameter");
		Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(paramsStr, Map.class);
		this.mapParam = (Map<String, Object>) params.get("settingparam");

		String editForm = (String) this.mapParam.get("editform");
		// With no configured edit form, the form id "mscon_document" is used.
		if (StringUtils.isEmpty(editForm)) {
			this.mapParam.put("editform", "mscon_document");
		}
	}

	/**
	 * 操作前校验：不支持列表调用，单据需已保存
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		super.beforeInvokeOperation(result);
		// A failure already recorded by the superclass is kept and ends the check.
		if (!result.isSuccess()) {
			return false;
		}

		// 判断是否在列表调用
		IFormView view = getView();
		// A list view has no single current bill to attach a document to.
		if (view instanceof ListView) {
			result.setSuccess(false);
			result.setMessage(ResManager.loadKDString("不支持列表操作。", "DocumentEditOp_0", "bos-ext-scmc"));
			getView().showErrorNotification(result.getMessage());
			return false;
		}
		// 判断单据是否已保存
		IDataModel model = getView().getModel();
		DynamicObject bill = model.getDataEntity();
		Object pkValue = bill.getPkValue();
		// The cast assumes a Long key; a new bill, with a null or zero key, falls through to the
		// "save first" tip.
		if (pkValue != null && (long) pkValue != 0) {
			return true;
		}
		result.setSuccess(false);
		result.setMessage(ResManager.loadKDString("请先保存单据。", "DocumentEditOp_1", "bos-ext-scmc"));
		getView().showTipNotification(result.getMessage());
		return false;
	}

	@Override
	public OperationResult invokeOperation() {
		// 获取当前视图
		IFormView view = getView();
		DynamicObject bill = view.getModel().getDataEntity(true);

		// This context lets the service find the bill's documents; customParam carries the
		// operation's own parameters.
		this.mapParam.put("entityId", getEntityId());
		this.mapParam.put("pkId", bill.getPkValue());
		this.mapParam.put("operatekey", getOperateKey());
		this.mapParam.put("customParam", this.getParameter());

		// 获取需要打开的页面信息
		Map<Object, Object> response = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscon", "DocumentEditService4Bos", "beforeOpenDocumentList", new Object[] {this.mapParam});

		// 解析响应，判断是否要打开列表页面，获取列表页面
		List<Map<String, Object>> fileList = (List<Map<String, Object>>) response.get("fileList");
		// If fileList is non-null and this flag is null, unboxing it in the next test throws.
		Boolean isShowListForm = (Boolean) response.get("isShowListForm");
		// The direct path runs when there is no list or none is wanted: a null or empty list opens
		// the edit form with openDocument null, otherwise the first file is preset.
		if (fileList == null || !isShowListForm) {
			if (fileList == null || fileList.size() == 0) {
				this.mapParam.put("openDocument", null);
			} else {
				Map<String, Object> data = fileList.get(0);
				this.mapParam.put("openDocument", data);
			}

			this.cacheDocumentEditParam(this.mapParam, view);
			this.openEditForm((String) this.mapParam.get("editform"), this.getView());
		} else {
			// 打开列表页面、回调、带上所有前端参数
			Map<String, Object> customerMap = new HashMap<>();
			// The operation's own parameters are added last, so they overwrite "list" or
			// "entityId" if they use those keys.
			customerMap.put("list", fileList);
			customerMap.put("entityId", this.getEntityId());
			customerMap.putAll(this.getParameter());
			FormShowParameter showParameter = new FormShowParameter();
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.Modal);
			showParameter.setFormId((String) response.get("documentListFormId"));
			showParameter.setCustomParams(customerMap);
			showParameter.setOpenStyle(openStyle);
			showParameter.setHasRight(true);
			// The action id must match the one tested in closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "selectOpenFileUrl");
			showParameter.setCloseCallBack(closeCallBack);

			// Cached before the list is shown, because the callback rebuilds its state only from
			// the page cache.
			this.cacheDocumentEditParam(this.mapParam, view);
			getView().showForm(showParameter);
		}

		// The outcome is the page that was opened, so no message is shown.
		OperationResult result = new OperationResult();
		result.setShowMessage(false);
		result.setSuccess(true);
		return result;
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		IFormView view = evt.getView();
		// 文档列表页面关闭后的回调
		if ("selectOpenFileUrl".equals(actionId)) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			Map<String, Object> param = this.getDocumentEditParam(view);
			if (data == null || data.isEmpty()) {
				// 文档插件没有选择任何需要打开的文件，打开默认页面
				if(data != null && data.isEmpty()) {
					this.openEditForm((String) param.get("editform"), view);
				}
			} else {
				// 文档插件选择了某个文件返回，判断文件是否存在，存在则打开
				FileService fileService = FileServiceFactory.getAttachmentFileService();
				// The stored url is resolved to a real path before the existence check.
				String url = fileService.getFileServiceExt().getRealPath((String) data.get("url"));
				if (fileService.exists(url)) {
					// The chosen file replaces openDocument and is cached again before the form
					// opens.
					param.put("openDocument", data);
					this.cacheDocumentEditParam(param, view);
					this.openEditForm((String) param.get("editform"), view);
				} else {
					view.showTipNotification(ResManager.loadKDString("文件不存在。", "DocumentEditOp_2", "bos-ext-scmc"));
				}
			}
		}
	}

	private Map<String, Object> getDocumentEditParam(IFormView view) {
		Map<String, Object> param = new HashMap<>();
		IPageCache pageCache = view.getPageCache();
		// An empty cache yields an empty map, so "editform" is then null.
		String params = pageCache.get("params");
		if (StringUtils.isNotEmpty(params)) {
			param = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
		}
		return param;
	}

	private void cacheDocumentEditParam(Map<String, Object> param, IFormView view) {
		IPageCache pageCache = view.getPageCache();
		pageCache.put("params", SerializationUtils.toJsonString(param));
	}

	private void openEditForm(String editForm, IFormView view) {
		try {
			// 打开指定页面
			String pageId = view.getPageId();
			Map<String, Object> map = new HashMap<>();
			// The page id is encoded twice, so "a b" becomes "a+b" and then "a%2Bb".
			String pageIdDecode = URLEncoder.encode(URLEncoder.encode(pageId, "utf-8"), "utf-8");
			map.put("pageId", pageIdDecode);
			// 组装参数
			WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(editForm);
			webOfficeBrowserParam.setParams(map);
			webOfficeBrowserParam.setHideAddressBar(true);
			view.openUrl(buildUrl(webOfficeBrowserParam));
		} catch (UnsupportedEncodingException e) {
			// Checked encoding failures are rethrown as business exceptions.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Builds two parts: a query part, placed after protocol and domain and passed through session
	 * encryption, and a "#/dform" fragment appended after it. For formId "mscon_document" with
	 * only a pageId parameter, the parts are "?formId=mscon_document" and
	 * "#/dform?formId=mscon_document&customParams=…".
	 */
	public static String buildUrl(WebOfficeBrowserParam param) {
		StringBuilder formUrl = new StringBuilder();
		formUrl.append("?formId=").append(param.getFormId());
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(param.getBillFormId())) {
			formUrl.append("&billFormId=").append(param.getBillFormId());
		}
		StringBuilder dFormUrl = new StringBuilder();
		dFormUrl.append("#/dform?formId=").append(param.getFormId());
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(param.getBillFormId())) {
			dFormUrl.append("&billFormId=").append(param.getBillFormId());
		}
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(param.getPkId())) {
			dFormUrl.append("&pkId=").append(param.getPkId());
		}
		if (param.getStatus() != null) {
			dFormUrl.append("&Status=").append(param.getStatus().getValue());
		}
		Map<String, Object> params = param.getParams();

		if (null != params && !params.isEmpty()) {
			String customParams = "";
			try {
				// The JSON is encoded twice, like the page id; if encoding fails, the string stays
				// empty and the customParams entry is left out.
				customParams = URLEncoder.encode(
						URLEncoder.encode(SerializationUtils.toJsonString(params), "utf-8"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				log.error(e);
			}
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(customParams)) {
				dFormUrl.append("&customParams=").append(customParams);
			}
		}
		// Despite its name, this variable holds the protocol, which prefixes the domain context
		// URL.
		String customParams = param.getProtocol();
		String domainUrl = UrlService.getDomainContextUrl();
		domainUrl = RevProxyUtil.addSlash(domainUrl);
		StringBuilder url = new StringBuilder();
		url.append(customParams).append(domainUrl).append(formUrl);
		try {
			// insert(0, …) puts the encrypted query URL in front of the fragment.
			return dFormUrl.insert(0, EncreptSessionUtils.encryptTokenLoinSession(url.toString())).toString();
		} catch (UnsupportedEncodingException e) {
			// On an encryption failure the caller gets an empty string, which openEditForm passes
			// to openUrl unchanged.
			return "";
		}
	}
}
