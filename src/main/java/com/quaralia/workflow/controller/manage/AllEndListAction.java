/*
 * Shows the rows of a table defined in table metadata whose ArchiveState is "80". pageLoad maps
 * the TableID request parameter to its SQL table name. On the first load it sends grid column
 * definitions built from the table's structure, with an index column first and listed system
 * fields left out. getDefaultModel queries all matching rows and pages them in memory. It then
 * adds a "state" label, replaces code-list values with their item texts and turns DateTime fields
 * into strings.
 */
package com.quaralia.workflow.controller.manage;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.code.api.ICodeItemsService;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.workflow.service.common.util.WorkflowKeyNames9;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("allendlistaction")
@Scope("request")
public class AllEndListAction extends BaseController
{
    @Autowired
    private ITableBasicInfoService tableBasicInfoService;
    @Autowired
    private ITableStructService tableStructService;
	@Autowired
    private ICodeItemsService codeItemsService;
	private String tableid;
	private String sqlTableName;
	/**
	 * Overwritten with the code items of each code-list field as rows are processed.
	 */
	List<CodeItems> codeItems = new ArrayList<CodeItems>();

	private DataGridModel<Record> model;

	@Override
	public void pageLoad() {
		tableid = getRequestParameter("TableID");//表的Id
		if (StringUtil.isNotBlank(tableid)) {
			TableBasicInfo info = tableBasicInfoService.getTableByTableId(tableid);// 表
			// On an unknown table this returns early, so sqlTableName stays unset and no columns
			// are sent.
			if (info == null||StringUtil.isBlank(info.getTableID())) {
				addCallbackParam("msg", l("系统中不存在该表"));
				return;
			}
			sqlTableName = info.getSqlTableName();
			addCallbackParam("msg", "");
			// Column definitions go out only on the initial load, not on postbacks.
			if (!isPostback()) {
				initFixedColumns();
			}
		}

	}

	private void initFixedColumns() {
		// The callback value is JSON of the form {"columns":[...]}, with the index column first
		// and the table's columns after it.
		JSONObject rtnJson = new JSONObject();
		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();

		// 添加固定列id
		addFirstColumn(columnList);
		// 添加存量列
		addColumn(columnList);

		// add columns
		addCallbackParam("columns", rtnJson.fluentPut("columns", columnList).toString());

	}

	protected void addFirstColumn(List<Map<String, Object>> columnList) {
		// 添加固定列id
		Map<String, Object> idMap = new HashMap<String, Object>();
		idMap.put("type", "indexcolumn");// 自带ID
		idMap.put("width", "20");
		idMap.put("headerAlign", "center");
		idMap.put("align", "center");
		idMap.put("header", "序");
		columnList.add(idMap);
	}

	private void addColumn(List<Map<String, Object>> columnList) {
		List<TableStruct> temList = tableStructService.listTableStruct(String.valueOf(tableid));
		for (TableStruct tbs : temList) {
			// These system fields are matched case-insensitively and never become columns.
			if ("ProcessVersionInstanceGuid".equalsIgnoreCase(tbs.getFieldname()) || "ParentRowGuid".equalsIgnoreCase(tbs.getFieldname())
					|| "DelFlag".equalsIgnoreCase(tbs.getFieldname()) || "Row_ID".equalsIgnoreCase(tbs.getFieldname())
					|| "OperateUserGuid".equalsIgnoreCase(tbs.getFieldname()) || "InitUserGuid".equalsIgnoreCase(tbs.getFieldname())
					|| "OperateUserName".equalsIgnoreCase(tbs.getFieldname()) || "OperateDate".equalsIgnoreCase(tbs.getFieldname())
					|| "YearFlag".equalsIgnoreCase(tbs.getFieldname()) || "BelongXiaQuCode".equalsIgnoreCase(tbs.getFieldname()))
				;// 跳过系统字段
			else {
				// Only fields flagged for grid display become columns.
				if (tbs.getTodispingrid()) {
					Map<String, Object> tmpMap = new HashMap<String, Object>();
					// Field keys are lower-cased to match the lower-cased keys the data model
					// reads and writes.
					tmpMap.put("field", StringUtil.toLowerCase(tbs.getFieldname()));
					tmpMap.put("width", "100");
					tmpMap.put("headerAlign", "center");
					tmpMap.put("align", "center");
					tmpMap.put("header", tbs.getFieldchinesename());
					// DateTime columns get the same pattern the data model uses when it formats
					// those values.
					if ("DateTime".equalsIgnoreCase(tbs.getFieldtype())) {
						tmpMap.put("dateFormat", "yyyy-MM-dd HH:mm:ss");
						tmpMap.put("data-options", "{'format' : 'yyyy-MM-dd HH:mm:ss'}");
					}
					columnList.add(tmpMap);
				}
			}
		}
	}

