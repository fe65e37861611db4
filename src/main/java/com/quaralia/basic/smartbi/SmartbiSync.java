/*
 * Pushes the organisation tables into a BI server's user directory. Each init method loads every
 * row of one frame table through CommonDao and hands the list to the matching add method; each
 * add, update or delete method calls connect once, which logs in as admin, runs one directory call
 * per list entry, then closes the connection. Nothing is kept between calls, so every call reads
 * the URL and password from configuration and logs in again.
 */
package com.quaralia.basic.smartbi;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.userrole.entity.FrameUserRoleRelation;

import java.util.List;
import java.util.function.Consumer;

import smartbi.sdk.ClientConnector;
import smartbi.sdk.service.user.UserManagerService;

/**
 * 把组织机构同步到 BI 报表服务器的用户目录：部门 ← 组织（名称为 ouguid，别名为部门名），
 * 用户 ← 用户（名称为登录名，别名为姓名），角色 ← 角色，角色成员 ← 用户角色关系。
 * 服务器地址与管理员密码取系统参数 smartbi_loginurl、smartbi_adminpwd。
 */
public class SmartbiSync
{
    public void initSmartBIOU()
    {
        // Ordered by oulevel first, so departments go out level by level, and by ordernumber
        // within a level.
        addSmartBIOU(CommonDao.getInstance().findList("select * from frame_ou order by oulevel, ordernumber", FrameOu.class));
    }

    public void initSmartBIUser()
    {
        addSmartBIUser(CommonDao.getInstance().findList("select * from frame_user order by ordernumber", FrameUser.class));
    }

    public void initSmartBIRole()
    {
        addSmartBIRole(CommonDao.getInstance().findList("select * from frame_role order by ordernumber", FrameRole.class));
    }

    public void initSmartBIUserRoleRelationToRole()
    {
        addSmartBIUserRoleRelationToRole(CommonDao.getInstance().findList("select * from frame_userrolerelation",
                FrameUserRoleRelation.class));
    }

    public void addSmartBIOU(List<FrameOu> ous)
    {
        connect(directory -> {
            // An empty list still opens and closes a server connection.
            for (FrameOu ou : ous) {
                directory.saveDepartment(ou.getOuguid(), ou.getParentOuguid(), ou.getOuguid(), ou.getOuname());
            }
        });
    }

    public void deleteSmartBIOU(List<FrameOu> ous)
    {
        connect(directory -> {
            for (FrameOu ou : ous) {
                directory.deleteDepartment(ou.getOuguid());
            }
        });
    }

    public void addSmartBIUser(List<FrameUser> users)
    {
        // Creation and update share saveUser, so adding a user that already exists goes through
        // the same call.
        updateSmartBIUser(users);
    }

    public void updateSmartBIUser(List<FrameUser> users)
    {
        connect(directory -> {
            for (FrameUser user : users) {
                directory.saveUser(user.getUserGuid(), user.getOuGuid(), user.getLoginId(), user.getDisplayName(),
                        null);
            }
        });
    }

    public void deleteSmartBIUser(List<FrameUser> users)
    {
        connect(directory -> {
            for (FrameUser user : users) {
                directory.deleteUser(user.getUserGuid());
            }
        });
    }

    public void addSmartBIRole(List<FrameRole> roles)
    {
        connect(directory -> {
            for (FrameRole role : roles) {
                // The role guid fills both of the first two arguments, with the role name last.
                directory.saveRole(role.getRoleGuid(), role.getRoleGuid(), role.getRoleName());
            }
        });
    }

    public void deleteSmartBIRole(List<FrameRole> roles)
    {
        connect(directory -> {
            for (FrameRole role : roles) {
                directory.deleteRole(role.getRoleGuid());
            }
        });
    }

    public void addSmartBIUserRoleRelationToRole(List<FrameUserRoleRelation> relations)
    {
        connect(directory -> {
            for (FrameUserRoleRelation relation : relations) {
                // The role guid is read through getStr("roleguid") while the user guid uses its
                // getter.
                directory.assignRoleToUser(relation.getUserGuid(), relation.getStr("roleguid"));
            }
        });
    }

    public void deleteSmartBIUserRoleRelationToRole(List<FrameUserRoleRelation> relations)
    {
        connect(directory -> {
            for (FrameUserRoleRelation relation : relations) {
                directory.removeRoleFromUser(relation.getUserGuid(), relation.getStr("roleguid"));
            }
        });
    }

    /**
     * 以管理员登录 BI 服务器，操作用户目录后关闭连接
     */
    private void connect(Consumer<UserManagerService> work)
    {
        // Both settings are read on every call, so configuration changes take effect on the next
        // sync.
        ClientConnector connector = new ClientConnector(ConfigUtil.getFrameConfigPropertiesPrior("smartbi_loginurl"));
        // A refused login throws before any directory call runs, so nothing from the list is
        // applied.
        if (!connector.open("admin", ConfigUtil.getFrameConfigPropertiesPrior("smartbi_adminpwd"))) {
            throw new IllegalStateException("无法登录 BI 服务器，请检查系统参数 smartbi_loginurl、smartbi_adminpwd");
        }
        try {
            work.accept(UserManagerService.of(connector));
        }
        finally {
            connector.close();
        }
    }
}
