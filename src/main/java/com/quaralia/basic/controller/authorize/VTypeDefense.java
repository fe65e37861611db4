/*
 * Re-checks on the server, before the action method runs, the required, vtype, gridRequired and
 * gridVtype rules that a page declares on its bindings, so a request that skips or alters the
 * browser's checks is rejected. defense reads frame switches and skips disabled checks, skipped
 * actions, query-style commands and requests carrying only the hidden common view-data component.
 * Otherwise it loads the page's rule maps once per request through getRequiredAndVtypeMap. It
 * confirms every required binding is present, then sends each textbox, textarea or password to the
 * form checks and each grid to the grid checks. Failures are logged and thrown as
 * BindVtypeTamperedException; validateVtype reads two fields that defense sets first.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.annotation.scan.CustomVTypeValidate;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.component.DataGrid;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.query.Q_DataGrid;
import com.quaralia.core.exception.security.BindVtypeTamperedException;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.reflect.MethodUtils;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.regex.RegexValidateUtil;
import com.quaralia.core.utils.regex.ValidatePageUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.organ.secret.tamper.api.IAntiTamperService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 控件bind属性中的required、vtype、gridRequired、gridVtype进行校验<br/>
 * 备注: 该校验在方法执行之前进行
 */
@Authorize
public class VTypeDefense implements IAuthorize
{

	/**
	 * key:required
	 */
	public static final String KEY_REQUIRED = "required";
	/**
	 * key:vtype
	 */
	public static final String KEY_VTYPE = "vtype";
	/**
	 * key:gridRequired
	 */
	public static final String KEY_GRID_REQUIRED = "gridRequired";
	/**
	 * key:gridVtype
	 */
	public static final String KEY_GRID_VTYPE = "gridVtype";
	/**
	 * key:count
	 */
	public static final String KEY_COUNT = "count";
	/*
	 * ------bind属性 required值定义-------
	 */
	/**
	 * required
	 */
	public static final String VTYPE_REQUIRED = "required";

	/*
	 * ------bind属性 vtype值定义-------
	 */
	/**
	 * 邮箱(email)
	 */
	public static final String VTYPE_EMAIL = "email";
	/**
	 * url
	 */
	public static final String VTYPE_URL = "url";
	/**
	 * 整数(int)
	 */
	public static final String VTYPE_INT = "int";
	/**
	 * 浮点型(float)
	 */
	public static final String VTYPE_FLOAT = "float";
	/**
	 * 最大长度限制(maxLength)
	 */
	public static final String VTYPE_MAXLENGTH = "maxLength";
	/**
	 * 最小长度限制(minLength)
	 */
	public static final String VTYPE_MINLENGTH = "minLength";
	/**
	 * 1到2之间的长度(rangeLength)
	 */
	public static final String VTYPE_RANGELENGTH = "rangeLength";

	/**
	 * 1到2之间的字符长度(rangeChar)
	 */
	public static final String VTYPE_RANGECHAR = "rangeChar";
	/**
	 * 1到2之间的数值(range)
	 */
	public static final String VTYPE_RANGE = "range";
	/**
	 * 日期(date)
	 */
	public static final String VTYPE_DATE = "date";
	/**
	 * 小数点后最多几位(decimalLength)
	 */
	public static final String VTYPE_DECIMALLENGTH = "decimalLength";
	/**
	 * 手机号(mobile)
	 */
	public static final String VTYPE_MOBILE = "mobile";

	/**
	 * 联系电话(tel)
	 */
	public static final String VTYPE_TEL = "tel";

	/**
	 * 手机号或联系电话(phone)
	 */
	public static final String VTYPE_PHONE = "phone";
	/**
	 * 手机号或联系电话(phoneWithShortNum)
	 */
	public static final String VTYPE_PHONEWITHSHORTNUM = "phoneWithShortNum";

	/**
	 * 邮政编码(postCode)
	 */
	public static final String VTYPE_POSTCODE = "postCode";
	/**
	 * 组织机构代码(orgCode)
	 */
	public static final String VTYPE_ORGCODE = "orgCode";
	/**
	 * 个人身份证(idCard)
	 */
	public static final String VTYPE_IDCARD = "idCard";

	/**
	 * 投资项目统一代码(projectCode)
	 */
	public static final String VTYPE_PROJECTCODE = "projectCode";

	/**
	 * 自定义扩展校验集合
	 */
	private static List<ICustomVTypeValidate> customVTypeValidateList;
	static {
		// Runs once when the class loads: every class the Spring scan finds with the
		// CustomVTypeValidate annotation is instantiated by name and kept, in scan order, as a
		// fallback for rule names this class does not know.
		List<String> classNames = SpringScan.getFitCls(CustomVTypeValidate.class);
		if (classNames != null && !classNames.isEmpty())
		{
			// The list is created only when at least one class is found, so it stays null
			// otherwise; validateVtype checks for null before looping over it.
			customVTypeValidateList = new ArrayList<>();
			for (String cls : classNames)
			{
				customVTypeValidateList.add((ICustomVTypeValidate) ReflectUtil.getObjByClassName(cls));
			}
		}
	}
	
	/**
	 * 是否进行正数校验
	 */
	private String vtypePositiveNumCheck;
	/**
	 * 是否进行严格的字符长度（全角算两个）校验
	 */
	private String vtypeLengthAccurateCheck;

