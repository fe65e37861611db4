/*
 * Checks personal and public address-book groups through the group and book services, reusing the
 * context of OrganServiceTest.Config. The personal test builds a group with one subgroup and two
 * members, reads and filters them, and removes one member. It then deletes the groups and their
 * remaining members and expects the owner's top-level count back at its starting value. The public
 * test inserts two public groups and one app group and checks which of them an organisation
 * listing returns. Group GUIDs are fixed, so each test deletes what it creates.
 */
package com.quaralia.frame.service.organ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(OrganServiceTest.Config.class)
class AddressBookServiceTest
{
    @Autowired
    private IFrameMyAddressGroupServiceInternal groupService;

    @Autowired
    private IFrameMyAddressBookServiceInternal bookService;

    /**
     * Adds one User-type entry for a person to a group, with the given order number.
     */
    private void add(String userGuid, String name, String groupGuid, int order)
    {
        FrameMyAddressBook book = new FrameMyAddressBook();
        book.setGroupGuid(groupGuid);
        book.setObjectGuid(userGuid);
        book.setObjectName(name);
        book.setObjectType("User");
        book.setOrderNumber(order);
        bookService.addddressBook(book);
    }

    @Test
    void personalGroupKeepsMembersAndDeletingItClearsThem()
    {
        // Takes the owner's top-level private group count first, because rows may already exist;
        // the last assertion compares against this baseline.
        int topBefore = groupService.selectCount_AllTopPrivate("user-admin");
        groupService.insert("t-grp-1", "同事", "user-admin", null, 1, null, null, null, null);
        // The same name for the same owner counts as a duplicate, unless the GUID passed is the
        // group's own; another owner may reuse the name.
        assertTrue(groupService.isExistSameGroup("同事", "", "user-admin", ""));
        assertFalse(groupService.isExistSameGroup("同事", "t-grp-1", "user-admin", ""));
        assertFalse(groupService.isExistSameGroup("同事", "", "user-zhangsan", ""));
        // The parent GUID argument makes this group a child of t-grp-1, so one child is counted.
        groupService.insert("t-grp-2", "子组", "user-admin", null, 0, "t-grp-1", null, null, null);
        assertEquals(1, groupService.countAddressGroupsByParentGuid("t-grp-1", null, null, null));

        add("user-zhangsan", "张三", "t-grp-1", 1);
        add("user-admin", "管理员", "t-grp-1", 2);
        assertTrue(bookService.isExistUser("user-zhangsan", "t-grp-1"));
        assertEquals(2, groupService.getAddressBookSum("t-grp-1"));
        // bindGrid returns entries from all of user-admin's groups, so the list is narrowed to
        // t-grp-1 before the first entry is checked.
        List<FrameMyAddressBook> members = bookService.bindGrid(null, null, 0, -1, "user-admin", null, "empty");
        members.removeIf(b -> !"t-grp-1".equals(b.getGroupGuid()));
        assertEquals(FrameMyAddressBook.class, members.get(0).getClass());
        assertEquals("user-admin", members.get(0).getObjectGuid());
        // A one-character name search finds only one of the two members.
        assertEquals(1, bookService.getTotalCount("t-grp-1", "张", "", null, null));

        bookService.deleteAddressBook("user-zhangsan", "t-grp-1");
        assertFalse(bookService.isExistUser("user-zhangsan", "t-grp-1"));
        // Top-level groups are now the baseline plus t-grp-1; t-grp-2 is a child and is not
        // counted.
        assertEquals(topBefore + 1, groupService.select_AllTopPrivate("user-admin").size());

        // Deletes the child before the parent, then deletes entries by group GUID, which leaves
        // none, and the top-level count is back at the baseline.
        groupService.delete("t-grp-2");
        groupService.delete("t-grp-1");
        bookService.deleteAddressBook("t-grp-1", false);
        assertEquals(0, bookService.selectCountByGroupguid("t-grp-1"));
        assertEquals(topBefore, groupService.selectCount_AllTopPrivate("user-admin"));
    }

    @Test
    void publicGroupsOfABaseOuIncludeSharedOnesButNotAppGroups()
    {
        // Two public groups, one with no organisation and one under ou-root, plus a group tied to
        // app-1.
        groupService.insert("t-pub-1", "公共组", "public", null, 0, null, null, null, "0");
        groupService.insert("t-pub-2", "机构组", "public", "ou-root", 0, null, null, null, "0");
        groupService.insert("t-app-1", "应用组", "public", null, 0, null, null, "app-1", "0");
        List<FrameMyAddressGroup> groups = groupService.select_AllPublic("ou-root");
        // The ou-root listing includes both public groups, the one with no organisation too, and
        // leaves out the app group.
        assertEquals(2, groups.stream().filter(g -> g.getGroupGuid().startsWith("t-pub-")).count());
        assertTrue(groups.stream().noneMatch(g -> g.getGroupGuid().equals("t-app-1")));
        // Listing by app id with an empty parent finds the app group.
        assertEquals(1, groupService.listAddressGroupByParentGuid("", null, null, "app-1").size());
        // The GUIDs are fixed, so the groups are deleted so that a later run can insert them
        // again.
        for (String guid : new String[] {"t-pub-1", "t-pub-2", "t-app-1" }) {
            groupService.delete(guid);
        }
    }
}
