/*
 * Checks several metadata services in the MetadataAttachServicesConfig context against their
 * tables. Configuration reads through IConfigService must give what ConfigUtil gives, and per-user
 * settings are updated in place. Code items come back in display order and feed the drop-down
 * model. Opinions split into per-user lists and organisation-wide public lists and can be edited
 * and removed. Rate-limit rules are found per user and page, and IP restrictions lapse and can be
 * ended. Rows are seeded through CommonDao or service inserts and keyed by random UUIDs, so tests
 * keep apart from data left by other runs.
 */
package com.quaralia.frame.service.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.frame.service.MetadataAttachServicesConfig;
import com.quaralia.frame.service.metadata.code.api.ICodeItemsService;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;
import com.quaralia.frame.service.metadata.mis.util.CodeModalFactory;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionServiceInternal;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;
import com.quaralia.frame.service.metadata.security.operationratelimit.api.IFrameOperationRatelimitConfigService;
import com.quaralia.frame.service.metadata.security.restrictedinfo.api.IRestrictedInfoService;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(MetadataAttachServicesConfig.class)
class MetadataServicesTest
{
    @Autowired
    private IConfigService configService;

    @Autowired
    private IUserConfigService userConfigService;

    @Autowired
    private ICodeItemsService codeItemsService;

    @Autowired
    private IOpinionServiceInternal opinionService;

    @Autowired
    private IFrameOperationRatelimitConfigService ratelimitConfigService;

    @Autowired
    private IRestrictedInfoService restrictedInfoService;

    @Test
    void configKeysReadThroughTheServiceEqualConfigUtilAndUserSettingsAreUpserted()
    {
        // merge keyed on configguid updates the row if it is already there, so repeated runs never
        // hit a duplicate key.
        CommonDao.getInstance().execute("merge into frame_config (configguid, configname, configvalue) key (configguid)"
                + " values ('t-db-only', 'test_db_only_key', 'from-db')");
        // For each key, one stored only in the table, two others and one that exists nowhere, the
        // service must return exactly what ConfigUtil returns.
        for (String key : new String[] {"test_db_only_key", "editor_model", "smsverificationcode_timeout",
                "no_such_key"}) {
            assertEquals(ConfigUtil.getFrameConfigPropertiesPrior(key), configService.getFrameConfigPropertiesPrior(key));
        }
        assertEquals("from-db", configService.getFrameConfigPropertiesPrior("test_db_only_key"));
        assertEquals("ueditor", configService.getFrameConfigPropertiesPrior("editor_model"));
        // getFrameConfigValue reads the stored value and gives null for an unknown key.
        assertEquals("from-db", configService.getFrameConfigValue("test_db_only_key"));
        assertNull(configService.getFrameConfigValue("no_such_key"));

        String user = UUID.randomUUID().toString();
        // Two updates of one key leave a single row holding the later value, so updateUserConfig
        // replaces rather than adds.
        userConfigService.updateUserConfig(user, "msgCenterOrder", "asc");
        userConfigService.updateUserConfig(user, "msgCenterOrder", "desc");
        assertEquals("desc", userConfigService.getConfigValue(user, "msgCenterOrder"));
        assertEquals(1, userConfigService.getAllConfig(user).size());
    }

    @Test
    void codeItemsComeByCodeNameInDisplayOrder()
    {
        List<String> texts = new ArrayList<>();
        // The two items of this code name come back in display order, the yes item before the no
        // item.
        for (CodeItems item : codeItemsService.listCodeItemsByCodeName("是否")) {
            texts.add(item.getItemText());
        }
        assertEquals(List.of("是", "否"), texts);
        // An unknown code name gives an empty list, not null.
        assertTrue(codeItemsService.listCodeItemsByCodeName("no such code").isEmpty());
        @SuppressWarnings("unchecked")
        List<Map<String, String>> model = (List<Map<String, String>>) CodeModalFactory.factory("下拉列表", "是否", null,
                true);
        assertEquals(3, model.size());
        assertEquals("", model.get(0).get("value"));
        assertEquals("1", model.get(1).get("value"));
    }

