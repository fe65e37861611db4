// Stand-in for the full-text search server SDK: searches the program's own rows (module names, the user's to-dos) through CommonDao.
package com.quaralia.search.inteligentsearch.restful.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.frame.mobile.F922MobileService4EpointOASecurity.ValiDate;
import com.quaralia.search.inteligentsearch.sdk.domain.searchRangeCodition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 全文检索：在本系统的数据中按关键字查找。分类 module 为模块名，waithandle 为令牌所属用户的待办标题；
 * 应答 {"result":{"records":[{title,content,<urlField>,infodate,categorynum}],"totalcount":n}}
 */
public class InteligentSearchRestNewSdk
{
    /**
     * 分类 → 查询（列 title、link、infodate；参数为关键字，带 userguid 条件的还有用户）
     */
    private static final String[][] SOURCES = {
        {"module", "select modulename title, moduleurl link, null infodate from frame_module"
                + " where modulename like ? order by modulecode" },
        {"waithandle", "select title, handleurl link, generatedate infodate from messages_center"
                + " where title like ? and userguid = ? order by generatedate desc" } };

    public String getFullTextDataNew(String url, String token, String pn, String rn, String sdt, String edt, String wd,
            String incWd, String excWd, String fields, String p11, String cnum, Map<String, Object> sort,
            String ssort, int cl, String terminal, String p17, String p18, List<searchRangeCodition> searchRange,
            String highlights, String statistics, String p22, int accuracy, String noParticiple, boolean p25,
            boolean p26, String urlField)
    {
        String userGuid = userOf(token);
        List<String> categories = isBlank(cnum) ? null : Arrays.asList(cnum.split(";"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<JSONObject> found = new ArrayList<>();
        for (String[] source : SOURCES) {
            boolean personal = source[1].contains("userguid = ?");
            if (categories != null && !categories.contains(source[0]) || personal && userGuid == null) {
                continue;
            }
            Object[] args = personal ? new Object[] {"%" + wd + "%", userGuid } : new Object[] {"%" + wd + "%" };
            for (Record row : CommonDao.getInstance().findList(source[1], Record.class, args)) {
                String title = row.getStr("title");
                Date date = row.getDate("infodate");
                JSONObject record = new JSONObject(true);
                record.put("title", title);
                record.put("content", title);
                record.put(isBlank(urlField) ? "linkurl" : urlField, row.getStr("link"));
                record.put("infodate", date == null ? "" : format.format(date));
                record.put("categorynum", source[0]);
                if (matches(record, title, incWd, excWd, sdt, edt, searchRange)) {
                    found.add(record);
                }
            }
        }
        int first = isBlank(pn) ? 0 : Integer.parseInt(pn.trim());
        int rows = isBlank(rn) ? 10 : Integer.parseInt(rn.trim());
        JSONArray records = new JSONArray();
        for (int i = Math.max(first, 0); i < found.size() && records.size() < rows; i++) {
            records.add(found.get(i));
        }
        JSONObject result = new JSONObject(true);
        result.put("records", records);
        result.put("totalcount", found.size());
        JSONObject answer = new JSONObject();
        answer.put("result", result);
        return answer.toJSONString();
    }

    /**
     * 必含词、排除词、时间范围（按文本比较 yyyy-MM-dd…）与分面条件
     */
    private static boolean matches(JSONObject record, String title, String incWd, String excWd, String sdt, String edt,
            List<searchRangeCodition> ranges)
    {
        String text = title == null ? "" : title;
        String date = record.getString("infodate");
        boolean ok = (isBlank(incWd) || text.contains(incWd)) && (isBlank(excWd) || !text.contains(excWd))
                && (isBlank(sdt) || date.compareTo(sdt) >= 0) && (isBlank(edt) || date.compareTo(edt) <= 0);
        for (searchRangeCodition range : ranges == null ? new ArrayList<searchRangeCodition>() : ranges) {
            String value = record.getString(range.getFieldname());
            ok = ok && value != null && (isBlank(range.getStartvalue()) || value.compareTo(range.getStartvalue()) >= 0)
                    && (isBlank(range.getEndvalue()) || value.compareTo(range.getEndvalue()) <= 0);
        }
        return ok;
    }

    /**
     * 令牌（"token;"）所属的用户，无效时为 null
     */
    private static String userOf(String token)
    {
        try {
            return isBlank(token) ? null : ValiDate.validateToken(token.split(";")[0]);
        }
        catch (Exception e) {
            return null;
        }
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
