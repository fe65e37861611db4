/*
 * Exercises the organization services for users, organizational units and roles, using beans found
 * by scanning the organ package into a Spring test context. A one-time setup merges fixed rows
 * through CommonDao, so every test reads the same small tree: t-ou-a and t-ou-b under ou-admin,
 * t-ou-c under t-ou-b, and user t-user-1 in t-ou-c. The tests call the autowired public interfaces
 * and cast to the internal interfaces for password and role-name calls. They also rely on rows
 * such as ou-root, ou-admin, user-admin and user-zhangsan, which the setup does not insert.
 */
package com.quaralia.frame.service.organ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleService;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.util.UserEncodeUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(OrganServiceTest.Config.class)
class OrganServiceTest
{
    /**
     * The only job of this configuration is component scanning, so the service implementations
     * under the organ package become injectable beans.
     */
    @Configuration
    @ComponentScan("com.quaralia.frame.service.organ")
    static class Config
    {
    }

    @Autowired
    private IUserService userService;

    @Autowired
    private IOuService ouService;

    @Autowired
    private IRoleService roleService;

    /**
     * JUnit 5 requires a BeforeAll method to be static under the default per-method lifecycle, and
     * it runs once before any test. Each statement is a MERGE keyed on the primary key, so a rerun
     * updates the existing rows instead of failing on duplicate keys.
     */
    @BeforeAll
    static void rows()
    {
        CommonDao dao = CommonDao.getInstance();
        // t-ou-a gets order number 10 and t-ou-b gets 20; the tree test expects t-ou-b to be
        // listed before t-ou-a under ou-admin.
        dao.execute("merge into frame_ou (ouguid, ouname, parentouguid, baseouguid, ordernumber) key (ouguid)"
                + " values ('t-ou-a', '测试一科', 'ou-admin', 'ou-root', 10)");
        dao.execute("merge into frame_ou (ouguid, ouname, parentouguid, baseouguid, ordernumber) key (ouguid)"
                + " values ('t-ou-b', '测试二科', 'ou-admin', 'ou-root', 20)");
        dao.execute("merge into frame_ou (ouguid, ouname, parentouguid, baseouguid, ordernumber) key (ouguid)"
                + " values ('t-ou-c', '测试二组', 't-ou-b', 'ou-root', 0)");
        // The password is stored already encrypted, with the lower-case "orgtest" as the second
        // argument while loginid is "OrgTest". Because the merge rewrites this value on every run,
        // the password change made by the password test does not carry into the next run.
        dao.execute("merge into frame_user (userguid, loginid, displayname, ouguid, ordernumber, password, isenabled)"
                + " key (userguid) values ('t-user-1', 'OrgTest', '测试员', 't-ou-c', 5, ?, 1)",
                new UserEncodeUtil().encryption("Old@123", "orgtest"));
        // Gives the existing user-zhangsan a secondary membership in t-ou-a, which the
        // user-listing test expects to appear only when secondary members are requested.
        dao.execute("merge into frame_user_secondou (userguid, ouguid, title) key (userguid, ouguid)"
                + " values ('user-zhangsan', 't-ou-a', '兼职')");
    }

    /**
     * Shows that one bean serves both user interfaces. The field name is accepted as "loginId",
     * "UserGuid" or "loginid", the value "ORGTEST" matches the stored "OrgTest", and an unknown
     * login gives null rather than an exception.
     */
    @Test
    void oneBeanServesUserApisAndFindsLoginIdIgnoringCase()
    {
        assertTrue(userService instanceof IUserServiceInternal);
        FrameUser user = userService.getUserByUserField("loginId", "ORGTEST");
        // Comparing the exact class means the lookup returns a FrameUser itself, not a subclass.
        assertEquals(FrameUser.class, user.getClass());
        assertEquals("t-user-1", user.getUserGuid());
        assertEquals("OrgTest", userService.getUserByUserField("UserGuid", "t-user-1").getLoginId());
        assertNull(userService.getUserByUserField("loginid", "nobody"));
    }

