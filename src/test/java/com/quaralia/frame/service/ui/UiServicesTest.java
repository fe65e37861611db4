/*
 * Checks the module-tree and personal quick-menu services in the context built from
 * MessageUiServicesConfig. The module test inserts a small code hierarchy in which each level
 * appends four digits to its parent's code, grants one module to a random role, and compares the
 * code lists from the permission-aware and plain lookups. The quick-menu test works under a fresh
 * random user guid, so menus left by earlier runs cannot change the counts.
 */
package com.quaralia.frame.service.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.MessageUiServicesConfig;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.api.IPersonalMenuService;
import com.quaralia.frame.service.ui.uiset.quickmenu.personalmenu.entity.FramePersonalMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(MessageUiServicesConfig.class)
class UiServicesTest
{
    @Autowired
    private IModuleServiceInternal moduleService;

    @Autowired
    private IPersonalMenuService personalMenuService;

    /**
     * Reduces modules to their codes in the order they were returned, so the assertions check
     * order as well as content.
     */
    private static List<String> codes(List<FrameModule> modules)
    {
        List<String> list = new ArrayList<>();
        for (FrameModule m : modules) {
            list.add(m.getModuleCode());
        }
        return list;
    }

    @Test
    void moduleTreeFollowsCodesAndTheUsersGrants()
    {
        CommonDao dao = CommonDao.getInstance();
        // Codes nest by prefix: 77700001 and 77700002 are children of 7770, and 777000010001 is a
        // child of 77700001. Each guid is "m-" plus the code.
        for (String code : new String[] {"7770", "77700001", "777000010001", "77700002"}) {
            dao.execute("insert into frame_module (moduleguid, modulecode, modulename, moduleurl) values (?, ?, ?, ?)",
                    "m-" + code, code, "模块" + code, "pages/m" + code);
        }
        // A random role name means this single grant is the only one that can apply to the lookups
        // below.
        String role = "role-" + UUID.randomUUID();
        dao.execute("insert into frame_right (rowguid, objectguid, allowtype, allowto) values (?, 'm-77700001', 'Role', ?)",
                UUID.randomUUID().toString(), role);
        List<String> roles = List.of(role);

        // 带权限：第一项是模块本身，只有授权的下级（授权覆盖其下级）
        assertEquals(List.of("7770", "77700001"),
                codes(moduleService.listModuleByCodeHasRight(false, false, null, null, "u1", roles, "7770", 2)));
        assertEquals(List.of("7770", "77700001", "777000010001"),
                codes(moduleService.listModuleByCodeHasRight(false, false, null, null, "u1", roles, "7770", 3)));
        // Setting the first flag to true drops the grant filter, so 77700002 appears after the
        // 77700001 branch.
        assertEquals(List.of("7770", "77700001", "777000010001", "77700002"),
                codes(moduleService.listModuleByCodeHasRight(true, false, null, null, "u1", roles, "7770", 3)));
        // The grandchild passes the check through the grant on 77700001; the sibling 77700002 has
        // no grant and fails.
        assertTrue(moduleService.checkModuleHasRight(false, false, null, null, "u1", roles, "m-777000010001"));
        assertFalse(moduleService.checkModuleHasRight(false, false, null, null, "u1", roles, "m-77700002"));
        // The granted module's stored url "pages/m77700001" is matched in this decorated form with
        // a leading slash and suffixes, and the result is a positive value.
        assertTrue(moduleService.getModuleUrlHasRight(false, false, null, null, "u1", roles,
                "/pages/m77700001.html_gtig_epoint_", false) > 0);

        // 不带权限：只有下级，可修改
        List<FrameModule> children = moduleService.listModuleByCode("7770", null, null, 2);
        assertEquals(List.of("77700001", "77700002"), codes(children));
        children.remove(0);
        // The full name joins the module names from the top of the code chain down to the module,
        // with "-" between them.
        assertEquals("模块7770-模块77700001-模块777000010001",
                moduleService.getFullUrl(moduleService.getModuleByCode("777000010001")));
    }

    @Test
    void quickMenuAddAssignsKeyAndListsInOrder()
    {
        String user = "u-" + UUID.randomUUID();
        // The menus are added in reverse order, with order number 2 first, so the list coming back
        // with 1 first shows it is sorted by order number and not by insertion.
        for (int i = 2; i >= 1; i--) {
            FramePersonalMenu menu = new FramePersonalMenu();
            menu.setUserGuid(user);
            menu.setRelatedGuid("module-0000" + i);
            menu.setOrderNumber(i);
            personalMenuService.addFramePersonalMenu(menu);
        }
        List<FramePersonalMenu> menus = personalMenuService.getFramePersonalMenuByUserGuid(user);
        assertEquals(2, menus.size());
        assertEquals("module-00001", menus.get(0).getRelatedGuid());
        // The row guid is never set on the menu, so add must assign it, and the menu type defaults
        // to the module type.
        assertNotNull(menus.get(0).getStr("rowguid"));
        assertEquals(IPersonalMenuService.PERSONALMENU_TYPE_MODULE, menus.get(0).getMenuType());

        // Deleting by related guid removes only that user's module-00001 menu, leaving the other
        // one.
        personalMenuService.deleteFramePersonalMenuByRelatedGuid("module-00001");
        assertEquals(1, personalMenuService.getFramePersonalMenuByUserGuid(user).size());
    }
}
