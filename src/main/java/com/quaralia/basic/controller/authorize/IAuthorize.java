/*
 * Contract for request defenses: each implementation inspects a request in one or more phases and
 * returns a string, and the static listAuthorize builds the ordered list of defenses by
 * instantiating every class found with the Authorize annotation. Filtering by type, replacing a
 * parent class by its subclass, and moving XssDefense to the front with ServiceRightDefense and
 * WhiteListDefense at the end all happen there.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.basic.controller.authorize.type.EFilter;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.web.SpringScan;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * @Description: 请求切面接口
 */
public interface IAuthorize {

	/**
	 * 切面实际操作
	 * 
	 * @param requestContext 请求信息
	 * @param userSession 当前登录人
	 * @param action 当前Action
	 * @param pageUrl 处理后的页面路径
	 */
	String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl);

	/**
	 * 
	 * 过滤阶段
	 * 
	 * @return Phase
	 */
	Phase getPhase();

	/**
	 * 
	 * 可以有多个阶段
	 * 
	 * @return List<Phase>
	 */
	default List<Phase> getPhases() {
		// By default a defense reports one phase, the one from getPhase; implementations override
		// this to run in several.
		List<Phase> result = new ArrayList<>();
		result.add(this.getPhase());
		return result;
	}

	static Logger log = LogUtil.getSLF4JLog(SecurityDefenseLogCode.getInstance().getFlagName());

	/**
	 * 所有根据dto做的切面
	 */
	int AUTHORIZE_TYPE_DTO = 0;
	/**
	 * 所有根据rest做的切面
	 */
	int AUTHORIZE_TYPE_REST = 1;
	/**
	 * 所有根据filter做的切面
	 */
	int AUTHORIZE_TYPE_FILTER = 2;

	/**
	 * list注解中定义的Authorize实现的类，并且按照规则排序，该方法是全量情况
	 * 
	 * @return List<IAuthorize>
	 */
	static List<IAuthorize> listAuthorize() {
		// Type 0 keeps every scanned defense; only types 1 and 2 filter by annotation.
		return listAuthorize(0);
	}

	/**
	 * list注解中定义的Authorize实现的类，并且按照规则排序 <br/>
	 * 0 : 所有 <br/>
	 * 1 : REST前端使用 <br/>
	 * 2 : FILTER过滤器使用 <br/>
	 * 
	 * @param authorizeType AUTHORIZE_TYPE_DTO, ...
	 * @return List<IAuthorize>
	 */
	static List<IAuthorize> listAuthorize(int authorizeType) {
		List<IAuthorize> result = new ArrayList<>();
		List<String> custom = SpringScan.getFitCls(Authorize.class);
		for (String item : custom) {
			IAuthorize i = (IAuthorize) ReflectUtil.getObjByClassName(item);
			// 按切面类型筛选，REST只取带@Rest注解的，FILTER只取带@EFilter注解的
			if ((AUTHORIZE_TYPE_REST == authorizeType && i.getClass().getAnnotation(Rest.class) == null)
					|| (AUTHORIZE_TYPE_FILTER == authorizeType && i.getClass().getAnnotation(EFilter.class) == null)) {
				continue;
			}
			// 如果结果中有父类，把父类删除
			boolean add = true;
			// Only the direct superclass is compared, by case-insensitive name. Example: if Base
			// is already listed and Custom extends Base, Base is removed and Custom added; if
			// Custom came first, Base is skipped. Each removal is followed by break, so iteration
			// never continues over the changed list.
			for (IAuthorize in : result) {
				if (i.getClass().getSuperclass() != null
						&& i.getClass().getSuperclass().getName().equalsIgnoreCase(in.getClass().getName())) {
					result.remove(in);
					break;
				}
				if (in.getClass().getSuperclass() != null
						&& in.getClass().getSuperclass().getName().equalsIgnoreCase(i.getClass().getName())) {
					add = false;
					break;
				}
			}
			if (add) {
				result.add(i);
			}
		}

		IAuthorize white = null;
		IAuthorize right = null;
		IAuthorize xss = null;
		// i-- after each removal keeps the index on the element that shifted into the freed slot.
		// If several instances of one of these types are present, only the last one seen is put
		// back.
		for (int i = 0; i < result.size(); i++) {
			IAuthorize in = result.get(i);
			if (in instanceof WhiteListDefense) {
				white = in;
				result.remove(i);
				i--;
			}
			else if (in instanceof ServiceRightDefense) {
				right = in;
				result.remove(i);
				i--;
			}
			else if (in instanceof XssDefense) {
				xss = in;
				result.remove(i);
				i--;
			}
		}
		// Final order: XssDefense first, the rest in scan order, then ServiceRightDefense, then
		// WhiteListDefense last.
		if (right != null) {
			result.add(right);
		}
		if (white != null) {
			result.add(white);
		}
		if (xss != null) {
			result.add(0, xss);
		}
		return result;
	}

}