    @Test
    void passwordIsCheckedChangedAndLockedAfterWrongOldPasswords()
    {
        IUserServiceInternal internal = (IUserServiceInternal) userService;
        assertTrue(internal.checkPassword("orgtest", "Old@123", "0"));
        assertFalse(internal.checkPassword("orgtest", "wrong", "0"));
        internal.updateUserPassWord("t-user-1", "New@456");
        FrameUser user = userService.getUserByUserField("userguid", "t-user-1");
        // The stored value is checked two ways: matchs with the mixed-case "OrgTest" accepts it,
        // and encryption with the lower-case "orgtest" reproduces it, so the case of that second
        // argument makes no difference here.
        assertTrue(new UserEncodeUtil().matchs("New@456", user.getPassword(), "OrgTest"));
        assertEquals(internal.encryption("New@456", "orgtest"), user.getPassword());

        // Each call returns the remaining attempts as a string: the first call gives "4", and the
        // loop expects "3", "2", "1", "0" from the next four calls. The first call uses "OrgTest"
        // and the rest use "orgtest", so both casings feed the same counter.
        assertEquals("4", internal.savePwdEditStatus("OrgTest"));
        for (int i = 3; i >= 0; i--) {
            assertEquals(String.valueOf(i), internal.savePwdEditStatus("orgtest"));
        }
        // With the counter at "0", the two-argument check rejects even the correct new password
        // until clearPwdEditStatus resets the counter.
        assertFalse(internal.checkPassword("orgtest", "New@456"));
        internal.clearPwdEditStatus("orgtest");
        assertTrue(internal.checkPassword("orgtest", "New@456"));
    }

    @Test
    void ouTreeIsOrderedByOrderNumberAndWalksUpToTheRoot()
    {
        List<String> children = new ArrayList<>();
        for (FrameOu ou : ouService.listOUByGuid("ou-admin", 5)) {
            children.add(ou.getOuguid());
        }
        // The list holds exactly these two units, with t-ou-b (order 20) before t-ou-a (order 10).
        assertEquals(List.of("t-ou-b", "t-ou-a"), children);
        assertEquals(2, ouService.listOUByGuid("t-ou-b", 4).size());
        // With true, the starting unit itself comes first and the walk ends at ou-root.
        List<FrameOu> parents = ouService.listParentOu("t-ou-c", true);
        assertEquals("t-ou-c", parents.get(0).getOuguid());
        assertEquals("ou-root", parents.get(parents.size() - 1).getOuguid());
        // The name path runs from the root down to t-ou-b, with the names joined by "-".
        assertEquals("总部-系统管理部-测试二科", ouService.getParentOuName("t-ou-b", true));
        assertEquals("ou-root", ouService.getTopOu("t-ou-c", "ou-root").getOuguid());
    }

    @Test
    void usersOfAnOuIncludeSubOusAndPartTimeMembers()
    {
        // The only difference between these two calls is the last argument: with 1 no user is
        // counted in t-ou-b, and with 3 the count is 1, which is t-user-1 in the child unit
        // t-ou-c.
        assertEquals(0, userService.getUserCountByOuGuid("t-ou-b", null, null, null, false, true, false, 1));
        assertEquals(1, userService.getUserCountByOuGuid("t-ou-b", null, null, null, false, true, false, 3));
        // With the sixth argument true, the secondary member user-zhangsan is listed for t-ou-a
        // and tagged with it as the current secondary unit; with false, the list is empty.
        List<FrameUser> inA = userService.listUserByOuGuid("t-ou-a", null, null, null, false, true, false, 1);
        assertEquals(1, inA.size());
        assertEquals("user-zhangsan", inA.get(0).getUserGuid());
        assertEquals("t-ou-a", inA.get(0).getCurrentSecondOu());
        assertTrue(userService.listUserByOuGuid("t-ou-a", null, null, null, false, false, false, 1).isEmpty());
        assertEquals(List.of("t-ou-a"), userService.listUserRelation("user-zhangsan"));
    }

    @Test
    void adminRoleMembershipAndThreeManageFilter()
    {
        assertTrue(roleService.isAdmin("user-admin"));
        assertFalse(roleService.isAdmin("user-zhangsan"));
        assertTrue(roleService.isExistUserRoleName("user-admin", "adminGroup"));
        IRoleServiceInternal internal = (IRoleServiceInternal) roleService;
        // The name is looked up with the extra argument 3 and resolves to role-configadmin.
        assertEquals("role-configadmin", internal.getRoleGuidByRoleName("配置管理员", 3));
        List<String> normal = new ArrayList<>();
        // With the type "empty" and 0, the list includes role-admin but leaves out
        // role-configadmin; the four-argument call with -1 below does include it.
        for (FrameRole role : roleService.listRoleByRoleTypeGuid("empty", null, 0)) {
            normal.add(role.getRoleGuid());
        }
        assertTrue(normal.contains("role-admin"));
        assertFalse(normal.contains("role-configadmin"));
        List<String> all = new ArrayList<>();
        for (FrameRole role : roleService.listRoleByRoleTypeGuid(null, null, Integer.valueOf(-1), null)) {
            all.add(role.getRoleGuid());
        }
        assertTrue(all.contains("role-configadmin"));
    }
}
