/*
 * Holds the serializable outcome of one period-close check item: a state of "1" for pass or "0"
 * for fail, a display message, a card message, an icon or menu id, and the form number and
 * serialized filter used to open the failing records. Instances come from build, buildSuccess and
 * buildFailed, which share one path through build, or from fromCheckResultWrapper, which maps an
 * executed check's status, error text and bill filters onto these fields. The menu id setter swaps
 * any blank value for a default icon path.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;

/**
 * @description 业务期末 检查项 结果
 */
public class CloseCheckItemResult implements Serializable {

	private static final long serialVersionUID = -6005591570111252007L;
    /**
     * Stored in menuId whenever setMenuId receives a null, empty or whitespace-only value.
     */
    private static final String DEFAULT_ICON = "icons/pc/entrance/zz_qmjz_48_48.png";

	/**
	 * 检查项名称
	 */
	private String checkItem;
	
	/**
	 * 检查结果 1通过 0失败
	 */
	private String checkState;
	/**
	 * 过滤条件
	 */
	private String formQuery;
	/**
	 * 定位的表单的ID
	 */
	private String formNumber;
	/**
	 * 返回给客户端的显示信息
	 */
	private String message;
	/**
	 * 检查失败后的检查项提示信息
	 */
	private String checkItemCardMessage;
	/**
	 * 菜单ID，为空时使用默认图标
	 */
	private String menuId;
	/**
	 * 错误等级，默认错误
	 */
	private ErrorLevel errorLevel = ErrorLevel.Error;

	public String getCheckItem() {
		return checkItem;
	}

	public void setCheckItem(String checkItem) {
		this.checkItem = checkItem;
	}

	public String getCheckState() {
		return checkState;
	}

	public void setCheckState(String checkState) {
		this.checkState = checkState;
	}

	public String getFormQuery() {
		return formQuery;
	}

	public void setFormQuery(String formQuery) {
		this.formQuery = formQuery;
	}

	public String getFormNumber() {
		return formNumber;
	}

	public void setFormNumber(String formNumber) {
		this.formNumber = formNumber;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

    public String getCheckItemCardMessage() {
        return checkItemCardMessage;
    }

    public void setCheckItemCardMessage(String checkItemCardMessage) {
        this.checkItemCardMessage = checkItemCardMessage;
    }

    public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
        // After this setter runs, menuId is never blank; it stays null only if the setter is never
        // called.
        if (StringUtils.isBlank(menuId)) {
            this.menuId = DEFAULT_ICON;
        }
	}

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

	/**
	 * 构建失败的检查项，没有定位信息
	 * @param checkItem 检查项
	 * @param message 消息
	 * @return CloseCheckItemResult 检查结果
	 */
	public static CloseCheckItemResult buildFailed(String checkItem, String message) {
		// With null menuId the result gets DEFAULT_ICON, and form number and query stay null.
		return buildFailed(checkItem, message, null, null, null);
	}

	/**
	 * 构建失败的检查项，有定位信息
	 * @param checkItem 检查项
	 * @param message 消息
	 * @param menuId 菜单ID
	 * @param formNumber 定位的表单的ID
	 * @param formQuery 过滤条件
	 * @return CloseCheckItemResult 检查结果
	 */
	public static CloseCheckItemResult buildFailed(String checkItem, String message, String menuId, String formNumber, String formQuery) {
		return build("0", checkItem, message, menuId, formNumber, formQuery);
	}

	/**
	 * 构建成功的检查项
	 * @param checkItem 检查项目
	 * @param message 消息
	 * @param menuId 菜单ID
	 * @param formNumber 定位的表单的ID
	 * @param formQuery 过滤条件
	 * @return CloseCheckItemResult 检查结果
	 */
	public static CloseCheckItemResult buildSuccess(String checkItem, String message, String menuId, String formNumber, String formQuery) {
		return build("1", checkItem, message, menuId, formNumber, formQuery);
	}