    @Test
    void opinionsAreListedPerUserAndApartFromPublicOnes()
    {
        String u1 = UUID.randomUUID().toString();
        String u2 = UUID.randomUUID().toString();
        String ou = UUID.randomUUID().toString();
        // Two private opinions for u1 with orders 1 and 5, one for u2, and one public opinion that
        // has no user but has an organisation GUID.
        opinion(u1, "", "同意", 1);
        opinion(u1, "", "已阅", 5);
        opinion(u2, "", "不同意", 1);
        opinion("", ou, "请办理", 1);

        List<FrameOpinion> mine = opinionService.selectOpinionByUserGuid(u1);
        assertEquals(2, mine.size());
        // The order-5 opinion comes first, so the list is sorted by order number, highest first.
        assertEquals("已阅", mine.get(0).getOpinionText());
        assertEquals(FrameOpinion.class, mine.get(0).getClass());
        // Searching the first text finds just one of u1's opinions, though that text is also part
        // of u2's, and searching u2's text finds none, so both the user filter and the text filter
        // apply.
        assertEquals(1, opinionService.paginatorPrivateOpinion(u1, "同意", -1, -1).getList().size());
        assertTrue(opinionService.paginatorPrivateOpinion(u1, "不同意", -1, -1).getList().isEmpty());
        // getRowCount reports all of u1's rows, 2, even with a page size of 1.
        assertEquals(2, opinionService.paginatorPrivateOpinion(u1, null, 0, 1).getRowCount());
        // The public opinion is listed under its organisation GUID, and a part of its text is
        // enough to count it.
        assertEquals(1, opinionService.listPublicOpinion(ou).size());
        assertEquals(1, opinionService.countPubOpiCount(ou, "办理"));

        // Edits the order-1 opinion and deletes the order-5 one, so the list read back has one row
        // holding the new text.
        FrameOpinion changed = mine.get(1);
        changed.setOpinionText("同意办理");
        changed.put("_state", "modified");
        opinionService.updateOpinion(changed);
        opinionService.deleteOpinion(mine.get(0).getOpinionGuid());
        assertEquals("同意办理", opinionService.selectOpinionByUserGuid(u1).get(0).getOpinionText());
        assertEquals(1, opinionService.selectOpinionByUserGuid(u1).size());
    }

    @Test
    void rateLimitRulesAreFoundPerUserAndRestrictionsLapseAfterTheirPeriod()
    {
        // A random page URL keeps these rules from matching any other rows.
        String page = "testaction/" + UUID.randomUUID();
        // A rule for an empty target user allows 5 per 60 and is enabled; the next rule, for user
        // vip, allows 50 and is disabled.
        CommonDao.getInstance().execute("insert into frame_operateratelimitconfig (rowguid, targetuserguid, pageurl,"
                + " timeinterval, maxcount, policyenabled, policyvalidperiod) values (?, '', ?, 60, 5, 1, 600)",
                UUID.randomUUID().toString(), page);
        CommonDao.getInstance().execute("insert into frame_operateratelimitconfig (rowguid, targetuserguid, pageurl,"
                + " timeinterval, maxcount, policyenabled, policyvalidperiod) values (?, 'vip', ?, 60, 50, 0, 600)",
                UUID.randomUUID().toString(), page);
        // A null user gets the rule with the empty target user, and its enabled flag reads back as
        // true.
        assertEquals(5, ratelimitConfigService.getByUserGuidAndPageUrl(null, page).getMaxcount());
        assertEquals("true", ratelimitConfigService.getByUserGuidAndPageUrl(null, page).getPolicyenabled().toString());
        // A user with its own rule gets that rule; a user with none gets null, not the empty-user
        // rule.
        assertEquals(50, ratelimitConfigService.getByUserGuidAndPageUrl("vip", page).getMaxcount());
        assertNull(ratelimitConfigService.getByUserGuidAndPageUrl("other", page));

        String ip = UUID.randomUUID().toString();
        // No restriction row exists yet for this random value, so it is not restricted.
        assertFalse(restrictedInfoService.checkRestricted(null, ip, "600", "60"));
        restrictedInfoService.insertorupdate("ip", ip, new Date());
        // A restriction dated now is active when checked with 600 and 60.
        assertTrue(restrictedInfoService.checkRestricted(null, ip, "600", "60"));
        restrictedInfoService.insertorupdate("ip", ip, new Date(System.currentTimeMillis() - 700_000));
        // After the same restriction is re-dated 700,000 ms back, it no longer counts.
        assertFalse(restrictedInfoService.checkRestricted("", ip, "600", "60"));
        restrictedInfoService.autoTerminateUpdate("ip", ip, new Date());
        // autoTerminateUpdate sets the terminated column of that row to 1.
        assertEquals(1, CommonDao.getInstance().queryInt(
                "select terminated from frame_restrictedinfo where restricttype = 'ip' and restrictvalue = ?", ip));
    }

    /**
     * Inserts one opinion with a fresh GUID; an empty user with an organisation GUID is how these
     * tests make a public opinion.
     */
    private void opinion(String user, String ou, String text, int order)
    {
        FrameOpinion opinion = new FrameOpinion();
        opinion.setOpinionGuid(UUID.randomUUID().toString());
        opinion.setUserGuid(user);
        opinion.setBaseOuGuid(ou);
        opinion.setOpinionText(text);
        opinion.setOrderNumber(order);
        opinionService.insertOpinion(opinion);
    }
}
