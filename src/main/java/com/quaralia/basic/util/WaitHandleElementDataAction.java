package com.quaralia.basic.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.security.SafeUtil;
import com.quaralia.core.utils.security.validate.Validate;
import com.quaralia.frame.service.message.commission.entity.FrameCommissionSet;
import com.quaralia.frame.service.ui.portal.api.IFramePortalElementData;
import com.quaralia.frame.service.ui.portal.api.PortalColumn;
import com.quaralia.frame.service.ui.portal.entity.FramePortalColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统一消息操作类代办事宜 统一消息的数据
 */
@PortalColumn(name = "协同办公-待办事宜", value = "waithandle")
@RestController("waithandleelementdataaction")
@Scope("request")
public class WaitHandleElementDataAction extends AppAction implements IFramePortalElementData
{
    /** 待办 */
    private static final String HANDLETYPE_WAIT = "wait";
    /** 待阅 */
    private static final String HANDLETYPE_READ = "read";
    /** 缓办 */
    private static final String HANDLETYPE_DELAY = "delay";
    /** 已办 */
    private static final String HANDLETYPE_DONE = "done";
    /** 回收站 */
    private static final String HANDLETYPE_RECYCLE = "recycle";

    @Override
    public void pageLoad() {
    }

    /**
     * 默认返回待办列表数据的json
     */
    public String getElementData() {
        return getWaitData();
    }

    public List<Map<String, Object>> getOtherSubColumns() {
        return null;
    }

    /*
     * 子栏目“待办” 入口action
     */
    @PortalColumn(name = "协同办公-待办事宜-待办", value = HANDLETYPE_WAIT)
    public String getWaitData() {
        String dataType = "办理";
        return getData(dataType);
    }

    /*
     * 子栏目“待阅” 入口action
     */
    @PortalColumn(name = "协同办公-待办事宜-待阅", value = HANDLETYPE_READ)
    public String getReadData() {
        String dataType = "阅读";
        return getData(dataType);
    }

    /*
     * 子栏目“缓办” 入口action
     */
    @PortalColumn(name = "协同办公-待办事宜-缓办", value = HANDLETYPE_DELAY)
    public String getDelayData() {
        String dataType = "缓办";
        return getData(dataType);
    }

    /*
     * 子栏目“已办” 入口action
     */
    @PortalColumn(name = "协同办公-待办事宜-已办", value = HANDLETYPE_DONE)
    public String getDoneData() {
        String dataType = "已办";
        return getData(dataType);
    }

    /*
     * 子栏目“回收站” 入口action
     */
    @PortalColumn(name = "协同办公-待办事宜-回收站", value = HANDLETYPE_RECYCLE)
    public String getRecycleData() {
        String dataType = "回收站";
        return getData(dataType);
    }

    private String getData(String dataType) {
        final Map<String, Object> result = new HashMap<String, Object>();
        List<FrameCommissionSet> toMe = new ArrayList<FrameCommissionSet>();// 委托他人代办设置
        List<FrameCommissionSet> toOthers = new ArrayList<FrameCommissionSet>();// 他人委托当前用户代办设置
     // 查看委托设置是否开启
     		if (!"0".equals(configService.getFrameConfigPropertiesPrior("waithandle_commission_enable"))) {
     			toMe = commisssionSetService.listByUserGuid(userSession.getUserGuid());
     			toOthers = commisssionSetService.listByLeadUserGuid(userSession.getUserGuid());

     		}
        List<Record> messagesCenters = messagescenterservice.queryForList(
                userSession.getUserGuid(), null, null, null, dataType, null,
                "order by istop desc, generateDate " + getMsgCenterOrder(),-1, null,
                toMe, toOthers, 0, getElementPageNum(null));
        Map<String, Object> extendAttr = new HashMap<String, Object>();// 扩展属性Map
        int count = messagescenterservice.getTotalCount(userSession.getUserGuid(), null, null,
                null, dataType, null,-1, null, toMe, toOthers, null, extendAttr);
        if (messagesCenters != null && !messagesCenters.isEmpty()) {
            List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();
            for (Record message : messagesCenters) {
                Map<String, Object> messageMap = new HashMap<String, Object>();
                Object title = SafeUtil.getValidInput((String) message.get("title"),
                        new Validate.ValidateType[] {Validate.ValidateType.HTML });
                messageMap.put("title", title);
                messageMap.put("url",
                        changeUrl((String) message.get("handleUrl"), (String) message
                                .get("appkey"), null));
                messageMap.put("content", title);
                Object date = message.get("generateDate");
                String dateStr = "";
                if (date != null) {
                    if (date instanceof java.lang.String) {
                        Date date2 = EpointDateUtil.convertString2Date(date.toString());
                        dateStr = EpointDateUtil.convertDate2String(date2, "MM-dd");
                    }
                    if (date instanceof java.util.Date) {
                        dateStr = EpointDateUtil.convertDate2String((Date) date, "MM-dd");
                    }
                }
                messageMap.put("date", dateStr);
                messageMap.put("id", message.get("messageItemGuid"));
                messageList.add(messageMap);
            }
            result.put("itemList", messageList);
            result.put("totalCount", count);
        }
        
        return JsonUtil.objectToJson(result);
    }

    /*
     * 获取栏目个性显示的数字。在插栏目的个性中设定，这里获取在门户上显示
     * 
     * @see
     * com.quaralia.frame.service.ui.portal.api.IFramePortalElementData#getSubColumnDataCount()
     */
    public List<Map<String, Object>> getSubColumnDataCount() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<FramePortalColumn> subColumnList = getSubCloumnByElementGuid(null);
        for (final FramePortalColumn column : subColumnList) {
            if (column.getIsShowNum()) {
                String dataType = "办理";
                switch (column.getColumnValue()) {
                    case HANDLETYPE_WAIT:
                        dataType = "办理";
                        break;
                    case HANDLETYPE_READ:
                        dataType = "阅读";
                        break;
                    case HANDLETYPE_DELAY:
                        dataType = "缓办";
                        break;
                    case HANDLETYPE_DONE:
                        dataType = "已办";
                        break;
                    case HANDLETYPE_RECYCLE:
                        dataType = "回收站";
                        break;
                    default:
                        break;
                }
                int totalCount = messagescenterservice.getTotalCount(userSession.getUserGuid(),
                        null, null, null, dataType, null, -1,null, null, null);
                Map<String, Object> countMap = new HashMap<String, Object>();
                countMap.put("id", column.getColumnValue());
                countMap.put("count", totalCount);
                result.add(countMap);
            }
        }
        return result;
    }
}