	/**
	 * 构建封装方法
	 * @param state 检查状态
	 * @param checkItem 检查项目
	 * @param message 消息
	 * @param menuId 菜单ID
	 * @param formNumber 定位的表单的ID
	 * @param formQuery 过滤条件
	 * @return CloseCheckItemResult 检查结果
	 */
	public static CloseCheckItemResult build(String state, String checkItem, String message, String menuId, String formNumber, String formQuery) {
		CloseCheckItemResult result = new CloseCheckItemResult();
		result.setCheckState(state);
		result.setCheckItem(checkItem);
		result.setMessage(message);
		// Both messages start out the same; only fromCheckResultWrapper sets them apart.
		result.setCheckItemCardMessage(message);
		// Goes through the setter, so a null or blank menuId becomes DEFAULT_ICON.
		result.setMenuId(menuId);
		result.setFormNumber(formNumber);
		result.setFormQuery(formQuery);
		return result;
	}


    /**
     * 根据 检查包装器 构建检查项结果
     *
     * @param checkResultWrapper 检查包装器
     * @return CloseCheckItemResult 检查项结果
     */
    public static CloseCheckItemResult fromCheckResultWrapper(CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
        CheckItemDetail checkItem = checkResultWrapper.getCheckItem();
        CloseCheckItemResult itemResultVO = new CloseCheckItemResult();
        ExecuteStatus executeStatus = checkResultWrapper.getExecuteStatus();

        itemResultVO.setCheckItem(checkItem.getName());
        // A blank custom icon falls back to DEFAULT_ICON through the setter.
        itemResultVO.setMenuId(checkItem.getCustomizeIcon());
        String errMsg = checkResultWrapper.getErrMsg();
        // 如果检查项为通过状态
        if (ExecuteStatus.PASS == executeStatus) {
            // A passed item gets only name, icon and state; message, card message, form number and
            // query stay null.
            itemResultVO.setCheckState("1");
        }
        // 如果检查项为失败状态
        else if (ExecuteStatus.FAIL == executeStatus) {
            // A failed item always gets a non-blank card text when no form is given, using the
            // item name as fallback.
            if (StringUtils.isBlank(errMsg)) {
                errMsg = checkItem.getName();
            }
            // 获取表单ID
            String onlineViewId = checkItem.getOnlineViewId();
            String filterStr = "";
            // 获取动态过滤条件
            QFilter[] billFilters = checkResultWrapper.getBillFilters();
            // 如果动态过滤条件不为空并且长度大于0
            if (!Objects.isNull(billFilters) && billFilters.length > 0) {
                QFilter filter = null;
                // Folds the filters left to right with AND, so [a, b, c] becomes a.and(b).and(c).
                for (QFilter qFilter : billFilters) {
                    // 如果filter为空，则将当前的qFilter赋值给filter
                    if (null == filter) {
                        filter = qFilter;
                    }
                    // 如果filter不为空，则将当前的qFilter与filter进行与操作
                    else {
                        filter = filter.and(qFilter);
                    }
                }
                // 如果filter不为空，则将filter序列化为字符串
                if (null != filter) {
                    filterStr = filter.toSerializedString();
                }
            }
            // 设置表单ID
            itemResultVO.setFormNumber(onlineViewId);
            // 将filterStr设置为动态过滤条件
            itemResultVO.setFormQuery(filterStr);
            // 设置显示信息
            itemResultVO.setMessage(checkItem.getName());
            // 设置检查项卡片信息，有定位表单时不设置
            itemResultVO.setCheckItemCardMessage(errMsg);
            // When a form can be opened the card message ends up null; the error text is kept only
            // for items without a form.
            if (StringUtils.isNotBlank(onlineViewId)) {
                itemResultVO.setCheckItemCardMessage(null);
            }
            // 设置检查状态为失败
            itemResultVO.setCheckState("0");
        } else {
            // 其他检查状态
            itemResultVO.setCheckState("0");
            itemResultVO.setMessage(checkItem.getName());
            itemResultVO.setCheckItemCardMessage(errMsg);
        }
        return itemResultVO;
    }

}