	/**
	 * Entry point of the check; it returns null on every path that does not throw, so a request
	 * passes simply by reaching the end without an exception.
	 */
	@Override
	public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl)
	{
		// 配置字段的判断 & 配置允许查询的方法判断 & 剔除action
		BaseController controller = (BaseController) action;
		IConfigService configService = controller.getConfigService();
		// Only the exact string "0" turns a switch off; a missing or other value leaves the checks
		// enabled.
		String enableResolvePage = configService.getFrameConfigPropertiesPrior("security_resolvepage_enable");
		String vtypePositiveNum = configService.getFrameConfigPropertiesPrior("security_vtype_positive");
		// validateVtype reads these settings from fields rather than parameters, so they must be
		// stored here before any validation call on this instance.
		this.vtypePositiveNumCheck = vtypePositiveNum;
		
		// 具体的字符长度校验方式
		String vtypeLengthAccurateCheck = configService.getFrameConfigPropertiesPrior("security_vtype_length_accurate_enable");
		this.vtypeLengthAccurateCheck = vtypeLengthAccurateCheck;
		
		// vtype精确校验开关
		String vtypeCheck = configService.getFrameConfigPropertiesPrior("security_vtype_check_enable");
		// Either switch at "0", or an action listed in BindDefense's skip set, ends the check
		// before any page parsing.
		if ("0".equals(enableResolvePage) || "0".equals(vtypeCheck)
				|| new BindDefense().getSkipActionSet(controller.getConfigService()).contains(requestContext.getActionName()))
		{
			return null;
		}
		// 判断配置的允许查询的方法
		Set<String> queryMethodStart = ConfigUtil.getQueryMethodStart();
		String cmd = requestContext.getCmd();
		// true:ok,fasle:排除类型
		boolean isNotQueryMetod = true;
		// A command that starts with any configured query prefix is treated as a read and skipped,
		// except page_Load and page_Refresh, which are still checked even when a prefix matches
		// them.
		for (String methodStart : queryMethodStart)
		{
			if (cmd.startsWith(methodStart) && !"page_Load".equalsIgnoreCase(cmd)
					&& !"page_Refresh".equalsIgnoreCase(cmd))
			{
				isNotQueryMetod = false;
				break;
			}
		}
		// 剔除commondto为空的情况
		boolean isDtoNotEmpty = true;
		// When a common DTO is present but the request holds no components, or only the
		// _common_hidden_viewdata one, there is nothing bound to check, so validation is skipped.
		String commonDto = CoreUtil.getCommonDto(requestContext);
		if (StringUtil.isNotBlank(commonDto))
		{
			List<Component> comlist = requestContext.getComponents();
			if (comlist.isEmpty() || (comlist.size() == 1
					&& comlist.get(0).getQuery().getId().equalsIgnoreCase("_common_hidden_viewdata")))
			{
				isDtoNotEmpty = false;
			}
		}
		if (isNotQueryMetod && isDtoNotEmpty)
		{
			List<Component> comList = requestContext.getComponents();
			if (comList != null && !comList.isEmpty())
			{
				// 1-获取页面必填和vtype的map
				Map<String, Object> result = getRequiredAndVtypeMap(requestContext, action, pageUrl);
				// size
				int count = (int) result.get(KEY_COUNT);
				// count is the total number of entries across the four rule maps; zero means the
				// page declares no rules, so the loop is skipped.
				if (count > 0)
				{
					// These casts match the value types that getRequiredAndVtypeMap stores under
					// each key.
					Map<String, String> requiredMap = (Map<String, String>) result.get(KEY_REQUIRED);
					Map<String, String> vtypeMap = (Map<String, String>) result.get(KEY_VTYPE);
					Map<String, Map<String, String>> dataGridRequiredMap = (Map<String, Map<String, String>>) result
							.get(KEY_GRID_REQUIRED);
					Map<String, Map<String, String>> dataGridVtypeMap = (Map<String, Map<String, String>>) result
							.get(KEY_GRID_VTYPE);
					// 校验当前请求时候包含了页面所有的必填项(初步防篡改)--表单--datagrid
					checkRequiredMapAllInRequest(requestContext, requiredMap, comList);
					// 反脱敏service
					IAntiTamperService antiTamperService = (IAntiTamperService) ContainerFactory.getContainInfo().getComponent(IAntiTamperService.class);
					// 获取到所有的元素
					for (Component item : comList)
					{
						String componentType = item.getType();
						if (StringUtil.isNotBlank(componentType))
						{
							// Component types not listed here are ignored, so their values get no
							// server-side check.
							switch (componentType)
							{
							case "datagrid":
							case "pagertree-non-nested":
							case "treegrid-non-nested":
								// 表格的情况 取出对应bind值进行校验
								Q_DataGrid query = (Q_DataGrid) item.getQuery();
								// Grid rows arrive as maps from column name to cell value; a grid
								// with no rows is not checked.
								List<Map<String, Object>> data = query.getData();
								// 如果无值,不进行校验
								if(data!=null && !data.isEmpty()) {
									// Grid rules are keyed by the grid query's action name, not by
									// the component id.
									String dataGridActionName = item.getQuery().getAction();
									// 必填校验
									if (dataGridRequiredMap != null && !dataGridRequiredMap.isEmpty()
											&& dataGridRequiredMap.containsKey(dataGridActionName))
									{
										// Required cells are checked before vtype rules so an
										// empty required cell reports the required message.
										checkDataGridRequired(requestContext, item, dataGridActionName, data,
												dataGridRequiredMap.get(dataGridActionName));
									}
									// vtype校验
									if (dataGridVtypeMap != null && !dataGridVtypeMap.isEmpty()
											&& dataGridVtypeMap.containsKey(dataGridActionName))
									{
										checkDataGridVtype(requestContext, item, dataGridActionName, data,
												dataGridVtypeMap.get(dataGridActionName));
									}
								}
								break;
							// Form inputs are checked one component at a time against the
							// page-wide maps keyed by bind value.
							case "textbox":
							case "textarea":
							case "password":
								// 普通bind情况,进行对比校验
								// 判断bind页面中是否设置了必填项
								if (requiredMap != null && !requiredMap.isEmpty())
								{
									// Required runs first; checkVtype passes a blank value anyway,
									// so emptiness is only caught here.
									checkRequired(requestContext, item, requiredMap);
								}
								// 判断bind页面中是否设置了Vtype
								if (vtypeMap != null && !vtypeMap.isEmpty())
								{
									checkVtype(requestContext, item, vtypeMap, action, antiTamperService);
								}
								break;
							default:
								break;
							}
						}
					}

				}
			}
		}
		return null;
	}

	/**
	 * 校验requiredMap是否有js必填却无后台必填的属性<br/>
	 * 
	 * @param requestContext
	 *            上下文
	 * @param item
	 *            组件
	 * @param requiredMap
	 *            必填map
	 */
	public void checkRequired(RequestContext requestContext, Component item, Map<String, String> requiredMap)
	{
		// 有js必填项,如果后台无必填,抛出异常
		if (requiredMap.containsKey(item.getBind()))
		{
			// 验证不通过
			if (!isMatchRequired(item.getValue()))
			{
				// The map's value is the message shown for the rule; a blank one is replaced with
				// the default text.
				String msg = requiredMap.get(item.getBind());
				if (StringUtil.isBlank(msg))
				{
					msg = "不能为空";
				}
				log.error(SecurityDefenseLogCode.getInstance()
						.format(new StringBuilder().append("action为====").append(requestContext.getActionName())
								.append(",method为===").append(requestContext.getCmd()).append(",ID为===")
								.append(item.getId()).append("的控件bind属性===").append(item.getBind())
								.append("在页面中设置了必填,当前bind要满足的校验规则为：").append(msg).append("或null、Null、NULL").toString()));
				// Thrown for null or for a String that is empty after trimming; non-String values
				// always pass isMatchRequired.
				throw new BindVtypeTamperedException(requestContext.getActionName(), item.getId(), item.getBind(), msg);
			}
		}
	}

	/**
	 * 校验传入的组件集合是否包含了requiredMap中所有的属性
	 * 
	 * @param requestContext
	 *            请求上下文
	 * @param requiredMap
	 *            必填项集合
	 * @param comList
	 *            组件集合
	 * @return
	 */
	public boolean checkRequiredMapAllInRequest(RequestContext requestContext, Map<String, String> requiredMap,
			List<Component> comList)
	{
		// The return value is always true when the method ends normally; a failure is signalled
		// only by the exception.
		boolean rtnValue = false;
		// 获取到传入的请求必填集合
		Set<String> currentComSet = new HashSet<>();
		// currentComSet keeps the bind values as sent; currentComAllSet also adds each value with
		// the text up to its first dot removed, e.g. "p.user.name" adds both "p.user.name" and
		// "user.name".
		Set<String> currentComAllSet = new HashSet<>();
		for (Component com : comList)
		{
			String bindValue = com.getBind();
			if (StringUtil.isNotBlank(bindValue))
			{
				currentComSet.add(bindValue);
				currentComAllSet.add(bindValue);
				if(com.getBind().contains("."))
				{
					// 46 is the character code of '.', so this strips everything up to and
					// including the first dot.
					currentComAllSet.add(bindValue.substring(bindValue.indexOf(46)+1,bindValue.length()));
				}
			}
		}
		// 初步比对一次
		Set<String> omitSet = new HashSet<>(requiredMap.keySet());
		// First pass: any required key matching a full or dot-stripped sent binding is satisfied.
		omitSet.removeAll(currentComAllSet);
		// 更细节的比对一次：防止相同类型的bind值被省略
		Set<String> tempSet = new HashSet<>(16);
		// Second pass strips the prefix from each still-missing key and compares against the sent
		// values only. Example: required "user.name" and sent bind "name" gives omit {user.name},
		// temp {name}, which is removed, so it passes.
		for (String omitBind : omitSet)
		{
			if(omitBind.contains("."))
			{
				tempSet.add(omitBind.substring(omitBind.indexOf(46)+1,omitBind.length()));
			}else {
				tempSet.add(omitBind);
			}
		}
		tempSet.removeAll(currentComSet);
		if (!tempSet.isEmpty() && !StringUtil.isBlank(tempSet.toString()))
		{
			// The remaining missing bindings are passed into message code E100031 for the
			// exception text.
			throw new BindVtypeTamperedException(
					SecurityDefenseLogCode.getInstance().getMsg("E100031", new Object[] { tempSet }));
		}
		rtnValue = true;
		return rtnValue;
	}

	/**
	 * 校验vtyep校验<br/>
	 * 校验bind类型提交是否正确
	 * 
	 * @param requestContext
	 *            请求上下中
	 * @param item
	 *            组件
	 * @param vtypeMap
	 *            vtype校验map集合
	 * @param action
	 *            当前action
	 * @param antiTamperService
	 *            反脱敏接口
	 */
	public void checkVtype(RequestContext requestContext, Component item, Map<String, String> vtypeMap, Object action,IAntiTamperService antiTamperService)
	{
		// 判断bind中的vtype
		if (vtypeMap.containsKey(item.getBind()))
		{
			// The rule string may hold several rules separated by ';', parsed later by
			// validateVtype.
			String vtype = vtypeMap.get(item.getBind());
			// A null component value is treated as empty here, as isMatchRequired also tolerates
			// null.
			String itemValue = item.getValue() == null ? "" : item.getValue().toString();
			// 判断是否要验证该bind值
			boolean isChanged = true;
			// 如果包含*，判断是否更改过
			if (itemValue.contains("*"))
			{
				// A value containing '*' may be masked output sent back unchanged; the steps below
				// re-mask the stored plaintext and skip validation only when the two match
				// exactly.
				String[] bindArr = item.getBind().split("\\.");
				// 支持databean.colName及prefix.databean.colName两种形式
				if (bindArr.length == 2 || bindArr.length == 3)
				{
					// Two parts mean databean.colName and three mean prefix.databean.colName, e.g.
					// "p.user.phone" gives databean "user" and column "phone"; any other count is
					// validated as is.
					String databean = bindArr[0];
					String colName = bindArr[1];
					// 处理带前缀的取法
					if (bindArr.length == 3)
					{
						databean = bindArr[1];
						colName = bindArr[2];
					}
					// 判断是否存在getter方法
					Method method = MethodUtils.getAccessibleMethod(action.getClass(),
							"get" + StringUtil.firstCharToUpperCase(databean));
					// The entity is read through a public getter named get plus the capitalised
					// databean, e.g. getUser; without one the value is validated normally.
					if (method != null)
					{
						try
						{
							Object obj = method.invoke(action);
							if (obj instanceof BaseEntity)
							{
								BaseEntity entity = (BaseEntity) obj;
								String tempKey = "";
								String tempValue = "";
								// 获取反脱敏后的对象值，查看哪些属性有变化
								Object tempObj = requestContext.getReq().getAttribute(DataMarkingDefense.plaintextKey(entity));
								// The plaintext map is the request attribute stored under
								// DataMarkingDefense's key for this entity; its column is matched
								// case-insensitively.
								if (tempObj != null)
								{
									Map<String, Object> map = (Map<String, Object>) tempObj;
									for (Entry<String, Object> entry : map.entrySet())
									{
										if (entry.getKey().equalsIgnoreCase(colName))
										{
											tempKey = entry.getKey();
											tempValue = entry.getValue().toString();
											break;
										}
									}
								}
								// 获取原值与之比较
								String dataMaskingType = antiTamperService.getDataMaskingType(entity.getSql_TableName(),tempKey);
								// 脱敏后的值
								String desensitizedStr = SafeUtil.getDesensitizedInput(tempValue, SensitiveTypeEnum.getSensitiveTypeEnumByName(dataMaskingType));
								// Only an exact match with the re-masked original proves the field
								// was not edited; any other starred value is validated normally.
								if (desensitizedStr.equals(itemValue))
								{
									isChanged = false;
								}
							}
						}
						catch (Exception e)
						{
							// Any exception in this block leaves isChanged true, so the value
							// falls through to normal validation.
							e.printStackTrace();
						}
					}
				}
			}
			// 需要验证
			String validateValue = "";
			if (isChanged)
			{
				// skipStar is false for form fields, so a starred value that did not match its
				// masked original gets every rule.
				validateValue = validateVtype(itemValue, vtype,false);
			}
			if (StringUtil.isNotBlank(validateValue))
			{
				log.error(SecurityDefenseLogCode.getInstance()
						.format(new StringBuilder().append("action为====").append(requestContext.getActionName())
								.append(",method为===").append(requestContext.getCmd()).append(",ID为===")
								.append(item.getId()).append("的控件bind属性===").append(item.getBind()).append("在页面中设置了客户端校验")
								.append(vtype).append(",当前bind要满足的校验规则为：").append(validateValue).toString()));
				throw new BindVtypeTamperedException(requestContext.getActionName(), item.getId(), item.getBind(), vtype,
						validateValue);
			}
		}
	}

	/**
	 * 根据规则验证input值是否正确
	 * 
	 * @param value
	 *            需验证值
	 * @param vtypeValue
	 *            校验规则
	 * @param skipStar
	 *            跳过星号
	 * @return 校验不通过时返回错误信息，通过返回空字符串
	 */
	public String validateVtype(String value, String vtypeValue, boolean skipStar)
	{
		// An empty string means the value passed; the first failing rule's message is returned.
		String rtnValue = "";
		// With skipStar true, as for masked grid columns, any value containing '*' passes every rule.
		boolean isContainStar = value.contains("*");
		// The star bypass applies only when the caller asks for it; form fields never use it.
		if(!skipStar) {
			isContainStar = false;
		}
		// 如果默认范围，则跳过
		// vtype规则   !vtypeValue.contains("range") 防止 range、rangeLength、rangeChar 被跳过校验
		boolean isIntDefaultRange = true;
		// For a non-blank value whose rule string contains "int" but no range rule, the int branch
		// reports the out-of-range message whenever StringUtil.isDefaultRangeNum returns true;
		// both tests are plain substring checks on the whole rule string.
		if (StringUtil.isNotBlank(value) && !vtypeValue.contains("range") && vtypeValue.contains(VTYPE_INT))
		{
			isIntDefaultRange = StringUtil.isDefaultRangeNum(value, VTYPE_INT) ? false : true;
		}
		boolean isFloatDefaultRange = true;
		// Same handling for "float", with StringUtil.isDefaultRangeNum called with the float type.
		if (StringUtil.isNotBlank(value) && !vtypeValue.contains("range") && vtypeValue.contains(VTYPE_FLOAT))
		{
			isFloatDefaultRange = StringUtil.isDefaultRangeNum(value, VTYPE_FLOAT) ? false : true;
		}
		// vtype 不为空
		if (StringUtil.isNotBlank(value) && StringUtil.isNotBlank(vtypeValue) && !isContainStar)
		{
			// Rules are "name" or "name:args", e.g. "int;maxLength:5"; for "123456" the int rule
			// passes and maxLength gives 6 > 5, so "不能超过5个字符" is returned.
			String[] vtypes = vtypeValue.split(";");
			// With the accurate-length switch at "1", length comes from StringUtil.length2; this
			// length is used only by maxLength and minLength.
			int reallength = "1".equals(vtypeLengthAccurateCheck) ? StringUtil.length2(value) : value.length();
			// A blank value never enters this loop, so every rule passes for it; emptiness is left
			// to the required checks.
			for (String vtype : vtypes)
			{
				if (StringUtil.isNotBlank(vtype))
				{
					String[] vtypeArray = vtype.split(":");
					String vtypePrefix = vtypeArray[0];
					if (StringUtil.isNotBlank(vtypePrefix))
					{
						switch (vtypePrefix)
						{
						// Required is enforced by checkRequired and checkDataGridRequired, not
						// here.
						case VTYPE_REQUIRED:
							// 必填
							break;
						case VTYPE_EMAIL:
							// 邮箱
							if (!RegexValidateUtil.checkEmail(value))
							{
								rtnValue = "请输入正确的邮箱地址";
							}
							break;
						case VTYPE_URL:
							// url
							if (!RegexValidateUtil.checkURL(value))
							{
								rtnValue = "请输入正确的url地址";
							}
							break;
						// With the positive switch at "1", the int check uses isPositiveNumeric;
						// otherwise it uses isNumeric.
						case VTYPE_INT:
							// 整数，超出默认取值范围时报错
							if (isIntDefaultRange)
							{
								// 是否要处理成前端的进行是否正整数处理
								String decVtypePositiveNum = this.vtypePositiveNumCheck;
								if ("1".equals(decVtypePositiveNum))
								{
									if (!StringUtil.isPositiveNumeric(value))
									{
										rtnValue = "请输入正确的正整数";
									}
								}
								else
								{
									if (!StringUtil.isNumeric(value))
									{
										rtnValue = "请输入正确的整数";
									}
								}
							}
							else
							{
								rtnValue = "请输入范围之内的整数";
							}
							break;

						// A value containing '.' is tested as a double; one without '.' is tested
						// as an integer, each in positive or signed form according to the switch.
						case VTYPE_FLOAT:
							if (isFloatDefaultRange)
							{
								// 是否要处理成前端的进行是否正数处理
								String decVtypePositiveNum = this.vtypePositiveNumCheck;
								if ("1".equals(decVtypePositiveNum))
								{
									boolean isNotFloat = value.indexOf('.') != -1 ? !StringUtil.isPositiveDouble(value)
											: !StringUtil.isPositiveNumeric(value);
									if (isNotFloat)
									{
										rtnValue = "请输入正值的数字";
									}
								}
								else
								{
									boolean isNotFloat = value.indexOf('.') != -1 ? !StringUtil.isDouble(value)
											: !StringUtil.isNumeric(value);
									if (isNotFloat)
									{
										rtnValue = "请输入正确的数字";
									}
								}
							}
							else
							{
								rtnValue = "请输入范围之内的数字";
							}
							break;
						// A missing or non-numeric argument, e.g. "maxLength:abc", makes the rule
						// silently pass.
						case VTYPE_MAXLENGTH:
							// 最大长度
							if (checkVtypeArrayNumberVaild(vtypeArray))
							{
								if (reallength > Integer.parseInt(vtypeArray[1]))
								{
									rtnValue = "不能超过" + vtypeArray[1] + "个字符";
								}
							}
							break;
						case VTYPE_MINLENGTH:
							// 最小长度
							if (checkVtypeArrayNumberVaild(vtypeArray))
							{
								if (reallength < Integer.parseInt(vtypeArray[1]))
								{
									rtnValue = "不能少于" + vtypeArray[1] + "个字符";
								}
							}
							break;
						// The argument must be exactly "min,max" with two numeric parts and max >=
						// min, otherwise the rule is ignored. Example "range:1,10" with "12.5":
						// 12.5 > 10 gives "数字必须在1到10之间".
						case VTYPE_RANGE:// 取值范围
						case VTYPE_RANGECHAR:
						case VTYPE_RANGELENGTH:
							if (vtypeArray.length == 2 && StringUtil.isNotBlank(vtypeArray[1])
									&& vtypeArray[1].contains(","))
							{
								String[] rangeArray = vtypeArray[1].split(",");
								// 处理范围值
								if (rangeArray.length == 2 && StringUtil.isNumeric(rangeArray[0])
										&& StringUtil.isNumeric(rangeArray[1]))
								{
									// 范围：最小值
									long minLength = Long.parseLong(rangeArray[0]);
									// 范围：最大值
									long maxLength = Long.parseLong(rangeArray[1]);
									// 字符长度
									int valueLength = value.length();
									// rangeChar and rangeLength both compare value.length(), not
									// the accurate length, e.g. rangeLength:2,4 on "abcde" fails
									// with length 5.
									if (maxLength >= minLength)
									{
										boolean isNotValild = false;
										// 根据类型处理返回值
										String rtnPrefix = "字符长度";
										if (VTYPE_RANGE.equals(vtypePrefix))
										{
											rtnPrefix = "数字";
											if (!StringUtil.isNumeric(value) && !StringUtil.isDouble(value))
											{
												isNotValild = true;
											}
											else
											{
												Double valueInt = Double.parseDouble(value);
												if (valueInt < minLength || valueInt > maxLength)
												{
													isNotValild = true;
												}
											}
										}
										else
										{
											if (valueLength < minLength || valueLength > maxLength)
											{
												isNotValild = true;
											}
										}
										if (isNotValild)
										{
											rtnValue = rtnPrefix + "必须在" + minLength + "到" + maxLength + "之间";
										}
									}
								}
							}
							break;
						// The date rule applies only when a format argument is given; a bare
						// "date" passes.
						case VTYPE_DATE:
							// 判断日期格式是否正确
							if (vtypeArray.length == 2 && StringUtil.isNotBlank(vtypeArray[1])
									&& !EpointDateUtil.isValidDate(value, vtypeArray[1]))
							{
								rtnValue = "请输入正确格式的日期";
							}
							break;
						// A value that is not a number always fails; a number without '.' passes
						// regardless of the limit.
						case VTYPE_DECIMALLENGTH:
							// 判断数字格式小数位数是否正确
							boolean isNotValid = false;
							if (RegexValidateUtil.isNumber(value))
							{
								// 判断小数位数
								// 最大小数位数
								if (value.contains(".") && checkVtypeArrayNumberVaild(vtypeArray))
								{
									// Counts every character after the first '.', e.g. "3.141"
									// gives 3, which fails "decimalLength:2".
									int position = value.substring(value.indexOf('.') + 1, value.length()).length();
									// 如果小数位数超位
									if (position > Integer.parseInt(vtypeArray[1]))
									{
										isNotValid = true;
									}
								}
							}
							else
							{
								isNotValid = true;
							}
							if (isNotValid)
							{
								rtnValue = "请输入小数，且最多只能输入" + vtypeArray[1] + "位小数";
							}
							break;
						case VTYPE_MOBILE:
							// 手机号格式
							if (!RegexValidateUtil.checkCellphone(value))
							{
								rtnValue = "输入的手机号码格式不正确";
							}
							break;
						case VTYPE_TEL:
							// tel 固定电话格式
							if (!RegexValidateUtil.checkTelephone(value))
							{
								rtnValue = "输入的固定电话号码格式不正确";
							}
							break;
						case VTYPE_PHONE:
							// 手机号或固定电话
							if (!RegexValidateUtil.checkCellphone(value) && !RegexValidateUtil.checkTelephone(value))
							{
								rtnValue = "输入的电话号码格式不正确";
							}
							break;
						case VTYPE_PHONEWITHSHORTNUM:
							// 手机号
							if (!RegexValidateUtil.checkPhoneWithShortNum(value))
							{
								rtnValue = "输入的手机号码格式不正确";
							}
							break;
						case VTYPE_ORGCODE:
							// 组织机构代码
							if (!RegexValidateUtil.checkOrgCode(value))
							{
								rtnValue = "输入的组织机构代码格式不正确";
							}
							break;
						case VTYPE_PROJECTCODE:
							// 投资项目统一代码
							if (!RegexValidateUtil.checkProjectCode(value))
							{
								rtnValue = "输入的投资项目统一代码格式不正确";
							}
							break;
						case VTYPE_IDCARD:
							// 身份证号码格式
							if (!RegexValidateUtil.checkIdentityNumber(value))
							{
								rtnValue = "输入的身份证号码格式不正确";
							}
							break;
						case VTYPE_POSTCODE:
							// 邮政编码
							if (!RegexValidateUtil.checkPostCode(value))
							{
								rtnValue = "输入的邮政编码格式不正确";
							}
							break;
						// Unknown rule names go first to customVType, then to each scanned
						// validator in order until one returns a non-blank message.
						default:
							// 自定义vtype处理
							String vtypeArgs = vtypeArray.length == 2 && StringUtil.isNotBlank(vtypeArray[1])
									? vtypeArray[1]
									: null;
							rtnValue = customVType(vtypePrefix, vtypeArgs, value);
							// 获取自定义校验逻辑的处理
							if (!StringUtil.isNotBlank(rtnValue))
							{
								if (customVTypeValidateList != null && !customVTypeValidateList.isEmpty())
								{
									for (ICustomVTypeValidate validate : customVTypeValidateList)
									{
										rtnValue = validate.customVType(vtypePrefix, vtypeArgs, value);
										if (StringUtil.isNotBlank(rtnValue))
										{
											break;
										}
									}
								}
							}
							break;
						}
					}
					// 返回错误
					if (StringUtil.isNotBlank(rtnValue))
					{
						// Returning here stops at the first failure, so later rules in the same
						// string are not evaluated.
						return rtnValue;
					}
				}
			}
		}
		return rtnValue;
	}

	/**
	 * 自定义vtype处理<br/>
	 *  可在子类重写
	 * @param vtypePrefix vtype前缀
	 * @param vtypeArgs vtype:符号后边值
	 * @param checkValue 校验值
	 * @return 校验值不通过，返回错误信息
	 */
	protected String customVType(String vtypePrefix, String vtypeArgs, String checkValue)
	{
		// The hook returns null here, meaning no objection; subclasses may override it to handle
		// their own rule names before the scanned validators.
		return null;
	}

	/**
	 * 校验datagrid组件中设置了必填的列<br/>
	 * 
	 * @param requestContext
	 *            请求上下中
	 * @param item
	 *            组件
	 * @param dataGridActionName
	 *            datagridAction
	 * @param columnMap
	 *            组件值
	 * @param dataGridFieldRequiredMap
	 *            获取到当前列需校验的必填项
	 */
	public void checkDataGridRequired(RequestContext requestContext, Component item, String dataGridActionName,
			List<Map<String, Object>> columnMap, Map<String, String> dataGridFieldRequiredMap)
	{
		// Every cell of every row is checked; the first empty required cell throws, naming the
		// binding as "action:column列".
		for (Map<String, Object> column : columnMap)
		{
			for (Entry<String, Object> columnEntry : column.entrySet())
			{
				if (dataGridFieldRequiredMap.containsKey(columnEntry.getKey()))
				{
					// 这行需要校验
					if (!this.isMatchRequired(columnEntry.getValue()))
					{
						// 查看报错信息
						String msg = dataGridFieldRequiredMap.get(columnEntry.getKey());
						if (StringUtil.isBlank(msg))
						{
							msg = "不能为空";
						}
						log.error(SecurityDefenseLogCode.getInstance()
								.format(new StringBuilder().append("action为====").append(requestContext.getActionName())
										.append(",method为===").append(requestContext.getCmd()).append(",ID为===")
										.append(item.getId()).append("的控件bind属性===").append(dataGridActionName)
										.append(":").append(columnEntry.getKey()).append("列,").append("在页面中设置了必填,当前bind要满足的校验规则为：")
										.append(msg).append("或null、Null、NULL").toString()));
						throw new BindVtypeTamperedException(requestContext.getActionName(), item.getId(),
								dataGridActionName + ":" + columnEntry.getKey() + "列", msg);
					}
				}
			}
		}
	}

	/**
	 * 校验bind中的gridVtype校验<br/>
	 * 
	 * 
	 * @param requestContext
	 *            请求上下中
	 * @param item
	 *            组件
	 * @param dataGridActionName
	 *            datagridAction
	 * @param columnMap
	 *            组件值
	 * @param dataGridFieldVtypeMap
	 *            校验的vtype
	 */
	public void checkDataGridVtype(RequestContext requestContext, Component item, String dataGridActionName,
			List<Map<String, Object>> columnMap, Map<String, String> dataGridFieldVtypeMap)
	{
		// 表格行所在的表：只有该表的脱敏列可以带*提交（输出时脱敏过的值原样提交回来）
		String tableName = null;
		// The table name comes from the first row of the grid's model, and only when the component
		// is a DataGrid whose rows are Record objects; otherwise no cell can use the star bypass.
		if (item instanceof DataGrid)
		{
			DataGridModel<?> model = ((DataGrid<?>) item).getDataGridModel(requestContext);
			List<?> rows = model == null ? null : model.getWrappedData();
			if (rows != null && !rows.isEmpty() && rows.get(0) instanceof Record)
			{
				tableName = ((Record) rows.get(0)).getSql_TableName();
			}
		}
		// Looked up once per grid, then queried per cell for the column's masking type.
		IAntiTamperService antiTamperService = ContainerFactory.getContainInfo().getComponent(IAntiTamperService.class);
		for (Map<String, Object> column : columnMap)
		{
			for (Entry<String, Object> columnEntry : column.entrySet())
			{
				if (dataGridFieldVtypeMap.containsKey(columnEntry.getKey()))
				{
					String vtype = dataGridFieldVtypeMap.get(columnEntry.getKey());
					// Only a masked column's cell may skip all rules by containing '*'.
					boolean masked = StringUtil.isNotBlank(tableName)
							&& StringUtil.isNotBlank(antiTamperService.getDataMaskingType(tableName, columnEntry.getKey()));
					// A null cell is validated as an empty string, which passes every rule; masked
					// is true only when the column has a masking type for that table.
					String validateValue = validateVtype(columnEntry.getValue() == null ? "" : columnEntry.getValue().toString(), vtype,masked);
					if (StringUtil.isNotBlank(validateValue))
					{
						log.error(SecurityDefenseLogCode.getInstance()
								.format(new StringBuilder().append("action为====").append(requestContext.getActionName())
										.append(",method为===").append(requestContext.getCmd()).append(",ID为===")
										.append(item.getId()).append("的控件bind属性===").append(dataGridActionName)
										.append(":").append(columnEntry.getKey()).append("列")
										.append("在页面中设置了客户端校验").append(vtype).append(",当前bind要满足的校验规则为：")
										.append(validateValue).toString()));
						throw new BindVtypeTamperedException(requestContext.getActionName(), item.getId(),
								dataGridActionName + ":" + columnEntry.getKey() + "列", vtype, validateValue);
					}
				}
			}
		}
	}

	/**
	 * 获取当前页面的必填和vtype的map验证<br/>
	 * 1-如果请求中已缓存则直接取,否则从页面解析并缓存到请求中<br/>
	 * 
	 * @param requestContext
	 *            请求上下文
	 * @param action
	 *            当前action
	 * @param pageUrl
	 *            页面地址
	 * @return 返回必填跟vtype的map集合
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getRequiredAndVtypeMap(RequestContext requestContext, Object action,String pageUrl)
	{
		// Results are cached as a request attribute so later calls within the same request reuse
		// the parsed page rules instead of parsing again.
		Object obj = requestContext.getReq().getAttribute("cacheRequiredAndVtype");
		Map<String, Object> result = null;
		if (obj == null)
		{
			// Null maps are replaced by empty ones so the size sum and later lookups need no null
			// checks.
			Map<String, String> requiredMap = checkNull(
					ValidatePageUtil.getRequiredMap(pageUrl, requestContext.getActionName()));
			Map<String, String> vtypeMap = checkNull(
					ValidatePageUtil.getVtypeMap(pageUrl, requestContext.getActionName()));
			Map<String, Map<String, String>> dataGridRequiredMap = checkDataGridNull(
					ValidatePageUtil.getDataGridRequiredMap(pageUrl, requestContext.getActionName()));
			Map<String, Map<String, String>> dataGridVtypeMap = checkDataGridNull(
					ValidatePageUtil.getDataGridVtypeMap(pageUrl, requestContext.getActionName()));
			result = new HashMap<>();
			// Example: 2 required, 3 vtype and one grid entry in each grid map give 7; grid maps
			// count grid actions, not columns.
			int size = requiredMap.size() + vtypeMap.size() + dataGridRequiredMap.size() + dataGridVtypeMap.size();
			result.put(KEY_REQUIRED, requiredMap);
			result.put(KEY_VTYPE, vtypeMap);
			result.put(KEY_GRID_REQUIRED, dataGridRequiredMap);
			result.put(KEY_GRID_VTYPE, dataGridVtypeMap);
			result.put(KEY_COUNT, size);
			requestContext.getReq().setAttribute("cacheRequiredAndVtype", result);
		}
		else
		{
			result = (Map<String, Object>) obj;
		}
		return result;
	}

	/**
	 * 校验获取到的map集合不为空
	 * 
	 * @param sourceMap
	 *            待校验map
	 * @return 校验map
	 */
	private Map<String, String> checkNull(Map<String, String> sourceMap)
	{
		// Returns the given map unchanged, or a new empty map when it is null.
		Map<String, String> rtnValue = sourceMap;
		if (sourceMap == null)
		{
			rtnValue = new HashMap<>();
		}
		return rtnValue;
	}

	/**
	 * 校验获取到的datagrid map集合不为空<br/>
	 * 
	 * @param sourceMap
	 *            待校验map
	 * @return 校验map
	 */
	private Map<String, Map<String, String>> checkDataGridNull(Map<String, Map<String, String>> sourceMap)
	{
		// Same null-to-empty handling for the nested grid maps.
		Map<String, Map<String, String>> rtnValue = sourceMap;
		if (sourceMap == null)
		{
			rtnValue = new HashMap<>();
		}
		return rtnValue;
	}

	/**
	 * 校验数组串是否为正确数字<br/>
	 * vtype=XX:value 这种value判断
	 * 
	 * @param vtypeArray
	 *            待校验值
	 * @return true:正确，false:不正确
	 */
	private boolean checkVtypeArrayNumberVaild(String[] vtypeArray)
	{
		// True only for "name:digits" with exactly one ':' and a numeric argument, e.g.
		// "maxLength:20".
		if (vtypeArray.length == 2 && StringUtil.isNotBlank(vtypeArray[1]) && StringUtil.isNumeric(vtypeArray[1]))
		{
			return true;
		}
		return false;
	}

	/**
	 * 判断传入值是否符合必填<br/>
	 * 
	 * @param value
	 *            值
	 * @return true==符合要求,false==不符合要求
	 */
	public boolean isMatchRequired(Object value)
	{
		// Null and whitespace-only Strings fail; any non-String object passes, e.g. an Integer 0.
		boolean isBlank = false;
		if (value == null)
		{
			isBlank = true;
		}
		else if (value instanceof String)
		{
			isBlank = value.toString().trim().length() == 0;
		}
		// 当前是必填值
		return !isBlank;
	}

	/**
	 * Places this check in the phase just before the controller method is invoked.
	 */
	@Override
	public Phase getPhase()
	{
		return Phase.INVOKEAPPLICATION_BEFORE;
	}

}