	/**
	 * Builds a fixed centred column whose "renderer" value is "editParticipator".
	 */
	protected void addEndColumn(List<Map<String, Object>> columnList) {
		// 添加固定列操作
		Map<String, Object> tmpMap1 = new HashMap<String, Object>();
		tmpMap1.put("width", "40");
		tmpMap1.put("headerAlign", "center");
		tmpMap1.put("align", "center");
		tmpMap1.put("header", "详情查看");
		tmpMap1.put("renderer", "editParticipator");
		columnList.add(tmpMap1);
	}

	// 自定义一个模型数据类
	public DataGridModel<Record> getDefaultModel() {
		if (model == null) {
			model = new DataGridModel<Record>() {

				@Override
				public List<Record> fetchData(int first, int pagesize, String sortField, String sortOrder) {
					// Only rows whose ArchiveState is "80" are listed. Sort arguments are
					// ignored, the row count is the full result size, and only the requested page is returned.
					String ArchiveState = "80";
					List<Record> paList = getDatabyArchiveState(sqlTableName, ArchiveState);
					// The row count covers all matching rows, and only the requested page is then
					// post-processed.
					setRowCount(paList.size());
					paList = MemoryUtil.memoryPage(paList, first, pagesize);
					// 针对某一些字段 做处理 流程的状态显示
					for (int i = 0; i < paList.size(); i++) {
						Record map = paList.get(i);
						if (map.get("archivestate") != null) {
							// The archivestate value must be an integer string, or Integer.valueOf
							// throws.
							map.set("state", getStatus(Integer.valueOf(map.get("archivestate").toString())));
						}
						else {
							map.set("state", "未知");
						}
					}
					List<TableStruct> searchList = tableStructService.listTableStruct(String.valueOf(tableid), 3);
					List<String> strList = new ArrayList<String>();
					for (TableStruct tbs : searchList) {
						// DateTime fields are collected here and converted after the code-list
						// pass.
						if (tbs.getFieldtype() != null && "DateTime".equals(tbs.getFieldtype())) {
							strList.add(StringUtil.toLowerCase(tbs.getFieldname()));
						}
						// Stored values are comma-separated item IDs. For "1,3" with items 1 to A
						// and 3 to C, s becomes "A;C;", and the trim below leaves "A;C".
						if ("radiobuttonlist".equals(tbs.getFielddisplaytype()) || "checkboxlist".equals(tbs.getFielddisplaytype())
								|| "combobox".equals(tbs.getFielddisplaytype())) {
							for (Record rec : paList) {
								StringBuffer s = new StringBuffer();
								String[] str = null;
								List<String> list = new ArrayList<String>();
								if (rec.containsKey(StringUtil.toLowerCase(tbs.getFieldname()))) {
									if (rec.get(StringUtil.toLowerCase(tbs.getFieldname())) != null) {
										str = rec.get(StringUtil.toLowerCase(tbs.getFieldname())).toString().split(",");
										for (int i = 0; (str != null && str.length > 0) && i < str.length; i++) {
											list.add(str[i]);
										}
										// Code items are fetched again for every record that has a
										// non-null value in this field.
										codeItems = codeItemsService.listCodeItemsByCodeName(tbs.getDatasourceCodename());
										for (int m = 0; (list != null && !list.isEmpty()) && m < list.size(); m++) {
											for (int n = 0; (codeItems != null && !codeItems.isEmpty()) && n < codeItems.size(); n++) {
												if (codeItems.get(n).getItemId() != null && codeItems.get(n).getItemId().toString().equals(list.get(m))) {
													s.append(codeItems.get(n).getItemText() + ";");
												}
											}
										}
									}
								}
								if (StringUtil.isNotBlank(s.toString())) {
									s = new StringBuffer(s.substring(0, s.length() - 1));
								}
								// The field is always overwritten, so a null or unmatched value
								// becomes an empty string.
								rec.set(StringUtil.toLowerCase(tbs.getFieldname()), s.toString());
							}
						}
					}
					for (Record rec : paList) {
						for (String s : strList) {
							if (rec.containsKey(s)) {
								// Assumes the stored value is a Date and replaces it with its
								// formatted string.
								rec.set(s, EpointDateUtil.convertDate2String((Date) rec.get(s), "yyyy-MM-dd HH:mm:ss"));
							}
						}
					}
					return paList;
				}

			};
		}
		return model;
	}

	/**
	 * 流程状态显示文字
	 */
	public String getStatus(Integer status) {
		// A null status gives the same unknown label used for rows without archivestate.
		if (status == null) {
			return "未知";
		}
		return WorkflowKeyNames9.getProcessVersionInstanceStatus(status);
	}

	public String getTableid() {
		return tableid;
	}

	public void setTableid(String tableid) {
		this.tableid = tableid;
	}


	private List<Record> getDatabyArchiveState(String sqlTableName, String ArchiveState)
	{
		// The table name goes through DbKit.checkTableName while the state is bound as a
		// parameter, and rows come back in descending rowguid order.
		String hqlTable = "select * from " + DbKit.checkTableName(sqlTableName) + " where 1=1 ";
		hqlTable += " and ArchiveState=? ";
		hqlTable += " order by rowguid desc";
		return CommonDao.getInstance().findList(hqlTable, Record.class, ArchiveState);
	}
}
