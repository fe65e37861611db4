// Stand-in for the BI report server's client SDK (smartbi.sdk): a connection to the in-memory directory of UserManagerService.
package smartbi.sdk;

import smartbi.sdk.service.user.UserManagerService;

/**
 * 与 BI 服务器的连接：地址为空时连不上；admin 或已同步过来的用户（密码相符）可登录
 */
public class ClientConnector
{
    private final String url;

    private String user;

    public ClientConnector(String url)
    {
        this.url = url;
    }

    public boolean open(String user, String password)
    {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        UserManagerService.User known = UserManagerService.directory().getUserByName(user);
        boolean ok = "admin".equals(user) || known != null && known.getPassword() != null && known.getPassword().equals(password);
        this.user = ok ? user : null;
        return ok;
    }

    public boolean isOpen()
    {
        return user != null;
    }

    public String getUserName()
    {
        return user;
    }

    public void close()
    {
        user = null;
    }
}
