// Stand-in for the BI report server's user directory (smartbi.sdk): keeps the departments, users and roles pushed to it in memory.
package smartbi.sdk.service.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BI 服务器的用户目录：部门、用户、角色及用户的角色，按 id 保存在内存中
 */
public class UserManagerService
{
    private static final UserManagerService DIRECTORY = new UserManagerService();

    private final Map<String, Department> departments = new LinkedHashMap<>();

    private final Map<String, User> users = new LinkedHashMap<>();

    private final Map<String, Role> roles = new LinkedHashMap<>();

    /**
     * 服务器上唯一的目录
     */
    public static UserManagerService directory()
    {
        return DIRECTORY;
    }

    /**
     * 以管理员连接操作目录
     */
    public static UserManagerService of(smartbi.sdk.ClientConnector connector)
    {
        if (connector == null || !connector.isOpen()) {
            throw new IllegalStateException("未登录 BI 服务器");
        }
        return DIRECTORY;
    }

    public synchronized void saveDepartment(String id, String parentId, String name, String alias)
    {
        departments.put(id, new Department(id, parentId, name, alias));
    }

    public synchronized void deleteDepartment(String id)
    {
        departments.remove(id);
    }

    public synchronized void saveUser(String id, String departmentId, String name, String alias, String password)
    {
        User old = users.get(id);
        User user = new User(id, departmentId, name, alias, password);
        if (old != null) {
            user.roleIds.addAll(old.roleIds);
        }
        users.put(id, user);
    }

    public synchronized void deleteUser(String id)
    {
        users.remove(id);
    }

    public synchronized void saveRole(String id, String name, String alias)
    {
        roles.put(id, new Role(id, name, alias));
    }

    public synchronized void deleteRole(String id)
    {
        roles.remove(id);
        for (User user : users.values()) {
            user.roleIds.remove(id);
        }
    }

    public synchronized void assignRoleToUser(String userId, String roleId)
    {
        User user = users.get(userId);
        if (user != null && roles.containsKey(roleId)) {
            user.roleIds.add(roleId);
        }
    }

    public synchronized void removeRoleFromUser(String userId, String roleId)
    {
        User user = users.get(userId);
        if (user != null) {
            user.roleIds.remove(roleId);
        }
    }

    public synchronized Department getDepartmentById(String id)
    {
        return departments.get(id);
    }

    public synchronized User getUserById(String id)
    {
        return users.get(id);
    }

    public synchronized User getUserByName(String name)
    {
        for (User user : users.values()) {
            if (user.name != null && user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Role getRoleById(String id)
    {
        return roles.get(id);
    }

    public synchronized List<User> getAllUsers()
    {
        return new ArrayList<>(users.values());
    }

    public static class Department
    {
        private final String id;

        private final String parentId;

        private final String name;

        private final String alias;

        Department(String id, String parentId, String name, String alias)
        {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.alias = alias;
        }

        public String getId()
        {
            return id;
        }

        public String getParentId()
        {
            return parentId;
        }

        public String getName()
        {
            return name;
        }

        public String getAlias()
        {
            return alias;
        }
    }

    public static class User
    {
        private final String id;

        private final String departmentId;

        private final String name;

        private final String alias;

        private final String password;

        private final Set<String> roleIds = new LinkedHashSet<>();

        User(String id, String departmentId, String name, String alias, String password)
        {
            this.id = id;
            this.departmentId = departmentId;
            this.name = name;
            this.alias = alias;
            this.password = password;
        }

        public String getId()
        {
            return id;
        }

        public String getDepartmentId()
        {
            return departmentId;
        }

        public String getName()
        {
            return name;
        }

        public String getAlias()
        {
            return alias;
        }

        public String getPassword()
        {
            return password;
        }

        public Set<String> getRoleIds()
        {
            return new LinkedHashSet<>(roleIds);
        }
    }

    public static class Role
    {
        private final String id;

        private final String name;

        private final String alias;

        Role(String id, String name, String alias)
        {
            this.id = id;
            this.name = name;
            this.alias = alias;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getAlias()
        {
            return alias;
        }
    }
}
